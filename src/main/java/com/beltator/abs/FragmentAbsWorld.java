/*
 * Shows the locally stored message streams as a grid of image tiles, two to a row, and opens a
 * stream's list fragment when a tile is tapped. onCreateView inflates the layout and finds the
 * container, then loadFromLocalDB reads streams, their items, alert records and pictures through
 * dbC and builds each tile in code. Pictures reach the screen only through threadHandler: a
 * message carries the bitmap, and its what field holds the id of the target ImageView, which is
 * IV_ID_PREFIX plus the stream's index. Pictures already on external storage are decoded at once.
 * Missing ones are fetched by a worker thread running run(), which learns the file and view from
 * its thread name and then saves the picture under STORAGE_PATH.
 */
package com.beltator.abs;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class FragmentAbsWorld extends FragmentMeta implements IFragmentLifecycle, IRunnable{
	RelativeLayout rlVideoContainer;
	LinearLayout llContainer;
	VideoView videoGhana;
	/**
	 * Base for the ImageView ids: the tile built for records index j gets id IV_ID_PREFIX + j
	 * (4002 for the third stream), and threadHandler uses that id to find the view to update.
	 */
	int IV_ID_PREFIX = 4000;
	int TV_ID_PREFIX = 6000;
	Boolean RUN_FLAG = false;
	/**
	 * Holds only the most recently started download thread; each missing picture starts its own
	 * thread, which overwrites this field.
	 */
	Thread thPictDownload;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Every later findViewById searches this inflated root v, including the lookups in
		// threadHandler.
		v = inflater.inflate(R.layout.fragment_designs, container, false);
		activity.lastCreatedActivity = MainActivity.ACTIVITY_DESIGNS;
		
		activity.showHeaderFooter();
		storeClassVariables();
		// The handles must be found before loadFromLocalDB runs, because it fills llContainer.
		initUIHandles();
		
		initUIListeners();
		
		formatUI();
		// Clears the sub-header highlight first; loadFromLocalDB turns it back on if any stream
		// has an alert record.
		activity.highlightSubHeader(1,false);
		loadFromLocalDB();
		
		
		// Sends one screen-view hit each time the view is created, under this section's screen
		// name.
		Tracker t = activity.app.getTracker();
		t.setScreenName(MainActivity.ANALYTICS_ABS_WORLD);
		t.send(new HitBuilders.AppViewBuilder().build());
		return v;
	}

	/**
	 * method to display data from the local database
	 */
	void loadFromLocalDB(){
		//Display the message streams two at a time in a new row
		HashMap <String,String> searchMap = new HashMap<String,String>();
		// Only rows of the message-stream type are listed, and each one becomes at most one tile.
		searchMap.put(MainActivity.DB_COL_TYPE, MainActivity.DB_STREAM_TYPE_MESSAGE);
		ArrayList<HashMap<String,String>> records = null;
		if(dbC.isOpen()){
			dbC.isAvailable();
			records = dbC.retrieveRecords(searchMap);
		}
		
		// Clearing first keeps a repeated load from stacking duplicate tiles.
		llContainer.removeAllViews();
		// i steps by 2, so each pass builds one row and fills it with records i and i+1, or just i
		// at an odd end; 5 streams give rows for 0-1, 2-3 and 4.
		for(int i = 0;i<records.size();i+=2){
			LinearLayout llRowC = new LinearLayout(activity.context);
			llRowC.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams paramsLL = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			llRowC.setLayoutParams(paramsLL);
			
			llContainer.addView(llRowC);
			
			LinearLayout llRow = new LinearLayout(activity.context);
			llRow.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams paramsLL1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			llRow.setLayoutParams(paramsLL1);
			
			llRowC.addView(llRow);
			
			for(int j = i;j<=i+1 && j<records.size();j++){
				if(records.size()>j){
					HashMap<String,String> map = records.get(j);
					
					// Both ids are parsed as integers, so a non-numeric value throws
					// NumberFormatException; the server id drives the list fragment and the alert
					// lookup, while the local id links the items.
					final int idSrvStream = Integer.parseInt(map.get(MainActivity.DB_COL_SRV_ID));
					final int _idStream = Integer.parseInt(map.get(MainActivity.DB_COL_ID));
					final String name = map.get(MainActivity.DB_COL_NAME);
					MLog.log("Stream name = "+name);
					
					// Streams whose name contains the terms name, in any case, are skipped. j
					// still counts them, so colour, margins and view id follow the position in
					// records rather than the visible order, and a row can show fewer than two
					// tiles.
					if(!name.toLowerCase().contains(MainActivity.ACTIVITY_TERMS.toLowerCase())){
						HashMap<String,String> mapItem = new HashMap<String,String>();
						mapItem.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ITEM);
						mapItem.put(MainActivity.DB_COL_FOREIGN_KEY, _idStream+"");
						ArrayList<HashMap<String,String>> recordsItems = null;
						if(dbC.isOpen()){
							dbC.isAvailable();
							recordsItems = dbC.retrieveRecords(mapItem);
						}
						// A stream without items gets no tile, and only the first item is used for
						// the picture lookup.
						if(recordsItems.size()>0){
							
							HashMap<String,String> mapItem1 = recordsItems.get(0);
							final String _idItem = mapItem1.get(MainActivity.DB_COL_ID);
							
							MLog.log("j = "+j%2);
							//add a container for an image and a layout (to have the text for the title)
							
							RelativeLayout rlCol = new RelativeLayout(activity.context);
							if(j%2 == 1){
								rlCol.setBackgroundColor(getResources().getColor(R.color.color_green));
							}else{
								rlCol.setBackgroundColor(getResources().getColor(R.color.red));
							}
							
							// Width example: with SCREEN_WIDTH 1080 and SPACING 20, 540 - 30 gives
							// 510 px. With the margins below (20 left and 10 right for even j, 10
							// left and 20 right for odd j), two tiles take 2 × (510 + 30) = 1080,
							// the full width.
							LinearLayout.LayoutParams paramsLL2 = new LinearLayout.LayoutParams(MainActivity.SCREEN_WIDTH/2 - (int)(MainActivity.SPACING*1.5), LayoutParams.WRAP_CONTENT);
							
							if(j%2 == 0){
								paramsLL2.setMargins(MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING/2, 0);
							}else{
								paramsLL2.setMargins(MainActivity.SPACING/2, MainActivity.SPACING, MainActivity.SPACING, 0);
							}
							rlCol.setLayoutParams(paramsLL2);
							
							llRow.addView(rlCol);
							
							rlCol.setOnClickListener(new OnClickListener(){
								@Override
								public void onClick(View v) {
									// IS_CLICKED stops a second tap from adding the list fragment
									// twice; it is set here and not cleared in this class.
									if(!activity.IS_CLICKED){
										activity.IS_CLICKED = true;
										FragmentAbsWorldList frag = new FragmentAbsWorldList();
										frag.idStream = idSrvStream;
										// The list fragment is added over this view's parent
										// container and pushed on the back stack, so Back returns
										// to the tiles.
										activity.fragMgr.beginTransaction()
										.add(((ViewGroup)getView().getParent()).getId(),frag, MainActivity.ACTIVITY_ABS_WORLD_LIST)
										.addToBackStack(MainActivity.ACTIVITY_ABS_WORLD_LIST)
										.commit();
									}
								}
							});
							
							// With the example numbers, 540 - 40 gives an image 500 px high.
							int imgHeight = MainActivity.SCREEN_WIDTH/2 - MainActivity.SPACING*2;
							
							final ImageView iv = new ImageView(activity.context);
							
							RelativeLayout.LayoutParams rParamsIv = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, imgHeight);
							rParamsIv.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
							iv.setLayoutParams(rParamsIv);
							// The cover drawable shows until a picture message arrives or a
							// fallback below replaces it.
							iv.setImageDrawable(getResources().getDrawable(R.drawable.cover));
							iv.setScaleType(ScaleType.CENTER_CROP);
							iv.setId(IV_ID_PREFIX+j);
							
							rlCol.addView(iv);
							RelativeLayout rlTexts = new RelativeLayout(activity.context);
							RelativeLayout.LayoutParams rParamsTexts = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
							// The translucent title bar sits at the bottom of the tile, over the
							// image.
							rParamsTexts.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
							rlTexts.setBackgroundColor(getResources().getColor(R.color.black_translucent));
							rlTexts.setLayoutParams(rParamsTexts);
							
							final TextView tv = new TextView(activity.context);
							RelativeLayout.LayoutParams rParamsTv = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
							rParamsTv.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
							rParamsTv.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
							tv.setLayoutParams(rParamsTv);
							tv.setGravity(Gravity.CENTER);
							tv.setPadding(0, MainActivity.SPACING/2, 0, MainActivity.SPACING/2);
							tv.setText(map.get(MainActivity.DB_COL_NAME).toUpperCase());
							tv.setTextColor(getResources().getColor(R.color.white));
							tv.setTypeface(activity.tfNormal);
							tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,MainActivity.TEXT_SIZE_TILE);
							tv.setSingleLine();
							
							rlTexts.addView(tv);
							
							final TextView tvNotif = new TextView(activity.context);
							RelativeLayout.LayoutParams rParamsTvNotif = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							rParamsTvNotif.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
							rParamsTvNotif.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
							tvNotif.setLayoutParams(rParamsTvNotif);
							tvNotif.setGravity(Gravity.LEFT);
							tvNotif.setPadding(0, MainActivity.SPACING/4, 0, MainActivity.SPACING/4);
							// The badge always reads 1; it marks only that at least one alert
							// exists, not how many.
							tvNotif.setText("  1  ");
							tvNotif.setBackgroundColor(getResources().getColor(R.color.red));
							tvNotif.setTextColor(getResources().getColor(R.color.white));
							tvNotif.setTypeface(activity.tfNormal);
							tvNotif.setTextSize(TypedValue.COMPLEX_UNIT_SP,MainActivity.TEXT_SIZE_TILE);
							tvNotif.setSingleLine();
							
							//if there is at least one un read notification from the server
							//then display this notification icon, else hide it
							
							HashMap<String,String> mapNotif  = new HashMap<String,String>();
							mapNotif.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_MESSAGESTREAM_NOTIFICATION_ALERT);
							// Alerts are matched by the stream's server id, not its local id.
							mapNotif.put(MainActivity.DB_COL_SRV_ID, idSrvStream+"");
							ArrayList<HashMap<String,String>> arrRecords = null;
							if(dbC.isOpen()){
								dbC.isAvailable();
								arrRecords = dbC.retrieveRecords(mapNotif);
							}
							
							if(arrRecords.size()>0){
								//display notificaiton icon
								tvNotif.setVisibility(View.VISIBLE);
								// The title also gets a fixed "(1)" suffix and turns light green,
								// whatever the alert count.
								tv.setText(tv.getText()+"(1)");
								tv.setTextColor(getResources().getColor(R.color.light_green));
								activity.highlightSubHeader(1,true);
							}else{
								tvNotif.setVisibility(View.GONE);
							}
							
							rlCol.addView(rlTexts);
							
							//get images for the stream item from local storage
							
							//get stream item id and match with the foreign key in the picture table to get the path of the picture
							//if the picture does not exist on the local storage, download the picture in a thread, and update the UI
							
							HashMap<String,String> mapPictures  = new HashMap<String,String>();
							mapPictures.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_PICTURE);
							// Pictures link to the first item's local id through the foreign key,
							// and only the first picture's original path is used.
							mapPictures.put(MainActivity.DB_COL_FOREIGN_KEY, _idItem);
							ArrayList<HashMap<String,String>> recordsPictures = null;
							if(dbC.isOpen()){
								dbC.isAvailable();
								recordsPictures = dbC.retrieveRecords(mapPictures);
							}
							MLog.log("Pictures found = "+recordsPictures.size());
							
							String picture = "";
							
							if(recordsPictures.size()>0){
								HashMap<String,String> mapPictures1 = recordsPictures.get(0);
								picture = mapPictures1.get(MainActivity.DB_COL_PATH_ORIG);
							}
							
							// An empty path means no picture record was found, so the tile falls
							// back to a drawable chosen from the stream name.
							if(picture.length()>0){
								if(activity.checkIfExistsInExternalStorage(picture)){
									String filePath = MainActivity.STORAGE_PATH+"/"+picture;
									// A local file is decoded here on the calling thread, sampled
									// down toward IMG_TH_MAX_SIZE. It still goes through
									// threadHandler, so both paths update the view the same way.
									Bitmap bmp = new ImageProcessingFunctions().decodeSampledBitmapFromFile(filePath, MainActivity.IMG_TH_MAX_SIZE, MainActivity.IMG_TH_MAX_SIZE);
									Message msg = new Message();
									msg.obj = bmp;
									msg.what = IV_ID_PREFIX+j;
									MLog.log("Sending message to "+msg.what);
									threadHandler.sendMessage(msg);
								}else{
									//if the picture does not exist on the local storage, download the picture in a thread, and update the UI
									thPictDownload = new Thread(this);
									// run() takes its inputs from this name: it splits on ';' and
									// reads part 0 as the file name and part 1 as the view id, as
									// in "a.png;4003", so the file name must hold no ';'.
									thPictDownload.setName(picture+";"+(IV_ID_PREFIX + j));
									thPictDownload.start();
								}
							}else{
								//default display the categories corresponding to the stream name
								if(name.contains(MainActivity.STREAM_NAME_PUBLIC_NEWS)){
									iv.setImageDrawable(getResources().getDrawable(R.drawable.news));
								}else if(name.contains(MainActivity.STREAM_NAME_PUBLIC_5_MINUTE_WORKOUT)){
									iv.setImageDrawable(getResources().getDrawable(R.drawable.fiveminute));
								}else if(name.contains(MainActivity.STREAM_NAME_PUBLIC_RECIPES)){
									iv.setImageDrawable(getResources().getDrawable(R.drawable.recipes));
								}else if(name.contains(MainActivity.STREAM_NAME_PUBLIC_TIPS)){
									iv.setImageDrawable(getResources().getDrawable(R.drawable.tips));
								}else if(name.contains(MainActivity.STREAM_NAME_PUBLIC_PROMOS)){
									iv.setImageDrawable(getResources().getDrawable(R.drawable.discount));
								}else if(name.contains(MainActivity.STREAM_NAME_PUBLIC_INSPIRATION)){
									iv.setImageDrawable(getResources().getDrawable(R.drawable.inspiration));
								}else if(name.contains(MainActivity.STREAM_NAME_PUBLIC_INSPIRATION)){
									iv.setImageDrawable(getResources().getDrawable(R.drawable.inspiration));
								}else if(name.contains(MainActivity.STREAM_NAME_PUBLIC_PROGRAM)){
									iv.setImageDrawable(getResources().getDrawable(R.drawable.workout));
								}else if(name.contains(MainActivity.STREAM_NAME_PUBLIC_TRAINING)){
									iv.setImageDrawable(getResources().getDrawable(R.drawable.premium));
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void initUIHandles() {
		rlVideoContainer = (RelativeLayout)v.findViewById(R.id.rl_video_container);
		
		llContainer = (LinearLayout)v.findViewById(R.id.ll_container);
	}
	//handler which displays a loaded picture in the image view whose id is sent in the message
	
	protected Handler threadHandler = new Handler() {            
        @Override
        public void handleMessage(Message msg) {
			try{
            	Bitmap bmp = (Bitmap)msg.obj;
            	// A null bitmap, such as run() sends after a failed download, resets the view to
            	// the cover image.
            	if(bmp!=null){
            		MLog.log("Displaying = "+msg.what);
            		final ImageView iv = (ImageView)v.findViewById(msg.what);
            		iv.setImageBitmap(bmp);
            	}else{
            		//display the default cover image
            		final ImageView iv = (ImageView)v.findViewById(msg.what);
            		iv.setImageDrawable(getResources().getDrawable(R.drawable.cover));
            	}
            }catch(IllegalStateException ex){
            	
            }
        };
    };

	@Override
	public void storeClassVariables() {
	}

	@Override
	public void formatUI() {
		activity.highlightFooter(1);
		// Turns on the app-wide sync flag each time this screen is formatted.
		activity.app.ENABLE_SYNC = true;
	}

	@Override
	public void initUIListeners() {
	}

	@Override
	public void run() {
		// Prepares a looper for this worker thread; no loop is started, and the result goes back
		// only through threadHandler.
		Looper.prepare();
		Thread t = Thread.currentThread();
		int id;
		String[] strArr = t.getName().split(";");
		// The download URL is UPLOADS joined with the same relative name that is later used under
		// STORAGE_PATH.
		String url = MainActivity.UPLOADS+"/"+strArr[0];
		id = Integer.parseInt(strArr[1]);
		Bitmap bmp = new ImageProcessingFunctions().decodeSampledBitmapFromStream(url, MainActivity.IMG_TH_MAX_SIZE, MainActivity.IMG_TH_MAX_SIZE);
		Message msg = new Message();
		msg.obj = bmp;
		msg.what = id;
		MLog.log("Sending message to "+msg.what);
		// The message is sent even when the bitmap is null, so a failed download shows the cover.
		threadHandler.sendMessage(msg);
		
		//save the downloaded picture to local storage
		
		// A failed download leaves no file, so that a later rebuild fetches it again.
		if(bmp == null){
			return;
		}
		String filePath = MainActivity.STORAGE_PATH+"/"+strArr[0];
	    File file = new File(filePath);
	    // Refuses to write when the name resolves outside STORAGE_PATH, for example through ".."
	    // segments.
	    if(!isInsideStorage(file)){
	    	return;
	    }
	    // Any old file with this name is removed before the new copy is written.
	    if(file.exists()){
	    	file.delete();
	    }
	    
	    // try-with-resources closes the stream on every path. The quality value 90 is ignored for
	    // PNG, which is lossless, and write errors are only printed.
	    try (FileOutputStream out = new FileOutputStream(file.getAbsolutePath())) {
	        bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}

	@Override
	public void setRunFlag(Boolean value) {
		RUN_FLAG = value;
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. With STORAGE_PATH
	 * "/data/abs", "x/a.png" becomes "/data/abs/x/a.png" and passes, while "../b.png" becomes
	 * "/data/b.png" and fails.
	 */
	private boolean isInsideStorage(File file) {
		try {
			String base = new File(MainActivity.STORAGE_PATH+"/").getCanonicalPath();
			// The trailing separator stops a sibling path such as "/data/abs2/a.png" from passing
			// the prefix test.
			if(!base.endsWith(File.separator)){
				base += File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside, so nothing is written.
			return false;
		}
	}
}
