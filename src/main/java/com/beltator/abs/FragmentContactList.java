/*
 * Shows the items of one stream as tappable rows built from a local record store (dbC), and keeps
 * that list, the stream's like count and the item thumbnails up to date from a server. The
 * fragment is its own Runnable: every background task is a Thread started on this object and told
 * apart by its thread name. Those tasks are a like-count fetch, a like post, a load-more fetch, a
 * watcher that waits for that fetch to end, and one picture download per missing thumbnail.
 * Workers never touch views; they post to displayHandler (count, rebuild, end of list) or
 * threadHandler (a bitmap for the ImageView whose id is the message's what).
 * loadFromLocalDBProduct is the one place rows are built, and it runs on create and again after
 * every like or load-more round.
 */
package com.beltator.abs;

import android.app.AlertDialog;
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

public class FragmentContactList extends FragmentMeta implements IFragmentLifecycle, IRunnable {

	/**
	 * Parent of every row; each rebuild empties it and fills it again from the local records.
	 */
	LinearLayout llContainer;
	
	/**
	 * Like section, made visible only once a like count has arrived (message 1 on displayHandler).
	 */
	LinearLayout llAnalytics;
	TextView tvNumLikes;
	TextView tvLikes;
	
	/**
	 * Server id of the stream to list. It must be set before onCreateView, because it keys the
	 * local stream query, the like and load-more requests and the analytics hit.
	 */
	public int idStream;
	
	/**
	 * Row i's thumbnail gets view id 4000 + i, e.g. the third row gets 4002. That number is the
	 * message what a decoder or download sends back, so threadHandler can find the view again.
	 */
	int IV_ID_PREFIX = 4000;
	int TV_ID_PREFIX = 6000;
	/**
	 * Holds only the most recently started download; earlier download threads keep running without
	 * a reference.
	 */
	Thread thPictDownload;
	
	/**
	 * Its caption is also state: while it reads the loading or end caption, taps start nothing.
	 */
	TextView tvLoadMore;
	
	Thread thGetLikes;
	Thread thAddLike;
	
	protected Thread threadLoadMoreChecker;
	Thread thLoadMore;
	
	/**
	 * Filled from the local stream record during a rebuild and used in the analytics screen name.
	 */
	String streamName=null;
	
	/**
	 * Number of rows built by the last rebuild. It is reset to 0 and incremented once per row, so
	 * with 15 local items it ends at 15, and the load-more request sends it as the server offset.
	 */
	int offset=0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.fragment_itemslist, container, false);
		storeClassVariables();
		initUIHandles();
		initUIListeners();
		formatUI();
		
		activity.updateAnalyticsStreamViews("" + idStream);
		
		MLog.log("Listing " + idStream);
		loadFromLocalDBProduct();
		
		Tracker t = activity.app.getTracker();
		t.setScreenName(MainActivity.ANALYTICS_CONTACT + " - " + streamName);
		t.send(new HitBuilders.AppViewBuilder().build());
		
		return v;
	}

	@Override
	public void storeClassVariables() {
		
	}
	
	@Override
	public void initUIHandles() {
		llContainer=(LinearLayout) v.findViewById(R.id.ll_container);
		
		tvLoadMore=(TextView) v.findViewById(R.id.tv_loadmore);
		llAnalytics = (LinearLayout) v.findViewById(R.id.ll_analytics);
		tvLikes = (TextView) v.findViewById(R.id.tv_likes);
		tvNumLikes = (TextView) v.findViewById(R.id.tv_numlikes);
		tvLikes.setTypeface(activity.tf);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Puts the activity's header title back to its fixed text when this list is detached.
		activity.ivHeadTitle.setText("\u092e\u0930\u093e\u0920\u0940 \u092c\u093e\u0932\u0917\u0940\u0924\u0947");
	}
	
	@Override
	public void initUIListeners() {
		// A tap likes the stream; the reply rebuilds the list, which fetches the new count.
		tvLikes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				thAddLike = new Thread(FragmentContactList.this);
				thAddLike.setName(MainActivity.TH_NAME_ADD_LIKE);
				thAddLike.start();
			}
		});
		
		// Load more runs as two threads: the fetch, and a watcher that posts a rebuild once the
		// fetch thread has terminated, whether or not the fetch succeeded.
		tvLoadMore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The caption doubles as a guard: while it shows the loading or end text a second
				// tap is ignored, so only one fetch runs at a time.
				if(!tvLoadMore.getText().toString().contains(MainActivity.LOAD_MORE_CAPTION_END)
						&& !tvLoadMore.getText().toString().contains(MainActivity.LOAD_MORE_CAPTION_LOADING)) {
					tvLoadMore.setText(MainActivity.LOAD_MORE_CAPTION_LOADING);
					thLoadMore = new Thread(FragmentContactList.this);
					thLoadMore.setName(MainActivity.TH_NAME_LOAD_MORE);
					thLoadMore.start();
					
					// The watcher reads thLoadMore's state, so thLoadMore has to be assigned and
					// started before this thread starts.
					threadLoadMoreChecker = new Thread(FragmentContactList.this);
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
	 * Rebuilds the whole list from local records. It restarts the like-count fetch, finds the
	 * stream's local row id by type and server id, then lists items whose foreign key is that id.
	 * For each item it adds a row with a thumbnail, title, description and icon glyphs.
	 */
	void loadFromLocalDBProduct() {
		// Back to 0 because every row is rebuilt below and counted again.
		offset=0;
		thGetLikes = new Thread(this);
		thGetLikes.setName(MainActivity.TH_NAME_GET_LIKES);
		thGetLikes.start();
		
		HashMap<String, String> hmQueryStream = new HashMap<String, String>();
		hmQueryStream.put(MainActivity.DB_COL_TYPE, MainActivity.DB_STREAM_TYPE_BRANCH);
		hmQueryStream.put(MainActivity.DB_COL_SRV_ID, String.valueOf(idStream));
		
		ArrayList<HashMap<String, String>> recordsStream = null;
		
		String _idStream = null;
		
		if(dbC.isOpen()) {
			dbC.isAvailable();
			// The local row id, not the server id, is what item records carry as their foreign
			// key.
			_idStream = dbC.retrieveId(hmQueryStream);
			recordsStream = dbC.retrieveRecords(hmQueryStream);
			if(recordsStream.size()>0) {
				HashMap<String, String> hmStream = recordsStream.get(0);
				streamName = hmStream.get(MainActivity.DB_COL_NAME);
			}
		}
		
		MLog.log("Newsstream srv_id " + idStream);
		MLog.log("Newsstream db_id " + _idStream);
		MLog.log("Newsstream name " + streamName);
		
		HashMap<String, String> hmQueryItem = new HashMap<String, String>();
		hmQueryItem.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ITEM);
		hmQueryItem.put(MainActivity.DB_COL_FOREIGN_KEY, _idStream);
	
		ArrayList<HashMap<String, String>> recordsItems = null;
		
		if(dbC.isOpen()) {
			dbC.isAvailable();
			recordsItems = dbC.retrieveRecords(hmQueryItem);
		}
		
		// Rows are rebuilt from scratch each time, which is why offset starts again at 0.
		llContainer.removeAllViews();
		
		// With no stored items an alert is shown, and its OK button removes this fragment.
		if (recordsItems.size()==0) {
			AlertDialog.Builder alert = new AlertDialog.Builder(v.getContext());
			alert.setMessage("No items present!");
			alert.setTitle("Alert");
			alert.setPositiveButton(MainActivity.MSG_OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.getFragmentManager().beginTransaction().remove(FragmentContactList.this).commit();
				}
			});
			alert.create().show();
			
		} else {
			int i=0;
			
			for(i=0; i<recordsItems.size(); i++) {
				int imgMargin=MainActivity.SPACING;
				// Square thumbnail side of a fifth of the screen width, e.g. 1080 / 5 = 216
				// pixels.
				int imgWidth=(MainActivity.SCREEN_WIDTH/5);
				int imgHeight=(MainActivity.SCREEN_WIDTH/5);
				
				if(i>=recordsItems.size()) break;
				
				// One count per row built, so the next load-more request asks the server for
				// records after these.
				offset++;
				
				HashMap<String, String> curItem = recordsItems.get(i);
				String _idItem=curItem.get(MainActivity.DB_COL_ID);
				String title=curItem.get(MainActivity.DB_COL_TITLE);
				String desc=curItem.get(MainActivity.DB_COL_SUB);
				Long ts=Long.parseLong(curItem.get(MainActivity.DB_COL_TIMESTAMP));
				long dvSec=ts;
				Date tsDate=new Date(dvSec);
				SimpleDateFormat sf=new SimpleDateFormat("dd/MM/yyyy hh:mma");
				String tsStr=sf.format(tsDate);
				
				String idItem=curItem.get(MainActivity.DB_COL_SRV_ID);
		
				MLog.log("Newsstream i = " + i);
				MLog.log("Newsstream title = " + title);
				
				// Final copies, so the click listener below can capture them.
				final String idSrvItem=idItem;
				final String idSrvStream=String.valueOf(idStream);
	
				LinearLayout.LayoutParams paramsLL;
	
				LinearLayout llRow = new LinearLayout(activity.context);
				
				llRow.setOrientation(LinearLayout.HORIZONTAL);
	
				paramsLL = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
				llRow.setLayoutParams(paramsLL);
	
				// SPACING is a shared static value: it is set to 2 for the row's outer margins,
				// then to 20 for padding. Later reads in this loop (the right column margins, the
				// indicator padding and the next row's imgMargin) therefore all see 20.
				MainActivity.SPACING=2;
				paramsLL.setMargins(MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING, 0);
	
				MainActivity.SPACING=20;
				llRow.setPadding(MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING);
				llRow.setBackgroundColor(getResources().getColor(
									R.color.black_translucent));
	
				llContainer.addView(llRow);
	
				// A tap opens the item's details. They are added on top of this list in the same
				// parent container and pushed on the back stack, so Back returns to the list. Both
				// ids go through Integer.parseInt, so they must be numeric strings.
				llRow.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						MLog.log("Clicking...");
	
						FragmentContactDetails fragment = new FragmentContactDetails();
						fragment.idItem=Integer.parseInt(idSrvItem);
						fragment.idStream=Integer.parseInt(idSrvStream);
						
						activity.fragMgr
								.beginTransaction()
								.add(((ViewGroup) getView().getParent()).getId(),
										fragment,
										MainActivity.ACTIVITY_ITEM_DETAILS)
								.addToBackStack(
										MainActivity.ACTIVITY_ITEM_DETAILS)
								.commit();
					}
				});
				// A long press adds the row's item to the cart.
				final String idDiscount = curItem.get(MainActivity.DB_COL_DISCOUNT);
				// Discount and booking values are read from this row's record now, because the
				// long-press listener runs later.
				final String bookingPrice = curItem.get(MainActivity.DB_COL_BOOKING);
				llRow.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						addToCart(idSrvItem, idDiscount, bookingPrice);
						return true;
					}
				});
				
				LinearLayout llLeft;
				LinearLayout.LayoutParams paramsLLLeft;
				
				llLeft = new LinearLayout(activity.context);
				llLeft.setOrientation(LinearLayout.VERTICAL);
				// Thumbnail box of imgWidth x imgHeight. The ImageView inside is 2 pixels smaller
				// with a 1 pixel margin on each side, e.g. 214 + 1 + 1 = 216.
				paramsLLLeft = new LinearLayout.LayoutParams(
						imgWidth,
						imgHeight);
				paramsLLLeft.setMargins(0, 0, 0, 0);
				llLeft.setLayoutParams(paramsLLLeft);
				
				llRow.addView(llLeft);
				
				LinearLayout.LayoutParams paramsIvLeft;
	
				ImageView ivLeft = new ImageView(activity.context);
				paramsIvLeft = new LinearLayout.LayoutParams(
						imgWidth-2,
						imgHeight-2);
				paramsIvLeft.setMargins(1, 1, 1, 1);
				ivLeft.setLayoutParams(paramsIvLeft);
				// This id lets a later handler message find the view; it repeats for row i on
				// every rebuild, so a late message fills whichever view holds the id at that time.
				ivLeft.setId(IV_ID_PREFIX + i);
				ivLeft.setScaleType(ImageView.ScaleType.CENTER_CROP);
				llLeft.addView(ivLeft);
				
				// Five lookups by the item's local id: the first picture is used for the
				// thumbnail, and for URLs, attachments, locations and contacts only whether any
				// exist matters (they pick the icon glyphs).
				HashMap<String, String> hmQueryPictures = new HashMap<String, String>();
				hmQueryPictures.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_PICTURE);
				hmQueryPictures.put(MainActivity.DB_COL_FOREIGN_KEY, _idItem);
				
				ArrayList<HashMap<String, String>> recordsPictures = null;
				
				if(dbC.isOpen()) {
					dbC.isAvailable();
					recordsPictures = dbC.retrieveRecords(hmQueryPictures);
				}
				
				HashMap<String, String> hmQueryUrls = new HashMap<String, String>();
				hmQueryUrls.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_URL);
				hmQueryUrls.put(MainActivity.DB_COL_FOREIGN_KEY, _idItem);
				
				ArrayList<HashMap<String, String>> recordsUrls = null;
				
				if(dbC.isOpen()) {
					dbC.isAvailable();
					recordsUrls = dbC.retrieveRecords(hmQueryUrls);
				}
				
				HashMap<String, String> hmQueryAttachments = new HashMap<String, String>();
				hmQueryAttachments.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ATTACHMENT);
				hmQueryAttachments.put(MainActivity.DB_COL_FOREIGN_KEY, _idItem);
				
				ArrayList<HashMap<String, String>> recordsAttachments = null;
				
				if(dbC.isOpen()) {
					dbC.isAvailable();
					recordsAttachments = dbC.retrieveRecords(hmQueryAttachments);
				}
				
				HashMap<String, String> hmQueryLocations = new HashMap<String, String>();
				hmQueryLocations.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_LOCATION);
				hmQueryLocations.put(MainActivity.DB_COL_FOREIGN_KEY, _idItem);
				
				ArrayList<HashMap<String, String>> recordsLocations = null;
				
				if(dbC.isOpen()) {
					dbC.isAvailable();
					recordsLocations = dbC.retrieveRecords(hmQueryLocations);
				}
				
				HashMap<String, String> hmQueryContacts = new HashMap<String, String>();
				hmQueryContacts.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_CONTACT);
				hmQueryContacts.put(MainActivity.DB_COL_FOREIGN_KEY, _idItem);
				
				ArrayList<HashMap<String, String>> recordsContacts = null;
				
				if(dbC.isOpen()) {
					dbC.isAvailable();
					recordsContacts = dbC.retrieveRecords(hmQueryContacts);
				}
				
				String picture="";
				
				// Only the first picture record is used, by its stored file name.
				if(recordsPictures.size() > 0) {
					HashMap<String, String> hmPicture = recordsPictures.get(0);
					picture=hmPicture.get(MainActivity.DB_COL_PATH_ORIG);
				}
				
				// Three cases. If the file is already in local storage it is decoded at thumbnail
				// size. If it is not, a download thread is started. With no picture, null is sent
				// so the cover drawable is shown. The first and last cases also go through
				// threadHandler, which sets the view on a later pass of the message queue.
				if(picture.length() > 0) {
					if(activity.checkIfExistsInExternalStorage(picture)) {
						MLog.log("Exists in storage");
						
						String filePath=MainActivity.STORAGE_PATH + "/" + picture;
						Bitmap bmp = (new ImageProcessingFunctions()).decodeSampledBitmapFromFile(filePath,
								MainActivity.IMG_TH_MAX_SIZE, MainActivity.IMG_TH_MAX_SIZE);
						Message msg = new Message();
						msg.obj = bmp;
						msg.what=IV_ID_PREFIX + i;
						MLog.log("Sending message to " + msg.what + " " + msg.arg1);
						threadHandler.sendMessage(msg);
					} else {
						thPictDownload=new Thread(FragmentContactList.this);
						thPictDownload.setName(picture + ";" + (IV_ID_PREFIX+i));
						thPictDownload.start();
					}
				} else {
					Message msg = new Message();
					msg.obj=null;
					msg.what=IV_ID_PREFIX + i;
					MLog.log("Sending message to " + msg.what);
					threadHandler.sendMessage(msg);
				}
				
				LinearLayout llRight;
				LinearLayout.LayoutParams paramsLLRight;
				
				llRight = new LinearLayout(activity.context);
				llRight.setOrientation(LinearLayout.VERTICAL);
				// The right column takes the rest of the width, e.g. 1080 - 216 - 20 = 844 pixels.
				// The text views subtract two more spacings, e.g. 844 - 40 = 804.
				paramsLLRight = new LinearLayout.LayoutParams(
						MainActivity.SCREEN_WIDTH-imgWidth-imgMargin,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				paramsLLRight.leftMargin=MainActivity.SPACING;
				paramsLLRight.rightMargin=MainActivity.SPACING/2;
				paramsLLRight.topMargin=MainActivity.SPACING/2;
				
				llRight.setLayoutParams(paramsLLRight);
				
				TextView tvRightTitle=new TextView(activity.context);
				tvRightTitle.setText(title);
				LinearLayout.LayoutParams paramsLLRightText = new LinearLayout.LayoutParams(
						MainActivity.SCREEN_WIDTH-imgWidth-imgMargin-(MainActivity.SPACING*2),
						LinearLayout.LayoutParams.WRAP_CONTENT);
				
				tvRightTitle.setLayoutParams(paramsLLRightText);
				tvRightTitle.setTextColor(getResources().getColor(R.color.white));
				tvRightTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.TEXT_SIZE_TITLE);
				// The title stays on one line and is cut with an ellipsis; the description below
				// allows three lines at 1.2 line spacing.
				tvRightTitle.setEllipsize(TextUtils.TruncateAt.END);
				tvRightTitle.setPadding(0, 0, 0, MainActivity.SPACING/2);
				tvRightTitle.setSingleLine();
				tvRightTitle.setTypeface(activity.tfNormal);
				
				TextView tvRightDesc=new TextView(activity.context);
				tvRightDesc.setText(desc);
				
				tvRightDesc.setLayoutParams(paramsLLRightText);
				tvRightDesc.setTextColor(getResources().getColor(R.color.white));
				tvRightDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.TEXT_SIZE_TILE);
				tvRightDesc.setLineSpacing(0.0f, 1.2f);
				
				tvRightDesc.setMaxLines(3);
				
				tvRightDesc.setEllipsize(TextUtils.TruncateAt.END);
				
				tvRightDesc.setTypeface(activity.tfNormal);
				
				TextView tvRightIndicator=null;
				
				// One glyph per kind of linked record, each followed by a space, in the order URL,
				// contact, location, attachment. An item with URLs and a location gets two glyphs,
				// shown right-aligned in the icon typeface tf.
				String iconStr="";
				
				if(recordsUrls.size() > 0) {
					iconStr+=Character.toString(MainActivity.FONT_CHAR_URL) + " ";
				}
				
				if(recordsContacts.size() > 0) {
					iconStr+=Character.toString(MainActivity.FONT_CHAR_CONTACT) + " ";
				}
				
				if(recordsLocations.size() > 0) {
					iconStr+=Character.toString(MainActivity.FONT_CHAR_LOCATION) + " ";
				}
				
				if(recordsAttachments.size() > 0) {
					iconStr+=Character.toString(MainActivity.FONT_CHAR_ATTACHMENT) + " ";
				}
				
				if(iconStr.length()>0) {

					tvRightIndicator=new TextView(activity.context);
					tvRightIndicator.setText(iconStr + "  ");
				
					tvRightIndicator.setLayoutParams(paramsLLRightText);
					tvRightIndicator.setTextColor(getResources().getColor(R.color.white));
					tvRightIndicator.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.TEXT_SIZE_TILE);
					tvRightIndicator.setPadding(0, MainActivity.SPACING, MainActivity.SPACING, 0);
				
					tvRightIndicator.setEllipsize(TextUtils.TruncateAt.END);
	
					tvRightIndicator.setSingleLine();
					tvRightIndicator.setTypeface(activity.tf);
					
					tvRightIndicator.setGravity(Gravity.RIGHT);
				}
				
				// Child order sets the layout: title, description, then the icon line only when
				// there is one.
				llRow.addView(llRight);
				llRight.addView(tvRightTitle);
				llRight.addView(tvRightDesc);
				
				if(iconStr.length()>0) {
					llRight.addView(tvRightIndicator);
				}
			}
		}
				
	}
	
	/**
	 * Adds one unit of an item to the open cart record, creating that cart when none exists. It
	 * stops with an error alert when the new quantity would go past MAX_CART_QUANTITY. Any applied
	 * coupon is removed first on every call, even one that is then refused for the limit.
	 */
	void addToCart(String idItem, String idDiscount, String bookingPrice) {
		activity.removeAppliedCouponToCart();
		
		// Get open cart id
		HashMap<String, String> hmQueryCart = null;
		ArrayList<HashMap<String, String>> recordsOpenCart=null;
		
		hmQueryCart = new HashMap<String, String>();
		hmQueryCart.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_CART);
		hmQueryCart.put(MainActivity.DB_COL_CART_CART_ISOPEN, MainActivity.DB_RECORD_VALUE_CART_OPEN);
		
		if(dbC.isOpen()) {
			dbC.isAvailable();
			// An open cart is a cart-type record whose open flag has the open value; the first
			// match is used.
			recordsOpenCart = dbC.retrieveRecords(hmQueryCart);
		}
		
		String _idOpenCart="";
		
		if(recordsOpenCart.size() > 0) { // Open cart exists
			MLog.log("Open cart exists");
			HashMap<String, String> hmOpenCart=recordsOpenCart.get(0);
			_idOpenCart=hmOpenCart.get(MainActivity.DB_COL_ID);
		} else { // No open cart, create one
			MLog.log("Open cart does not exist");
			
			if(dbC.isOpen()) {
				dbC.isAvailable();
				// The new cart gets a timestamp. retrieveId is then given the same map (type, open
				// flag, timestamp) to find the id of the record just inserted.
				hmQueryCart.put(MainActivity.DB_COL_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
				dbC.insertRecord(hmQueryCart);
				
				_idOpenCart = dbC.retrieveId(hmQueryCart);
			}
		}
		
		// A cart line is matched by stream server id, item server id, type and the cart's local
		// id, so the same item from two streams gives two lines.
		HashMap<String, String> hmQueryCartItems = new HashMap<String, String>();
		hmQueryCartItems.put(MainActivity.DB_COL_CART_ITEM_STREAM_SRV_ID, String.valueOf(idStream));
		hmQueryCartItems.put(MainActivity.DB_COL_CART_ITEM_SRV_ID, String.valueOf(idItem));
		hmQueryCartItems.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_CART_ITEM);
		hmQueryCartItems.put(MainActivity.DB_COL_FOREIGN_KEY, _idOpenCart);
		
		ArrayList<HashMap<String, String>> recordsItemInCart = null;
		
		if(dbC.isOpen()) {
			dbC.isAvailable();
			recordsItemInCart = dbC.retrieveRecords(hmQueryCartItems);
		}
		
		if(recordsItemInCart.size() > 0) {
			MLog.log("Entry for the current item exists");
			HashMap<String, String> hmItemInCart=recordsItemInCart.get(0);
			
			String quantity=hmItemInCart.get(MainActivity.DB_COL_CART_ITEM_QUANTITY);
			// Stored quantity plus one, e.g. 3 becomes 4. If MAX_CART_QUANTITY were 10, a line at
			// 10 gives 11 and the add is refused.
			int newQuantity=Integer.parseInt(quantity)+1;
			
			if(newQuantity > MainActivity.MAX_CART_QUANTITY) {
				AlertDialog.Builder alert = new AlertDialog.Builder(v.getContext());
				alert.setMessage(MainActivity.MSG_CART_ITEM_LIMIT);
				alert.setTitle("Error");
				alert.setPositiveButton(MainActivity.MSG_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alert.create().show();
				
				// Returns before the update and before showCartNotification, so the stored
				// quantity stays as it was.
				return;
			}
			
			MLog.log("New Quantity " + newQuantity);
			
			// The update's match map also includes the stored discount and booking values, so it
			// targets exactly the line read above.
			hmQueryCartItems = new HashMap<String, String>();
			hmQueryCartItems.put(MainActivity.DB_COL_CART_ITEM_STREAM_SRV_ID, String.valueOf(idStream));
			hmQueryCartItems.put(MainActivity.DB_COL_CART_ITEM_SRV_ID, String.valueOf(idItem));
			hmQueryCartItems.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_CART_ITEM);
			hmQueryCartItems.put(MainActivity.DB_COL_FOREIGN_KEY, _idOpenCart);
			hmQueryCartItems.put(MainActivity.DB_COL_DISCOUNT, hmItemInCart.get(MainActivity.DB_COL_DISCOUNT));
			hmQueryCartItems.put(MainActivity.DB_COL_BOOKING, hmItemInCart.get(MainActivity.DB_COL_BOOKING));
			
			HashMap<String, String> hmQueryUpdatedCartItem = new HashMap<String, String>();
			hmQueryUpdatedCartItem.put(MainActivity.DB_COL_CART_ITEM_QUANTITY, String.valueOf(newQuantity));
			
			if(dbC.isOpen()) {
				dbC.isAvailable();
				dbC.updateRecord(hmQueryUpdatedCartItem, hmQueryCartItems);
			}
			
		} else {
			MLog.log("Entry for the current item does not exist");
			// A new line starts at quantity 1 with the discount and booking values taken from the
			// long-pressed row.
			HashMap<String, String> hmQueryNewCartItem = new HashMap<String, String>();
			hmQueryNewCartItem.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_CART_ITEM);
			hmQueryNewCartItem.put(MainActivity.DB_COL_FOREIGN_KEY, _idOpenCart);
			hmQueryNewCartItem.put(MainActivity.DB_COL_CART_ITEM_QUANTITY, "1");
			hmQueryNewCartItem.put(MainActivity.DB_COL_CART_ITEM_SRV_ID, String.valueOf(idItem));
			hmQueryNewCartItem.put(MainActivity.DB_COL_DISCOUNT, idDiscount);
			hmQueryNewCartItem.put(MainActivity.DB_COL_BOOKING, bookingPrice);
			hmQueryNewCartItem.put(MainActivity.DB_COL_CART_ITEM_STREAM_SRV_ID, String.valueOf(idStream));
			
			if(dbC.isOpen()) {
				dbC.isAvailable();
				dbC.insertRecord(hmQueryNewCartItem);
			}
		}
		
		activity.showCartNotification();
		
	}

	@Override
	public void setRunFlag(Boolean value) {
		
	}

	@Override
	public void run() {		
		// Each worker is a fresh thread, so this runs once per thread; a second call on the same
		// thread would throw.
		Looper.prepare();
		Thread t = Thread.currentThread();
		String tName = t.getName();
		
		// The thread name selects the task; any other name is "<picture>;<view id>" for a picture download
		if(t.getName().equals(MainActivity.TH_NAME_GET_LIKES)) {
			// Runs only when both email and token are non-blank after trimming; otherwise nothing
			// is sent and the like section stays as it is.
			if(activity.getEmail().trim().length() > 0 && activity.getToken().trim().length() > 0) {
				MLog.log("Starting Get Likes thread.. ");
				
		        HttpClient httpclient = new DefaultHttpClient();
		        HttpPost httppost = new HttpPost(MainActivity.API_GET_STREAM_LIKES);
		        
		        // The request is one form field, "params", holding a JSON array with a single
		        // object. Email and token go through JSONObject.quote; the project and stream ids
		        // are placed inside quotes as they are.
		        String jsonStr = "[{\"idProject\": \"" + MainActivity.PID + "\", \"idStream\": \"" + idStream + "\", \"email\": " + JSONObject.quote(activity.getEmail()) + ", \"token\": " + JSONObject.quote(activity.getToken()) + "}]";
		        
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		        nameValuePairs.add(new BasicNameValuePair("params", jsonStr));
		        
		        MLog.log("VerifyStream API=" + MainActivity.API_GET_STREAM_LIKES);
		        
		        HttpResponse response = null;
		        String responseString=null;
		        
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
		        
		        // Network failures are only printed, which leaves responseString null, so nothing
		        // is posted.
		        if(responseString != null) {
					 	jsonStr = responseString;
		            	try {
		            		JSONObject jsonObj = null;
		            		
		            		jsonObj = new JSONObject(jsonStr);
		            		
		            		// A success reply carries "value" as a JSON string that is parsed a
		            		// second time. Its num_likes and i_have_liked are integer strings,
		            		// e.g. "12" and "1".
		            		if(jsonObj.getString("result").equals("success")) {
		            			String value = jsonObj.getString("value");
		            			JSONObject jsonObj1 = null;
		            			jsonObj1 = new JSONObject(value);
		            			String numLikes = jsonObj1.getString("num_likes");
		            			String myLike = jsonObj1.getString("i_have_liked");
		            			Message msg = new Message();
		            			msg.arg1 = Integer.parseInt(numLikes);
		            			msg.arg2 = Integer.parseInt(myLike);
		            			// Message 1 carries the count in arg1 and the caller's own-like
		            			// flag in arg2.
		            			msg.what = 1;
		            			displayHandler.sendMessage(msg);
		            		}
		            		
					    } catch (JSONException e) {
					        e.printStackTrace();
					    }
		        }
			}
		} else if(t.getName().equals(MainActivity.TH_NAME_ADD_LIKE)) {
			if(activity.getEmail().trim().length() > 0 && activity.getToken().trim().length() > 0) {
				MLog.log("Starting Add Like thread.. ");
				
		        HttpClient httpclient = new DefaultHttpClient();
		        HttpPost httppost = new HttpPost(MainActivity.API_ADD_STREAM_LIKE);
		        
		        String jsonStr = "[{\"idProject\": \"" + MainActivity.PID + "\", \"idStream\": \"" + idStream + "\", \"email\": " + JSONObject.quote(activity.getEmail()) + ", \"token\": " + JSONObject.quote(activity.getToken()) + "}]";
		        
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		        nameValuePairs.add(new BasicNameValuePair("params", jsonStr));
		        
		        MLog.log("VerifyStream API=" + MainActivity.API_ADD_STREAM_LIKE);
		        
		        HttpResponse response = null;
		        String responseString=null;
		        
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
					 	jsonStr = responseString;
		            	try {
		            		JSONObject jsonObj = null;
		            		
		            		jsonObj = new JSONObject(jsonStr);
		            		
		            		if(jsonObj.getString("result").equals("success")) {
		            			Message msg = new Message();
		            			// Message 2 makes displayHandler rebuild the list, and that
		            			// rebuild starts a new count fetch.
		            			msg.what = 2;
		            			displayHandler.sendMessage(msg);
		            		}
					    } catch (JSONException e) {
					        e.printStackTrace();
					    }
		        }
			}
		} else if(t.getName().equals(MainActivity.TH_NAME_LOAD_MORE_CHECKER)) {
			Boolean RUN_FLAG=true;
			
			// Polls the fetch thread's state every TH_CHECKER_DURATION. The flag is checked only
			// after a sleep, so at least one sleep runs even when the fetch has already ended.
			while(RUN_FLAG) {	
				if(thLoadMore.getState().name().equals(MainActivity.TH_STATE_TERM)) {
					RUN_FLAG=false;
				}
				
				try {
					Thread.sleep(MainActivity.TH_CHECKER_DURATION);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			MLog.log("Sending Load More");
			// Sent after the fetch ends whatever its outcome, so the list is rebuilt and the
			// caption leaves the loading text.
			displayHandler.sendEmptyMessage(2);
		} else if(t.getName().equals(MainActivity.TH_NAME_LOAD_MORE)) {
			MLog.log("Starting Stream thread.. ");
			
	        HttpClient httpclient = new DefaultHttpClient();
	        HttpPost httppost = new HttpPost(MainActivity.API_INDI_MESSAGESTREAMS);
	        
	        // Asks for the records after the offset rows already built, e.g. offset 15 asks from
	        // the sixteenth.
	        String jsonStr = "[{\"idProject\": \"" + MainActivity.PID + "\", \"idStream\": \"" + idStream + "\", \"offset\": \"" + offset + "\"}]";
	        
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
	        nameValuePairs.add(new BasicNameValuePair("params", jsonStr));
	        
	        MLog.log("Stream API=" + jsonStr);
	        
	        HttpResponse response = null;
	        String responseString=null;
	        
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
					 	jsonStr = responseString;
						JSONObject jsonObj = new JSONObject(jsonStr);
						
						// A success reply has "value" as a JSON string whose "messages" array
						// holds one entry per item. Each entry has an "items" object plus
						// pictures, urls, locations, contacts and attachments arrays.
						if(jsonObj.getString("result").equals("success")) {
							MLog.log("Load More...");
							
							HashMap<String, String> hmQueryStream = new HashMap<String, String>();
							hmQueryStream.put(MainActivity.DB_COL_TYPE, MainActivity.DB_STREAM_TYPE_BRANCH);
							hmQueryStream.put(MainActivity.DB_COL_SRV_ID, "" + idStream);
							
							String _idStream=null;
							
							if(dbC.isOpen()) {
								dbC.isAvailable();
								_idStream=dbC.retrieveId(hmQueryStream);
							}
							
							MLog.log("idStream..." + _idStream);
							
							String valueStr = jsonObj.getString("value");
							
							JSONObject jsonObj1 = null;
							JSONArray jsonArr = null;
							
							jsonObj1 = new JSONObject(valueStr);
							jsonArr = jsonObj1.getJSONArray("messages");
							
							// An empty page means no more records; message 3 sets the end caption.
							if(jsonArr.length()==0) {
								displayHandler.sendEmptyMessage(3);
							}
							
							// At most ITEMS_BLOCK_SIZE entries of one reply are stored, even if
							// the server sends more.
							for(int i=0; i<jsonArr.length() && i<MainActivity.ITEMS_BLOCK_SIZE; i++) {
								JSONObject jsonObjItems = jsonArr.getJSONObject(i);
								JSONObject jsonObjItemsItems = jsonObjItems.getJSONObject("items");
								JSONArray jsonArrItemsPictures = jsonObjItems.getJSONArray("pictures");
								JSONArray jsonArrItemsUrls = jsonObjItems.getJSONArray("urls");
								JSONArray jsonArrItemsLocations = jsonObjItems.getJSONArray("locations");
								JSONArray jsonArrItemsContacts = jsonObjItems.getJSONArray("contacts");
								JSONArray jsonArrItemsAttachments = jsonObjItems.getJSONArray("attachments");
							
								String idSrvProductitems = jsonObjItemsItems.getString("idProductitems");
								// Single quotes in title, subtitle and content are doubled before
								// storing; the other item fields are stored as received.
								String title = jsonObjItemsItems.getString("title").replace("'", "''");
								String subTitle = jsonObjItemsItems.getString("subtitle").replace("'", "''");
								String content = jsonObjItemsItems.getString("content");
								content=content.replace("'", "''");
								String timestamp = jsonObjItemsItems.getString("timestampPublish");
								String stock = jsonObjItemsItems.getString("stockCurrent");
								String size = jsonObjItemsItems.getString("size");
								String weight = jsonObjItemsItems.getString("weight");
								String sku = jsonObjItemsItems.getString("sku");
								String price = jsonObjItemsItems.getString("price");
								
								String extra1 = jsonObjItemsItems.getString("extra1");
								String extra2 = jsonObjItemsItems.getString("extra2");
								String extra3 = jsonObjItemsItems.getString("extra3");
								String extra4 = jsonObjItemsItems.getString("extra4");
								String extra5 = jsonObjItemsItems.getString("extra5");
								String extra6 = jsonObjItemsItems.getString("extra6");
								String extra7 = jsonObjItemsItems.getString("extra7");
								String extra8 = jsonObjItemsItems.getString("extra8");
								String extra9 = jsonObjItemsItems.getString("extra9");
								String extra10 = jsonObjItemsItems.getString("extra10");
								
								String booking = jsonObjItemsItems.getString("bookingPrice");
								String discount = jsonObjItemsItems.getString("Discounts_idDiscounts");
									
								MLog.log("Title=" + title);
								
								HashMap<String, String> hmQueryItem = new HashMap<String, String>();
								hmQueryItem.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ITEM);
								hmQueryItem.put(MainActivity.DB_COL_TITLE, title);
								hmQueryItem.put(MainActivity.DB_COL_SRV_ID, idSrvProductitems);
								hmQueryItem.put(MainActivity.DB_COL_SUB, subTitle);
								hmQueryItem.put(MainActivity.DB_COL_CONTENT, content);
								hmQueryItem.put(MainActivity.DB_COL_TIMESTAMP, timestamp);
								hmQueryItem.put(MainActivity.DB_COL_STOCK, stock);
								hmQueryItem.put(MainActivity.DB_COL_SIZE, size);
								hmQueryItem.put(MainActivity.DB_COL_WEIGHT, weight);
								hmQueryItem.put(MainActivity.DB_COL_SKU, sku);
								hmQueryItem.put(MainActivity.DB_COL_PRICE, price);
								hmQueryItem.put(MainActivity.DB_COL_FOREIGN_KEY, _idStream);
								
								hmQueryItem.put(MainActivity.DB_COL_EXTRA_1, extra1);
								hmQueryItem.put(MainActivity.DB_COL_EXTRA_2, extra2);
								hmQueryItem.put(MainActivity.DB_COL_EXTRA_3, extra3);
								hmQueryItem.put(MainActivity.DB_COL_EXTRA_4, extra4);
								hmQueryItem.put(MainActivity.DB_COL_EXTRA_5, extra5);
								hmQueryItem.put(MainActivity.DB_COL_EXTRA_6, extra6);
								hmQueryItem.put(MainActivity.DB_COL_EXTRA_7, extra7);
								hmQueryItem.put(MainActivity.DB_COL_EXTRA_8, extra8);
								hmQueryItem.put(MainActivity.DB_COL_EXTRA_9, extra9);
								hmQueryItem.put(MainActivity.DB_COL_EXTRA_10, extra10);
								hmQueryItem.put(MainActivity.DB_COL_BOOKING, booking);
								hmQueryItem.put(MainActivity.DB_COL_DISCOUNT, discount);
								
								String _idItem=null;
								
								// After the insert, the item's local id is found by type, stream
								// foreign key and server id; every child record below uses it as
								// its foreign key.
								if(dbC.isOpen()) {
									dbC.isAvailable();
									dbC.insertRecord(hmQueryItem);
									
									hmQueryItem=new HashMap<String, String>();
									hmQueryItem.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ITEM);
									hmQueryItem.put(MainActivity.DB_COL_FOREIGN_KEY, _idStream);
									hmQueryItem.put(MainActivity.DB_COL_SRV_ID, idSrvProductitems);
									
									_idItem = dbC.retrieveId(hmQueryItem);
									MLog.log("Inserted=" + _idItem);
								}
								
								if(jsonArrItemsPictures.length() > 0) {
									for(int l=0;l<jsonArrItemsPictures.length();l++) {
										JSONObject jsonObjPicture = jsonArrItemsPictures.getJSONObject(l);
										String pathOrig=jsonObjPicture.getString("pathOriginal");
										String pathProc=jsonObjPicture.getString("pathProcessed");
										String pathTh=jsonObjPicture.getString("pathThumbnail");
										
										MLog.log("Title Picture=" + pathOrig + " for key = " + _idItem + " for title=" + title);
										
										// Only the last path segment is stored, e.g.
										// "a/b/photo.jpg" becomes "photo.jpg". That name is what a
										// rebuild looks for in local storage and what a download
										// appends to UPLOADS.
										String[] strArrOrig=pathOrig.split("/");
										String[] strArrProc=pathProc.split("/");
										String[] strArrTh=pathTh.split("/");
										
										HashMap<String, String> hmQueryPicture = new HashMap<String, String>();
										hmQueryPicture.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_PICTURE);
										hmQueryPicture.put(MainActivity.DB_COL_PATH_ORIG, strArrOrig[strArrOrig.length-1]);
										hmQueryPicture.put(MainActivity.DB_COL_PATH_PROC, strArrProc[strArrProc.length-1]);
										hmQueryPicture.put(MainActivity.DB_COL_PATH_TH, strArrTh[strArrTh.length-1]);
										hmQueryPicture.put(MainActivity.DB_COL_FOREIGN_KEY, _idItem);
										
										if(dbC.isOpen()) {
											dbC.isAvailable();
											dbC.insertRecord(hmQueryPicture);
										}
									}
								}
								
								if(jsonArrItemsUrls.length() > 0) {
									for(int l=0;l<jsonArrItemsUrls.length();l++) {
										JSONObject jsonObjUrl = jsonArrItemsUrls.getJSONObject(l);
										String caption=jsonObjUrl.getString("caption").replace("'", "''");
										String value=jsonObjUrl.getString("value");
										
										HashMap<String, String> hmQueryUrl = new HashMap<String, String>();
										hmQueryUrl.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_URL);
										hmQueryUrl.put(MainActivity.DB_COL_CAPTION, caption);
										hmQueryUrl.put(MainActivity.DB_COL_URL, value);
										hmQueryUrl.put(MainActivity.DB_COL_FOREIGN_KEY, _idItem);
										
										if(dbC.isOpen()) {
											dbC.isAvailable();
											dbC.insertRecord(hmQueryUrl);
										}
									}
								}
								
								if(jsonArrItemsAttachments.length() > 0) {
									for(int l=0;l<jsonArrItemsAttachments.length();l++) {
										JSONObject jsonObjAttachment = jsonArrItemsAttachments.getJSONObject(l);
										String caption=jsonObjAttachment.getString("caption").replace("'", "''");
										String value=jsonObjAttachment.getString("path");
										
										HashMap<String, String> hmQueryAttachment = new HashMap<String, String>();
										hmQueryAttachment.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ATTACHMENT);
										hmQueryAttachment.put(MainActivity.DB_COL_CAPTION, caption);
										// An attachment's "path" is stored in the URL column.
										hmQueryAttachment.put(MainActivity.DB_COL_URL, value);
										hmQueryAttachment.put(MainActivity.DB_COL_FOREIGN_KEY, _idItem);
										
										if(dbC.isOpen()) {
											dbC.isAvailable();
											dbC.insertRecord(hmQueryAttachment);
										}
									}
								}
								
								if(jsonArrItemsLocations.length() > 0) {
									for(int l=0;l<jsonArrItemsLocations.length();l++) {
										JSONObject jsonObjLocation = jsonArrItemsLocations.getJSONObject(l);
										String caption=jsonObjLocation.getString("caption").replace("'", "''");
										String location=jsonObjLocation.getString("location");
										
										HashMap<String, String> hmQueryLocation = new HashMap<String, String>();
										hmQueryLocation.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_LOCATION);
										hmQueryLocation.put(MainActivity.DB_COL_CAPTION, caption);
										hmQueryLocation.put(MainActivity.DB_COL_LOCATION, location);
										hmQueryLocation.put(MainActivity.DB_COL_FOREIGN_KEY, _idItem);
										
										if(dbC.isOpen()) {
											dbC.isAvailable();
											dbC.insertRecord(hmQueryLocation);
										}
									}
								}
								
								if(jsonArrItemsContacts.length() > 0) {
									for(int l=0;l<jsonArrItemsContacts.length();l++) {
										JSONObject jsonObjContact = jsonArrItemsContacts.getJSONObject(l);
										String name=jsonObjContact.getString("name").replace("'", "''");
										String email=jsonObjContact.getString("email");
										String phone=jsonObjContact.getString("phone");
										
										HashMap<String, String> hmQueryContact = new HashMap<String, String>();
										hmQueryContact.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_CONTACT);
										hmQueryContact.put(MainActivity.DB_COL_NAME, name);
										hmQueryContact.put(MainActivity.DB_COL_EMAIL, email);
										hmQueryContact.put(MainActivity.DB_COL_PHONE, phone);
										hmQueryContact.put(MainActivity.DB_COL_FOREIGN_KEY, _idItem);
										
										if(dbC.isOpen()) {
											dbC.isAvailable();
											dbC.insertRecord(hmQueryContact);
										}
									}
								}
							}
							
							// Message 2 rebuilds at once. The watcher sends its own 2 when this
							// thread ends, so a successful page is rebuilt twice.
							if(jsonArr.length()>0) {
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
				// Dumps the local records after every load-more attempt.
				dbC.printRecords();
			}
		} else {
			// Picture download: the name is split into file name and view id, the file is fetched
			// from UPLOADS and decoded at thumbnail size. The result is posted even when null, so
			// the view then shows the cover drawable.
			String[] strArr=tName.split(";");
			String url=MainActivity.UPLOADS + "/" + strArr[0];
			int id=Integer.parseInt(strArr[1]);
			Bitmap bmp=(new ImageProcessingFunctions()).decodeSampledBitmapFromStream(url,
									MainActivity.IMG_TH_MAX_SIZE, MainActivity.IMG_TH_MAX_SIZE);		
			Message msg = new Message();
			msg.obj=bmp;
			msg.what=id;
			MLog.log("Not from storage Sending message to " + id);
			threadHandler.sendMessage(msg);
			
			
			// A failed download leaves no file, so that a later rebuild fetches it again.
			if (bmp == null) {
				return;
			}
			// Saved under STORAGE_PATH with the same name, the path a later rebuild checks before
			// downloading. Any old file is removed first.
			File file = new File(MainActivity.STORAGE_PATH + "/" + strArr[0]);
				
			if (file.exists()) {
			    file.delete();
			}
				
			try (FileOutputStream out = new FileOutputStream(file.getAbsolutePath())) {
			    // PNG is lossless, so the quality value 90 has no effect on the output.
			    bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
			} catch (Exception e) {
			    e.printStackTrace();
			}
		}
	}
	
	/**
	 * Handler for worker results. It is created with no looper given, so it posts to the looper of
	 * the thread that constructs the fragment. what is 1 for a like count, 2 for a rebuild and 3
	 * for the end of the list.
	 */
	protected Handler displayHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	    	// A reply that comes after Back finds the screen gone and is dropped.
	    	if(!isAdded()) {
	    		return;
	    	}
			switch(msg.what) {
				case 1:
					int numLikes = msg.arg1;
					int myLike = msg.arg2;
					
					llAnalytics.setVisibility(View.VISIBLE);
					
					tvNumLikes.setText("" + numLikes);
					
					// Only a flag of 1 switches the glyph to liked; nothing here switches it back.
					if(myLike == 1) {
						tvLikes.setText(Character.toString(MainActivity.FONT_CHAR_LIKED));
					}
					
					break;
				case 2:
					loadFromLocalDBProduct();
					// After an empty page the watcher's message 2 arrives after the 3. Without
					// this check the end caption would be replaced, and taps would start fetches
					// again.
					if(!tvLoadMore.getText().toString().contains(MainActivity.LOAD_MORE_CAPTION_END)) {
						tvLoadMore.setText(MainActivity.LOAD_MORE_CAPTION);
					}
					break;
				case 3:
					tvLoadMore.setText(MainActivity.LOAD_MORE_CAPTION_END);
					break;
		
				default:
					break;
			}
	    }
	};
	
	/**
	 * Puts a thumbnail into the view whose id is the message's what (IV_ID_PREFIX + row). It shows
	 * the cover drawable when the bitmap is null, as for a row with no picture or a failed decode
	 * or download.
	 */
	protected Handler threadHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	    	MLog.log("MSG RECVD " + msg.arg1);
	    	Bitmap bmp = (Bitmap) msg.obj;
	    	if(bmp != null) {
		        ImageView iv=(ImageView) v.findViewById(msg.what);
		        iv.setImageBitmap(bmp);
	    	} else {
		        ImageView iv=(ImageView) v.findViewById(msg.what);
		        iv.setImageDrawable(getResources().getDrawable(R.drawable.cover));
	    	}
	    }
	};
}
