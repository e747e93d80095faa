/*
 * Shows one stream's items as a list built from the local database, and keeps that database and
 * the like count in step with a server. onCreateView calls loadFromLocalDBProduct, which clears
 * the stream's alert records, lays out one row per stored item and starts worker threads for the
 * like count and for missing thumbnails. Every worker runs the same run method, which picks its
 * job from the thread's name. Workers report back only through two Handlers: displayHandler for
 * likes and list state, and threadHandler for thumbnails keyed by view id. Load more stores the
 * next block after the rows already shown, then rebuilds the whole list.
 */
package com.beltator.abs;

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
 * Implements IRunnable so that one instance is the Runnable for every kind of worker thread; run
 * tells them apart only by name, so each thread must be named before it is started.
 */
public class FragmentAbsWorldList extends FragmentMeta  implements IFragmentLifecycle, IRunnable {
    /**
     * Server id of the stream to list. It is read while onCreateView builds the list, so it must
     * be set before the view is created. It also goes into every request and every cart entry made
     * here.
     */
    public int idStream;
    LinearLayout llAnalytics;
    TextView tvLikes, tvNumLikes;
    LinearLayout llContainer;
    /**
     * Polls thLoadMore until that thread ends, then asks for a rebuild. It reads the thLoadMore
     * field, so the loader must be assigned before this thread starts.
     */
    protected Thread threadLoadMoreChecker;
    /**
     * Each field holds the most recently started thread of its kind and is overwritten by the next
     * start; of these four, only thLoadMore is read back, by the checker.
     */
    Thread thPictDownload, thLoadMore, thGetLikes, thAddLike;

    /**
     * Thumbnail ImageViews get the id IV_ID_PREFIX plus the row index, so row 3's image is view
     * 4003. The same number is the message what that carries that row's bitmap back to
     * threadHandler.
     */
    int IV_ID_PREFIX = 4000;
    int TV_ID_PREFIX = 6000;

    /**
     * Name of the stream, taken from its local record. It stays null until loadFromLocalDBProduct
     * finds that record, and it is shown as the header subtitle and used in the analytics screen
     * name.
     */
    String streamName = null;

    /**
     * Number of rows built by the last rebuild, reset to 0 at its start. The load-more request
     * sends it so the server starts after the rows already shown, for example offset 12 after
     * twelve rows.
     */
    int offset = 0;
    TextView tvLoadMore;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        activity.lastCreatedActivity = activity.ACTIVITY_STREAMS;

        v = inflater.inflate(R.layout.fragment_absworldlist, container, false);
        // The init steps run in this order because initUIListeners and formatUI use the handles
        // that initUIHandles looks up.
        storeClassVariables();
        initUIHandles();
        initUIListeners();
        formatUI();
        // Header and footer stay hidden while this list is up; onDetach shows them again.
        activity.hideHeaderFooter();
        MLog.log("Listing "+idStream);
        // The list is built before the analytics hit because building it fills streamName, which
        // the screen name below uses.
        loadFromLocalDBProduct();

        // Sends one screen-view hit each time the view is created, named after the shared
        // analytics constant and the stream name.
        Tracker t = activity.app.getTracker();
        t.setScreenName(MainActivity.ANALYTICS_ABS_WORLD+" - "+streamName);
        t.send(new HitBuilders.AppViewBuilder().build());

        return v;
    }

    @Override
    public void storeClassVariables(){
    }

    @Override
    public void initUIHandles(){
        llContainer = (LinearLayout) v.findViewById(R.id.ll_container);
        tvLoadMore = (TextView) v.findViewById(R.id.tv_loadmore);
        llAnalytics = (LinearLayout) v.findViewById(R.id.ll_analytics);
        tvLikes = (TextView) v.findViewById(R.id.tv_likes);
        tvNumLikes = (TextView) v.findViewById(R.id.tv_numlikes);
        // The likes control uses the icon typeface, because it shows glyph characters such as
        // FONT_CHAR_LIKED rather than plain text.
        tvLikes.setTypeface(activity.tf);
    }

	@Override
	public void onDetach() {
        super.onDetach();
        // Puts a fixed title back on the shared header and shows the header and footer that
        // onCreateView hid, so the screen underneath gets them back when this list goes.
        activity.ivHeadTitle.setText("\u092e\u0930\u093e\u0920\u0940 \u092c\u093e\u0932\u0917\u0940\u0924\u0947");
        activity.showHeaderFooter();
	}

    @Override
    public void initUIListeners(){
        // A tap likes the stream; the reply rebuilds the list, which fetches the new count.
        tvLikes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts its own thread. That thread sends a request only when email and
                // token are both set, and it posts only on a success result.
                thAddLike = new Thread(FragmentAbsWorldList.this);
                thAddLike.setName(MainActivity.TH_NAME_ADD_LIKE);
                thAddLike.start();
            }
        });
        tvLoadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once the caption contains the END text, or the LOADING text while a load runs,
                // clicks do nothing. Otherwise each click starts both a loader thread and its
                // checker.
                if(!tvLoadMore.getText().toString().contains(activity.LOAD_MORE_CAPTION_END)
                        && !tvLoadMore.getText().toString().contains(activity.LOAD_MORE_CAPTION_LOADING)){
                    // Setting LOADING first turns later clicks into no-ops until the checker's
                    // message 2 or the loader's message 3 replaces the caption.
                    tvLoadMore.setText(activity.LOAD_MORE_CAPTION_LOADING);
                    thLoadMore= new Thread(FragmentAbsWorldList.this);
                    thLoadMore.setName(activity.TH_NAME_LOAD_MORE);
                    thLoadMore.start();
                    // The checker is started only after thLoadMore has been assigned and started,
                    // since it reads that field on its first pass.
                    threadLoadMoreChecker= new Thread(FragmentAbsWorldList.this);
                    threadLoadMoreChecker.setName(activity.TH_NAME_LOAD_MORE_CHECKER);
                    threadLoadMoreChecker.start();
                }
            }
        });
    }

    @Override
    public void formatUI(){
        tvLoadMore.setTypeface(activity.tfNormal);
        tvLoadMore.setTextSize(activity.TEXT_SIZE_TILE);
    }

    /**
     * A Handler built without a Looper binds to the Looper of the thread that constructs the
     * fragment. Worker threads post here and the view work runs on that thread, which is expected
     * to be the main one.
     */
    protected Handler displayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A reply that comes after Back finds the screen gone and is dropped.
            if(!isAdded()){
                return;
            }
            int numLikes, myLike;
            // Message codes: 1 carries the like count in arg1 and the user's own like in arg2; 2
            // asks for a rebuild from the database; 3 marks that the server has no more items.
            switch(msg.what){
                case 1:
                    numLikes= msg.arg1;
                    myLike = msg.arg2;
                    llAnalytics.setVisibility(View.VISIBLE);
                    tvNumLikes.setText(""+numLikes);
                    // Only a value of 1 changes the glyph; any other value leaves whatever the
                    // control showed before.
                    if(myLike==1)
                        tvLikes.setText(Character.toString(activity.FONT_CHAR_LIKED));
                    break;
                case 2:
                    // A rebuild also restarts the like fetch and resets offset, so after a new
                    // like the count shown comes fresh from the server.
                    loadFromLocalDBProduct();
                    // END survives rebuilds, so once the server has run out, load-more clicks stay
                    // ignored for the life of this view.
                    if(!tvLoadMore.getText().toString().contains(activity.LOAD_MORE_CAPTION_END)){
                        tvLoadMore.setText(activity.LOAD_MORE_CAPTION);
                    }
                    break;
                case 3:
                    // Posted by the loader when the server's message array is empty.
                    tvLoadMore.setText(activity.LOAD_MORE_CAPTION_END);
                    break;
            }
        }
    };

    /**
     * Rebuilds the whole list from the database on the calling thread, which must be the main
     * thread because it creates and adds views. It reads the stream record and drops the stream's
     * alert records. It then builds a header and one row per stored item. Each thumbnail reaches
     * threadHandler either directly or through a download thread. Called from onCreateView and on
     * every message 2.
     */
    void loadFromLocalDBProduct() {
        String _idItem;
        // Counts from zero again because the row loop below adds one per row.
        offset = 0;
        // Every rebuild fetches the like count anew; the thread posts message 1 only when the user
        // has an email and a token.
        thGetLikes = new Thread(this);
        thGetLikes.setName(MainActivity.TH_NAME_GET_LIKES);
        thGetLikes.start();
        HashMap<String, String> streamQuery= new HashMap<String, String>();
        // Stream records match on type and server id; retrieveId gives the local id that the
        // stream's items point to through their foreign key.
        streamQuery.put(activity.DB_COL_TYPE, activity.DB_STREAM_TYPE_MESSAGE);
        streamQuery.put(activity.DB_COL_SRV_ID, String.valueOf(idStream));
        String _idStream = null;
        if(dbC.isOpen()) {
            dbC.isAvailable();
            _idStream = dbC.retrieveId(streamQuery);
            ArrayList<HashMap<String, String>> arrRecords = dbC.retrieveRecords(streamQuery);
            // With no matching stream record, streamName keeps its previous value, which is null
            // on the first build.
            if(arrRecords.size()>0) {
                HashMap<String, String> streamRecord = arrRecords.get(0);
                streamName = streamRecord
                        .get(activity.DB_COL_NAME);
            }
        }
        // <DELETE ALERT>
        HashMap<String, String> notifQuery= new HashMap<String, String>();
        // Opening the list clears both the notification alert record and the push alert record
        // stored for this stream.
        notifQuery.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_MESSAGESTREAM_NOTIFICATION_ALERT);
        notifQuery.put(MainActivity.DB_COL_SRV_ID, ""+idStream);
        if(dbC.isOpen()) {
            dbC.isAvailable();
            dbC.deleteRecord(notifQuery);
        }

        // </DELETE ALERT>
        // <DELETE PUSH>
        HashMap<String, String> pushQuery= new HashMap<String, String>();
        pushQuery.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_MESSAGESTREAM_PUSH_ALERT);
        pushQuery.put(MainActivity.DB_COL_SRV_ID, ""+idStream);
        if(dbC.isOpen()) {
            dbC.isAvailable();
            dbC.deleteRecord(pushQuery);
        }
        // </DELETE PUSH>
        MLog.log("Newsstream srv_id "+idStream);
        MLog.log("Newsstream db_id "+_idStream);
        MLog.log("Newsstream name "+streamName);
        HashMap<String, String> itemQuery= new HashMap<String, String>();
        itemQuery.put(activity.DB_COL_TYPE, activity.DB_RECORD_TYPE_ITEM);
        // Items belong to the stream through its local id, not its server id, matching how the
        // loader stores them.
        itemQuery.put(activity.DB_COL_FOREIGN_KEY, _idStream);
        ArrayList<HashMap<String, String>> recordsItems=null;
        if(dbC.isOpen()) {
            dbC.isAvailable();
            recordsItems=dbC.retrieveRecords(itemQuery);
        }


        // Old rows are cleared first, so the view ids from 4000 onward are unique again within the
        // new rows.
        llContainer.removeAllViews();
        // The back image is a square as tall as a title line plus two spacings. Both header texts
        // are padded by that size so the image can sit beside them. With TEXT_SIZE_TITLE 18 and
        // SPACING 20, it is 58.
        int backImgHeight= activity.TEXT_SIZE_TITLE+activity.SPACING*2;

        // A RelativeLayout lets the back image overlay the left end of the text strip, aligned to
        // the left edge and centered vertically.
        RelativeLayout rlhead = new RelativeLayout(activity.context);
        rlhead.setBackgroundColor(getResources().getColor(R.color.color_green));
        LinearLayout.LayoutParams rlHeadParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        rlhead.setLayoutParams(rlHeadParams);
        llContainer.addView(rlhead);

        LinearLayout llhead = new LinearLayout(activity.context);
        LinearLayout.LayoutParams llHeadParams= new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llhead.setBackgroundColor(getResources().getColor(R.color.blue_png));
        llhead.setLayoutParams(llHeadParams);
        llhead.setOrientation(LinearLayout.HORIZONTAL);
        rlhead.addView(llhead);

        TextView tvHead = new TextView(activity.context);
        LinearLayout.LayoutParams lParamsTvHead =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        tvHead.setLayoutParams(lParamsTvHead);
        tvHead.setGravity(Gravity.LEFT);
        // A left padding of half a spacing plus the image size keeps the title clear of the back
        // image drawn over this strip.
        tvHead.setPadding(activity.SPACING/2+backImgHeight, activity.SPACING, activity.SPACING, activity.SPACING);
        tvHead.setText(activity.ANALYTICS_ABS_WORLD);
        tvHead.setTextColor(getResources().getColor(R.color.white));
        tvHead.setBackgroundColor(getResources().getColor(R.color.blue_png));
        tvHead.setTypeface(activity.tfNormal);
        tvHead.setTextSize(TypedValue.COMPLEX_UNIT_SP, activity.TEXT_SIZE_TITLE);
        tvHead.setSingleLine();
        llhead.addView(tvHead);


        TextView tvSub = new TextView(activity.context);
        LinearLayout.LayoutParams lParamsTvSub =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        tvSub.setLayoutParams(lParamsTvSub);
        tvSub.setGravity(Gravity.LEFT);
        // Mirrors the title's padding on the right side.
        tvSub.setPadding(0, activity.SPACING, activity.SPACING/2+backImgHeight, activity.SPACING);
        tvSub.setText(streamName);
        tvSub.setTextColor(getResources().getColor(R.color.light_gray));
        tvSub.setBackgroundColor(getResources().getColor(R.color.blue_png));
        tvSub.setTypeface(activity.tfNormal);
        tvSub.setTextSize(TypedValue.COMPLEX_UNIT_SP, activity.TEXT_SIZE_TITLE);
        tvSub.setSingleLine();
        llhead.addView(tvSub);

        ImageView ivBack = new ImageView(activity.context);
        RelativeLayout.LayoutParams rlIvBack = new RelativeLayout.LayoutParams(
                backImgHeight, backImgHeight);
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
                // The back image acts the same as the system Back key.
                activity.onBackPressed();
            }
        });

        // With no items only the header stays on screen, and the alert's OK removes this fragment.
        // The return skips the row loop, so offset stays 0.
        if(recordsItems.size()==0) {
            android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(v.getContext());
            alert.setMessage("No items present!");
            alert.setTitle("Alert");
            alert.setPositiveButton(MainActivity.MSG_OK,new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Removes the fragment directly, without a back-stack entry.
                    activity.getFragmentManager().beginTransaction().remove(FragmentAbsWorldList.this).commit();
                }
            });
            alert.create().show();
            return;
        }

        for(int i=0;i<recordsItems.size() ; i++) {
            // imgMargin takes SPACING as it is before this row changes it, so from the second row
            // on it is 20.
            int  imgMargin = activity.SPACING;
            // Thumbnails are square and a fifth of the screen width, for example 216 pixels on a
            // 1080-pixel-wide screen.
            int imgWidth = MainActivity.SCREEN_WIDTH /5;
            int imgHeight;

            if(i>=recordsItems.size())
                return;

            // offset ends equal to the number of rows built, and the next load-more request sends
            // that number.
            offset++;
            HashMap<String, String> itemRecord= recordsItems.get(i);
            _idItem = itemRecord.get(activity.DB_COL_ID);
            final String title = itemRecord.get(activity.DB_COL_TITLE);
            String desc = itemRecord.get(activity.DB_COL_SUB);

            // Captured as a final string for the click listener, which parses it back into an int.
            final String idSrvStream = String.valueOf(idStream);

            // The stored timestamp must be decimal epoch milliseconds, as parseLong requires. The
            // pattern hh:mma gives a 12-hour clock with an AM/PM marker, in the device's default
            // time zone and locale.
            Long ts = Long.parseLong(itemRecord.get(activity.DB_COL_TIMESTAMP));
            Date tsDate = new Date(ts);
            String time = new SimpleDateFormat("dd/MM/yyyy hh:mma")
                    .format(tsDate);
            final String idSrvItem=itemRecord.get(activity.DB_COL_SRV_ID);

            MLog.log("Newsstream i = "+i);
            MLog.log("Newsstream title = "+title);

            LinearLayout llRow = new LinearLayout(activity.context);
            llRow.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams paramsLL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llRow.setLayoutParams(paramsLL);
            // SPACING is a field shared through the activity. It is set to 2 only for this row's
            // margins and then to 20, which the padding below and every later read of SPACING use,
            // here and elsewhere.
            activity.SPACING=2;
            paramsLL.setMargins(activity.SPACING, activity.SPACING, activity.SPACING, 0);
            activity.SPACING=20;
            llRow.setPadding(activity.SPACING, activity.SPACING, activity.SPACING, activity.SPACING);
            llRow.setBackgroundColor(getResources()
                    .getColor(R.color.black_translucent));
            llContainer.addView(llRow);
            // A tap opens the item's details on top of this list, in the same parent container,
            // and Back removes them again.
            llRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentAbsWorldDetails fragment= new FragmentAbsWorldDetails();
                    fragment.idItem=Integer.parseInt(idSrvItem);
                    fragment.idStream=Integer.parseInt(idSrvStream);
                    // The details are added rather than swapped in, so this list stays underneath
                    // with its state; the back-stack entry is named ACTIVITY_ITEM_DETAILS.
                    activity.fragMgr.beginTransaction()
                            .add(((ViewGroup) getView().getParent()).getId(), fragment, activity.ACTIVITY_ITEM_DETAILS)
                            .addToBackStack(activity.ACTIVITY_ITEM_DETAILS).commit();
                }
            });
            // A long press adds the row's item to the cart.
            final String idDiscount = itemRecord.get(MainActivity.DB_COL_DISCOUNT);
            final String bookingPrice = itemRecord.get(MainActivity.DB_COL_BOOKING);
            llRow.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press, so it does not also count as a tap.
                    addToCart(idSrvItem, idDiscount, bookingPrice);
                    return true;
                }
            });


            imgHeight =imgWidth;

            LinearLayout llLeft = new LinearLayout(activity.context);
            llLeft.setOrientation(LinearLayout.VERTICAL);
            // A white square frame. The image inside is 2 pixels smaller with 1-pixel margins,
            // which leaves a white border, for example 214 inside 216.
            LinearLayout.LayoutParams paramsLLLeft = new LinearLayout.LayoutParams(imgWidth, imgHeight);
            paramsLLLeft.setMargins(0, 0, 0, 0);
            llLeft.setBackgroundColor(getResources().getColor(R.color.white));
            llLeft.setLayoutParams(paramsLLLeft);
            llRow.addView(llLeft);

            ImageView ivLeft = new ImageView(activity.context);
            LinearLayout.LayoutParams paramsIvLeft = new LinearLayout.LayoutParams(imgWidth-2, imgHeight-2);
            paramsIvLeft.setMargins(1, 1, 1, 1);
            ivLeft.setLayoutParams(paramsIvLeft);
            // threadHandler finds this view by this id when the bitmap message arrives.
            ivLeft.setId(IV_ID_PREFIX+i);
            ivLeft.setScaleType(ImageView.ScaleType.CENTER_CROP);
            llLeft.addView(ivLeft);

/* PICTURE */
            HashMap<String, String> pictureQuery= new HashMap<String, String>();
            // Child records of each kind share the item's local id as their foreign key. For URLs,
            // attachments, locations and contacts only whether the list is empty matters, for the
            // icons; pictures also supply the thumbnail name.
            pictureQuery.put(activity.DB_COL_TYPE, activity.DB_RECORD_TYPE_PICTURE);
            pictureQuery.put(activity.DB_COL_FOREIGN_KEY, _idItem);
            ArrayList<HashMap<String, String>> recordsPictures=null;
            if(dbC.isOpen()) {
                dbC.isAvailable();
                recordsPictures=dbC.retrieveRecords(pictureQuery);
            }
/* URL */
            HashMap<String, String> urlQuery= new HashMap<String, String>();
            urlQuery.put(activity.DB_COL_TYPE, activity.DB_RECORD_TYPE_URL);
            urlQuery.put(activity.DB_COL_FOREIGN_KEY, _idItem);
            ArrayList<HashMap<String, String>> recordsUrls=null;
            if(dbC.isOpen()) {
                dbC.isAvailable();
                recordsUrls=dbC.retrieveRecords(urlQuery);
            }

            /* ATTCHMENT */
            HashMap<String, String> attachmentQuery= new HashMap<String, String>();
            attachmentQuery.put(activity.DB_COL_TYPE, activity.DB_RECORD_TYPE_ATTACHMENT);
            attachmentQuery.put(activity.DB_COL_FOREIGN_KEY, _idItem);
            ArrayList<HashMap<String, String>> recordsAttachments=null;
            if(dbC.isOpen()) {
                dbC.isAvailable();
                recordsAttachments=dbC.retrieveRecords(attachmentQuery);
            }

            /* LOCATION */
            HashMap<String, String> locationQuery= new HashMap<String, String>();
            locationQuery.put(activity.DB_COL_TYPE, activity.DB_RECORD_TYPE_LOCATION);
            locationQuery.put(activity.DB_COL_FOREIGN_KEY, _idItem);
            ArrayList<HashMap<String, String>> recordsLocations=null;
            if(dbC.isOpen()) {
                dbC.isAvailable();
                recordsLocations=dbC.retrieveRecords(locationQuery);
            }

            /* CONTACT */
            HashMap<String, String> contactQuery= new HashMap<String, String>();
            contactQuery.put(activity.DB_COL_TYPE, activity.DB_RECORD_TYPE_CONTACT);
            contactQuery.put(activity.DB_COL_FOREIGN_KEY, _idItem);
            ArrayList<HashMap<String, String>> recordsContacts=null;
            if(dbC.isOpen()) {
                dbC.isAvailable();
                recordsContacts=dbC.retrieveRecords(contactQuery);
            }
/* PICTURE */
            String picture ="";
            // Only the first picture's thumbnail name is used; an item with no pictures keeps the
            // empty name and gets the cover image.
            if(recordsPictures.size()>0) {
                HashMap<String, String> pictureRecord = recordsPictures.get(0);
                picture = pictureRecord
                        .get(activity.DB_COL_PATH_TH);
            }
            if(picture.length()>0){
                // A thumbnail already saved under STORAGE_PATH is decoded here on the main thread,
                // scaled to fit IMG_TH_MAX_SIZE, and posted with the view id, for example what
                // 4002 for the third row.
                if(activity.checkIfExistsInExternalStorage(picture)){
                    MLog.log("Exists in storage");
                    String filePath = activity.STORAGE_PATH+"/"+picture;
                    Bitmap bmp = new ImageProcessingFunctions().decodeSampledBitmapFromFile(filePath, activity.IMG_TH_MAX_SIZE, activity.IMG_TH_MAX_SIZE);
                    Message msg = new Message();
                    msg.obj = bmp;
                    msg.what = IV_ID_PREFIX+i;
                    MLog.log("Sending message to "+msg.what+" "+msg.arg1);
                    // The handler runs after this rebuild returns and finds the view by id in v,
                    // the inflated layout that this row is already part of.
                    threadHandler.sendMessage(msg);
                }
                else{
                    // A missing file is fetched on its own thread. The thread's name carries the
                    // file name and the view id joined by a semicolon, for example name;4002, and
                    // run splits them apart again.
                    thPictDownload= new Thread(this);
                    thPictDownload.setName(picture+";"+(IV_ID_PREFIX+i));
                    thPictDownload.start();
                }
            }
            else{
                // With no picture, a null bitmap is posted, which threadHandler turns into the
                // cover drawable.
                Message msg = new Message();
                msg.obj = null;
                msg.what = IV_ID_PREFIX+i;
                MLog.log("Sending message to "+msg.what);
                threadHandler.sendMessage(msg);
            }

            /* LANDING */
            LinearLayout llRight = new LinearLayout(activity.context);
            llRight.setOrientation(LinearLayout.VERTICAL);
            // The text column takes the width left after the thumbnail and imgMargin, for example
            // 1080 - 216 - 20 = 844. Its texts are two spacings narrower, 804.
            LinearLayout.LayoutParams paramsLLRight = new LinearLayout.LayoutParams(
                    MainActivity.SCREEN_WIDTH -imgWidth-imgMargin,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            paramsLLRight.leftMargin = activity.SPACING;
            paramsLLRight.rightMargin = activity.SPACING/2;
            paramsLLRight.topMargin = activity.SPACING/2;
            llRight.setLayoutParams(paramsLLRight);

            TextView tvRightTitle = new TextView(activity.context);
            tvRightTitle.setText(title);
            // One LayoutParams object is shared by the title, description, time and icon texts, so
            // changing it changes all four.
            LinearLayout.LayoutParams paramsLLRightText = new LinearLayout.LayoutParams(
                    MainActivity.SCREEN_WIDTH -imgWidth-imgMargin-(activity.SPACING *2),
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            tvRightTitle.setLayoutParams(paramsLLRightText);
            tvRightTitle.setTextColor(getResources().getColor(R.color.white));
            tvRightTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, activity.TEXT_SIZE_TITLE);
            tvRightTitle.setEllipsize(TextUtils.TruncateAt.END);
            tvRightTitle.setPadding(0, 0, 0, activity.SPACING/2);
            tvRightTitle.setSingleLine();
            tvRightTitle.setTypeface(activity.tfNormal);

            TextView tvRightDesc = new TextView(activity.context);
            tvRightDesc.setText(desc);
            tvRightDesc.setLayoutParams(paramsLLRightText);
            tvRightDesc.setTextColor(getResources().getColor(R.color.white));
            tvRightDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, activity.TEXT_SIZE_TILE);
            tvRightDesc.setLineSpacing(0.0f, 1.2f);
            // The description shows at most three lines and then ends in an ellipsis.
            tvRightDesc.setMaxLines(3);
            tvRightDesc.setEllipsize(TextUtils.TruncateAt.END);
            tvRightDesc.setTypeface(activity.tfNormal);

            TextView tvRightTime = new TextView(activity.context);
            tvRightTime.setText(time);
            tvRightTime.setLayoutParams(paramsLLRightText);
            tvRightTime.setTextColor(getResources().getColor(R.color.light_gray));
            // The time text is 80% of the tile size, cut to an int, so 14 becomes 11.
            tvRightTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int) ((activity.TEXT_SIZE_TILE) * (0.8)));
            tvRightTime.setLineSpacing(0.0f, 1.2f);
            tvRightTime.setSingleLine();
            tvRightTime.setEllipsize(TextUtils.TruncateAt.END);
            tvRightTime.setTypeface(activity.tfNormal);

            /* ICONS */
            String iconStr = "";
            TextView tvRightIndicator=null;
            if(recordsUrls.size()>0) {
                iconStr+=Character.toString(activity.FONT_CHAR_URL) + " ";
            }
            if(recordsContacts.size()>0) {
                iconStr+=Character.toString(activity.FONT_CHAR_CONTACT) + " ";
            }
            if(recordsLocations.size()>0) {
                iconStr+=Character.toString(activity.FONT_CHAR_LOCATION) + " ";
            }
            if(recordsAttachments.size()>0) {
                iconStr+=Character.toString(activity.FONT_CHAR_ATTACHMENT) + " ";
            }
            // The indicator text exists only when at least one glyph was added; the same test
            // guards adding it below.
            if(iconStr.length()>0)
            {
                tvRightIndicator = new TextView(activity.context);
                tvRightIndicator.setText(iconStr+"  ");
                tvRightIndicator.setLayoutParams(paramsLLRightText);
                tvRightIndicator.setTextColor(getResources().getColor(R.color.white));
                tvRightIndicator.setTextSize(TypedValue.COMPLEX_UNIT_SP, activity.TEXT_SIZE_TILE);
                tvRightIndicator.setPadding(0, activity.SPACING, activity.SPACING, 0);
                tvRightIndicator.setEllipsize(TextUtils.TruncateAt.END);
                tvRightIndicator.setSingleLine();
                tvRightIndicator.setTypeface(activity.tf);
                tvRightIndicator.setGravity(Gravity.RIGHT);
            }
            /* ICONS END */

            llRow.addView(llRight);
            llRight.addView(tvRightTitle);
            llRight.addView(tvRightDesc);
            llRight.addView(tvRightTime);
            if(iconStr.length()>0)
                llRight.addView(tvRightIndicator);
        } // END FOR

    }

    /**
     * Receives thumbnails keyed by view id. A bitmap goes into the ImageView whose id is what, and
     * a null one gives the cover image. Messages come from the rebuild itself and from download
     * threads, so they can arrive after the view has been torn down.
     */
    protected Handler threadHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // An IllegalStateException, such as getResources throws once the fragment is detached,
            // is dropped and the message is ignored.
            try{
                MLog.log("MSG RECVD "+msg.arg1);
                Bitmap bmp = (Bitmap) msg.obj;
                ImageView iv;
                if(bmp!=null) {
                    // The lookup is in v, the inflated layout, so a message must carry an id from
                    // the current rows.
                    iv= (ImageView) v.findViewById(msg.what);
                    iv.setImageBitmap(bmp);
                }
                else {
                    iv= (ImageView) v.findViewById(msg.what);
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.cover));
                }
            }
            catch (IllegalStateException e){

            }
        }
    };


    @Override
    public void run() {
        // Each worker prepares a Looper for its own thread. No loop is started, so the branch
        // below runs once and the thread then ends.
        Looper.prepare();
        Thread t = java.lang.Thread.currentThread();
        String tName = t.getName();

        // Dispatches on the thread's name: get likes, add like, load-more checker, load more. Any
        // other name is taken as a thumbnail download.
        if(t.getName().equals(MainActivity.TH_NAME_GET_LIKES)){
            // Without both an email and a token, the like count is never requested and llAnalytics
            // is never made visible by this fragment.
            if (activity.getEmail().trim().length() > 0
                    && activity.getToken().trim().length() > 0) {
                MLog.log("Starting Get Likes thread.. ");
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(activity.API_GET_STREAM_LIKES);
                // The request body is a form field named params holding a JSON array with one
                // object: project id, stream id, email and token, each as a string.
                String jsonStr = "[{\"idProject\": \""
                        + activity.PID + "\", \"idStream\": \""
                        + idStream
                        + "\", \"email\": \"" + activity.getEmail()
                        + "\", \"token\": \"" + activity.getToken()
                        + "\"}]";
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
                        1);
                nameValuePairs
                        .add(new BasicNameValuePair("params", jsonStr));
                MLog.log("VerifyStream API idStream=" + idStream);
                String responseString = null;
                try {
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    // A network or protocol failure is printed and leaves responseString null, so
                    // nothing is posted and the count stays hidden.
                    HttpResponse response = httpclient.execute(httppost);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    // ByteArrayOutputStream.toString decodes the bytes with the platform's default
                    // charset.
                    responseString = out.toString();
                    MLog.log(responseString);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();

                }
                if (responseString != null) {
                    jsonStr = responseString;
                    try {
                        // Expects an object whose result is success and whose value holds
                        // num_likes and i_have_liked. The value is read as a string and parsed
                        // again, which works whether the server sends it as a nested object or as
                        // JSON text.
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        String result = jsonObj.getString("result");

                        if (result.equals("success")) {
                            String value = jsonObj.getString("value");
                            JSONObject jsonObj1 = new JSONObject(value);
                            String num_likes= jsonObj1.getString("num_likes");
                            String i_have_liked= jsonObj1.getString("i_have_liked");
                            Message msg = new Message();
                            // Both numbers arrive as strings and are parsed into ints for arg1 and
                            // arg2; displayHandler treats an i_have_liked of 1 as liked.
                            msg.arg1 = Integer.parseInt(num_likes);
                            msg.arg2 = Integer.parseInt(i_have_liked);
                            msg.what = 1;
                            displayHandler.sendMessage(msg);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        else if(t.getName().equals(MainActivity.TH_NAME_ADD_LIKE)){
            // Sends the same params body as the like fetch, this time to the add-like endpoint.
            if (activity.getEmail().trim().length() > 0
                    && activity.getToken().trim().length() > 0) {
                MLog.log("Starting Add Like thread.. ");
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(activity.API_ADD_STREAM_LIKE);
                String jsonStr = "[{\"idProject\": \""
                        + activity.PID + "\", \"idStream\": \""
                        + idStream
                        + "\", \"email\": \"" + activity.getEmail()
                        + "\", \"token\": \"" + activity.getToken()
                        + "\"}]";
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
                        1);
                nameValuePairs
                        .add(new BasicNameValuePair("params", jsonStr));
                MLog.log("VerifyStream API idStream=" + idStream);
                String responseString = null;
                try {
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    HttpResponse response = httpclient.execute(httppost);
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
                if (responseString != null) {
                    jsonStr = responseString;
                    try {
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        String result = jsonObj.getString("result");
                        if (result.equals("success")) {
                            Message msg = new Message();
                            msg.what = 2;
                            displayHandler.sendMessage(msg);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        else if(t.getName().equals(MainActivity.TH_NAME_LOAD_MORE_CHECKER)) {
            // Checks the loader's Thread.State by name every TH_CHECKER_DURATION milliseconds
            // until it matches TH_STATE_TERM; the sleep still runs once after the match. It then
            // always posts message 2, so the caption leaves LOADING even when the load failed and
            // posted nothing.
            Boolean RUN_FLAG=true;
            while(RUN_FLAG){
                if(thLoadMore.getState().name().equals(MainActivity.TH_STATE_TERM)){
                    RUN_FLAG=false;
                }
                try {
                    Thread.sleep(MainActivity.TH_CHECKER_DURATION);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            MLog.log("Sending Load More");
            // After a successful load, the loader has also posted message 2, so the list is
            // rebuilt twice.
            displayHandler.sendEmptyMessage(2);
        }
        else if (t.getName().equals(activity.TH_NAME_LOAD_MORE)) {

            // Asks the server for this stream's messages after offset; this request carries no
            // email or token.
            MLog.log("Starting Stream thread.. ");
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(activity.API_INDI_MESSAGESTREAMS);
            String jsonStr = "[{\"idProject\": \""
                    + activity.PID + "\", \"idStream\": \""
                    + idStream
                    + "\", \"offset\": \"" + offset
                    + "\"}]";
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
                    1);
            nameValuePairs
                    .add(new BasicNameValuePair("params", jsonStr));
            MLog.log("Stream API=" + jsonStr);
            String responseString = null;
            // Execute HTTP Post Request
            try {
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpclient.execute(httppost);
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

            // A failed request leaves the database untouched; the checker's message 2 still resets
            // the caption.
            if (responseString != null) {
                try {
                    jsonStr = responseString;
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    String result = jsonObj.getString("result");
                    if (result.equals("success")) {
                        MLog.log("Load More...");
                        // Looks up the stream's local id, which every item inserted below uses as
                        // its foreign key.
                        HashMap<String, String> streamQuery = new HashMap<String, String>();
                        streamQuery.put(activity.DB_COL_TYPE,
                                activity.DB_STREAM_TYPE_MESSAGE);
                        streamQuery.put(activity.DB_COL_SRV_ID,
                                "" + idStream);
                        String _idStream = null;
                        if (dbC.isOpen()) {
                            dbC.isAvailable();
                            _idStream = dbC.retrieveId(streamQuery);
                        }
                        MLog.log("idStream..." + _idStream);
                        String valueStr = jsonObj.getString("value");
                        JSONObject jsonObj1 = new JSONObject(valueStr);
                        JSONArray jsonArr = jsonObj1.getJSONArray("messages");

                        // An empty array posts message 3 here and again after the loop; both only
                        // set the same END caption.
                        if(jsonArr.length()==0) {
                            displayHandler.sendEmptyMessage(3);
                        }

                        // At most ITEMS_BLOCK_SIZE messages are stored from one response; the rest
                        // of the array is ignored.
                        for (int i = 0; i < jsonArr.length() && i< activity.ITEMS_BLOCK_SIZE; i++) {
                            // Each message has an items object plus pictures, urls, locations,
                            // contacts and attachments arrays. A missing key throws JSONException,
                            // which ends the whole loop in the catch below. Records stored before
                            // that stay, and no message is posted.
                            JSONObject jsonObjItems = jsonArr
                                    .getJSONObject(i);
                            JSONObject jsonObjItemsItems = jsonObjItems
                                    .getJSONObject("items");
                            JSONArray jsonArrItemsPictures = jsonObjItems
                                    .getJSONArray("pictures");
                            JSONArray jsonArrItemsUrls = jsonObjItems
                                    .getJSONArray("urls");
                            JSONArray jsonArrItemsLocations = jsonObjItems
                                    .getJSONArray("locations");
                            JSONArray jsonArrItemsContacts = jsonObjItems
                                    .getJSONArray("contacts");
                            JSONArray jsonArrItemsAttachments = jsonObjItems
                                    .getJSONArray("attachments");
                            String idSrvProductitems = jsonObjItemsItems
                                    .getString("idProductitems");
                            // The title, subtitle, content, captions and contact name each have
                            // every single quote doubled, the escape SQL string literals use; the
                            // other fields are stored as received.
                            String title = jsonObjItemsItems.getString(
                                    "title").replace("'", "''");
                            String subTitle = jsonObjItemsItems.getString(
                                    "subtitle").replace("'", "''");
                            String content = jsonObjItemsItems.getString(
                                    "content");
                            content = content.replace("'", "''");
                            String timestamp = jsonObjItemsItems
                                    .getString("timestampPublish");
                            String stock = jsonObjItemsItems
                                    .getString("stockCurrent");
                            String size = jsonObjItemsItems
                                    .getString("size");
                            String weight = jsonObjItemsItems
                                    .getString("weight");
                            String sku = jsonObjItemsItems
                                    .getString("sku");
                            String price = jsonObjItemsItems
                                    .getString("price");
                            String extra1 = jsonObjItemsItems
                                    .getString("extra1");
                            String extra2 = jsonObjItemsItems
                                    .getString("extra2");
                            String extra3 = jsonObjItemsItems
                                    .getString("extra3");
                            String extra4 = jsonObjItemsItems
                                    .getString("extra4");
                            String extra5 = jsonObjItemsItems
                                    .getString("extra5");
                            String extra6 = jsonObjItemsItems
                                    .getString("extra6");
                            String extra7 = jsonObjItemsItems
                                    .getString("extra7");
                            String extra8 = jsonObjItemsItems
                                    .getString("extra8");
                            String extra9 = jsonObjItemsItems
                                    .getString("extra9");
                            String extra10 = jsonObjItemsItems
                                    .getString("extra10");
                            String booking = jsonObjItemsItems
                                    .getString("bookingPrice");
                            String discount = jsonObjItemsItems
                                    .getString("Discounts_idDiscounts");

                            MLog.log("Title=" + title);
                            // Every field goes into one item record tied to the stream by its
                            // local id.
                            HashMap<String, String> itemValues = new HashMap<String, String>();
                            itemValues.put(
                                    activity.DB_COL_TYPE,
                                    activity.DB_RECORD_TYPE_ITEM);
                            itemValues.put(activity.DB_COL_TITLE, title);
                            itemValues.put(activity.DB_COL_SRV_ID,
                                    idSrvProductitems);
                            itemValues.put(activity.DB_COL_SUB,
                                    subTitle);
                            itemValues.put(activity.DB_COL_CONTENT,
                                    content);
                            itemValues.put(
                                    activity.DB_COL_TIMESTAMP,
                                    timestamp);
                            itemValues.put(activity.DB_COL_STOCK,
                                    stock);
                            itemValues.put(activity.DB_COL_SIZE,
                                    size);
                            itemValues.put(activity.DB_COL_WEIGHT,
                                    weight);
                            itemValues.put(activity.DB_COL_SKU,
                                    sku);
                            itemValues.put(activity.DB_COL_PRICE,
                                    price);
                            itemValues.put(activity.DB_COL_FOREIGN_KEY,
                                    _idStream);
                            itemValues.put(activity.DB_COL_EXTRA_1,
                                    extra1);
                            itemValues.put(activity.DB_COL_EXTRA_2,
                                    extra2);
                            itemValues.put(activity.DB_COL_EXTRA_3,
                                    extra3);
                            itemValues.put(activity.DB_COL_EXTRA_4,
                                    extra4);
                            itemValues.put(activity.DB_COL_EXTRA_5,
                                    extra5);
                            itemValues.put(activity.DB_COL_EXTRA_6,
                                    extra6);
                            itemValues.put(activity.DB_COL_EXTRA_7,
                                    extra7);
                            itemValues.put(activity.DB_COL_EXTRA_8,
                                    extra8);
                            itemValues.put(activity.DB_COL_EXTRA_9,
                                    extra9);
                            itemValues.put(activity.DB_COL_EXTRA_10,
                                    extra10);
                            itemValues.put(activity.DB_COL_BOOKING,
                                    booking);
                            itemValues.put(activity.DB_COL_DISCOUNT,
                                    discount);
                            String _idItem = null;
                            // After the insert, the item's local id is read back by type, stream
                            // and server id, so the child records below can point to it.
                            if (dbC.isOpen()) {
                                dbC.isAvailable();
                                dbC.insertRecord(itemValues);
                                HashMap<String, String> itemLookup = new HashMap<String, String>();
                                itemLookup.put(activity.DB_COL_TYPE,
                                        activity.DB_RECORD_TYPE_ITEM);
                                itemLookup.put(
                                        activity.DB_COL_FOREIGN_KEY,
                                        _idStream);
                                itemLookup.put(activity.DB_COL_SRV_ID,
                                        idSrvProductitems);
                                _idItem = dbC.retrieveId(itemLookup);
                                MLog.log("Inserted=" + _idItem);
                            }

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
                                    MLog.log("Title Picture="
                                            + pathOrig
                                            + " for key = "
                                            + _idItem
                                            + " for title=" + title);
                                    // Only the last path segment is kept, so img/th/a.png becomes
                                    // a.png. The list later looks this name up under STORAGE_PATH
                                    // or fetches it from UPLOADS.
                                    String[] strArrOrig = pathOrig
                                            .split("/");
                                    String[] strArrProc = pathProc
                                            .split("/");
                                    String[] strArrTh = pathTh
                                            .split("/");
                                    HashMap<String, String> pictureValues = new HashMap<String, String>();
                                    pictureValues
                                            .put(activity.DB_COL_TYPE,
                                                    activity.DB_RECORD_TYPE_PICTURE);
                                    pictureValues
                                            .put(activity.DB_COL_PATH_ORIG,
                                                    strArrOrig[strArrOrig.length - 1]);
                                    pictureValues
                                            .put(activity.DB_COL_PATH_PROC,
                                                    strArrProc[strArrProc.length - 1]);
                                    pictureValues
                                            .put(activity.DB_COL_PATH_TH,
                                                    strArrTh[strArrTh.length - 1]);
                                    pictureValues
                                            .put(activity.DB_COL_FOREIGN_KEY,
                                                    _idItem);
                                    if (dbC.isOpen()) {
                                        dbC.isAvailable();
                                        dbC.insertRecord(pictureValues);
                                    }
                                }
                            }
                            if (jsonArrItemsUrls.length() > 0) {
                                for (int l = 0; l < jsonArrItemsUrls
                                        .length(); l++) {
                                    JSONObject jsonObjUrl = jsonArrItemsUrls
                                            .getJSONObject(l);
                                    String caption = jsonObjUrl
                                            .getString("caption")
                                            .replace("'", "''");
                                    String value = jsonObjUrl
                                            .getString("value");

                                    HashMap<String, String> urlValues = new HashMap<String, String>();
                                    urlValues
                                            .put(activity.DB_COL_TYPE,
                                                    activity.DB_RECORD_TYPE_URL);
                                    urlValues
                                            .put(activity.DB_COL_CAPTION,
                                                    caption);
                                    urlValues
                                            .put(activity.DB_COL_URL, value);
                                    urlValues
                                            .put(activity.DB_COL_FOREIGN_KEY,
                                                    _idItem);
                                    if (dbC.isOpen()) {
                                        dbC.isAvailable();
                                        dbC.insertRecord(urlValues);
                                    }
                                }
                            }
                            if (jsonArrItemsAttachments.length() > 0) {
                                for (int l = 0; l < jsonArrItemsAttachments
                                        .length(); l++) {
                                    JSONObject jsonObjAttachment = jsonArrItemsAttachments
                                            .getJSONObject(l);
                                    String caption = jsonObjAttachment
                                            .getString("caption")
                                            .replace("'", "''");
                                    // Attachments keep their path in the URL column, as URL
                                    // records do.
                                    String value = jsonObjAttachment
                                            .getString("path");

                                    HashMap<String, String> attachmentValues = new HashMap<String, String>();
                                    attachmentValues
                                            .put(activity.DB_COL_TYPE,
                                                    activity.DB_RECORD_TYPE_ATTACHMENT);
                                    attachmentValues
                                            .put(activity.DB_COL_CAPTION,
                                                    caption);
                                    attachmentValues
                                            .put(activity.DB_COL_URL,
                                                    value);
                                    attachmentValues
                                            .put(activity.DB_COL_FOREIGN_KEY,
                                                    _idItem);
                                    if (dbC.isOpen()) {
                                        dbC.isAvailable();
                                        dbC.insertRecord(attachmentValues);
                                    }
                                }
                            }
                            if(jsonArrItemsLocations.length()>0) {
                                for (int l = 0; l < jsonArrItemsLocations.length(); l++) {
                                    JSONObject jsonObjLocation = jsonArrItemsLocations
                                            .getJSONObject(l);
                                    String caption = jsonObjLocation.getString(
                                            "caption").replace("'", "''");
                                    String location = jsonObjLocation
                                            .getString("location");

                                    HashMap<String, String> locationValues = new HashMap<String, String>();
                                    locationValues
                                            .put(activity.DB_COL_TYPE,
                                                    activity.DB_RECORD_TYPE_LOCATION);
                                    locationValues
                                            .put(activity.DB_COL_CAPTION,
                                                    caption);
                                    locationValues
                                            .put(activity.DB_COL_LOCATION,
                                                    location);
                                    locationValues
                                            .put(activity.DB_COL_FOREIGN_KEY,
                                                    _idItem);
                                    if (dbC.isOpen()) {
                                        dbC.isAvailable();
                                        dbC.insertRecord(locationValues);
                                    }
                                }
                            }
                            if(jsonArrItemsContacts.length()>0) {
                                for (int l = 0; l < jsonArrItemsContacts.length(); l++) {
                                    JSONObject jsonObjContact = jsonArrItemsContacts
                                            .getJSONObject(l);
                                    String name = jsonObjContact.getString(
                                            "name").replace("'", "''");
                                    String email = jsonObjContact
                                            .getString("email");
                                    String phone = jsonObjContact
                                            .getString("phone");

                                    HashMap<String, String> contactValues = new HashMap<String, String>();
                                    contactValues
                                            .put(activity.DB_COL_TYPE,
                                                    activity.DB_RECORD_TYPE_CONTACT);
                                    contactValues.put(
                                            activity.DB_COL_NAME, name);
                                    contactValues.put(
                                            activity.DB_COL_EMAIL,
                                            email);
                                    contactValues.put(
                                            activity.DB_COL_PHONE,
                                            phone);
                                    contactValues
                                            .put(activity.DB_COL_FOREIGN_KEY,
                                                    _idItem);
                                    if (dbC.isOpen()) {
                                        dbC.isAvailable();
                                        dbC.insertRecord(contactValues);
                                    }
                                }
                            }
                        }
                        // Message 2 rebuilds from the database to show the new rows; message 3
                        // marks the end.
                        if (jsonArr.length() > 0) {
                            displayHandler.sendEmptyMessage(2);
                        }
                        else{
                            displayHandler.sendEmptyMessage(3);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Logs all records through printRecords whether or not the load succeeded.
            if (dbC.isOpen()) {
                dbC.isAvailable();
                dbC.printRecords();
            }

        }
        else {
            // The thread name is the picture name, a semicolon and the view id, as set by the
            // rebuild. The image is fetched from UPLOADS and scaled to IMG_TH_MAX_SIZE while it is
            // decoded.
            String[] strArr = tName.split(";");
            String url = activity.UPLOADS +"/" +strArr[0];
            int id = Integer.parseInt(strArr[1]);
            Bitmap bmp = new ImageProcessingFunctions().decodeSampledBitmapFromStream(url, activity.IMG_TH_MAX_SIZE, activity.IMG_TH_MAX_SIZE);

            Message msg = new Message();
            msg.obj = bmp;
            msg.what = id;
            MLog.log("Not from storage Sending message to "+ id);
            // The bitmap, or null on failure, is posted before saving, so the row updates without
            // waiting for the write.
            threadHandler.sendMessage(msg);

            // A failed download leaves no file, so that a later rebuild fetches it again.
            if (bmp == null) {
                return;
            }
            String filePath = activity.STORAGE_PATH+"/"+strArr[0];
            // An existing file is deleted and rewritten. The path is the one the rebuild decodes
            // from, so later rebuilds skip the download.
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
            // Write image to disk
            try (FileOutputStream out = new FileOutputStream(file.getAbsolutePath())) {
                // PNG is lossless, so the quality value 90 is ignored and the file is PNG whatever
                // its name's extension. The stream is closed by try-with-resources, and write
                // errors are only printed.
                bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds one unit of an item to the single open cart, creating that cart if none exists. It runs
     * on the main thread from a long press, works only through the database, and then shows the
     * cart notification. An existing entry for the same stream and item has its quantity raised by
     * one, up to MAX_CART_QUANTITY. Otherwise a new entry is inserted with quantity 1 and the
     * given discount id and booking price.
     */
    void addToCart(String idItem, String idDiscount, String bookingPrice){
        // Any applied coupon is removed first, even when the add is then refused at the quantity
        // limit.
        activity.removeAppliedCouponToCart();
        String _idOpenCart="";
        HashMap<String, String> cartQuery= new HashMap<String, String>();
        cartQuery.put(activity.DB_COL_TYPE, activity.DB_RECORD_TYPE_CART);
        // An open cart is one whose open flag has the open value; the first match is used.
        cartQuery.put(activity.DB_COL_CART_CART_ISOPEN, activity.DB_RECORD_VALUE_CART_OPEN);
        ArrayList<HashMap<String, String>> recordsOpenCart=null;
        if(dbC.isOpen()) {
            dbC.isAvailable();
            recordsOpenCart=dbC.retrieveRecords(cartQuery);
        }
        if(recordsOpenCart.size()>0){
            MLog.log("Open cart exists");
            HashMap<String, String> openCartRecord = recordsOpenCart.get(0);
            _idOpenCart = openCartRecord
                    .get(activity.DB_COL_ID);
        }
        else {
            MLog.log("Open cart does not exist");
            if (dbC.isOpen()) {
                dbC.isAvailable();
                // The new cart gets the current time, and the same map, timestamp included, finds
                // its local id right after the insert.
                cartQuery.put(MainActivity.DB_COL_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
                dbC.insertRecord(cartQuery);
                _idOpenCart = dbC.retrieveId(cartQuery);
            }
        }
        HashMap<String, String> cartItemQuery= new HashMap<String, String>();
        // An existing entry is matched by stream, item, type and cart, not by discount or booking
        // price.
        cartItemQuery.put(activity.DB_COL_CART_ITEM_STREAM_SRV_ID, String.valueOf(idStream));
        cartItemQuery.put(activity.DB_COL_CART_ITEM_SRV_ID, String.valueOf(idItem));
        cartItemQuery.put(activity.DB_COL_TYPE, activity.DB_RECORD_TYPE_CART_ITEM);
        cartItemQuery.put(activity.DB_COL_FOREIGN_KEY, _idOpenCart);
        ArrayList<HashMap<String, String>> recordsItemInCart=null;
        if(dbC.isOpen()) {
            dbC.isAvailable();
            recordsItemInCart=dbC.retrieveRecords(cartItemQuery);
        }
        if(recordsItemInCart.size()>0){
            MLog.log("Entry for the current item exists");
            HashMap<String, String> cartItemRecord = recordsItemInCart.get(0);
            String quantity = cartItemRecord
                    .get(activity.DB_COL_CART_ITEM_QUANTITY);
            // With MAX_CART_QUANTITY 5, a stored 4 becomes 5 and is saved. A stored 5 would become
            // 6 and is refused with an alert, which leaves the cart unchanged and shows no
            // notification.
            int newQuantity=Integer.parseInt(quantity)+1;
            if(newQuantity>activity.MAX_CART_QUANTITY){
                android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(v.getContext());
                alert.setMessage(activity.MSG_CART_ITEM_LIMIT);
                alert.setTitle("Error");
                alert.setPositiveButton(MainActivity.MSG_OK,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                alert.create().show();
                return;
            }
            MLog.log("New Quantity "+newQuantity);
            // The update filter takes the found entry's own discount and booking price, so its
            // quantity changes even when the ones passed in differ.
            cartQuery= new HashMap<String, String>();
            cartQuery.put(activity.DB_COL_CART_ITEM_STREAM_SRV_ID, String.valueOf(idStream));
            cartQuery.put(activity.DB_COL_CART_ITEM_SRV_ID, String.valueOf(idItem));
            cartQuery.put(activity.DB_COL_TYPE, activity.DB_RECORD_TYPE_CART_ITEM);
            cartQuery.put(activity.DB_COL_FOREIGN_KEY, _idOpenCart);
            cartQuery.put(activity.DB_COL_DISCOUNT, cartItemRecord.get(activity.DB_COL_DISCOUNT));
            cartQuery.put(activity.DB_COL_BOOKING, cartItemRecord.get(activity.DB_COL_BOOKING));
            HashMap<String, String> mapUpdated= new HashMap<String, String>();
            mapUpdated.put(activity.DB_COL_CART_ITEM_QUANTITY, String.valueOf(newQuantity));
            if (dbC.isOpen()) {
                dbC.isAvailable();
                dbC.updateRecord(mapUpdated, cartQuery);
            }
        }
        else{
            MLog.log("Entry for the current item does not exist");
            HashMap<String, String> newCartItem= new HashMap<String, String>();
            newCartItem.put(activity.DB_COL_TYPE, activity.DB_RECORD_TYPE_CART_ITEM);
            newCartItem.put(activity.DB_COL_FOREIGN_KEY, _idOpenCart);
            // The quantity is stored as a string, and later adds parse it back with
            // Integer.parseInt.
            newCartItem.put(activity.DB_COL_CART_ITEM_QUANTITY, "1");
            newCartItem.put(activity.DB_COL_CART_ITEM_SRV_ID,
                    String.valueOf(idItem));
            newCartItem.put(activity.DB_COL_DISCOUNT,
                    idDiscount);
            newCartItem.put(activity.DB_COL_BOOKING,
                    bookingPrice);
            newCartItem.put(activity.DB_COL_CART_ITEM_STREAM_SRV_ID,
                    String.valueOf(idStream));
            if (dbC.isOpen()) {
                dbC.isAvailable();
                dbC.insertRecord(newCartItem);
            }
        }

        // Reached after both an update and an insert, but not after the limit alert.
        activity.showCartNotification();

    }

    /**
     * The IRunnable run flag is ignored; the checker loop ends on its own when the loader thread
     * terminates.
     */
    @Override
    public void setRunFlag(Boolean value) {
    }

}
