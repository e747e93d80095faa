/*
 * Builds the signed-in member's profile screen from the local database. It shows a greeting and
 * the email, then, for each stored inbox stream, a two-column grid with one tile per item, and
 * after the last stream's items a single membership tile. onCreateView gates everything on the
 * sign-in flag: when signed in it wires the view handles before loadFromLocalDB, which needs
 * llContainer, and otherwise shows a dialog that leads to login or to the shop. Tapping a tile
 * opens a detail fragment, and the activity's IS_CLICKED flag blocks a second open. run() is a
 * worker-thread body that downloads a thumbnail named in the thread's name, hands it to
 * threadHandler, which puts it into the ImageView whose id that name carries, and then caches the
 * image on storage.
 */
package com.beltator.abs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements both the fragment hooks and a runnable body, so run() can be given to a thread whose
 * name carries the download details.
 */
public class FragmentMyProfile extends FragmentMeta implements IFragmentLifecycle, IRunnable {

	//LAYOUT
	LinearLayout
		llContainer;

	RelativeLayout
		rlVideoContainer;
	
	VideoView
		videoGhana;
	
	//CONSTANTS
	int IV_ID_PREFIX = 4000;
	int TV_ID_PREFIX = 6000;
	
	//EXTRAS
	
	Boolean 
		RUN_FLAG = false;
	
	Thread
		thPictDownload;
	 

	/**
	 * Sets lastCreatedActivity and shows the header and footer before the sign-in check, so both
	 * branches return the inflated view with that chrome visible; in the signed-in branch
	 * initUIHandles must stay before loadFromLocalDB, since the latter fills llContainer.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.fragment_myprofile, container, false);		
		activity.lastCreatedActivity = MainActivity.ACTIVITY_MYPROFILE;
		activity.showHeaderFooter();
		
		
		// Each signed-in visit sends one screen-view hit under the my-profile screen name.
		if(IS_SIGNEDIN){
			Tracker t = activity.app.getTracker();
			t.setScreenName(MainActivity.ANALYTICS_MY_PROFILE);
			t.send(new HitBuilders.AppViewBuilder().build());
			
			storeClassVariables();
			initUIHandles();
			initUIListeners();
			formatUI();
			
			// Clears the alert highlight on sub-header 3 first; loadFromLocalDB turns it back on
			// if any tile finds an alert record.
			activity.highlightSubHeader(3, false);
					
			loadFromLocalDB();
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity.context);
			builder.setTitle("Alert");
			// Not cancelable, so the user must pick one of the two buttons to leave the dialog.
			builder.setCancelable(false);
			builder.setMessage("You need to be signed in for accessing this section!");			
			builder.setPositiveButton("Sign-In", new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// loadAccount runs first, then the login fragment is added over ll_body with a
					// back-stack entry, so Back pops it again.
					activity.loadAccount();
					
					FragmentLogin fragment = new FragmentLogin();
					activity.fragMgr.beginTransaction()
						.add(R.id.ll_body, fragment, MainActivity.ACTIVITY_LOGIN_ACCOUNT)
						.addToBackStack(MainActivity.ACTIVITY_LOGIN_ACCOUNT)
						.commit();
				}
			});
			
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancel moves to the shop, since the profile container is never filled while
					// signed out.
					activity.loadShop();
				}
			});
			
			builder.show();
		}
		return v;
	}
	
	/**
	 * Rebuilds the whole tile list from the database on each call: the container is emptied, then
	 * greeting, email and tiles are appended in that order. Every query first checks dbC.isOpen();
	 * when it is closed, the result list stays empty, so a closed database gives only the greeting
	 * and the email, with no item tiles and no membership tile.
	 */
	void loadFromLocalDB(){
		
		HashMap<String, String> map = new HashMap<String, String>();
		// Selects the stream records; each stream's local id keys its item query, while its server
		// id keys the alert query and is passed to the list fragment.
		map.put(MainActivity.DB_COL_TYPE, MainActivity.DB_STREAM_TYPE_MEMBERINBOX);
		
		//DB CALL
		ArrayList<HashMap<String,String>> records = new ArrayList<HashMap<String,String>>();
		if(dbC.isOpen()){
			dbC.isAvailable();
			records = dbC.retrieveRecords(map);
		}
		
		// Removing the old views first keeps repeated calls from stacking duplicate tiles.
		llContainer.removeAllViews();
		
		//PROFILE DETAILS
		TextView tvProfile = new TextView(activity.context);
	    LinearLayout.LayoutParams lParamsTvProfile = new LinearLayout.LayoutParams(
	    		LayoutParams.MATCH_PARENT, 
	    		LayoutParams.WRAP_CONTENT);
	    tvProfile.setLayoutParams(lParamsTvProfile);
	    tvProfile.setGravity(Gravity.CENTER);
	    // Top padding only here and bottom padding only on the email below, so the two lines sit
	    // together with space around the pair.
	    tvProfile.setPadding(0, MainActivity.SPACING, 0, 0);
	    tvProfile.setText("Hi " + activity.getName() + "!");
	    tvProfile.setTextColor(getResources().getColor(R.color.dark_gray));
	    tvProfile.setTypeface(activity.tfNormal);
	    tvProfile.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.TEXT_SIZE_TITLE);	    
	    tvProfile.setSingleLine();
	    llContainer.addView(tvProfile);
	    
	    //PROFILE DETAILS
		TextView tvEmail = new TextView(activity.context);
	    LinearLayout.LayoutParams lParamsTvEmail = new LinearLayout.LayoutParams(
	    		LayoutParams.MATCH_PARENT, 
	    		LayoutParams.WRAP_CONTENT);
	    tvEmail.setLayoutParams(lParamsTvEmail);
	    tvEmail.setGravity(Gravity.CENTER);
	    tvEmail.setPadding(0, 0, 0, MainActivity.SPACING);
	    tvEmail.setText(activity.getEmail());
	    tvEmail.setTextColor(getResources().getColor(R.color.dark_gray));
	    tvEmail.setTypeface(activity.tfNormal);
	    tvEmail.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.TEXT_SIZE_TILE);	    
	    tvEmail.setSingleLine();
	    llContainer.addView(tvEmail);
		
	    //RECORDS
		for(int i=0; i<records.size(); i++){
			HashMap<String,String> map1 = null;
			
			//STREAM
			if(records.size() > 0){
				
				//DATA
				map1 = records.get(i);
				// Integer.parseInt throws NumberFormatException on a missing or non-numeric id,
				// which ends the whole rebuild; the server id is final so the click listeners can
				// capture it.
				final int idSrvStream = Integer.parseInt(map1.get(MainActivity.DB_COL_SRV_ID));
				int idStream = Integer.parseInt(map1.get(MainActivity.DB_COL_ID));
				String name = map1.get(MainActivity.DB_COL_NAME);
	
				MLog.log("Stream name = " + name + ",");
				
				//DB CALL
				HashMap<String,String> mapItem = new HashMap<String, String>();
				mapItem.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ITEM);
				// Items link to their stream through the local id, not the server id.
				mapItem.put(MainActivity.DB_COL_FOREIGN_KEY, idStream + "");
				ArrayList<HashMap<String,String>> recordsItems = new ArrayList<HashMap<String,String>>();
				
				if(dbC.isOpen()){
					dbC.isAvailable();
					recordsItems = dbC.retrieveRecords(mapItem);
				}
				
				MLog.log("Stream name items = " + recordsItems.size() + ",");
				
				//ITEMS
				// The last stream's rows run one slot past its items, so that the membership tile
				// below has a place after a full row too.
				for(int j=0; j<recordsItems.size() || (i == records.size() - 1 && j == recordsItems.size()); j=j+2){
					
					//ROW
				    LinearLayout llRowC = new LinearLayout(activity.context);
				    // Each row of up to two tiles sits in its own vertical wrapper, added straight
				    // to llContainer.
				    llRowC.setOrientation(LinearLayout.VERTICAL);
				    LinearLayout.LayoutParams paramsLL = new LinearLayout.LayoutParams(
				    		LayoutParams.MATCH_PARENT, 
				    		LayoutParams.WRAP_CONTENT);	   
				    llRowC.setLayoutParams(paramsLL);			    
				    llContainer.addView(llRowC);		
				    
				    //ROW
				    LinearLayout llRow = new LinearLayout(activity.context);
				    llRow.setOrientation(LinearLayout.HORIZONTAL);
				    LinearLayout.LayoutParams paramsLL1 = new LinearLayout.LayoutParams(
				    		LayoutParams.MATCH_PARENT, 
				    		LayoutParams.WRAP_CONTENT);	   
				    llRow.setLayoutParams(paramsLL1);			    
				    llRowC.addView(llRow);
					
					//COLUMNS
					for(int k=j; k<=j+1 && k<recordsItems.size(); k++){	
						// mapItem is reused here: it no longer holds the query but the item record
						// for column k.
						mapItem = recordsItems.get(k);
						final String idItem = mapItem.get(MainActivity.DB_COL_SRV_ID);
						
						//LAYOUT
					    RelativeLayout llCol = new RelativeLayout(activity.context);					    
					    // MainActivity.SPACING is a shared static, set to 2 only for the tile size
					    // and margins and then to 20 below. For example, with SCREEN_WIDTH 1080
					    // each tile is 1080/2 - 3 = 537 square, and the margins 2+1 and 1+2 give
					    // 537*2 + 6 = 1080, so a full row spans the screen exactly.
					    MainActivity.SPACING = 2;
					    LinearLayout.LayoutParams paramsLL2 = new LinearLayout.LayoutParams(MainActivity.SCREEN_WIDTH/2 - (int)(MainActivity.SPACING * 1.5), MainActivity.SCREEN_WIDTH/2 - (int)(MainActivity.SPACING * 1.5));
					    // Even k is the left column and gets a full outer margin with a half inner
					    // one; odd k mirrors this.
					    if(k % 2 == 0){
					    	paramsLL2.setMargins(MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING/2, 0);
					    }else{
					    	paramsLL2.setMargins(MainActivity.SPACING/2, MainActivity.SPACING, MainActivity.SPACING, 0);
					    }
					    // From here on SPACING is 20, whatever it held before this method, and
					    // that value also sets the greeting's padding on the next rebuild.
					    MainActivity.SPACING = 20;
					    paramsLL2.gravity = Gravity.CENTER;					    
					    llCol.setGravity(Gravity.CENTER);
					    llCol.setLayoutParams(paramsLL2);
					    if(k%2 == 1){
					    	llCol.setPadding(MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING/2);
					    }else{
					    	llCol.setPadding(MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING/2);
					    }
					    llRow.addView(llCol);
					    llCol.setOnClickListener(new View.OnClickListener() {						
							@Override
							public void onClick(View v) {
								// IS_CLICKED is set before the transaction, so further taps open
								// nothing while it stays set.
								if(!activity.IS_CLICKED){
									activity.IS_CLICKED = true;
									FragmentMyProfileList frag = new FragmentMyProfileList();
									frag.idMemberinboxstream = idSrvStream;
									// parseInt runs at tap time, so a non-numeric item id only
									// fails when the tile is tapped.
									frag.idMemberinboxitem = Integer.parseInt(idItem);
									// The new fragment goes into the same parent container as this
									// fragment's view, and Back pops it.
									activity.fragMgr.beginTransaction()
										.add(((ViewGroup) getView().getParent()).getId(), frag, MainActivity.ACTIVITY_MY_PROFILE_LIST)
										.addToBackStack(MainActivity.ACTIVITY_MY_PROFILE_LIST)
										.commit();
								}
							}
						});
					    
					    //IMAGE
					    int imgHeight = MainActivity.SCREEN_WIDTH/4;
					    ImageView iv = new ImageView(activity.context);
				        // A square a quarter of the screen width, with quarter-width side margins,
				        // centred in the tile.
				        RelativeLayout.LayoutParams rParamsIv = new RelativeLayout.LayoutParams(imgHeight, imgHeight);				     
				        rParamsIv.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				        rParamsIv.setMargins(
								MainActivity.SCREEN_WIDTH/4, 
								MainActivity.SPACING/2, 
								MainActivity.SCREEN_WIDTH/4, 
								MainActivity.SPACING/2);
				        iv.setLayoutParams(rParamsIv);
				        // The cover drawable is the default; the title match below may replace it,
				        // and threadHandler may later swap in a downloaded bitmap.
				        iv.setImageDrawable(getResources().getDrawable(R.drawable.cover));				         
				        iv.setScaleType(ScaleType.CENTER_CROP);
				        // The id is IV_ID_PREFIX plus the column index within the stream, e.g.
				        // 4003 for k = 3; threadHandler finds its target view by this id.
				        iv.setId(IV_ID_PREFIX + k);
				        llCol.addView(iv);
				        
				        //TEXTS
				        RelativeLayout rlTexts = new RelativeLayout(activity.context);
				        // The text block is pinned to the tile's bottom while the image stays
				        // centred.
				        RelativeLayout.LayoutParams rParamsTexts = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				        rParamsTexts.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				        rlTexts.setLayoutParams(rParamsTexts);
				        
					    //NAME
					    String name1 = mapItem.get(MainActivity.DB_COL_TITLE);
					    TextView tv = new TextView(activity.context);
				        RelativeLayout.LayoutParams rParamsTv = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				        rParamsTv.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				        tv.setLayoutParams(rParamsTv);
				        tv.setGravity(Gravity.CENTER);
				        tv.setPadding(MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING, 0);
				        // The title is upper-cased and each space becomes a line break, so "Weight
				        // Loss" shows as WEIGHT over LOSS; a null title throws here.
				        tv.setText(mapItem.get(MainActivity.DB_COL_TITLE).toUpperCase().replace(" ", "\n"));
				        tv.setTextColor(getResources().getColor(R.color.dark_gray));
				        tv.setTypeface(activity.tfNormal);
				        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.TEXT_SIZE_TILE);				        
				        rlTexts.addView(tv);
				        
					    //ALERT COUNT
				        TextView tvNotif = new TextView(activity.context);
				        RelativeLayout.LayoutParams rParamsTvNotif = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				        // Margins of an eighth of the screen width pull the badge in from the
				        // tile's top-right corner.
				        rParamsTvNotif.setMargins(0, MainActivity.SCREEN_WIDTH/8, MainActivity.SCREEN_WIDTH/8, 0);
				        rParamsTvNotif.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				        rParamsTvNotif.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				        tvNotif.setLayoutParams(rParamsTvNotif);
				        tvNotif.setGravity(Gravity.LEFT);
				        tvNotif.setPadding(0, MainActivity.SPACING/4, 0, MainActivity.SPACING/4);
				        // The badge always reads 1, whatever number of alert records match.
				        tvNotif.setText("  1  ");
				        tvNotif.setBackgroundColor(getResources().getColor(R.color.red));
				        tvNotif.setTextColor(getResources().getColor(R.color.dark_gray));
				        tvNotif.setTypeface(activity.tfNormal);
				        tvNotif.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.TEXT_SIZE_TILE);
				        tvNotif.setSingleLine();
				        
				        //HIGHLIGHT COUNT
				        HashMap<String, String> mapNotif = new HashMap<String,String>();
				        // Alerts match on both the stream's server id and the item's server id.
				        mapNotif.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_MEMBERINBOXMESSAGE_NOTIFICATION_ALERT);
				        mapNotif.put(MainActivity.DB_COL_MEMBERINBOXSTREAM_ID, idSrvStream + "");
				        mapNotif.put(MainActivity.DB_COL_MEMBERINBOXITEM_ID, idItem);
				        ArrayList<HashMap<String,String>> arrRecords = new ArrayList<HashMap<String,String>>();
				        
				        if(dbC.isOpen()){
				        	 dbC.isAvailable();
				        	 arrRecords = dbC.retrieveRecords(mapNotif);
				        }
				        
				        // Any match shows the badge, turns sub-header 3 on, and appends " (1)" to
				        // the title in light green; with no match the badge is set to GONE, so it
				        // takes no space.
				        if(arrRecords.size() > 0){
				        	tvNotif.setVisibility(View.VISIBLE);
				        	activity.highlightSubHeader(3, true);
				        	String currText = tv.getText().toString();
				        	tv.setText(currText + " (1)");
				        	tv.setTextColor(getResources().getColor(R.color.light_green));
				        }else{
				        	tvNotif.setVisibility(View.GONE);
				        }
				        
				        // The texts are added before the badge, so the badge draws on top where
				        // they overlap.
				        llCol.addView(rlTexts);
				        llCol.addView(tvNotif);
				        
				        // The first matching keyword wins, so order matters when a title holds two
				        // of them; titles that match none keep the cover image. The functional and
				        // workout keywords both map to the same drawable.
				        if(name1.contains(MainActivity.STREAM_NAME_PUBLIC_NOTICE)){
				        	iv.setImageDrawable(getResources().getDrawable(R.drawable.warning));
				        }else if(name1.contains(MainActivity.STREAM_NAME_PUBLIC_GROUP)){
				        	iv.setImageDrawable(getResources().getDrawable(R.drawable.groupx));
				        }else if(name1.contains(MainActivity.STREAM_NAME_PUBLIC_RECIPES)){
				        	iv.setImageDrawable(getResources().getDrawable(R.drawable.recipes));
				        }else if(name1.contains(MainActivity.STREAM_NAME_PUBLIC_TIPS)){
				        	iv.setImageDrawable(getResources().getDrawable(R.drawable.idea));
				        }else if(name1.contains(MainActivity.STREAM_NAME_PUBLIC_PROMOS)){
				        	iv.setImageDrawable(getResources().getDrawable(R.drawable.discounts));
				        }else if(name1.contains(MainActivity.STREAM_NAME_PUBLIC_INSPIRATION)){
				        	iv.setImageDrawable(getResources().getDrawable(R.drawable.inspiration));
				        } else if(name1.contains(MainActivity.STREAM_NAME_PUBLIC_PROGRAM)){
				        	iv.setImageDrawable(getResources().getDrawable(R.drawable.workout));
				        }else if(name1.contains(MainActivity.STREAM_NAME_PUBLIC_ALERTS)){
				        	iv.setImageDrawable(getResources().getDrawable(R.drawable.alerts));				        	
			        	} else if(name1.contains(MainActivity.STREAM_NAME_PUBLIC_MEMBERSHIP)){
				        	iv.setImageDrawable(getResources().getDrawable(R.drawable.member));
				        } else if(name1.contains(MainActivity.STREAM_NAME_PUBLIC_FUNCTIONAL)){
				        	iv.setImageDrawable(getResources().getDrawable(R.drawable.functional));
				        }else if(name1.contains(MainActivity.STREAM_NAME_PUBLIC_WEIGHT)){
				        	iv.setImageDrawable(getResources().getDrawable(R.drawable.weightloss));
				        }else if(name1.contains(MainActivity.STREAM_NAME_PUBLIC_CARDIO)){
				        	iv.setImageDrawable(getResources().getDrawable(R.drawable.cardio));
				        }else if(name1.contains(MainActivity.STREAM_NAME_PUBLIC_PERSONAL)){
				        	iv.setImageDrawable(getResources().getDrawable(R.drawable.personal));
				        }else if(name1.contains(MainActivity.STREAM_NAME_PUBLIC_KIDS)){
				        	iv.setImageDrawable(getResources().getDrawable(R.drawable.kids));
				        }else if(name1.contains(MainActivity.STREAM_NAME_PUBLIC_WORKOUT)){
				        	iv.setImageDrawable(getResources().getDrawable(R.drawable.functional));
				        }else if(name1.contains(MainActivity.STREAM_NAME_PUBLIC_DIET)){
				        	iv.setImageDrawable(getResources().getDrawable(R.drawable.spoon));
				        }
				        
				        //MESSAGES
				        mapNotif = new HashMap<String,String>();
				        mapNotif.put(MainActivity.DB_COL_TYPE, MainActivity.DB_STREAM_TYPE_MEMBERINBOXMESSAGE);
				        mapNotif.put(MainActivity.DB_COL_MEMBERINBOXSTREAM_ID, idSrvStream + "");
				        mapNotif.put(MainActivity.DB_COL_MEMBERINBOXITEM_ID, idItem);
				        arrRecords = new ArrayList<HashMap<String,String>>();
				        
				        if(dbC.isOpen()){
				        	 dbC.isAvailable();				        	 
				        	 arrRecords = dbC.retrieveRecords(mapNotif);
				        }
				        
				        if(arrRecords.size() == 0){
				        }
				        
				       
					}
					
					//MEMBERSHIP TILE
					// One tile, after the last stream's last item.
					if(i < records.size() - 1 || j + 2 <= recordsItems.size()){
						// Only the last stream's final pass reaches the membership tile. With 3
						// items there, passes j=0 (items 0 and 1) and j=2 (item 2) run, and the
						// tile joins item 2's row. With 2 items, the extra pass j=2 makes an empty
						// row that holds the tile alone, and with 0 items the tile sits alone in
						// the single row. With no streams there is no tile.
						continue;
					}
				    RelativeLayout llCol = new RelativeLayout(activity.context);					    
				    // Uses the same size and SPACING swap as the item tiles; its margins are
				    // always the right-column ones, whichever column the tile takes.
				    MainActivity.SPACING = 2;
				    LinearLayout.LayoutParams paramsLL2 = new LinearLayout.LayoutParams(MainActivity.SCREEN_WIDTH/2 - (int)(MainActivity.SPACING * 1.5), MainActivity.SCREEN_WIDTH/2 - (int)(MainActivity.SPACING * 1.5));
				    paramsLL2.setMargins(MainActivity.SPACING/2, MainActivity.SPACING, MainActivity.SPACING, 0);
				    MainActivity.SPACING = 20;
				    paramsLL2.gravity = Gravity.CENTER;					    
				    llCol.setGravity(Gravity.CENTER);
				    llCol.setLayoutParams(paramsLL2);
				    llCol.setPadding(MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING/2);
				    llRow.addView(llCol);
				    llCol.setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View v) {
							if(!activity.IS_CLICKED){
								activity.IS_CLICKED = true;
								// Opens the membership details behind the same IS_CLICKED guard,
								// tagged with the item-list name.
								FragmentMyMembershipDetails frag = new FragmentMyMembershipDetails();
								activity.fragMgr.beginTransaction()
									.add(((ViewGroup) getView().getParent()).getId(), frag, MainActivity.ACTIVITY_ITEM_LIST)
									.addToBackStack(MainActivity.ACTIVITY_ITEM_LIST)
									.commit();
							}
						}
					});
				    
				    //IMAGE
				    int imgHeight = MainActivity.SCREEN_WIDTH/4;
				    ImageView iv = new ImageView(activity.context);
			        RelativeLayout.LayoutParams rParamsIv = new RelativeLayout.LayoutParams(imgHeight, imgHeight);				     
			        rParamsIv.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			        rParamsIv.setMargins(
							MainActivity.SCREEN_WIDTH/4, 
							MainActivity.SPACING/2, 
							MainActivity.SCREEN_WIDTH/4, 
							MainActivity.SPACING/2);
			        iv.setLayoutParams(rParamsIv);
			        iv.setImageDrawable(getResources().getDrawable(R.drawable.member));				         
			        iv.setScaleType(ScaleType.CENTER_CROP);
			        // No id is set, so threadHandler never targets this image.
			        llCol.addView(iv);
			        
			        //TEXTS
			        RelativeLayout rlTexts = new RelativeLayout(activity.context);
			        RelativeLayout.LayoutParams rParamsTexts = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			        rParamsTexts.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			        rlTexts.setLayoutParams(rParamsTexts);
			        
				    //NAME
				    TextView tv = new TextView(activity.context);
			        RelativeLayout.LayoutParams rParamsTv = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			        rParamsTv.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			        tv.setLayoutParams(rParamsTv);
			        tv.setGravity(Gravity.CENTER);
			        tv.setPadding(MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING, 0);
			        tv.setText("MY\nMEMBERSHIP");
			        tv.setTextColor(getResources().getColor(R.color.dark_gray));
			        tv.setTypeface(activity.tfNormal);
			        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.TEXT_SIZE_TILE);				        
			        rlTexts.addView(tv);
			        llCol.addView(rlTexts);
				}
			}
		}
	}	
	

	//OVERRIDES
	@Override
	public void initUIHandles() {
		// Must run before loadFromLocalDB, which writes into llContainer.
		rlVideoContainer = (RelativeLayout)v.findViewById(R.id.rl_video_container);
		llContainer = (LinearLayout)v.findViewById(R.id.ll_container);
	}

	@Override
	public void formatUI() {		
		// Footer 1 is highlighted and the app's sync flag is switched on each time a signed-in
		// view is built.
		activity.highlightFooter(1);
		activity.app.ENABLE_SYNC = true;
	}	


	@Override
	public void storeClassVariables() {
		
	}

	@Override
	public void initUIListeners() {
		 
	}

	//HANDLERS
	protected Handler threadHandler= new Handler(){
		// Runs on the looper of the thread that constructed the fragment. msg.what carries the
		// ImageView id and msg.obj the bitmap, where null means the download gave nothing and the
		// cover drawable is restored. A view with that id must exist in v, or findViewById returns
		// null and the call throws.
		@Override
		public void handleMessage(Message msg){
			Bitmap bmp = (Bitmap)msg.obj;
			if(bmp != null){				
				MLog.log("Displaying = " + msg.what);
				ImageView iv = (ImageView)v.findViewById(msg.what);	
				iv.setImageBitmap(bmp);
			}else{
				ImageView iv = (ImageView)v.findViewById(msg.what);	
				iv.setImageDrawable(getResources().getDrawable(R.drawable.cover));
			}
		}
	}; 

   //AUXILIARY LISTENERS
   @Override
	public void run() {
		 
		Looper.prepare();
		Thread t = Thread.currentThread();		
		String[] strArr = t.getName().split(";");
		String url = MainActivity.UPLOADS + "/" + strArr[0];
		final int id = Integer.parseInt(strArr[1]);
		
		// Decodes a bitmap bounded by IMG_TH_MAX_SIZE in both dimensions; null means nothing
		// usable arrived.
		Bitmap bmp = new ImageProcessingFunctions().decodeSampledBitmapFromStream(
				url, 
				MainActivity.IMG_TH_MAX_SIZE, 
				MainActivity.IMG_TH_MAX_SIZE);
		
		Message msg = new Message();
		msg.obj = bmp;
		msg.what = id; 
		MLog.log("Sending message to " + id);
		// The bitmap goes to threadHandler before the file is written, so the screen updates
		// without waiting on storage; the message is sent even when bmp is null, so the
		// placeholder gets restored.
		threadHandler.sendMessage(msg);
		
		//SAVE THUMBNAIL TO STORAGE
		String filePath = MainActivity.STORAGE_PATH + "/" + strArr[0];
		// The cache file uses the same file name as the download, under STORAGE_PATH.
		File file = new File(filePath);
		
		// A failed download leaves no file, so that a later rebuild fetches it again.
		if (bmp == null)
			return;
		//DELETE FILE IF EXISTS AND REWRITE
		if (file.exists())
			file.delete();
		
		//SAVE FILE
		try(FileOutputStream out = new FileOutputStream(file.getAbsolutePath())){
			// PNG is lossless, so the quality value 90 has no effect.
			bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
		}catch(Exception e){
			// Write errors are only printed, and the image already sent for display stays as it
			// is.
			e.printStackTrace();
		}
	}

	@Override
	public void setRunFlag(Boolean value) {
		RUN_FLAG = value;
	}


}
