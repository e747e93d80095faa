/*
 * Builds the signed-in user's club screen from the local database, or, for a signed-out user,
 * shows a dialog that leads to sign-in or the shop. onCreateView sends an analytics screen view,
 * runs the setup hooks and then loadFromLocalDB. loadFromLocalDB reads stream records, then each
 * stream's item records, and lays the items out as square tiles, two per row, adding one extra
 * club-details tile after the last stream. Tapping a tile adds a fragment on top and sets the
 * activity's IS_CLICKED flag. run is the body of an image-download worker thread: it posts the
 * decoded bitmap to threadHandler, which updates the matching ImageView, and then saves the bitmap
 * to local storage.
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
import android.widget.ImageView;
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

public class FragmentMyClub extends FragmentMeta implements IFragmentLifecycle, IRunnable {
    /**
     * Root of the tile grid: loadFromLocalDB clears and refills it. It is assigned in
     * initUIHandles, so that hook must run before loadFromLocalDB.
     */
    LinearLayout llContainer;
    RelativeLayout rlVideoContainer;
    VideoView videoGhana;
    /**
     * Base for tile ImageView ids: each image gets IV_ID_PREFIX + k, where k is the item's index
     * within its stream (item 3 gives 4003). threadHandler finds the view to update by this same
     * number, carried in msg.what.
     */
    int IV_ID_PREFIX = 4000;
    int TV_ID_PREFIX = 6000;
    Thread thPictDownload;
    Boolean RUN_FLAG = false;

    /**
     * Created without a Looper argument, so it binds to the looper of the thread that constructs
     * the fragment. run() sends to it from a worker thread, so the ImageView changes happen on
     * that thread rather than on the worker.
     */
    protected Handler threadHandler = new Handler(){
        public void handleMessage(android.os.Message msg) {
            // msg.obj holds the decoded bitmap, or null when decoding failed; msg.what holds the
            // target ImageView id.
            Bitmap bmp = (Bitmap)msg.obj;
            if(bmp != null) {
                // Display in view
                MLog.log("Displaying = " + msg.what);
                // v is the inflated fragment root, so only views inside this fragment's layout can
                // be matched.
                ImageView iv = (ImageView)v.findViewById(msg.what);
                iv.setImageBitmap(bmp);
            }
            else {
                // A failed decode resets the tile to the cover drawable, the same placeholder
                // every tile starts with.
                ImageView iv = (ImageView)v.findViewById(msg.what);
                iv.setImageDrawable(getResources().getDrawable(R.drawable.cover));
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_myclub, container, false);

        // Records this screen as the one most recently created.
        activity.lastCreatedActivity = MainActivity.ACTIVITY_MYCLUB;

        // Show the header & footer
        activity.showHeaderFooter();

        // Only signed-in users get the grid. Otherwise the handles are never looked up and
        // llContainer stays null.
        if(IS_SIGNEDIN) {

            // Analytics
            Tracker t = activity.app.getTracker();
            // The screen name combines the my-club constant with myBS and myBI, in parentheses and
            // separated by a comma.
            t.setScreenName(MainActivity.ANALYTICS_MY_CLUB + " (" + activity.myBS + "," + activity.myBI + ")");
            t.send(new HitBuilders.AppViewBuilder().build());


            // Store variables
            storeClassVariables();

            // Handles
            initUIHandles();

            // Listeners
            initUIListeners();

            // Format UI
            formatUI();
            // Clears the sub-header highlight before loading. loadFromLocalDB may set it again
            // when any tile has notifications, so reversing this order would erase that marker.
            activity.highlightSubHeader(2, false);

            // Load from local DB
            loadFromLocalDB();
        }
        else {
            // Show an alert
            AlertDialog.Builder builder = new AlertDialog.Builder(activity.context);
            builder.setTitle("Alert");
            // Not cancelable, so the user must pick one of the two buttons to leave the dialog.
            builder.setCancelable(false);
            builder.setMessage("You need to be signed in for accessing this section!");
            // Sign-in adds the login fragment into R.id.ll_body and puts it on the back stack
            // under the same tag, so Back returns here.
            builder.setPositiveButton("Sign-In", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Account
                    activity.loadAccount();
                    FragmentLogin fragment = new FragmentLogin();
                    activity.fragMgr.beginTransaction().add(R.id.ll_body, fragment, MainActivity.ACTIVITY_LOGIN_ACCOUNT).addToBackStack(MainActivity.ACTIVITY_LOGIN_ACCOUNT).commit();
                }
            });
            // Cancel sends the user to the shop instead of this screen.
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Goto shop
                    activity.loadShop();
                }
            });
            builder.show();
        }
        // v is returned in both branches. In the signed-out branch it holds only the inflated
        // layout, with no tiles.
        return v;
    }

    /**
     * Rebuilds the whole grid on each call. It clears llContainer, adds a title line, then walks
     * the stream records and each stream's items two at a time. Item tiles get an icon picked from
     * the title and a notification marker; the last stream's rows also get the club-details tile.
     */
    @SuppressWarnings("unchecked")
    void loadFromLocalDB(){
        // Get the records
        HashMap<String,String> map = new HashMap<String,String>();
        // The filter map pairs a column with a required value; here it selects records whose type
        // is the stream type.
        map.put(MainActivity.DB_COL_TYPE, MainActivity.DB_STREAM_TYPE_BRANCHINBOX);
        // records stays empty when the database is closed.
        ArrayList<HashMap<String,String>> records = new ArrayList<HashMap<String,String>>();
        if(dbC.isOpen()){
            dbC.isAvailable();
            records = dbC.retrieveRecords(map);
        }

        // Clear
        llContainer.removeAllViews();

        {
            // The title line is added even when no records came back, so an empty database still
            // shows the club name.
            TextView tvClub = new TextView(activity.context);
            LinearLayout.LayoutParams lParamsTvClub = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tvClub.setLayoutParams(lParamsTvClub);
            tvClub.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            tvClub.setPadding(0, MainActivity.SPACING, 0, MainActivity.SPACING);
            // Shows myBI, then a comma and a space, then myBS.
            tvClub.setText(activity.myBI + ", " + activity.myBS);
            tvClub.setTextColor(getResources().getColor(R.color.dark_gray));
            tvClub.setTypeface(activity.tfNormal);
            tvClub.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.TEXT_SIZE_TITLE);
            tvClub.setSingleLine();
            llContainer.addView(tvClub);
        }
        // Iterate through records
        for( int i = 0; i < records.size(); i++){
            if(records.size() > 0){
                // First stream
                HashMap<String,String> map1 = records.get(i);
                // Server ids are stored as strings. A missing or non-numeric value makes parseInt
                // throw and aborts the whole rebuild. The value is final so the click listeners
                // below can capture it.
                final int idSrvStream = Integer.parseInt(map1.get(MainActivity.DB_COL_SRV_ID));
                // The local row id links a stream to its items through the foreign-key column. The
                // server id above is what notifications and the list fragment use.
                int _idStream = Integer.parseInt(map1.get(MainActivity.DB_COL_ID));
                String name = map1.get(MainActivity.DB_COL_NAME);
                MLog.log("Stream name = " + name + ",");
                // Get the related items
                HashMap<String,String> mapItem = new HashMap<String,String>();
                mapItem.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ITEM);
                // Foreign keys are matched as strings, so the int is turned back into text.
                mapItem.put(MainActivity.DB_COL_FOREIGN_KEY, _idStream + "");
                ArrayList<HashMap<String,String>> recordsItems = new ArrayList<HashMap<String,String>>();
                if(dbC.isOpen()){
                    dbC.isAvailable();
                    recordsItems = dbC.retrieveRecords(mapItem);
                }
                MLog.log("Stream name items = " + recordsItems.size() + ",");
                // The last stream's rows run one slot past its items, so that the club-details tile
                // below has a place after a full row too.
                for(int j = 0; j < recordsItems.size() || (i == records.size() - 1 && j == recordsItems.size()); j+=2){

                    // Two columns
                    LinearLayout llRowC = new LinearLayout(activity.context);
                    // Each pass over j adds one vertical wrapper holding a single horizontal row
                    // of up to two tiles.
                    llRowC.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams paramsLL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    llRowC.setLayoutParams(paramsLL);
                    llContainer.addView(llRowC);

                    LinearLayout llRow = new LinearLayout(activity.context);
                    llRow.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams paramsLL1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    llRow.setLayoutParams(paramsLL1);
                    llRowC.addView(llRow);

                    // j is left
                    // j + 1 is right
                    int k;
                    // k covers slots j and j+1 but stops at the item count, so after this loop k
                    // is the next free slot. The extra tile below uses that slot to pick its
                    // column. With 3 items and j = 2, only item 2 is drawn and k ends at 3, so the
                    // extra tile goes on the right. With 2 items and j = 2, the loop is skipped
                    // and k = 2 puts it on the left.
                    for(k = j; k <= j + 1 && k < recordsItems.size();k++){
                        // Get the items
                        mapItem = recordsItems.get(k);
                        // The item's server id stays a string until a tap parses it, so a bad
                        // value only fails on click.
                        final String idItem = mapItem.get(MainActivity.DB_COL_SRV_ID);

                        // Create 2 columns
                        RelativeLayout llCol = new RelativeLayout(activity.context);

                        // Set-up params; spacing is narrowed for the column margins and restored afterwards
                        MainActivity.SPACING = 2;
                        // With SPACING at 2 here, each side is SCREEN_WIDTH/2 - 3. On a 1080-pixel
                        // width a tile is 537 square. Margins of 2 and 1 (left tile) plus 1 and 2
                        // (right tile) make 2+537+1+1+537+2 = 1080, so the two tiles fill the row
                        // exactly.
                        LinearLayout.LayoutParams paramsLL2 = new LinearLayout.LayoutParams(MainActivity.SCREEN_WIDTH/2 - (int)(MainActivity.SPACING * 1.5),MainActivity.SCREEN_WIDTH/2 - (int)(MainActivity.SPACING * 1.5));
                        // Even k is the left column, which gets the wider outer margin on its left
                        // side.
                        if(k%2==0)
                            paramsLL2.setMargins(MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING/2,0);
                        else
                            paramsLL2.setMargins(MainActivity.SPACING/2, MainActivity.SPACING, MainActivity.SPACING,0);
                        // Sets the shared static back to 20. The padding, image margins and text
                        // padding below, and the title padding on the next load, all read this
                        // value.
                        MainActivity.SPACING = 20;
                        paramsLL2.gravity = Gravity.CENTER;
                        llCol.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                        llCol.setLayoutParams(paramsLL2);
                        if(k%2==1)
                            llCol.setPadding(MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING/2);
                        else
                            llCol.setPadding(MainActivity.SPACING,MainActivity.SPACING,MainActivity.SPACING,MainActivity.SPACING/2);
                        llRow.addView(llCol);

                        // Add on click listener
                        llCol.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Only the first tap gets through, because the flag stays true
                                // after this handler runs. This stops rapid taps from stacking
                                // several list fragments.
                                if(!activity.IS_CLICKED) {
                                    activity.IS_CLICKED = true;
                                    // Goto items
                                    FragmentMyClubList frag = new FragmentMyClubList();
                                    frag.idBranchinboxstream = idSrvStream;
                                    frag.idBranchinboxitem = Integer.parseInt(idItem);
                                    // The new fragment goes into the container that holds this
                                    // fragment's view, and is put on the back stack so Back
                                    // returns to the grid.
                                    activity.fragMgr.beginTransaction().add(((ViewGroup) getView().getParent()).getId(), frag, MainActivity.ACTIVITY_MY_CLUB_LIST).addToBackStack(MainActivity.ACTIVITY_MY_CLUB_LIST).commit();
                                }
                            }
                        });

                        // Add image view and name below
                        int imgHeight = MainActivity.SCREEN_WIDTH/4;
                        ImageView iv = new ImageView(activity.context);
                        RelativeLayout.LayoutParams rParamsIv = new RelativeLayout.LayoutParams(imgHeight,imgHeight);
                        rParamsIv.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
                        // The image is a quarter of the screen width, square (270 pixels on a 1080
                        // width), centred in the tile.
                        rParamsIv.setMargins(MainActivity.SCREEN_WIDTH / 4, MainActivity.SPACING / 2, MainActivity.SCREEN_WIDTH / 4, MainActivity.SPACING / 2);
                        iv.setLayoutParams(rParamsIv);
                        // Starts with the cover placeholder, which the title match below may
                        // replace with a category icon.
                        iv.setImageDrawable(getResources().getDrawable(R.drawable.cover));
                        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        // This id is what threadHandler looks up when a download for this tile
                        // finishes.
                        iv.setId(IV_ID_PREFIX + k);
                        llCol.addView(iv);

                        // RL for text views
                        RelativeLayout rlTexts = new RelativeLayout(activity.context);
                        RelativeLayout.LayoutParams rParamsTexts = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                        // The title strip sits at the bottom of the tile, under the centred image.
                        rParamsTexts.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                        rlTexts.setLayoutParams(rParamsTexts);

                        // A missing title makes toUpperCase and contains throw a
                        // NullPointerException, which aborts the rebuild.
                        String name1 = mapItem.get(MainActivity.DB_COL_TITLE);
                        // Attach name
                        final TextView tv = new TextView(activity.context);
                        RelativeLayout.LayoutParams rParamsTv = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                        rParamsTv.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
                        tv.setLayoutParams(rParamsTv);
                        tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                        tv.setPadding(MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING, 0);
                        tv.setText(mapItem.get(MainActivity.DB_COL_TITLE).toUpperCase());
                        tv.setTextColor(getResources().getColor(R.color.dark_gray));
                        tv.setTypeface(activity.tfNormal);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.TEXT_SIZE_TILE);
                        tv.setSingleLine();
                        rlTexts.addView(tv);

                        llCol.addView(rlTexts);

                        // Set name image
                        MLog.log("stream name = " + name1);
                        // Get number of unread records for current stream name
                        HashMap<String,String> mapNotif = new HashMap<String,String>();
                        // Counts notification-alert records tied to this stream's server id and
                        // this item's server id.
                        mapNotif.put(MainActivity.DB_COL_TYPE,MainActivity.DB_RECORD_TYPE_BRANCHINBOXMESSAGE_NOTIFICATION_ALERT);
                        mapNotif.put(MainActivity.DB_COL_BRANCHINBOXSTREAM_ID,idSrvStream + "");
                        mapNotif.put(MainActivity.DB_COL_BRANCHINBOXITEM_ID,idItem);
                        ArrayList<HashMap<String,String>> arrRecords = new ArrayList<HashMap<String,String>>();
                        if(dbC.isOpen()){
                            dbC.isAvailable();
                            arrRecords = dbC.retrieveRecords(mapNotif);
                        }
                        // Any number of matches shows the same " (1)" suffix: five alert records
                        // still read "(1)". Any match also lights sub-header 2 and turns the title
                        // green.
                        if(arrRecords.size() > 0) {
                            activity.highlightSubHeader(2,true);
                            // Has notifications
                            String currText = tv.getText().toString();
                            tv.setText(currText + " (1)");
                            tv.setTextColor(getResources().getColor(R.color.light_green));
                        }
                        // The first name in this chain contained in the title wins. A title
                        // holding two names gets the earlier one's icon, and a title matching none
                        // keeps the cover.
                        if(name1.contains(MainActivity.STREAM_NAME_PUBLIC_NOTICE))
                            iv.setImageDrawable(getResources().getDrawable(R.drawable.warning));
                        else if(name1.contains(MainActivity.STREAM_NAME_PUBLIC_GROUP))
                            iv.setImageDrawable(getResources().getDrawable(R.drawable.groupx));
                        else if(name1.contains(MainActivity.STREAM_NAME_PUBLIC_RECIPES))
                            iv.setImageDrawable(getResources().getDrawable(R.drawable.recipes));
                        else if(name1.contains(MainActivity.STREAM_NAME_PUBLIC_TIPS))
                            iv.setImageDrawable(getResources().getDrawable(R.drawable.tips));
                        else if(name1.contains(MainActivity.STREAM_NAME_PUBLIC_PROMOS))
                            iv.setImageDrawable(getResources().getDrawable(R.drawable.discounts));
                        else if(name1.contains(MainActivity.STREAM_NAME_PUBLIC_INSPIRATION))
                            iv.setImageDrawable(getResources().getDrawable(R.drawable.inspiration));
                        else if(name1.contains(MainActivity.STREAM_NAME_PUBLIC_PROGRAM))
                            iv.setImageDrawable(getResources().getDrawable(R.drawable.workout));
                        else if(name1.contains(MainActivity.STREAM_NAME_PUBLIC_ALERTS))
                            iv.setImageDrawable(getResources().getDrawable(R.drawable.alerts));
                        else if(name1.contains(MainActivity.STREAM_NAME_PUBLIC_MEMBERSHIP))
                            iv.setImageDrawable(getResources().getDrawable(R.drawable.member));
                        else if(name1.contains(MainActivity.STREAM_NAME_PUBLIC_FUNCTIONAL))
                            iv.setImageDrawable(getResources().getDrawable(R.drawable.functional));
                        else if(name1.contains(MainActivity.STREAM_NAME_PUBLIC_WEIGHT))
                            iv.setImageDrawable(getResources().getDrawable(R.drawable.weightloss));
                        else if(name1.contains(MainActivity.STREAM_NAME_PUBLIC_CARDIO))
                            iv.setImageDrawable(getResources().getDrawable(R.drawable.cardio));
                        else if(name1.contains(MainActivity.STREAM_NAME_PUBLIC_PERSONAL))
                            iv.setImageDrawable(getResources().getDrawable(R.drawable.personal));
                        else if(name1.contains(MainActivity.STREAM_NAME_PUBLIC_KIDS))
                            iv.setImageDrawable(getResources().getDrawable(R.drawable.kids));
                    }
                    // Add another column, once, after the last stream's last item
                    if(i < records.size() - 1 || j + 2 <= recordsItems.size())
                        continue;
                    {
                        // Create 2 columns
                        RelativeLayout llCol = new RelativeLayout(activity.context);

                        // Set-up params; spacing is narrowed for the column margins and restored afterwards
                        MainActivity.SPACING = 2;
                        // Same sizing as the item tiles, but the column comes from k, the slot the
                        // item loop stopped at.
                        LinearLayout.LayoutParams paramsLL2 = new LinearLayout.LayoutParams(MainActivity.SCREEN_WIDTH/2 - (int)(MainActivity.SPACING * 1.5),MainActivity.SCREEN_WIDTH/2 - (int)(MainActivity.SPACING * 1.5));
                        if(k%2==0)
                            paramsLL2.setMargins(MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING/2,0);
                        else
                            paramsLL2.setMargins(MainActivity.SPACING/2, MainActivity.SPACING, MainActivity.SPACING,0);
                        MainActivity.SPACING = 20;
                        paramsLL2.gravity = Gravity.CENTER;
                        llCol.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                        llCol.setLayoutParams(paramsLL2);
                        if(k%2==1)
                            llCol.setPadding(MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING/2);
                        else
                            llCol.setPadding(MainActivity.SPACING,MainActivity.SPACING,MainActivity.SPACING,MainActivity.SPACING/2);
                        // The extra tile joins the last row built, next to the final item or alone
                        // in a new row.
                        llRow.addView(llCol);

                        // Add on click listener
                        llCol.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(!activity.IS_CLICKED) {
                                    activity.IS_CLICKED = true;
                                    // Both ids come from strings on the activity and are parsed on
                                    // tap, so a non-numeric value throws at that point.
                                    FragmentContactDetails fragment = new FragmentContactDetails();
                                    fragment.idItem = Integer.parseInt(activity.myBIId);
                                    fragment.idStream = Integer.parseInt(activity.myBSId);
                                    activity.fragMgr.beginTransaction().add(((ViewGroup) getView().getParent()).getId(), fragment, MainActivity.ACTIVITY_ITEM_DETAILS).addToBackStack(MainActivity.ACTIVITY_ITEM_DETAILS).commit();
                                }
                            }
                        });

                        // Add image view and name below
                        int imgHeight = MainActivity.SCREEN_WIDTH/4;
                        ImageView iv = new ImageView(activity.context);
                        RelativeLayout.LayoutParams rParamsIv = new RelativeLayout.LayoutParams(imgHeight,imgHeight);
                        rParamsIv.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
                        rParamsIv.setMargins(MainActivity.SCREEN_WIDTH / 4, MainActivity.SPACING / 2, MainActivity.SCREEN_WIDTH / 4, MainActivity.SPACING / 2);
                        iv.setLayoutParams(rParamsIv);
                        // A fixed barbell icon; this tile gets no title matching and no
                        // notification lookup.
                        iv.setImageDrawable(getResources().getDrawable(R.drawable.barbell));
                        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        // Uses the same id scheme as the item tiles, so it shares the number of
                        // slot k.
                        iv.setId(IV_ID_PREFIX + k);
                        llCol.addView(iv);

                        // RL for text views
                        RelativeLayout rlTexts = new RelativeLayout(activity.context);
                        RelativeLayout.LayoutParams rParamsTexts = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                        rParamsTexts.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                        rlTexts.setLayoutParams(rParamsTexts);

                        // Attach name
                        final TextView tv = new TextView(activity.context);
                        RelativeLayout.LayoutParams rParamsTv = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                        rParamsTv.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
                        tv.setLayoutParams(rParamsTv);
                        tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                        tv.setPadding(MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING, 0);
                        // A fixed label, with no notification marker.
                        tv.setText("CLUB DETAILS");
                        tv.setTextColor(getResources().getColor(R.color.dark_gray));
                        tv.setTypeface(activity.tfNormal);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.TEXT_SIZE_TILE);
                        tv.setSingleLine();
                        rlTexts.addView(tv);

                        llCol.addView(rlTexts);
                    }
                }

            }
        }
    }

    @Override
    public void initUIHandles() {
        // Both lookups search the inflated root v, so they must follow inflation in onCreateView.
        rlVideoContainer = (RelativeLayout) v.findViewById(R.id.rl_video_container);
        llContainer = (LinearLayout) v.findViewById(R.id.ll_container);
    }

    @Override
    public void formatUI() {
        // Main
        activity.highlightFooter(1);
        // Turns on the app-wide sync switch whenever this screen is formatted.
        activity.app.ENABLE_SYNC = true;
    }

    /**
     * Required by the lifecycle interface; it does nothing, though onCreateView still calls it.
     */
    @Override
    public void storeClassVariables() {

    }

    /**
     * Required by the lifecycle interface; it does nothing. Tile listeners are attached while the
     * tiles are built.
     */
    @Override
    public void initUIListeners() {

    }


    @Override
    public void run() {
        // Gives the worker thread a Looper of its own. Looper.loop() is never called, so nothing
        // is ever dispatched on this thread.
        Looper.prepare();

        // Get current thread
        Thread t = Thread.currentThread();
        // The thread name carries both inputs as "file;viewId". For example, "a.png;4003"
        // downloads UPLOADS/a.png and targets view 4003. A name without ';' makes strArr[1] throw.
        String[] strArr = t.getName().split(";");
        String url = MainActivity.UPLOADS + "/" + strArr[0];
        // Get the iv id
        int id = Integer.parseInt(strArr[1]);
        // Decode bitmap
        Bitmap bmp = new ImageProcessingFunctions().decodeSampledBitmapFromStream(url, MainActivity.IMG_TH_MAX_SIZE, MainActivity.IMG_TH_MAX_SIZE);
        Message msg = new Message();
        msg.obj = bmp;
        msg.what = id;
        MLog.log("Sending message to " + id);
        // The message is sent before the disk write, so the tile updates without waiting for it. A
        // null bitmap is sent too, so the tile falls back to the cover.
        threadHandler.sendMessage(msg);

        // Save the file to specified path
        String filePath = MainActivity.STORAGE_PATH + "/" + strArr[0];
        File file = new File(filePath);
        // A failed download leaves the old file and writes none.
        if(bmp == null)
            return;
        // Deletes any older copy before opening the stream.
        if(file.exists())
            file.delete();
        // Write & compress the bitmap to above file
        try(FileOutputStream out = new FileOutputStream(file.getAbsolutePath())){
            // PNG is lossless, so Android ignores the quality value 90 for this format.
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
        }
        catch(Exception e){
            // A write failure is only printed. The bitmap has already been posted, so the tile
            // still shows it.
            e.printStackTrace();
        }
    }

    @Override
    public void setRunFlag(Boolean value) {
        // Stores the flag passed by the caller in RUN_FLAG.
        this.RUN_FLAG = value;
    }
}
