/*
 * Lists the signed-in member's inbox messages for one inbox stream and item, reading them from the
 * local database and fetching further pages from the server on request. onCreateView runs the
 * setup hooks and then loadFromLocalDBProduct, which clears this item's stored alerts, looks up
 * the item title and builds every row view by hand, including a thumbnail slot whose view id is
 * IV_ID_PREFIX plus the row index. Thumbnails come from external storage or from a download
 * thread, and both paths post the bitmap to threadHandler under that view id. A load-more tap
 * starts two threads on this object's run(), told apart by thread name: one posts the current
 * offset to the server and stores the returned messages, and the other waits for it to end and
 * then has displayHandler rebuild the list. The shared offset field is reset and recounted on
 * every rebuild, so each request asks for the page after the rows already shown.
 */
package com.beltator.abs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IRunnable so that a single run() serves three kinds of worker thread, chosen by
 * thread name, and IFragmentLifecycle for the setup hooks that onCreateView calls in a fixed
 * order.
 */
public class FragmentMyProfileList  extends FragmentMeta implements IFragmentLifecycle,IRunnable{
	
	/**
	 * thLoadMore is read by the checker thread, which polls its state, so it is assigned before
	 * the checker starts; thPictDownload holds only the most recently started thumbnail thread,
	 * because each new picture overwrites it.
	 */
	Thread thAddLike, thGetLikes, thPictDownload,thLoadMore;
	/**
	 * The tvLoadMore caption doubles as the paging state: the normal caption allows a load, the
	 * LOADING caption marks one in progress, and the END caption stops further loads for the life
	 * of the view.
	 */
	TextView tvNumLikes, tvLikes, tvLoadMore;
	LinearLayout llAnalytics, llContainer;
	
	/**
	 * The thumbnail view of row i gets id IV_ID_PREFIX + i, so row 3 gets 4003; this id travels as
	 * Message.what, and threadHandler uses it to find the view again.
	 */
	int IV_ID_PREFIX = 4000;
	int TV_ID_PREFIX = 6000;
	
	/**
	 * These select which inbox stream and item are listed and are sent in the load-more request;
	 * nothing in this class assigns them, so they keep whatever value the creator set, or 0.
	 */
	public int idMemberinboxstream;
	public int idMemberinboxitem;
	
	String streamName = null;
	/**
	 * Filled from the local item record in loadFromLocalDBProduct, then shown in the sub-heading
	 * and the analytics screen name; it stays null if no matching stream or item record exists.
	 */
	String inboxItemTitle = null;
	/**
	 * Number of message rows built by the last rebuild, and the offset sent with the next
	 * load-more request.
	 */
	int offset=0;
	
	
	/**
	 * Always returns the inflated layout; only a signed-in user gets it filled, and otherwise a
	 * dialog over the empty layout offers sign-in or a return to the shop.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		activity.lastCreatedActivity = MainActivity.ACTIVITY_STREAMS;
		
		v = inflater.inflate(R.layout.fragment_myprofilelist, 
				container, false);
		
		if(IS_SIGNEDIN){
			// Order matters: loadFromLocalDBProduct uses llContainer and tvLoadMore, so the
			// handles must be looked up before it runs.
			storeClassVariables();
			initUIHandles();
			initUIListeners();
			formatUI();
			
			MLog.log("Memberinboxstream="+idMemberinboxstream);
			MLog.log("Memberinboxitem="+idMemberinboxitem);
			
			// Hidden here and shown again in onDetach, so the list uses the whole screen while it
			// is attached.
			activity.hideHeaderFooter(); 
			
			//first load from local DB
			loadFromLocalDBProduct();
			
			// Sent after the local load so that inboxItemTitle is already looked up; if it is
			// still null, string concatenation puts the text "null" in the screen name.
			Tracker t = activity.app.getTracker();
			t.setScreenName(MainActivity.ANALYTICS_MY_PROFILE + " - " + inboxItemTitle + " - ("
					+ activity.getEmail() + ")");
			t.send(new HitBuilders.AppViewBuilder().build());
			
		}
		else{
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity.context);
			builder.setTitle("Alert");
			builder.setMessage("You need to be signed in for accessing this section!");
			   
			// Sign-In loads the account and stacks a FragmentLogin into ll_body on the back stack,
			// so Back from login returns here.
			builder.setPositiveButton("Sign-In", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
			    	activity.loadAccount();
			    	
					FragmentLogin fragment = new FragmentLogin();
			    	activity.fragMgr.beginTransaction()
		 				  .add(R.id.ll_body, fragment, MainActivity.ACTIVITY_LOGIN_ACCOUNT)
		 				  .addToBackStack(MainActivity.ACTIVITY_LOGIN_ACCOUNT)
		 				  .commit();
			    }
			});
			
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
			    	activity.loadShop();
			    }
			});

			builder.show();
		}
		
		return v;
	}

	/**
	 * Left empty: the identifiers this fragment needs arrive through the public id fields, not
	 * through this hook.
	 */
	@Override
	public void storeClassVariables() {
	}

	@Override
	public void initUIHandles() {
		llContainer = (LinearLayout) v.findViewById(R.id.ll_container);
		tvLoadMore = (TextView) v.findViewById(R.id.tv_loadmore);
	}
	
	/**
	 * Restores the header and footer and resets the header title text; this also runs when the
	 * user was never signed in, in which case they were not hidden.
	 */
	@Override
	public void onDetach() {
		super.onDetach();

		activity.showHeaderFooter();
		activity.ivHeadTitle.setText("मराठी बालगीते");
	}

	@Override
	public void initUIListeners() {
		tvLoadMore.setOnClickListener(new View.OnClickListener() {
			@Override
		     public void onClick(View v) {
				// A tap while a load runs (LOADING caption) or after the end does nothing.
				if (!tvLoadMore.getText().toString().contains(MainActivity.LOAD_MORE_CAPTION_END)
						&& !tvLoadMore.getText().toString().contains(MainActivity.LOAD_MORE_CAPTION_LOADING)) 
				{
					// The LOADING caption is set before the threads start, so a second tap during
					// the load fails the check above and starts nothing.
					tvLoadMore.setText(MainActivity.LOAD_MORE_CAPTION_LOADING);
					
					// The loader must be assigned and started before the checker, because the
					// checker reads thLoadMore.getState() from its first loop pass; both threads
					// run this.run() and are split by the names set here.
					thLoadMore = new Thread(FragmentMyProfileList.this);
					thLoadMore.setName(MainActivity.TH_NAME_LOAD_MORE);
					thLoadMore.start();
					
					threadLoadMoreChecker = new Thread(FragmentMyProfileList.this);
					threadLoadMoreChecker.setName(MainActivity.TH_NAME_LOAD_MORE_CHECKER);
					threadLoadMoreChecker.start();
					
				}
		     }
		});
	}

	@Override
	public void formatUI() {
		tvLoadMore.setTypeface(activity.tfNormal);
		tvLoadMore.setTextSize(MainActivity.TEXT_SIZE_TILE);
	}

	/**
	 * Rebuilds the whole list from the database, both on create and through displayHandler after
	 * each load-more, so it clears the container and recounts offset from zero. Rows already in
	 * the database are never fetched twice: the server gets the new offset.
	 */
	void loadFromLocalDBProduct(){
		offset=0;
		streamName = "My Profile";
		
		//deleting notifications
		HashMap<String, String> mapForeign = new HashMap<String, String>();
		// Opening the list removes the stored notification-alert and push-alert records for this
		// stream and item pair; each database step here is skipped if dbC is not open.
		mapForeign.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_MEMBERINBOXMESSAGE_NOTIFICATION_ALERT);
		mapForeign.put(MainActivity.DB_COL_MEMBERINBOXSTREAM_ID, idMemberinboxstream+"");
		mapForeign.put(MainActivity.DB_COL_MEMBERINBOXITEM_ID, idMemberinboxitem+"");
			if (dbC.isOpen())
			{
				dbC.isAvailable();
				dbC.deleteRecord(mapForeign);
			}
			
		//deleting push alerts
			mapForeign = new HashMap<String, String>();
			mapForeign.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_MEMBERINBOXMESSAGE_PUSH_ALERT);
			mapForeign.put(MainActivity.DB_COL_MEMBERINBOXSTREAM_ID, idMemberinboxstream+"");
			mapForeign.put(MainActivity.DB_COL_MEMBERINBOXITEM_ID, idMemberinboxitem+"");
				if (dbC.isOpen())
				{
					dbC.isAvailable();
					dbC.deleteRecord(mapForeign);
				}
				
		HashMap<String, String> map;
		ArrayList<HashMap<String, String>> records;
		
		//getting memberinboxstream fks
		String idForeignStream = null;
		map = new HashMap<String, String>();
		// Finds the local row of the member inbox stream by its server id; only the first match is
		// used, and its local id is the foreign key for the item lookup below.
		map.put(MainActivity.DB_COL_TYPE, MainActivity.DB_STREAM_TYPE_MEMBERINBOX);
		map.put(MainActivity.DB_COL_SRV_ID, idMemberinboxstream+"");
		records = null;
		if (dbC.isOpen())
		{
			dbC.isAvailable();
			records = dbC.retrieveRecords(map);
			if(records.size()>0){
				HashMap<String, String> record = records.get(0);
				idForeignStream = record.get(MainActivity.DB_COL_ID);
				}
		}
		
		// The item title is looked up only when the stream row exists; otherwise inboxItemTitle
		// keeps its earlier value, which is null on the first load.
		if(idForeignStream!=null){	
			 map = new HashMap<String, String>();
				map.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ITEM);
				map.put(MainActivity.DB_COL_SRV_ID, idMemberinboxitem+"");
				map.put(MainActivity.DB_COL_FOREIGN_KEY, idForeignStream);
				if (dbC.isOpen())
				{
					dbC.isAvailable();
					records = dbC.retrieveRecords(map);
					if(records.size()>0){
						HashMap<String, String> record = records.get(0);
						inboxItemTitle = record.get(MainActivity.DB_COL_TITLE);
						}
				}
		}
				
		MLog.log("Newsstream name "+inboxItemTitle);
		
		//getting memberinboxmessages
		map = new HashMap<String, String>();
		// Messages are matched by the stream and item ids stored with each message, which run()
		// fills from the server's inbox stream and item fields.
		map.put(MainActivity.DB_COL_TYPE, MainActivity.DB_STREAM_TYPE_MEMBERINBOXMESSAGE);
		map.put(MainActivity.DB_COL_MEMBERINBOXSTREAM_ID, idMemberinboxstream+"");
		map.put(MainActivity.DB_COL_MEMBERINBOXITEM_ID, idMemberinboxitem+"");
		records = null;
		if (dbC.isOpen())
		{
			dbC.isAvailable();
			records = dbC.retrieveRecords(map);
		}
		
		//----formatting UI here
		llContainer.removeAllViews();
		
		// Side of the square back arrow, also used as the heading padding; with a title size of 18
		// and SPACING at 20 (its value once any row has been built) this is 58.
		int backImgHeight = MainActivity.TEXT_SIZE_TITLE + 2*MainActivity.SPACING;
		
		//--Heading
		Context context = this.activity.context;
		// Heading: a RelativeLayout holds a horizontal strip with the two titles, and the back
		// arrow is added after the strip so it is drawn above its left end.
		RelativeLayout rlhead = new RelativeLayout(context);
		rlhead.setBackgroundColor(getResources().getColor(R.color.color_green));
		LinearLayout.LayoutParams rlHeadParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		rlhead.setLayoutParams(rlHeadParams);
		llContainer.addView(rlhead);

		context = this.activity.context;
		LinearLayout llhead = new LinearLayout(context);
		LinearLayout.LayoutParams llHeadParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		llhead.setBackgroundColor(getResources().getColor(R.color.blue_png));
		llhead.setLayoutParams(llHeadParams);
		llhead.setOrientation(LinearLayout.HORIZONTAL);
		rlhead.addView(llhead);
		
		context = this.activity.context;
		TextView tvHead = new TextView(context);
		LinearLayout.LayoutParams lParamsTvHead = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		tvHead.setLayoutParams(lParamsTvHead);
		tvHead.setGravity(Gravity.LEFT);
		// The left padding of backImgHeight plus half a SPACING keeps the heading text clear of
		// the back arrow, which is pinned to the left edge of the same RelativeLayout.
		tvHead.setPadding(MainActivity.SPACING/2+backImgHeight, MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING);
		tvHead.setText(MainActivity.ANALYTICS_MY_PROFILE);
		tvHead.setTextColor(getResources().getColor(R.color.white));
		tvHead.setBackgroundColor(getResources().getColor(R.color.blue_png));
		tvHead.setTypeface(activity.tfNormal);
		tvHead.setTextSize(TypedValue.COMPLEX_UNIT_SP,MainActivity.TEXT_SIZE_TITLE);
		tvHead.setSingleLine();
		llhead.addView(tvHead);
		
		context = this.activity.context;
		TextView tvSub = new TextView(context);
		LinearLayout.LayoutParams lParamsTvSub = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		tvSub.setLayoutParams(lParamsTvSub);
		tvSub.setGravity(Gravity.LEFT);
		// The sub-heading follows the heading directly, so it has no left padding; its right
		// padding mirrors the heading's left padding.
		tvSub.setPadding(0, MainActivity.SPACING, MainActivity.SPACING/2+backImgHeight, MainActivity.SPACING);
		tvSub.setText(inboxItemTitle);
		tvSub.setTextColor(getResources().getColor(R.color.light_gray));
		tvSub.setBackgroundColor(getResources().getColor(R.color.blue_png));
		tvSub.setTypeface(activity.tfNormal);
		tvSub.setTextSize(TypedValue.COMPLEX_UNIT_SP,MainActivity.TEXT_SIZE_TITLE);
		tvSub.setSingleLine();
		llhead.addView(tvSub);
		
		context = this.activity.context;
		final ImageView ivBack = new ImageView(context);
		RelativeLayout.LayoutParams rlIvBack = new RelativeLayout.LayoutParams(
				backImgHeight,backImgHeight);
		rlIvBack.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		rlIvBack.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		ivBack.setLayoutParams(rlIvBack);
		ivBack.setImageDrawable(getResources().getDrawable(R.drawable.back));
		ivBack.setScaleType(ImageView.ScaleType.FIT_CENTER);
		ivBack.setAdjustViewBounds(true);
		rlhead.addView(ivBack);
		
		ivBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.onBackPressed();
			}
		});
		
		// With no stored messages, a dialog appears whose OK button goes back instead of showing
		// an empty list.
		if(records.size()!=0){
			for(int i = 0; i<records.size();i++){
				int SPACING_ROW = MainActivity.SPACING;
				// The thumbnail is a square one fifth of the screen width, so a 1080-pixel screen
				// gives 216 by 216.
				int imgWidth = MainActivity.SCREEN_WIDTH/5;
				int imgHeight = imgWidth;
				
				if(i >= records.size())
					break;
				
				// Counts every row built, so after ten rows the next request sends offset 10.
				offset++;
				
				HashMap<String, String> record = records.get(i);
				final String _idItem = record.get(MainActivity.DB_COL_ID);
				String title = record.get(MainActivity.DB_COL_TITLE);
				String desc = record.get(MainActivity.DB_COL_SUB);
				
				// The stored timestamp is read as milliseconds since the epoch and shown in
				// 12-hour form with AM/PM; a missing or non-numeric value throws
				// NumberFormatException here.
				Long ts = Long.parseLong(record.get(MainActivity.DB_COL_TIMESTAMP));
				Date tsDate = new Date(ts);
				
				String time = (new SimpleDateFormat("dd/MM/yyyy hh:mma"))
						.format(tsDate);
				
				// idItem is the server id, passed to the details fragment on tap, while _idItem is
				// the local row id that the picture, url, attachment, location and contact records
				// point to.
				final String idItem = record.get(MainActivity.DB_COL_SRV_ID); 
				MLog.log("Newsstream i = "+i);
				MLog.log("Newsstream title = "+title);
				
			//----add row
				context = this.activity.context;
				final LinearLayout llRow = new LinearLayout(context);
				llRow.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams paramsLL = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				llRow.setLayoutParams(paramsLL);
				// MainActivity.SPACING is a shared static: it is set to 2 only for the row margins
				// and then to 20, and 20 stays for every later read, including the next row's
				// SPACING_ROW and the margins below.
				MainActivity.SPACING = 2;
				paramsLL.setMargins(MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING, 0);
				MainActivity.SPACING = 20;
				llRow.setPadding(MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING);
				llRow.setBackgroundColor(getResources().getColor(
										R.color.black_translucent));
				llContainer.addView(llRow);
				
				final int idSrvItem = Integer.parseInt(idItem);

				// A tap adds a details fragment to the same container that holds this fragment's
				// view, on the back stack, so this list stays underneath and returns on Back.
				llRow.setOnClickListener(new View.OnClickListener() {
					@Override
				     public void onClick(View v) {
						FragmentMyProfileDetails fragment = new FragmentMyProfileDetails();
						fragment.idInboxstream = idMemberinboxstream;
						fragment.idInboxitem = idMemberinboxitem;
						fragment.idItem = idSrvItem;
						activity.fragMgr.beginTransaction()
						  .add(((ViewGroup)getView().getParent()).getId(), fragment,MainActivity.ACTIVITY_ITEM_DETAILS)
						  .addToBackStack(MainActivity.ACTIVITY_ITEM_DETAILS)
						  .commit();
				     }
				});
				
			//----left
				//--- creates border
				context = this.activity.context;
				// The white square is the full thumbnail size, and the image inside is 2 pixels
				// smaller with 1-pixel margins, which leaves a 1-pixel white border; 216 gives a
				// 214-pixel image.
				final LinearLayout llLeft = new LinearLayout(context);
				llLeft.setOrientation(LinearLayout.VERTICAL);
				LinearLayout.LayoutParams paramsLLLeft = new LinearLayout.LayoutParams(
						imgWidth,
						imgHeight);
				paramsLLLeft.setMargins(0, 0, 0, 0);
				llLeft.setBackgroundColor(getResources().getColor(
						R.color.white));
				llLeft.setLayoutParams(paramsLLLeft);
				llRow.addView(llLeft);
				
				
				//--- creates image
				context = this.activity.context;
				final ImageView ivLeft = new ImageView(context);
				LinearLayout.LayoutParams paramsIvLeft = new LinearLayout.LayoutParams(
						imgWidth-2,
						imgHeight-2);
				paramsIvLeft.setMargins(1,1,1,1);
				ivLeft.setLayoutParams(paramsIvLeft);
				// This id is how threadHandler finds the view; ids repeat on each rebuild, but
				// removeAllViews has already dropped the old views.
				ivLeft.setId(IV_ID_PREFIX+i);
				ivLeft.setScaleType(ImageView.ScaleType.CENTER_CROP);
				llLeft.addView(ivLeft);
				
				//fetch pictures
				HashMap<String, String> mapForeignKey = new HashMap<String, String>();
				// Child records are found by the message's local id; pictures supply the
				// thumbnail, and the other four kinds only decide which indicator icons appear.
				mapForeignKey.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_PICTURE);
				mapForeignKey.put(MainActivity.DB_COL_FOREIGN_KEY, _idItem);
				ArrayList<HashMap<String, String>> recordsPictures = null;
				if (dbC.isOpen())
				{
					dbC.isAvailable();
					recordsPictures = dbC.retrieveRecords(mapForeignKey);
				}
				
				//fetch urls
				mapForeignKey = new HashMap<String, String>();
				mapForeignKey.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_URL);
				mapForeignKey.put(MainActivity.DB_COL_FOREIGN_KEY, _idItem);
				ArrayList<HashMap<String, String>> recordsUrls = null;
				if (dbC.isOpen())
				{
					dbC.isAvailable();
					recordsUrls = dbC.retrieveRecords(mapForeignKey);
				}
				
				//fetch attachments
				mapForeignKey = new HashMap<String, String>();
				mapForeignKey.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ATTACHMENT);
				mapForeignKey.put(MainActivity.DB_COL_FOREIGN_KEY, _idItem);
				ArrayList<HashMap<String, String>> recordsAttachments = null;
				if (dbC.isOpen())
				{
					dbC.isAvailable();
					recordsAttachments = dbC.retrieveRecords(mapForeignKey);
				}
				
				//fetch locations
				mapForeignKey = new HashMap<String, String>();
				mapForeignKey.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_LOCATION);
				mapForeignKey.put(MainActivity.DB_COL_FOREIGN_KEY, _idItem);
				ArrayList<HashMap<String, String>> recordsLocations = null;
				if (dbC.isOpen())
				{
					dbC.isAvailable();
					recordsLocations = dbC.retrieveRecords(mapForeignKey);
				}
								
				//fetch contacts
				mapForeignKey = new HashMap<String, String>();
				mapForeignKey.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_CONTACT);
				mapForeignKey.put(MainActivity.DB_COL_FOREIGN_KEY, _idItem);
				ArrayList<HashMap<String, String>> recordsContacts = null;
				if (dbC.isOpen())
				{
					dbC.isAvailable();
					recordsContacts = dbC.retrieveRecords(mapForeignKey);
				}
				
				String picture = "";
				
				// Only the first picture's thumbnail file name is used for the row.
				if (recordsPictures.size() > 0) {
					HashMap<String, String> recordPicture0 = recordsPictures.get(0);
					picture = recordPicture0.get(MainActivity.DB_COL_PATH_TH);
				}
				
				/**********
				 * Download/Display thumbnail
				 */
				
				if(picture.length() > 0){
					// A cached thumbnail is decoded here, but it is still posted through
					// threadHandler rather than set directly, so the stored and downloaded cases
					// share one display path keyed by view id.
					boolean bIsOnStorage = activity.checkIfExistsInExternalStorage(picture);
					if(bIsOnStorage){
						MLog.log("Exists in storage");
						String filePath = MainActivity.STORAGE_PATH + "/" + picture;
						ImageProcessingFunctions ipf = new ImageProcessingFunctions();
						Bitmap bmp = ipf.decodeSampledBitmapFromFile(filePath, MainActivity.IMG_TH_MAX_SIZE, MainActivity.IMG_TH_MAX_SIZE);
						
						Message msg = new Message();
						msg.obj = bmp;
						msg.what = IV_ID_PREFIX+i;
						
						MLog.log("Sending message to "+msg.what + " "+ msg.arg1);
						
						threadHandler.sendMessage(msg);
					}
					else{
						// download on a thread named "<picture>;<image view id>"
						thPictDownload = new Thread(this);
						// run() splits this name on ';' to get the file name and the target view
						// id, for example a file name and 4003.
						thPictDownload.setName(picture+";"+(IV_ID_PREFIX+i));
						thPictDownload.start();
						
					}
				}
				else{
					// Without a picture a null bitmap is posted, and threadHandler shows the cover
					// drawable for it.
					Message msg = new Message();
					msg.obj = null;
					msg.what = IV_ID_PREFIX+i;
					MLog.log("Sending message to "+msg.what);
					threadHandler.sendMessage(msg);
				}
			//----add right
				context = this.activity.context;
				final LinearLayout llRight = new LinearLayout(context);
				llRight.setOrientation(LinearLayout.VERTICAL);
				// The right column takes the screen width minus the thumbnail and SPACING_ROW, for
				// example 1080 - 216 - 20 = 844; the text views inside are a further 2*SPACING
				// narrower, so 804.
				LinearLayout.LayoutParams paramsLLRight = new LinearLayout.LayoutParams(
						MainActivity.SCREEN_WIDTH
								-imgWidth-SPACING_ROW,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				paramsLLRight.leftMargin = MainActivity.SPACING;
				paramsLLRight.rightMargin = MainActivity.SPACING/2;
				paramsLLRight.topMargin = MainActivity.SPACING/2;
				llRight.setLayoutParams(paramsLLRight);
				
				//----- add right text-title
				context = this.activity.context;
				final TextView tvRightTitle = new TextView(context);
				
				tvRightTitle.setText(title);
				
				LinearLayout.LayoutParams paramsLLRightText = new LinearLayout.LayoutParams(
						MainActivity.SCREEN_WIDTH
						-imgWidth-SPACING_ROW-2*MainActivity.SPACING,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				
				tvRightTitle.setLayoutParams(paramsLLRightText);
				tvRightTitle.setTextColor(getResources().getColor(R.color.white));
				tvRightTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,MainActivity.TEXT_SIZE_TITLE);
				tvRightTitle.setEllipsize(TextUtils.TruncateAt.END);
				tvRightTitle.setPadding(0, 0, 0, MainActivity.SPACING/2);
				tvRightTitle.setSingleLine();
				tvRightTitle.setTypeface(activity.tfNormal);
				
				//----- add right text-desc
				context = this.activity.context;
				final TextView tvRightDesc = new TextView(context);
				tvRightDesc.setText(desc);
				tvRightDesc.setLayoutParams(paramsLLRightText);
				tvRightDesc.setTextColor(getResources().getColor(R.color.white));
				tvRightDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP,MainActivity.TEXT_SIZE_TILE);
				tvRightDesc.setLineSpacing(0, 1.2f);
				tvRightDesc.setMaxLines(4);
				tvRightDesc.setEllipsize(TextUtils.TruncateAt.END);
				tvRightDesc.setTypeface(activity.tfNormal);
				
				//----- add right text-time
				context = this.activity.context;
				final TextView tvRightTime = new TextView(context);
				
				tvRightTime.setText(time);
				tvRightTime.setLayoutParams(paramsLLRightText);
				tvRightTime.setTextColor(getResources().getColor(R.color.light_gray));
				// The time text is 80 percent of the tile size, truncated to an int, so 15 becomes
				// 12.
				tvRightTime.setTextSize(TypedValue.COMPLEX_UNIT_SP,(int)(MainActivity.TEXT_SIZE_TILE*0.8));
				tvRightTime.setLineSpacing(0, 1.2f);
				tvRightTime.setSingleLine();
				tvRightTime.setEllipsize(TextUtils.TruncateAt.END);
				tvRightTime.setTypeface(activity.tfNormal);
				
				//----add right text-indicators
				String iconStr = "";
				// Builds one glyph per kind of attached data, in the order url, contact, location,
				// attachment, each followed by a space; the indicator view, in typeface tf and
				// right-aligned, exists only when at least one kind is present.
				if (recordsUrls.size() > 0) {
					iconStr += Character
							.toString(MainActivity.FONT_CHAR_URL) + " ";
				}
				if (recordsContacts.size() > 0) {
					iconStr += Character
							.toString(MainActivity.FONT_CHAR_CONTACT) + " ";
				}
				if (recordsLocations.size() > 0) {
					iconStr += Character
							.toString(MainActivity.FONT_CHAR_LOCATION) + " ";

				}
				if (recordsAttachments.size() > 0) {
					iconStr += Character
							.toString(MainActivity.FONT_CHAR_ATTACHMENT) + " ";
					}
			
				TextView tvRightIndicator = null;
				if(iconStr.length()>0){
					context = this.activity.context;
					tvRightIndicator = new TextView(context);
					
					tvRightIndicator.setText(iconStr+"  ");
					tvRightIndicator.setLayoutParams(paramsLLRightText);
					tvRightIndicator.setTextColor(getResources().getColor(R.color.white));
					tvRightIndicator.setTextSize(TypedValue.COMPLEX_UNIT_SP,MainActivity.TEXT_SIZE_TILE);
					tvRightIndicator.setPadding(0, MainActivity.SPACING, MainActivity.SPACING, 0);
					tvRightIndicator.setEllipsize(TextUtils.TruncateAt.END);
					tvRightIndicator.setSingleLine();
					tvRightIndicator.setTypeface(activity.tf);
					tvRightIndicator.setGravity(Gravity.RIGHT);
				}

				// -----adding to layout	
				llRow.addView(llRight);
				
				// The right column goes into the row after the thumbnail square, so the image sits
				// at the left; title, description, time and indicators then stack top to bottom.
				llRight.addView(tvRightTitle);
				llRight.addView(tvRightDesc);
				llRight.addView(tvRightTime);
				if(iconStr.length()>0)
					llRight.addView(tvRightIndicator);
			}
		}
		else{	
			Context context1 = v.getContext();
		    AlertDialog.Builder alert = new AlertDialog.Builder (context1);
		    alert.setMessage("No items present!");
		    alert.setTitle("Alert");
		    alert.setPositiveButton(MainActivity.MSG_OK,new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	activity.onBackPressed();
		        }
		    });
		  
		    alert.create().show();						    
			}
		}
	
	/**
	 * Runs the UI updates that worker threads request: what 1 shows like counts, 2 rebuilds after
	 * a load-more, and 3 marks the end of the list.
	 */
	protected Handler displayHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A reply that comes after Back finds the screen gone and is dropped.
			if (!isAdded()) {
				return;
			}
			switch(msg.what){
			case 1:{
				// arg1 carries the like count and arg2 is 1 when the current user has liked, which
				// switches the like glyph.
				int numLikes = msg.arg1;
				int myLike = msg.arg2;
			
				llAnalytics.setVisibility(View.VISIBLE);
				tvNumLikes.setText(""+numLikes);
				if(myLike==1)
					tvLikes.setText(""+Character.toString(MainActivity.FONT_CHAR_LIKED));
			}break;
			case 2:{
				// The loader sends 3 before it ends and the checker sends 2 only after that, so an
				// END caption is already set when this runs and is kept; otherwise the normal
				// caption comes back and another load is allowed.
				loadFromLocalDBProduct();
				if(!tvLoadMore.getText().toString().contains(MainActivity.LOAD_MORE_CAPTION_END))
					tvLoadMore.setText(MainActivity.LOAD_MORE_CAPTION);
			}break;
			case 3:{
				tvLoadMore.setText(MainActivity.LOAD_MORE_CAPTION_END);
				
			}break;
			}
		}
	};

    /**
     * Polls thLoadMore until it terminates and then triggers the rebuild; assigned in the
     * load-more click handler.
     */
    protected Thread threadLoadMoreChecker;
    
    
	@Override
	public void run() {
		Looper.prepare();
		Thread t = Thread.currentThread();

		String tName = t.getName();
		if (t.getName().equals(MainActivity.TH_NAME_LOAD_MORE_CHECKER)) {
			Boolean RUN_FLAG = true;
			while (RUN_FLAG == true) {
				// The loop ends only after the state name equals TH_STATE_TERM, and it sleeps once
				// more after that, so message 2 follows the loader's end by at least one check
				// interval.
				if (thLoadMore.getState().name()
						.equals(MainActivity.TH_STATE_TERM)) {
					RUN_FLAG = false;
				}
				
				try {
					Thread.sleep(MainActivity.TH_CHECKER_DURATION);
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			MLog.log("Sending Load More");
			// Sent even when the request or parse failed, which rebuilds from the database and
			// restores the caption so the user can tap again.
			displayHandler.sendEmptyMessage(2);
		} 
		else if (t.getName().equals(MainActivity.TH_NAME_LOAD_MORE)) {
			MLog.log("Starting Stream thread.. ");
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(MainActivity.API_INDI_MEMBERINBOXSTREAMS);
			
			// The request is a one-element JSON array with every value as a string, built by
			// concatenation and sent as the form field "params".
			String jsonStr = "[{\"idProject\": \"" +MainActivity.PID 
					+ "\", \"idInboxstream\": \"" + idMemberinboxstream 
					+ "\", \"idInboxitem\": \"" + idMemberinboxitem 
					+ "\", \"offset\": \"" + offset 
					+ "\", \"email\": \"" + activity.getEmail() 
					+ "\", \"token\": \"" + activity.getToken() + "\"}]";
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("params", jsonStr));

			MLog.log("Stream API offset=" + offset);

			String responseString = null;
			
			// Encoding, protocol and I/O failures are only logged, which leaves responseString
			// null and skips all storing below.
			try {
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				
				response.getEntity().writeTo(out);
				out.close();
				// The body is decoded with the platform default charset.
				responseString = out.toString();
				MLog.log(responseString);
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			catch (ClientProtocolException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			

			if (responseString != null) {
				// extract all
				try {
					
					jsonStr = responseString;
					// Expects an object whose "result" is "success" and whose "value" is read with
					// getString and parsed a second time into an object holding the
					// memberinboxmessages array; any other result stores nothing and sets no END.
					JSONObject jsonObj = new JSONObject(jsonStr);

					String result = jsonObj.getString("result");
					if (result
							.equals("success")) {
						String valueStr = jsonObj
								.getString("value");

						JSONObject jsonObj1 = new JSONObject(valueStr);
						JSONArray jsonArr = jsonObj1
								.getJSONArray("memberinboxmessages");
						
						//ALL ITEMS
						for (int i = 0; i < jsonArr.length(); i++) {
							
							JSONObject jsonObj2 = (JSONObject) jsonArr.get(i);
							// Each message element must have an items object and pictures, urls,
							// locations, contacts and attachments arrays; a missing key throws
							// JSONException, which ends processing at that message while earlier
							// inserts remain.
							JSONObject jsonObjItems = jsonObj2
									.getJSONObject("items");
							JSONArray jsonArrItemsPictures = jsonObj2
									.getJSONArray("pictures");
							JSONArray jsonArrItemsUrls = jsonObj2
									.getJSONArray("urls");
							JSONArray jsonArrItemsLocations = jsonObj2
									.getJSONArray("locations");
							JSONArray jsonArrItemsContacts = jsonObj2
									.getJSONArray("contacts");
							JSONArray jsonArrItemsAttachments = jsonObj2
									.getJSONArray("attachments");

							String idSrvProductitems = jsonObjItems
									.getString("idMemberinboxmessages");
							
							// Single quotes are doubled in the title, subtitle and content here,
							// and later in captions and contact names; the other fields are stored
							// as received.
							String title= jsonObjItems.getString("title")
									.replace("'", "''");
							String subTitle= jsonObjItems
									.getString("subtitle").replace("'", "''");
							String content = jsonObjItems
									.getString("content");
							content = content.replace("'", "''");
							String timestamp = jsonObjItems
									.getString("timestampPublish");
							
							// All ten extra fields and the four branch fields are required:
							// getString throws if any is absent.
							String extra1 = jsonObjItems.getString("extra1");
							String extra2 = jsonObjItems.getString("extra2");
							String extra3 = jsonObjItems.getString("extra3");
							String extra4 = jsonObjItems.getString("extra4");
							String extra5 = jsonObjItems.getString("extra5");
							String extra6 = jsonObjItems.getString("extra6");
							String extra7 = jsonObjItems.getString("extra7");
							String extra8 = jsonObjItems.getString("extra8");
							String extra9 = jsonObjItems.getString("extra9");
							String extra10 = jsonObjItems.getString("extra10");
							
							String inboxStream = jsonObjItems.getString("Branchinboxstream_idBranchinboxstream");
							String inboxItem = jsonObjItems.getString("Branchinboxitem_idBranchinboxitem");
							String branchStream = jsonObjItems.getString("Branchstream_idBranchstream");
							String branchItem = jsonObjItems.getString("Branchitem_idBranchitem");
							
							MLog.log("Message title="+title+",Branchstream="+branchStream+",Branchitem="+branchItem+",Inboxstream="+inboxStream+"Inboxitem="+inboxItem);
							
							HashMap<String, String> map = new HashMap<String, String>();
							map.put(MainActivity.DB_COL_TYPE,
									MainActivity.DB_STREAM_TYPE_MEMBERINBOXMESSAGE);
							map.put(MainActivity.DB_COL_TITLE, title);
							map.put(MainActivity.DB_COL_SRV_ID,
									idSrvProductitems);
							map.put(MainActivity.DB_COL_SUB,
									subTitle);
							map.put(MainActivity.DB_COL_CONTENT,
									content);
							map.put(MainActivity.DB_COL_TIMESTAMP,
									timestamp);
							
							map.put(MainActivity.DB_COL_EXTRA_1, extra1);
							map.put(MainActivity.DB_COL_EXTRA_2, extra2);
							map.put(MainActivity.DB_COL_EXTRA_3, extra3);
							map.put(MainActivity.DB_COL_EXTRA_4, extra4);
							map.put(MainActivity.DB_COL_EXTRA_5, extra5);
							map.put(MainActivity.DB_COL_EXTRA_6, extra6);
							map.put(MainActivity.DB_COL_EXTRA_7, extra7);
							map.put(MainActivity.DB_COL_EXTRA_8, extra8);
							map.put(MainActivity.DB_COL_EXTRA_9, extra9);
							map.put(MainActivity.DB_COL_EXTRA_10, extra10);
							
							// These server fields become the stream and item columns that
							// loadFromLocalDBProduct filters messages by.
							map.put(MainActivity.DB_COL_MEMBERINBOXSTREAM_ID, inboxStream);
							map.put(MainActivity.DB_COL_MEMBERINBOXITEM_ID, inboxItem);
							
							String _idItem = null;
							if (dbC.isOpen())
							{
								dbC.isAvailable();
								
								// After inserting, the message's local id is read back by type and
								// server id and used as the foreign key of its child records; if
								// the database is closed, _idItem stays null and every child
								// insert is skipped too, since each checks isOpen.
								dbC.insertRecord(map);

								HashMap<String, String> mapForeignKey = new HashMap<String, String>();
								mapForeignKey.put(MainActivity.DB_COL_TYPE,
								MainActivity.DB_STREAM_TYPE_MEMBERINBOXMESSAGE);
								mapForeignKey.put(MainActivity.DB_COL_SRV_ID,
										idSrvProductitems);
								_idItem = dbC.retrieveId(mapForeignKey);
								
							}
							
							// PICTURES
							if (jsonArrItemsPictures.length() > 0) {
								for (int l = 0; l < jsonArrItemsPictures
										.length(); l++) {

									JSONObject jsonObjPicture = jsonArrItemsPictures
											.getJSONObject(l);
									String pathOrig = jsonObjPicture
											.getString("pathOriginal");
									String pathProc = jsonObjPicture
											.getString("pathProcessed");
									String pathTh = jsonObjPicture
											.getString("pathThumbnail");
									
									MLog.log("Title Picture="+pathOrig+" for key = "+_idItem+" for title="+title);

									// Only the last path segment is stored, so "a/b/th_1.png"
									// becomes "th_1.png"; downloads and the storage cache later
									// resolve that name against UPLOADS and STORAGE_PATH.
									String[] strArrOrig = pathOrig.split("/");
									String[] strArrProc = pathProc.split("/");
									String[] strArrTh = pathTh.split("/");
									
									map = new HashMap<String, String>();
									map.put(MainActivity.DB_COL_TYPE,
											MainActivity.DB_RECORD_TYPE_PICTURE);
									map.put(MainActivity.DB_COL_PATH_ORIG,
											strArrOrig[strArrOrig.length - 1]);
									map.put(MainActivity.DB_COL_PATH_PROC,
											strArrProc[strArrProc.length - 1]);
									map.put(MainActivity.DB_COL_PATH_TH,
											strArrTh[strArrTh.length - 1]);
									
									map.put(MainActivity.DB_COL_FOREIGN_KEY,
											_idItem);

									if (dbC.isOpen())
									{
										dbC.isAvailable();
										dbC.insertRecord(map);
									}
								}
							}
							// URLS
							if (jsonArrItemsUrls.length() > 0) {
								for (int l = 0; l < jsonArrItemsUrls
										.length(); l++) {
									JSONObject jsonObjUrl = jsonArrItemsUrls
											.getJSONObject(l);
									String caption = jsonObjUrl
											.getString("caption")
											.replace("'", "''");
									String value = jsonObjUrl.getString("value");

									map = new HashMap<String, String>();
									map.put(MainActivity.DB_COL_TYPE,
											MainActivity.DB_RECORD_TYPE_URL);
									map.put(MainActivity.DB_COL_CAPTION,
											caption);
									map.put(MainActivity.DB_COL_URL,
											value);
									map.put(MainActivity.DB_COL_FOREIGN_KEY,
											_idItem);

									if (dbC.isOpen())
									{
										dbC.isAvailable();
										dbC.insertRecord(map);
									}
								}
							}
							// Attachment
							if (jsonArrItemsAttachments.length() > 0) {
								for (int l = 0; l < jsonArrItemsAttachments
										.length(); l++) {
									JSONObject jsonObjAttachment = jsonArrItemsAttachments
											.getJSONObject(l);
									String caption = jsonObjAttachment
											.getString("caption")
											.replace("'", "''");
									String value = jsonObjAttachment
											.getString("path");

									map = new HashMap<String, String>();
									map.put(MainActivity.DB_COL_TYPE,
											MainActivity.DB_RECORD_TYPE_ATTACHMENT);
									map.put(MainActivity.DB_COL_CAPTION,
											caption);
									// An attachment's path is stored in the URL column.
									map.put(MainActivity.DB_COL_URL,
											value);
									map.put(MainActivity.DB_COL_FOREIGN_KEY,
											_idItem);

									if (dbC.isOpen())
									{
										dbC.isAvailable();
										dbC.insertRecord(map);
									}
								}
							}
							// Location
							if (jsonArrItemsLocations.length() > 0) {
								for (int l = 0; l < jsonArrItemsLocations
										.length(); l++) {
									JSONObject jsonObjLocation = jsonArrItemsLocations
											.getJSONObject(l);
									String caption = jsonObjLocation
											.getString("caption")
											.replace("'", "''");
									String location = jsonObjLocation
											.getString("location");

									map = new HashMap<String, String>();
									map.put(MainActivity.DB_COL_TYPE,
											MainActivity.DB_RECORD_TYPE_LOCATION);
									map.put(MainActivity.DB_COL_CAPTION,
											caption);
									map.put(MainActivity.DB_COL_LOCATION,
											location);
									map.put(MainActivity.DB_COL_FOREIGN_KEY,
											_idItem);

									if (dbC.isOpen())
									{
										dbC.isAvailable();
										dbC.insertRecord(map);
									}
								}
							}
				
							// Contact
							if (jsonArrItemsContacts.length() > 0) {
								for (int l = 0; l < jsonArrItemsContacts
										.length(); l++) {
									JSONObject jsonObjContact = jsonArrItemsContacts
											.getJSONObject(l);
									String nameCon = jsonObjContact
											.getString("name").replace(
													"'", "''");
									String email = jsonObjContact
											.getString("email");
									String phone = jsonObjContact
											.getString("phone");

									map = new HashMap<String, String>();
									map.put(MainActivity.DB_COL_TYPE,
											MainActivity.DB_RECORD_TYPE_CONTACT);
									map.put(MainActivity.DB_COL_NAME,
											nameCon);
									map.put(MainActivity.DB_COL_EMAIL,
											email);
									map.put(MainActivity.DB_COL_PHONE,
											phone);
									map.put(MainActivity.DB_COL_FOREIGN_KEY,
											_idItem);

									if (dbC.isOpen())
									{
										dbC.isAvailable();
										dbC.insertRecord(map);
									}
								}
							}
						}
						
						// nothing more to load
						if(jsonArr.length()<=0){
							// Only an empty page sets END; a short but non-empty page leaves
							// further loads possible.
							displayHandler.sendEmptyMessage(3);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		else{
			//THUMBNAILS DOWNLOAD
			String[] strArr = tName.split(";");
			// The name part becomes a path under UPLOADS, and the second part is the image view id
			// to update.
			String url = MainActivity.UPLOADS + "/" + strArr[0];
			int id = Integer.parseInt(strArr[1]);

			// Decode bitmap from server
			ImageProcessingFunctions ipf = new ImageProcessingFunctions();
			Bitmap bmp = ipf.decodeSampledBitmapFromStream(url,
					MainActivity.IMG_TH_MAX_SIZE, MainActivity.IMG_TH_MAX_SIZE);
			// The bitmap is posted before the file is written, so the image appears without
			// waiting for storage, and a null bitmap shows the cover drawable.
			Message msg = new Message();
			msg.obj = bmp;
			msg.what = id;
			
			MLog.log("Not from storage Sending message to " + id);

			// Send message
			threadHandler.sendMessage(msg);

			// A failed download leaves no file, so that a later rebuild fetches it again.
			if (bmp == null) {
				return;
			}

			// Create file in storage
			String filePath = MainActivity.STORAGE_PATH + "/" + strArr[0];

			File file = new File(filePath);
			// Any existing file of that name is removed before the new thumbnail is written, so
			// the stored copy is replaced.
			if (file.exists()) {
				file.delete();
			}

			// Saving thumbnail
			try (FileOutputStream out = new FileOutputStream(file.getAbsolutePath())) {
				// The stream is closed by try-with-resources, and a write failure is only logged,
				// so the next rebuild downloads the picture again.
				bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}	
	}
	

	/**
	 * Places thumbnails posted by the load and download paths: msg.what is the image view id, a
	 * bitmap is shown as is, and a null bitmap shows the cover drawable.
	 */
	protected Handler threadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			MLog.log("MSG RECVD "+ msg.arg1);
			Bitmap bmp = (Bitmap) msg.obj;
			// Download successful
			if (bmp != null) {
				ImageView iv = (ImageView) v.findViewById(msg.what);
				iv.setImageBitmap(bmp);
			}
			// download failed
			else {
				ImageView iv = (ImageView) v.findViewById(msg.what);
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.cover));
			}
		}
	};
	
	/**
	 * Left empty: the checker loop uses its own local flag instead of a field set here.
	 */
	@Override
	public void setRunFlag(Boolean value) {
	}
}
