/*
 * Shows one stream's items as a list built from the local database. Worker threads fetch the like
 * count, post a like, load more items from the server into the database, and download thumbnails.
 * Every worker runs the same run() method and picks its task by its thread name; results reach the
 * screen as messages to displayHandler (1 = likes, 2 = rebuild list, 3 = no more items).
 * loadFromLocalDBProduct is the only code that builds the list; it resets offset and counts one
 * per row, and the load-more request sends that offset to the server. A long press on a row adds
 * its item to an open cart kept in the same database.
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
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

public class FragmentTermsList extends FragmentMeta implements IFragmentLifecycle, IRunnable{

	LinearLayout llContainer;
	TextView tvLoadMore;
	LinearLayout llAnalytics;
	TextView tvLikes;
	TextView tvNumLikes;
	Thread thPictDownload;
	/**
	 * Each row's image view gets id IV_ID_PREFIX + row position, for example 4003 for the fourth
	 * row. The same number is the what of that row's picture message and the part after ';' in its
	 * download thread name.
	 */
	int IV_ID_PREFIX = 4000;
	int TV_ID_PREFIX = 6000;
	/**
	 * Polls thLoadMore until it ends, then asks displayHandler to rebuild; it must be started
	 * after thLoadMore is assigned, since it reads that field.
	 */
	protected Thread threadLoadMoreChecker;
	/**
	 * Server id of the stream; onCreateView reads it at once, so it must be set before the
	 * fragment is shown. It selects the local stream record and goes into every API request.
	 */
	public int idStream;
	/**
	 * Name column of the first matching local stream record, shown in the header; it stays null
	 * when no record matches.
	 */
	String streamName = null;
	Thread thLoadMore;
	Thread thGetLikes;
	Thread thAddLike;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		// The steps run in a fixed order: handles are looked up before listeners and formatting,
		// which use those fields, and the list is built last.
		activity.lastCreatedActivity = activity.ACTIVITY_STREAMS;
		v = inflater.inflate(R.layout.fragment_absworldlist, container, false);
		storeClassVariables();
		initUIHandles();
		initUIListeners();
		formatUI();
		activity.hideHeaderFooter();
		MLog.log("Listing " +idStream);
		loadFromLocalDBProduct();

		
		return v;
	}
	
	public void storeClassVariables() {
	}


	public void initUIHandles() {
		llContainer = (LinearLayout)v.findViewById(R.id.ll_container);
		tvLoadMore = (TextView)v.findViewById(R.id.tv_loadmore);
		llAnalytics = (LinearLayout) v.findViewById(R.id.ll_analytics);
		tvLikes = (TextView) v.findViewById(R.id.tv_likes);
		tvNumLikes = (TextView) v.findViewById(R.id.tv_numlikes);
		// activity.tf is the same face the indicator line uses for its FONT_CHAR symbols; the
		// liked symbol set in displayHandler is drawn in it.
		tvLikes.setTypeface(activity.tf);

	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Puts back the header title and shows the header and footer that onCreateView hid.
		activity.ivHeadTitle.setText("\u092e\u0930\u093e\u0920\u0940 \u092c\u093e\u0932\u0917\u0940\u0924\u0947");
		activity.showHeaderFooter();
	}

	public void initUIListeners() {
		// A tap likes the stream; the reply rebuilds the list, which fetches the new count.
		tvLikes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				thAddLike = new Thread(FragmentTermsList.this);
				thAddLike.setName(MainActivity.TH_NAME_ADD_LIKE);
				thAddLike.start();
			}
		});

		tvLoadMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Starts a load only when the caption is neither the end caption nor the loading
				// caption, so a second tap during a load, or any tap after the server ran out of
				// items, does nothing.
				if(tvLoadMore.getText().toString().contains(MainActivity.LOAD_MORE_CAPTION_END) == false
						&& tvLoadMore.getText().toString().contains(MainActivity.LOAD_MORE_CAPTION_LOADING) == false) {
					// The loading caption is set before the threads start, so the guard above is
					// closed from this tap on.
					tvLoadMore.setText(MainActivity.LOAD_MORE_CAPTION_LOADING);
					thLoadMore = new Thread(FragmentTermsList.this);
					thLoadMore.setName(MainActivity.TH_NAME_LOAD_MORE);
					thLoadMore.start();

					// The checker needs thLoadMore already assigned, which the order here
					// guarantees.
					threadLoadMoreChecker = new Thread(FragmentTermsList.this);
					threadLoadMoreChecker.setName(MainActivity.TH_NAME_LOAD_MORE_CHECKER);
					threadLoadMoreChecker.start();
				}
			}
			
		});
	}

	public void formatUI() {	
		tvLoadMore.setTypeface(activity.tfNormal);
		tvLoadMore.setTextSize(activity.TEXT_SIZE_TILE);
	}
	
	int offset = 0;
	
	/**
	 * Rebuilds the whole list from the database: header, then one row per stored item of this
	 * stream, and fires a likes request on each build. offset ends equal to the number of rows
	 * built, for example 10 after ten rows, and the next load-more asks the server for items from
	 * there.
	 */
	void loadFromLocalDBProduct() {
		offset = 0;
		// A new likes thread starts on every build, so a rebuild after a like also refreshes the
		// count.
		thGetLikes = new Thread(this);
		thGetLikes.setName(MainActivity.TH_NAME_GET_LIKES);
		thGetLikes.start();
		
		HashMap<String, String>ht = new HashMap<String, String>();
		
		ht.put(activity.DB_COL_TYPE, activity.DB_STREAM_TYPE_MESSAGE);
		ht.put(activity.DB_COL_SRV_ID, String.valueOf(idStream));
		ArrayList<HashMap<String, String>> arrRecords = null;
		
		String _idStream = null;
		
		// The stream is found by its type and server id; retrieveId gives the local row id that
		// items use as their foreign key, and the first matching record supplies the name.
		if(dbC.isOpen()) {
			dbC.isAvailable();
			_idStream = dbC.retrieveId(ht);
			arrRecords = dbC.retrieveRecords(ht);
			if(arrRecords.size() > 0) {
				HashMap<String, String>ht1 = arrRecords.get(0);
				streamName = ht1.get(activity.DB_COL_NAME);
			}
		}
		
		// Opening the stream deletes its stored notification-alert and push-alert records, matched
		// by type and the stream's server id.
		ht = new HashMap<String, String>();
		
		ht.put(activity.DB_COL_TYPE, activity.DB_RECORD_TYPE_MESSAGESTREAM_NOTIFICATION_ALERT);
		ht.put(activity.DB_COL_SRV_ID, String.valueOf(idStream + ""));
		if(dbC.isOpen()) {
			dbC.isAvailable();
			dbC.deleteRecord(ht);
		}
		
		ht = new HashMap<String, String>();
		
		ht.put(activity.DB_COL_TYPE, activity.DB_RECORD_TYPE_MESSAGESTREAM_PUSH_ALERT);
		ht.put(activity.DB_COL_SRV_ID, String.valueOf(idStream + ""));
		if(dbC.isOpen()) {
			dbC.isAvailable();
			dbC.deleteRecord(ht);
		}
		
		
		String streamName = this.streamName;
		MLog.log("Newsstream srv_id " + idStream);
		MLog.log("Newsstream db_id " + _idStream);
		MLog.log("Newsstream name " + this.streamName);
		
		ArrayList<HashMap<String, String>> recordsItems = null;

		// Items are matched on the local stream id found above, not on the server id.
		ht = new HashMap<String, String>();
		ht.put(activity.DB_COL_TYPE, activity.DB_RECORD_TYPE_ITEM);
		ht.put(activity.DB_COL_FOREIGN_KEY, _idStream);
		
		if(dbC.isOpen()) {
			dbC.isAvailable();
			recordsItems = dbC.retrieveRecords(ht);
		}
		
		
		// Everything is removed first, which is why offset restarts at 0 and each rebuild shows
		// every stored item exactly once.
		llContainer.removeAllViews();
		
		// One size serves both as the back icon's square side in pixels and as the extra left
		// padding of the title text. For example, with a title size of 18 and spacing of 20, the
		// icon is 58 by 58.
		int backImgHeight = activity.TEXT_SIZE_TITLE + MainActivity.SPACING * 2;
		
		RelativeLayout rlhead = new RelativeLayout(activity.context);
		rlhead.setBackgroundColor(getResources().getColor(R.color.color_green));
		LinearLayout.LayoutParams rlHeadParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		rlhead.setLayoutParams(rlHeadParams);
		llContainer.addView(rlhead);
		
		LinearLayout llhead = new LinearLayout(activity.context);
		LinearLayout.LayoutParams llHeadParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llhead.setBackgroundColor(getResources().getColor(R.color.blue_png));
		llhead.setLayoutParams(llHeadParams);
		llhead.setOrientation(LinearLayout.HORIZONTAL);
		rlhead.addView(llhead);
		
		TextView tvHead = new TextView(activity.context);
		LinearLayout.LayoutParams lParamsTvHead = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		tvHead.setLayoutParams(lParamsTvHead);
		tvHead.setGravity(Gravity.LEFT);
		// The left padding moves the title past the back icon, which the RelativeLayout places at
		// its left edge, vertically centred over the same strip.
		tvHead.setPadding(MainActivity.SPACING / 2 + backImgHeight, MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING);
		tvHead.setText(activity.ANALYTICS_ABS_WORLD);
		tvHead.setTextColor(getResources().getColor(R.color.white));
		tvHead.setBackgroundColor(getResources().getColor(R.color.blue_png));
		tvHead.setTypeface(activity.tfNormal);
		tvHead.setTextSize(TypedValue.COMPLEX_UNIT_SP, activity.TEXT_SIZE_TITLE);
		tvHead.setSingleLine();
		llhead.addView(tvHead);
		
		TextView tvSub = new TextView(activity.context);
		LinearLayout.LayoutParams lParamsTvSub = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		tvSub.setLayoutParams(lParamsTvSub);
		tvSub.setGravity(Gravity.LEFT);
		tvSub.setPadding(0, MainActivity.SPACING, MainActivity.SPACING / 2 + backImgHeight, MainActivity.SPACING);
		tvSub.setText(streamName);
		tvSub.setTextColor(getResources().getColor(R.color.light_gray));
		tvSub.setBackgroundColor(getResources().getColor(R.color.blue_png));
		tvSub.setTypeface(activity.tfNormal);
		tvSub.setTextSize(TypedValue.COMPLEX_UNIT_SP, activity.TEXT_SIZE_TITLE);
		tvSub.setSingleLine();
		llhead.addView(tvSub);
		
		
		ImageView ivBack = new ImageView(activity.context);
		
		RelativeLayout.LayoutParams rlIvBack = new RelativeLayout.LayoutParams(backImgHeight, backImgHeight);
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
		
		// With no stored items, a dialog is shown and its OK button removes this fragment; no rows
		// are built and offset stays 0.
		if(recordsItems.size() == 0) {
			Context context = v.getContext();
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setMessage("No items present!");
			alert.setTitle("Alert");
			alert.setPositiveButton(MainActivity.MSG_OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					activity.getFragmentManager().beginTransaction().remove(FragmentTermsList.this).commit();
				}
			});
			alert.create().show();
			return;
		}
		
		// Each pass builds one row and adds 1 to offset.
		for(int i=0;i<recordsItems.size();i++) {
			int imgMargin = MainActivity.SPACING;
			int imgWidth = activity.SCREEN_WIDTH / 5;
			
			final int position;
			if(i >= recordsItems.size()) {
				return;
			} else {
				position = i;
			}
			offset = offset + 1;
			
			HashMap<String, String>mapT = recordsItems.get(i);
			final String _idItem = mapT.get(MainActivity.DB_COL_ID);
			final String title = mapT.get(MainActivity.DB_COL_TITLE);
			final String desc = mapT.get(MainActivity.DB_COL_SUB);
			// The timestamp column is read as milliseconds since the epoch; parseLong throws if it
			// is missing or not a number.
			Long ts = Long.parseLong(mapT.get(MainActivity.DB_COL_TIMESTAMP));
			Date tsDate = new Date(ts);
			// The pattern gives day/month/year and a 12-hour clock followed by the AM/PM marker.
			String time = new SimpleDateFormat("dd/MM/yyyy hh:mma").format(tsDate);
			final String idItem = mapT.get(MainActivity.DB_COL_SRV_ID);
			
			MLog.log("Newsstream i = " + position);
			MLog.log("Newsstream title = " + title);
			
			Context context = activity.context;
			LinearLayout llRow = new LinearLayout(context);
			llRow.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams paramsLL = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			llRow.setLayoutParams(paramsLL);
			// MainActivity.SPACING is a shared static. It is set to 2 only for this row's outer
			// margins, then to 20 for the padding and everything that follows. It stays 20 after
			// the loop, so imgMargin, which is read at the top of each pass, equals 20 from the
			// second row on.
			MainActivity.SPACING = 2;
			paramsLL.setMargins(MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING, 0);
			MainActivity.SPACING = 20;
			llRow.setPadding(MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING);
			llRow.setBackgroundColor(getResources().getColor(R.color.black_translucent));
			llContainer.addView(llRow);
			
			// The ids are kept as strings and parsed only on tap. The details fragment is added
			// into the container that holds this fragment's view and put on the back stack, so
			// Back returns to this list.
			final String idSrvStream = String.valueOf(idStream);
			final String idSrvItem = idItem;
			llRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FragmentTermsDetails fragment = new FragmentTermsDetails();
					fragment.idItem = Integer.parseInt(idSrvItem);
					fragment.idStream = Integer.parseInt(idSrvStream);
					activity.fragMgr.beginTransaction().add(((ViewGroup)getView().getParent()).getId()
							,fragment,
							activity.ACTIVITY_ITEM_DETAILS).addToBackStack(activity.ACTIVITY_ITEM_DETAILS).commit();
				}
			});
			// A long press adds the row's item to the cart.
			final String idDiscount = mapT.get(MainActivity.DB_COL_DISCOUNT);
			// The discount and booking price are captured as stored for this item and used only
			// when the cart has no entry for it yet.
			final String bookingPrice = mapT.get(MainActivity.DB_COL_BOOKING);
			llRow.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					addToCart(idSrvItem, idDiscount, bookingPrice);
					return true;
				}
			});
			
			// The thumbnail box is square, a fifth of the screen wide; the image inside is 2
			// pixels smaller each way, with 1-pixel margins, so the white box shows as a thin
			// frame.
			int imgHeight = imgWidth;
			
			LinearLayout llLeft = new LinearLayout(activity.context);
			llLeft.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams paramsLLLeft = new LinearLayout.LayoutParams(imgWidth, imgHeight);
			paramsLLLeft.setMargins(0, 0, 0, 0);
			llLeft.setBackgroundColor(getResources().getColor(R.color.white));
			llLeft.setLayoutParams(paramsLLLeft);
			llRow.addView(llLeft);
			
			ImageView ivLeft = new ImageView(activity.context);
			LinearLayout.LayoutParams paramsIvLeft = new LinearLayout.LayoutParams(imgWidth-2, imgHeight-2);
			paramsIvLeft.setMargins(1, 1, 1, 1);
			ivLeft.setLayoutParams(paramsIvLeft);
			ivLeft.setId(IV_ID_PREFIX + position);
			ivLeft.setScaleType(ImageView.ScaleType.CENTER_CROP);
			llLeft.addView(ivLeft);
			
			// The five child-record queries use the item's local id. Pictures supply the
			// thumbnail; the other four kinds only decide which indicator symbols appear.
			ArrayList<HashMap<String, String>> recordsPictures = null;
			ht = new HashMap<String, String>();
			ht.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_PICTURE);
			ht.put(MainActivity.DB_COL_FOREIGN_KEY, _idItem);
			if(dbC.isOpen()) {
				dbC.isAvailable();
				recordsPictures = dbC.retrieveRecords(ht);
			}
			
			ArrayList<HashMap<String, String>> recordsUrls = null;
			ht = new HashMap<String, String>();
			ht.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_URL);
			ht.put(MainActivity.DB_COL_FOREIGN_KEY, _idItem);
			if(dbC.isOpen()) {
				dbC.isAvailable();
				recordsUrls = dbC.retrieveRecords(ht);
			}

			ArrayList<HashMap<String, String>> recordsAttachments = null;
			ht = new HashMap<String, String>();
			ht.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ATTACHMENT);
			ht.put(MainActivity.DB_COL_FOREIGN_KEY, _idItem);
			if(dbC.isOpen()) {
				dbC.isAvailable();
				recordsAttachments = dbC.retrieveRecords(ht);
			}
			
			ArrayList<HashMap<String, String>> recordsLocations = null;
			ht = new HashMap<String, String>();
			ht.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_LOCATION);
			ht.put(MainActivity.DB_COL_FOREIGN_KEY, _idItem);
			if(dbC.isOpen()) {
				dbC.isAvailable();
				recordsLocations = dbC.retrieveRecords(ht);
			}
			
			ArrayList<HashMap<String, String>> recordsContacts = null;
			ht = new HashMap<String, String>();
			ht.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_CONTACT);
			ht.put(MainActivity.DB_COL_FOREIGN_KEY, _idItem);
			if(dbC.isOpen()) {
				dbC.isAvailable();
				recordsContacts = dbC.retrieveRecords(ht);
			}
			
			// Only the first picture record is used, through its original-path column, which holds
			// a bare file name.
			String picture = "";
			if(recordsPictures.size() > 0) {
				HashMap<String, String>ht1 = recordsPictures.get(0);
				picture = (ht1.get(MainActivity.DB_COL_PATH_ORIG));
			}
			
			if(picture.length() > 0) {
				// A file already in storage is decoded here on the calling thread. Otherwise a
				// download thread fetches it, and that thread's name carries the file name and the
				// image view id.
				if(activity.checkIfExistsInExternalStorage(picture)) {
					MLog.log("Exists in storage");

					String filePath = activity.STORAGE_PATH + "/" + picture;
					ImageProcessingFunctions functs = new ImageProcessingFunctions();
					Bitmap bmp = functs.decodeSampledBitmapFromFile(filePath,
							activity.IMG_TH_MAX_SIZE,
							activity.IMG_TH_MAX_SIZE);
					
					Message msg = new Message();
					msg.obj = bmp;
					msg.what = IV_ID_PREFIX + position;
					MLog.log("Sending message to " + msg.what + " " + msg.arg1);
					threadHandler.sendMessage(msg);
				} else {
					// thread name carries "<picture>;<image view id>" for run()
					thPictDownload = new Thread(FragmentTermsList.this);
					thPictDownload.setName(picture + ";" + (IV_ID_PREFIX + position));
					thPictDownload.start();
				}
			} else {
				// An item with no picture still gets a message for its image view, with a null
				// bitmap.
				Message msg = new Message();
				msg.obj = null;
				msg.what = IV_ID_PREFIX + position;
				MLog.log("Sending message to " + msg.what);
				threadHandler.sendMessage(msg);
				
			}
			
			LinearLayout llRight = new LinearLayout(context);
			llRight.setOrientation(LinearLayout.VERTICAL);
			
			// For example, on a 1080-pixel screen with spacing 20, the image is 216, the right
			// column is 1080 - 216 - 20 = 844, and the text width below takes off two more
			// spacings, giving 804.
			int rightWidth = activity.SCREEN_WIDTH - imgWidth - imgMargin;
			LinearLayout.LayoutParams paramsLLRight = new LinearLayout.LayoutParams(
					rightWidth, LayoutParams.WRAP_CONTENT);
			paramsLLRight.leftMargin = MainActivity.SPACING;
			paramsLLRight.rightMargin = MainActivity.SPACING / 2;
			paramsLLRight.topMargin = MainActivity.SPACING / 2;
			llRight.setLayoutParams(paramsLLRight);
			
			TextView tvRightTitle = new TextView(context);
			tvRightTitle.setText(title);
			
			int textWidth = activity.SCREEN_WIDTH - imgWidth - imgMargin - MainActivity.SPACING * 2;
			LinearLayout.LayoutParams paramsLLRightText = new LinearLayout.LayoutParams(
					textWidth, LayoutParams.WRAP_CONTENT);
			tvRightTitle.setLayoutParams(paramsLLRightText);
			tvRightTitle.setTextColor(getResources().getColor(R.color.white));
			tvRightTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, activity.TEXT_SIZE_TITLE);
			tvRightTitle.setEllipsize(TextUtils.TruncateAt.END);
			tvRightTitle.setPadding(0, 0, 0, MainActivity.SPACING / 2);
			tvRightTitle.setSingleLine();
			tvRightTitle.setTypeface(activity.tfNormal);
			
			TextView tvRightDesc = new TextView(context);
			tvRightDesc.setText(desc);
			tvRightDesc.setLayoutParams(paramsLLRightText);
			tvRightDesc.setTextColor(getResources().getColor(R.color.white));
			tvRightDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, activity.TEXT_SIZE_TILE);
			tvRightDesc.setLineSpacing(0, 1.2f);
			tvRightDesc.setMaxLines(3);
			tvRightDesc.setEllipsize(TextUtils.TruncateAt.END);
			tvRightDesc.setTypeface(activity.tfNormal);
			
			TextView tvRightTime = new TextView(context);
			tvRightTime.setText(time);
			tvRightTime.setLayoutParams(paramsLLRightText);
			tvRightTime.setTextColor(getResources().getColor(R.color.light_gray));
			// The time uses 0.8 of the tile size, cut down to an int: a size of 18 gives 14.
			tvRightTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int)(activity.TEXT_SIZE_TILE * 0.8));
			tvRightTime.setLineSpacing(0, 1.2f);
			tvRightTime.setSingleLine();
			tvRightTime.setEllipsize(TextUtils.TruncateAt.END);
			tvRightTime.setTypeface(activity.tfNormal);
			
			// One symbol followed by a space is added for each kind of child record present, in
			// the order URL, contact, location, attachment.
			String indicatorStr = "";
			TextView tvRightIndicator = null;
			if(recordsUrls.size() > 0) {
				indicatorStr = indicatorStr + Character.toString(activity.FONT_CHAR_URL) + " ";
			}
			if(recordsContacts.size() > 0) {
				indicatorStr = indicatorStr + Character.toString(activity.FONT_CHAR_CONTACT) + " ";
			}
			if(recordsLocations.size() > 0) {
				indicatorStr = indicatorStr + Character.toString(activity.FONT_CHAR_LOCATION) + " ";
			}
			if(recordsAttachments.size() > 0) {
				indicatorStr = indicatorStr + Character.toString(activity.FONT_CHAR_ATTACHMENT) + " ";
			}
			// The indicator view is created, and added below, only when at least one symbol was
			// collected.
			if(indicatorStr.length() > 0) {
				tvRightIndicator = new TextView(context);
				tvRightIndicator.setText(indicatorStr + "  ");
				tvRightIndicator.setLayoutParams(paramsLLRightText);
				tvRightIndicator.setTextColor(getResources().getColor(R.color.white));
				tvRightIndicator.setTextSize(TypedValue.COMPLEX_UNIT_SP, activity.TEXT_SIZE_TILE);
				tvRightIndicator.setPadding(0, MainActivity.SPACING, MainActivity.SPACING, 0);
				tvRightIndicator.setEllipsize(TextUtils.TruncateAt.END);
				tvRightIndicator.setSingleLine();
				tvRightIndicator.setTypeface(activity.tf);
				tvRightIndicator.setGravity(Gravity.RIGHT);
			}
			
			// The right column is attached first and then filled: title, description, time and the
			// optional indicator line, top to bottom.
			llRow.addView(llRight);
			llRight.addView(tvRightTitle);
			llRight.addView(tvRightDesc);
			llRight.addView(tvRightTime);
			if(indicatorStr.length() > 0) {
				llRight.addView(tvRightIndicator);
			}
		}
	}
	
	/**
	 * Adds one unit of an item to the open cart, creating the cart if none is open. Any coupon
	 * already applied to the cart is removed first. A quantity that would pass MAX_CART_QUANTITY
	 * is refused with an error dialog; otherwise the cart notification is shown at the end.
	 */
	void addToCart(String idItem, String idDiscount, String bookingPrice) {

		activity.removeAppliedCouponToCart();
		
		String _idOpenCart = "";
		
		HashMap<String, String>ht = new HashMap<String, String>();
		ht.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_CART);
		ht.put(MainActivity.DB_COL_CART_CART_ISOPEN, MainActivity.DB_RECORD_VALUE_CART_OPEN);
		ArrayList<HashMap<String, String>> recordsOpenCart = null;
		
		if(dbC.isOpen()) {
			dbC.isAvailable();
			recordsOpenCart = dbC.retrieveRecords(ht);
		}
		// The first open cart found is used.
		if(recordsOpenCart.size() > 0) {
			MLog.log("Open cart exists");
			HashMap<String,String>ht1 = recordsOpenCart.get(0);
			_idOpenCart = ht1.get(activity.DB_COL_ID);
		} else {
			MLog.log("Open cart does not exist");
			if(dbC.isOpen()) {
				dbC.isAvailable();
				// A new cart is inserted with the open flag and the current time. Its id is then
				// looked up with the same map, timestamp included, so the lookup matches the row
				// just inserted.
				ht.put(MainActivity.DB_COL_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
				dbC.insertRecord(ht);
				_idOpenCart = dbC.retrieveId(ht);
			}
		}
		
		ArrayList<HashMap<String, String>> recordsItemInCart = null;
		ht = new HashMap<String, String>();
		// The existing entry is matched by stream, item, record type and cart id; discount and
		// booking price are not part of this lookup.
		ht.put(MainActivity.DB_COL_CART_ITEM_STREAM_SRV_ID, String.valueOf(idStream));
		ht.put(MainActivity.DB_COL_CART_ITEM_SRV_ID, String.valueOf(idItem));
		ht.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_CART_ITEM);
		ht.put(MainActivity.DB_COL_FOREIGN_KEY, _idOpenCart);
		if(dbC.isOpen()) {
			dbC.isAvailable();
			recordsItemInCart = dbC.retrieveRecords(ht);
		}
		if(recordsItemInCart.size() > 0) {
			MLog.log("Entry for the current item exists");
			HashMap<String,String>ht1 = recordsItemInCart.get(0);
			String quantity = ht1.get(activity.DB_COL_CART_ITEM_QUANTITY);
			// For example, a stored quantity of "4" becomes 5. With a MAX_CART_QUANTITY of 5 that
			// is allowed, but a stored "5" would become 6 and be refused.
			int newQuantity = Integer.parseInt(quantity) + 1;
			
			// On refusal the method returns before the update and before showCartNotification, so
			// the cart is unchanged.
			if(newQuantity > activity.MAX_CART_QUANTITY) {
				AlertDialog.Builder alert = new AlertDialog.Builder(v.getContext());
				alert.setMessage(activity.MSG_CART_ITEM_LIMIT);
				alert.setTitle("Error");
				alert.setPositiveButton(activity.MSG_OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alert.create().show();
				return;
			}
			MLog.log("New Quantity " + newQuantity);
			// The update is matched on the found row's own discount and booking price, so it
			// changes that row even when the ones passed in differ.
			ht = new HashMap<String, String>();
			ht.put(MainActivity.DB_COL_CART_ITEM_STREAM_SRV_ID, String.valueOf(idStream));
			ht.put(MainActivity.DB_COL_CART_ITEM_SRV_ID, String.valueOf(idItem));
			ht.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_CART_ITEM);
			ht.put(MainActivity.DB_COL_FOREIGN_KEY, _idOpenCart);
			ht.put(MainActivity.DB_COL_DISCOUNT, ht1.get(MainActivity.DB_COL_DISCOUNT));
			ht.put(MainActivity.DB_COL_BOOKING, ht1.get(MainActivity.DB_COL_BOOKING));
			
			// Only the quantity column is written; the match map above selects the row.
			HashMap<String, String>htUpdated = new HashMap<String, String>();
			htUpdated.put(MainActivity.DB_COL_CART_ITEM_QUANTITY, String.valueOf(newQuantity));
			if(dbC.isOpen()) {
				dbC.isAvailable();
				dbC.updateRecord(htUpdated, ht);
			}
		} else {
			MLog.log("Entry for the current item does not exist");

			// A new entry starts at quantity "1" and keeps the discount and booking price passed
			// in from the row.
			HashMap<String,String>ht1 = new HashMap<String, String>();
			ht1.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_CART_ITEM);
			ht1.put(MainActivity.DB_COL_FOREIGN_KEY, _idOpenCart);
			ht1.put(MainActivity.DB_COL_CART_ITEM_QUANTITY, "1");
			ht1.put(MainActivity.DB_COL_CART_ITEM_SRV_ID, String.valueOf(idItem));
			ht1.put(MainActivity.DB_COL_DISCOUNT, idDiscount);
			ht1.put(MainActivity.DB_COL_BOOKING, bookingPrice);
			ht1.put(MainActivity.DB_COL_CART_ITEM_STREAM_SRV_ID, String.valueOf(idStream));
			if(dbC.isOpen()) {
				dbC.isAvailable();
				dbC.insertRecord(ht1);
			}
		}
		
		activity.showCartNotification();
	}

	@Override
	public void setRunFlag(Boolean value) {
	
	}
	
	/**
	 * Receives results from the worker threads. what 1 carries the like count in arg1 and a liked
	 * flag in arg2; 2 asks for a rebuild; 3 marks that the server has no more items.
	 */
	protected Handler displayHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) { 
			// A reply that comes after Back finds the screen gone and is dropped.
			if(!isAdded()) {
				return;
			}
			int numLikes, myLike;
			switch(msg.what) {
				// The likes block is hidden until the first answer arrives. A flag of 1 switches
				// the label to the liked symbol; any other value leaves the label as it was.
				case 1:
					numLikes = msg.arg1;
					myLike = msg.arg2;
					
					llAnalytics.setVisibility(View.VISIBLE);

					tvNumLikes.setText("" + numLikes);
					if(myLike == 1) {
						tvLikes.setText(Character.toString(activity.FONT_CHAR_LIKED));
					} 
					break;
				// The rebuild happens first, then the loading caption goes back to the normal
				// caption. The end caption is kept, so a 3 that came before this 2 stays visible.
				case 2:
					loadFromLocalDBProduct();
					if(tvLoadMore.getText().toString().contains(activity.LOAD_MORE_CAPTION_END) == false) {
						tvLoadMore.setText(activity.LOAD_MORE_CAPTION);
					}
					break;
				// Once set, the end caption blocks further load-more taps through the click guard.
				case 3:
					tvLoadMore.setText(activity.LOAD_MORE_CAPTION_END);
					break;
			}
		}
		
	};
	
	/**
	 * Receives every picture message: what is the image view id and obj is the bitmap, or null
	 * when the item has no picture or decoding failed.
	 */
	protected Handler threadHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
		}
	};
	
	public void run() {

		// Each task runs on a new Thread, so each thread prepares its Looper once.
		Looper.prepare();
		
		Thread t = Thread.currentThread();
		String tName = t.getName();
		
		// the thread name selects the task; picture downloads are named "<picture>;<image view id>"
		if(t.getName().equals(MainActivity.TH_NAME_GET_LIKES)) {
			// Likes are fetched only when both email and token are non-blank after trimming;
			// otherwise no message is sent and the likes block stays hidden.
			String email=activity.getEmail(), token=activity.getToken();
			
			if(email.trim().length() > 0 && token.trim().length() > 0) {
				
				MLog.log("Starting Get Likes thread.. ");
				
				HttpClient httpclient;
				HttpPost httppost;
				String j = "";
				
				httpclient = new DefaultHttpClient();
				
				httppost = new HttpPost(MainActivity.API_GET_STREAM_LIKES);
				
				// The request is a one-element JSON array built by string joining and sent as the
				// form field "params".
				j = "[{\"idProject\": \"" + MainActivity.PID + "\", \"idStream\": \"" + idStream + "\", \"email\": \"" 
						+ activity.getEmail()
						+ "\", \"token\": \"" 
						+ activity.getToken()
						+ "\"}]";
				
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				nameValuePairs.add(new BasicNameValuePair("params", j));
				MLog.log("VerifyStream API idStream=" + idStream);
				
				HttpResponse response;
				String responseString = null;
				
				try {
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					response = httpclient.execute(httppost);
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					responseString = out.toString();
					MLog.log(responseString);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// A null response means the request failed and was only logged. The reply's value
				// field is itself a JSON string and is parsed a second time to reach num_likes and
				// i_have_liked.
				if(responseString != null) {				
					j = responseString;
					JSONObject jObject;
					try {
						jObject = new JSONObject(j);

						String result = jObject.getString("result");
						
						if(result.equals("success")) {
							String value = jObject.getString("value");
							JSONObject json = new JSONObject(value);
							
							String numLikes = json.getString("num_likes");
							String myLike = json.getString("i_have_liked");

							Message msg = new Message();
							// Both counts arrive as strings; a non-numeric value throws
							// NumberFormatException, which the JSONException handler does not
							// catch.
							msg.arg1 = Integer.parseInt(numLikes);
							msg.arg2 = Integer.parseInt(myLike);
							msg.what = 1;
							
							displayHandler.sendMessage(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} else if(t.getName().equals(MainActivity.TH_NAME_ADD_LIKE)) {
			String email=activity.getEmail(), token=activity.getToken();
			
			// Posting a like needs the same non-blank email and token. Success sends 2, which
			// rebuilds the list, and the rebuild starts a new likes fetch.
			if(email.trim().length() > 0 && token.trim().length() > 0) {
				
				MLog.log("Starting Add Like thread.. ");
				
				HttpClient httpclient;
				HttpPost httppost;
				String j = "";
				
				httpclient = new DefaultHttpClient();
				
				httppost = new HttpPost(MainActivity.API_ADD_STREAM_LIKE);
				
				j = "[{\"idProject\": \"" + MainActivity.PID + "\", \"idStream\": \"" + idStream + "\", \"email\": \"" 
						+ activity.getEmail()
						+ "\", \"token\": \"" 
						+ activity.getToken()
						+ "\"}]";
				
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				nameValuePairs.add(new BasicNameValuePair("params", j));
				MLog.log("VerifyStream API idStream=" + idStream);
				
				HttpResponse response;
				String responseString = null;
				
				try {
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					response = httpclient.execute(httppost);
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					responseString = out.toString();
					MLog.log(responseString);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				if(responseString != null) {				
					j = responseString;
					JSONObject jObject;
					try {
						jObject = new JSONObject(j);

						String result = jObject.getString("result");
						
						if(result.equals("success")) {
							Message msg = new Message();
							msg.what = 2;
							
							displayHandler.sendMessage(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} else if(t.getName().equals(MainActivity.TH_NAME_LOAD_MORE_CHECKER)) {
			// Checks every TH_CHECKER_DURATION milliseconds whether the load thread's state name
			// equals TH_STATE_TERM. It sends at least one more check-and-sleep cycle after seeing
			// that state.
			Boolean RUN_FLAG = true;
			while(RUN_FLAG) {
				if(thLoadMore.getState().name().equals(MainActivity.TH_STATE_TERM)) {
					RUN_FLAG = false;
				}
				try {
					Thread.sleep(activity.TH_CHECKER_DURATION);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			MLog.log("Sending Load More");
			// The rebuild is requested once the load thread has ended, whatever its outcome, so
			// the loading caption is reset even when the request failed.
			displayHandler.sendEmptyMessage(2);
			return;
		} else if(t.getName().equals(MainActivity.TH_NAME_LOAD_MORE)) {
			// The load-more request carries no email or token, only the project id, stream id and
			// offset.
			MLog.log("Starting Stream thread.. ");
			
			HttpClient httpclient;
			HttpPost httppost;
			String j = "";
			
			httpclient = new DefaultHttpClient();
			
			httppost = new HttpPost(MainActivity.API_INDI_MESSAGESTREAMS);
			
			// offset is the number of rows in the last build, so the server is asked for items
			// after those already shown.
			j = "[{\"idProject\": \"" + MainActivity.PID + "\", \"idStream\": \"" + idStream 
					+ "\", \"offset\": \"" + offset 
					+ "\"}]";
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("params", j));
			MLog.log("Stream API=" + j);
			
			HttpResponse response;
			String responseString = null;
			
			try {
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				response = httpclient.execute(httppost);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				responseString = out.toString();
				MLog.log(responseString);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			if(responseString != null) {
				try {
					j = responseString;
					String result="";
					JSONArray jArrItems;
					String valueStr;
					JSONObject jObject;
					JSONObject json;
					
					jObject = new JSONObject(j);
					result = jObject.getString("result");
					if(result.equals("success")) {
						
						MLog.log("Load More...");
						
						HashMap<String, String>ht1 = new HashMap<String, String>();
						
						// The local stream id is looked up again here, because new items are
						// stored under it as their foreign key.
						ht1.put(activity.DB_COL_TYPE, activity.DB_STREAM_TYPE_MESSAGE);
						ht1.put(activity.DB_COL_SRV_ID, idStream + "");
						
						String _idStream = null;
						if(dbC.isOpen()) {
							dbC.isAvailable();
							_idStream = dbC.retrieveId(ht1);
						}
						
						MLog.log("idStream..." + _idStream);
						
						valueStr = jObject.getString("value");
						json = new JSONObject(valueStr);
						jArrItems = json.getJSONArray("messages");
						
						// An empty messages array sets the end caption.
						if(jArrItems.length() == 0) {
							displayHandler.sendEmptyMessage(3);
						}

						// At most ITEMS_BLOCK_SIZE items are stored per reply; if it were 10 and
						// the reply held 25, only the first 10 would be kept.
						for(int i=0; i < jArrItems.length() && i < activity.ITEMS_BLOCK_SIZE; i++) {
							JSONObject jObjectItems = null;
							JSONObject jObjectItemsItems = null;
							JSONArray jArrItemsPictures = null;
							JSONArray jArrItemsUrls = null;
							JSONArray jArrItemsLocations = null;
							JSONArray jArrItemsContacts = null;
							JSONArray jArrItemsAttachments = null;
							
							jObjectItems = jArrItems.getJSONObject(i);
							jObjectItemsItems = jObjectItems.getJSONObject("items");
							jArrItemsPictures = jObjectItems.getJSONArray("pictures");
							jArrItemsUrls = jObjectItems.getJSONArray("urls");
							jArrItemsLocations = jObjectItems.getJSONArray("locations");
							jArrItemsContacts = jObjectItems.getJSONArray("contacts");
							jArrItemsAttachments = jObjectItems.getJSONArray("attachments");
							
							String idSrvProductitems = jObjectItemsItems.getString("idProductitems");
							// Text fields double each single quote, the form SQL string literals
							// use for a quote, so O'Neil is stored as O''Neil. Ids, numbers and
							// paths are passed unchanged.
							String title = jObjectItemsItems.getString("title").replace("'", "''");
							String subTitle = jObjectItemsItems.getString("subtitle").replace("'", "''");
							String content = jObjectItemsItems.getString("content");
							content = content.replace("'", "''");
							String timestamp = jObjectItemsItems.getString("timestampPublish");
							String stock = jObjectItemsItems.getString("stockCurrent");
							String size = jObjectItemsItems.getString("size");
							String weight = jObjectItemsItems.getString("weight");
							String sku = jObjectItemsItems.getString("sku");
							String price = jObjectItemsItems.getString("price");
							String extra1 = jObjectItemsItems.getString("extra1");
							String extra2 = jObjectItemsItems.getString("extra2");
							String extra3 = jObjectItemsItems.getString("extra3");
							String extra4 = jObjectItemsItems.getString("extra4");
							String extra5 = jObjectItemsItems.getString("extra5");
							String extra6 = jObjectItemsItems.getString("extra6");
							String extra7 = jObjectItemsItems.getString("extra7");
							String extra8 = jObjectItemsItems.getString("extra8");
							String extra9 = jObjectItemsItems.getString("extra9");
							String extra10 = jObjectItemsItems.getString("extra10");
							
							String booking = jObjectItemsItems.getString("bookingPrice");
							String discount = jObjectItemsItems.getString("Discounts_idDiscounts");
							
							MLog.log("Title=" + title);
							
							HashMap<String, String>ht = new HashMap<String, String>();
							
							ht.put(activity.DB_COL_TYPE, activity.DB_RECORD_TYPE_ITEM);
							ht.put(activity.DB_COL_TITLE, title);
							ht.put(activity.DB_COL_SRV_ID, idSrvProductitems);
							ht.put(activity.DB_COL_SUB, subTitle);
							ht.put(activity.DB_COL_CONTENT, content);
							ht.put(activity.DB_COL_TIMESTAMP, timestamp);
							ht.put(activity.DB_COL_STOCK, stock);
							ht.put(activity.DB_COL_SIZE, size);
							ht.put(activity.DB_COL_WEIGHT, weight);
							ht.put(activity.DB_COL_SKU, sku);
							ht.put(activity.DB_COL_PRICE, price);
							ht.put(activity.DB_COL_FOREIGN_KEY, _idStream);
							ht.put(activity.DB_COL_EXTRA_1, extra1);
							ht.put(activity.DB_COL_EXTRA_2, extra2);
							ht.put(activity.DB_COL_EXTRA_3, extra3);
							ht.put(activity.DB_COL_EXTRA_4, extra4);
							ht.put(activity.DB_COL_EXTRA_5, extra5);
							ht.put(activity.DB_COL_EXTRA_6, extra6);
							ht.put(activity.DB_COL_EXTRA_7, extra7);
							ht.put(activity.DB_COL_EXTRA_8, extra8);
							ht.put(activity.DB_COL_EXTRA_9, extra9);
							ht.put(activity.DB_COL_EXTRA_10, extra10);
							ht.put(activity.DB_COL_BOOKING, booking);
							ht.put(activity.DB_COL_DISCOUNT, discount);
							
							String _idItem = null;
							
							// After the insert, the item's local id is looked up by type, stream
							// and server id. It becomes the foreign key of every picture, URL,
							// attachment, location and contact stored below. If the database is
							// closed, it stays null.
							if(dbC.isOpen()) {
								dbC.isAvailable();
								dbC.insertRecord(ht);
								
								ht = new HashMap<String, String>();
								ht.put(activity.DB_COL_TYPE, activity.DB_RECORD_TYPE_ITEM);
								ht.put(activity.DB_COL_FOREIGN_KEY, _idStream);
								ht.put(activity.DB_COL_SRV_ID, idSrvProductitems);
								
								_idItem = dbC.retrieveId(ht);
								MLog.log("Inserted=" + _idItem);
							}
							
							if(jArrItemsPictures.length() > 0) {
								for(int l=0; l < jArrItemsPictures.length(); l++) {
									
									JSONObject jObjectPicture = jArrItemsPictures.getJSONObject(l);
									String pathOrig = jObjectPicture.getString("pathOriginal");
									String pathProc = jObjectPicture.getString("pathProcessed");
									String pathTh = jObjectPicture.getString("pathThumbnail");
									MLog.log("Title Picture=" + pathOrig + " for key = " + _idItem + " for title=" + title);
									
									// Only the last path segment is stored, so "a/b/c.jpg" becomes
									// "c.jpg". The list build joins that name to STORAGE_PATH, and
									// the download thread joins it to UPLOADS.
									String[] strArrOrig = pathOrig.split("/");
									String[] strArrProc = pathProc.split("/");
									String[] strArrTh = pathTh.split("/");
									
									ht = new HashMap<String, String>();
									
									ht.put(activity.DB_COL_TYPE, activity.DB_RECORD_TYPE_PICTURE);
									ht.put(activity.DB_COL_PATH_ORIG, strArrOrig[strArrOrig.length-1]);
									ht.put(activity.DB_COL_PATH_PROC, strArrProc[strArrProc.length-1]);
									ht.put(activity.DB_COL_PATH_TH, strArrTh[strArrTh.length-1]);
									ht.put(activity.DB_COL_FOREIGN_KEY, _idItem);
									if(dbC.isOpen()) {
										dbC.isAvailable();
										dbC.insertRecord(ht);
									}
								}
								
							}
							
							if(jArrItemsUrls.length() > 0) {
								for(int l=0; l < jArrItemsUrls.length(); l++) {
									
									JSONObject jObjectUrl = jArrItemsUrls.getJSONObject(l);
									String caption = jObjectUrl.getString("caption").replace("'", "''");
									String value = jObjectUrl.getString("value");

									ht = new HashMap<String, String>();
									
									ht.put(activity.DB_COL_TYPE, activity.DB_RECORD_TYPE_URL);
									ht.put(activity.DB_COL_CAPTION, caption);
									ht.put(activity.DB_COL_URL, value);
									ht.put(activity.DB_COL_FOREIGN_KEY, _idItem);
									if(dbC.isOpen()) {
										dbC.isAvailable();
										dbC.insertRecord(ht);
									}
								}
							}
							
							if(jArrItemsAttachments.length() > 0) {
								for(int l=0; l < jArrItemsAttachments.length(); l++) {
									
									JSONObject jObjectAttachment = jArrItemsAttachments.getJSONObject(l);
									String caption = jObjectAttachment.getString("caption").replace("'", "''");
									String value = jObjectAttachment.getString("path");

									ht = new HashMap<String, String>();
									
									ht.put(activity.DB_COL_TYPE, activity.DB_RECORD_TYPE_ATTACHMENT);
									ht.put(activity.DB_COL_CAPTION, caption);
									// An attachment's path is stored in the URL column, next to
									// its caption.
									ht.put(activity.DB_COL_URL, value);
									ht.put(activity.DB_COL_FOREIGN_KEY, _idItem);
									if(dbC.isOpen()) {
										dbC.isAvailable();
										dbC.insertRecord(ht);
									}
								}
							}
							
							if(jArrItemsLocations.length() > 0) {
								for(int l=0; l < jArrItemsLocations.length(); l++) {
									
									JSONObject jObjectLocation = jArrItemsLocations.getJSONObject(l);
									String caption = jObjectLocation.getString("caption").replace("'", "''");
									String location = jObjectLocation.getString("location");

									ht = new HashMap<String, String>();
									
									ht.put(activity.DB_COL_TYPE, activity.DB_RECORD_TYPE_LOCATION);
									ht.put(activity.DB_COL_CAPTION, caption);
									ht.put(activity.DB_COL_LOCATION, location);
									ht.put(activity.DB_COL_FOREIGN_KEY, _idItem);
									if(dbC.isOpen()) {
										dbC.isAvailable();
										dbC.insertRecord(ht);
									}
								}
							}
							
							if(jArrItemsContacts.length() > 0) {
								for(int l=0; l < jArrItemsContacts.length(); l++) {
									
									JSONObject jObjectContact = jArrItemsContacts.getJSONObject(l);
									String name = jObjectContact.getString("name").replace("'", "''");
									String email = jObjectContact.getString("email");
									String phone = jObjectContact.getString("phone");

									ht = new HashMap<String, String>();
									
									ht.put(activity.DB_COL_TYPE, activity.DB_RECORD_TYPE_CONTACT);
									ht.put(activity.DB_COL_NAME, name);
									ht.put(activity.DB_COL_EMAIL, email);
									ht.put(activity.DB_COL_PHONE, phone);
									ht.put(activity.DB_COL_FOREIGN_KEY, _idItem);
									if(dbC.isOpen()) {
										dbC.isAvailable();
										dbC.insertRecord(ht);
									}
								}
							}

						}
						// Any non-empty reply asks for a rebuild, and the load-more checker sends
						// another 2 when this thread ends.
						if(jArrItems.length() > 0) {
							displayHandler.sendEmptyMessage(2);
						} else {
							displayHandler.sendEmptyMessage(3);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			if(dbC.isOpen()) {
				dbC.isAvailable();
				dbC.printRecords();
			}
		} else {
			String[] strArr = tName.split(";");
			String url = activity.UPLOADS + "/" +  strArr[0];
			int pos = Integer.parseInt(strArr[1]);
			
			// The image is sampled down to fit IMG_TH_MAX_SIZE on each side, the same limit the
			// list build uses for files already in storage.
			int width = activity.IMG_TH_MAX_SIZE;
			int height = activity.IMG_TH_MAX_SIZE;
			
			ImageProcessingFunctions functs = new ImageProcessingFunctions();
			Bitmap bmp = functs.decodeSampledBitmapFromStream(url, 
					width, 
					height); 

			Message msg = new Message();
			msg.obj = bmp;
			msg.what = pos;
			MLog.log("Not from storage Sending message to " + pos);
			threadHandler.sendMessage(msg);
			
			// A failed download leaves no file, so that a later rebuild fetches it again.
			if (bmp == null) {
				return;
			}
			// The file is saved under STORAGE_PATH with the same name the list build checks, so
			// the next build decodes it locally instead of downloading it again.
			String filePath = activity.STORAGE_PATH + "/" + strArr[0];
			File f=new File(filePath);
			// Any older file with that name is deleted before the new one is written.
			if (f.exists()) {
				f.delete();
			}

		     // Any failure here is only logged. The quality argument has no effect for PNG, which is
		     // lossless.
		     try (FileOutputStream out = new FileOutputStream(f.getAbsolutePath())) {
		           bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
		     }
		     catch(Exception e) {
	        	 e.printStackTrace();
	         }
		}
		
	}
	
}
