/*
 * Builds a market-rates screen from the local database and holds a worker body that fetches one
 * image. onCreateView marks this screen as the last one created, shows the header and footer,
 * takes the container handle, highlights the footer, turns sync on and then calls loadFromLocalDB.
 * That method finds one stream record, reads its item records and adds a heading, then a title, a
 * rate and a separator line for each item. run() works only on a thread whose name holds an image
 * name and an id; it decodes the image, posts it to threadHandler and saves it as a file.
 */
package com.beltator.abs;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

// fragment listing the market rates of metals stored in the local database
public class FragmentRates extends FragmentMeta implements IFragmentLifecycle, IRunnable{
	
	LinearLayout llContainer;
	VideoView videoGhana;
	int IV_ID_PREFIX=4000;
	int TV_ID_PREFIX=6000;
	Boolean RUN_FLAG=false;
	Thread thPictDownload;
	
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v=inflater.inflate(R.layout.fragment_rates, container, false);
		activity.lastCreatedActivity=MainActivity.ACTIVITY_RATES;
		activity.showHeaderFooter();
		storeClassVariables();
		// This must come before loadFromLocalDB, because the loader adds its views to llContainer
		// and that field stays null until initUIHandles runs.
		initUIHandles();
		initUIListeners();
		formatUI();
		loadFromLocalDB();
		return v;
	}
	
	protected Handler threadHandler=new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
		}
	};
	
	void loadFromLocalDB(){
		
		MLog.log("Rates");
		
		HashMap<String,String> query=new HashMap<String,String>();
		query.put(MainActivity.DB_COL_TYPE,MainActivity.DB_RECORD_TYPE_STREAM);
		ArrayList<HashMap<String, String>> records = null;
		// If the database is closed, records stays null, the check below fails and the layout
		// keeps whatever it was inflated with.
		if(dbC.isOpen()){
			dbC.isAvailable();
			records=dbC.retrieveRecords(query);
		}
		
		// There must be more than NUM_INIT_SCREENS records, so that the index used below exists.
		if(records!=null&&records.size()>MainActivity.NUM_INIT_SCREENS){
			
			// The record at index NUM_INIT_SCREENS is the first one past the initial screens, and
			// its id keys the item query below.
			HashMap<String,String> streamRecord =records.get(MainActivity.NUM_INIT_SCREENS);
			// A missing or non-numeric id throws NumberFormatException here.
			int idStream=Integer.parseInt(streamRecord.get(MainActivity.DB_COL_ID));
			
			MLog.log("Rates idstream="+idStream);
			
			HashMap<String,String> itemQuery=new HashMap<String,String>();
			itemQuery.put(MainActivity.DB_COL_TYPE,MainActivity.DB_RECORD_TYPE_ITEM);
			itemQuery.put(MainActivity.DB_COL_FOREIGN_KEY,idStream+"");
		
			if(dbC.isOpen()){
				dbC.isAvailable();
				ArrayList<HashMap<String, String>> arrRecords=dbC.retrieveRecords(itemQuery);
				if(arrRecords.size()>0){
					// The container is cleared only when items exist, so an empty item list leaves
					// the old content on screen.
					llContainer.removeAllViews();
					
					TextView tvHead = new TextView(activity.context);
					LinearLayout.LayoutParams lParamsTvHead = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT	, LayoutParams.WRAP_CONTENT);
					tvHead.setLayoutParams(lParamsTvHead);
					tvHead.setText("Market Rates");
					tvHead.setPadding(MainActivity.SPACING,MainActivity.SPACING,MainActivity.SPACING,MainActivity.SPACING);
					tvHead.setTextColor(getResources().getColor(R.color.white));
					tvHead.setTypeface(activity.tfNormal);
					// The heading is 1.2 times the size of an item title.
					tvHead.setTextSize(TypedValue.COMPLEX_UNIT_SP,(float)(MainActivity.TEXT_SIZE_TITLE*1.2));
					tvHead.setLineSpacing(0F, 1.2F);
					tvHead.setShadowLayer(3, 1, 1, getResources().getColor(R.color.black));
					llContainer.addView(tvHead);
					
					for(int i=0;i<arrRecords.size();i++){
						HashMap<String, String> itemRecord = arrRecords.get(i);
						String title=itemRecord.get(MainActivity.DB_COL_TITLE);
						String desc=itemRecord.get(MainActivity.DB_COL_SUB);
								
						MLog.log("Title = "+title);
						
						TextView tv = new TextView(activity.context);
						LinearLayout.LayoutParams lParamsTv = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT	, LayoutParams.WRAP_CONTENT);
						tv.setLayoutParams(lParamsTv);
						tv.setText(title);
						tv.setPadding(MainActivity.SPACING,MainActivity.SPACING,MainActivity.SPACING,0);
						tv.setTextColor(getResources().getColor(R.color.light_gray));
						tv.setTypeface(activity.tfNormal);
						tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,MainActivity.TEXT_SIZE_TITLE);
						tv.setLineSpacing(0F, 1.2F);
						tv.setShadowLayer(3, 1, 1, getResources().getColor(R.color.black));
						llContainer.addView(tv);
						
						// A null, empty or "0" value is shown as "Not Available" and not as a
						// price.
						if(desc==null||desc.length()==0||desc.equals("0")){
							desc="Not Available";
						}
						
						TextView tvRate = new TextView(activity.context);
						LinearLayout.LayoutParams lParamsTvRate = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT	, LayoutParams.WRAP_CONTENT);
						tvRate.setLayoutParams(lParamsTvRate);
						if(desc.contains("Not Available")){
							tvRate.setText(desc);
						}else{
							
							// Gold, platinum and silver all use the same rupee-per-gram text. A
							// title that matches none of them leaves tvRate without text, but the
							// view is still added.
							if(title.contains(MainActivity.METAL_GOLD)){
								tvRate.setText(MainActivity.SYMBOL_RUPEE+" "+desc+" per g");
							}else if(title.contains(MainActivity.METAL_PLATINUM)){
								tvRate.setText(MainActivity.SYMBOL_RUPEE+" "+desc+" per g");
							}else if(title.contains(MainActivity.METAL_SILVER)){
								tvRate.setText(MainActivity.SYMBOL_RUPEE+" "+desc+" per g");
							}
							
						}
						tvRate.setPadding(MainActivity.SPACING,MainActivity.SPACING,MainActivity.SPACING,0);
						tvRate.setTextColor(getResources().getColor(R.color.yellow));
						tvRate.setTypeface(activity.tfNormal);
						tvRate.setTextSize(TypedValue.COMPLEX_UNIT_SP,MainActivity.TEXT_SIZE_TILE);
						tvRate.setLineSpacing(0F, 1.2F);
						tvRate.setShadowLayer(3, 1, 1, getResources().getColor(R.color.black));
						llContainer.addView(tvRate);
						
						TextView tvLine = new TextView(activity.context);
						// The separator is a 2-pixel-high TextView whose background colour draws
						// the line.
						LinearLayout.LayoutParams lParamsTvLine = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT	, 2);
						lParamsTvLine.setMargins(MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING, 0);
						tvLine.setLayoutParams(lParamsTvLine);
						tvLine.setBackgroundColor(getResources().getColor(R.color.line_separator));
						llContainer.addView(tvLine);
						
					}
					
					
				}
			}
			
		}
		
	}
	
	@Override
	public void storeClassVariables() {
		
	}

	@Override
	public void initUIHandles() {
		llContainer=(LinearLayout) v.findViewById(R.id.ll_container);
		
		
	}

	@Override
	public void initUIListeners() {
		
	}

	@Override
	public void formatUI() {
		activity.highlightFooter(1);
		
		// Sync is enabled on the shared app object each time this screen is formatted.
		activity.app.ENABLE_SYNC=true;
		
	}
	
	public void run() {
	    // This prepares a looper for the worker thread. Looper.prepare throws if the thread
	    // already has one, so each thread can run this body only once.
	    Looper.prepare();
        Thread t=Thread.currentThread();
		String[] strArr=t.getName().split(";");
		
		String url=MainActivity.UPLOADS+"/"+strArr[0];
		int id=Integer.parseInt(strArr[1]);
		
		ImageProcessingFunctions ipFunc=new ImageProcessingFunctions();
		Bitmap bmp=ipFunc.decodeSampledBitmapFromStream(url,MainActivity.IMG_TH_MAX_SIZE,MainActivity.IMG_TH_MAX_SIZE);
		
		Message msg=new Message();
		msg.obj=bmp;
		msg.what=id;
		MLog.log("Sending message to "+id);
		// The message is sent even when bmp is null, so the receiver gets the id together with a
		// null bitmap.
		threadHandler.sendMessage(msg);
		
		// A failed download leaves no file, so that a later rebuild fetches it again.
		if(bmp==null){
			return;
		}
		String filePath = MainActivity.STORAGE_PATH+"/"+strArr[0];
		File file=new File(filePath);
		// An older copy is deleted first, so the new file replaces it fully.
		if(file.exists()){
			file.delete();
		}
		
		try (FileOutputStream out = new FileOutputStream(file.getAbsolutePath())) {
			// PNG is lossless, so Bitmap.compress ignores the quality value 90.
			bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
		} catch (Exception e) {
			// A write failure is only printed, and it can leave a partly written file in place.
			e.printStackTrace();
		}
	}
	
	public void setRunFlag(Boolean value) {
		RUN_FLAG=value;
	}
}
