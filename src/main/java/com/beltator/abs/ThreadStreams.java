/*
 * Runs on a background thread that checks the saved login, settles which branch to use, and
 * refreshes a local database from several server endpoints. run() calls the steps in a fixed
 * order: verify login, read the stored branch pair, fetch a default branch when none is stored,
 * compare downloads with stored rows to write notification alerts, then clear and rewrite the
 * stream content. Every request is a form POST whose single params field carries a JSON array
 * built by string concatenation, and every reply is expected to hold a result flag and a value
 * string that is itself JSON. myBSId and myBIId are shared state that populateBranch reloads
 * between steps.
 */
package com.beltator.abs;

import android.content.SharedPreferences;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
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
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.beltator.abs.MainActivity.*;

/*
This Class is the Streams download thread.
Downloads login, streams, default branch and notifications
 */
public class ThreadStreams extends Thread {
    /**
     * Connection timeout in milliseconds, passed to setConnectionTimeout in each request method.
     * If the server does not accept the TCP connection within 2000 ms, execute throws an
     * IOException subtype, the method's handler swallows it, and that step's response stays null
     * so its parsing is skipped.
     */
    int CONN_TIMEOUT = 2000;//millisec.
    /**
     * Socket read timeout in milliseconds for setSoTimeout. If no data arrives for 2000 ms while
     * the reply is read, including while writeTo copies the body, the read fails with an
     * IOException subtype and the whole reply for that step is discarded.
     */
    int SOCK_TIMEOUT = 2000;//millisec.
    //Database
    DbConnection dbC;
    /**
     * Preferences holding the saved login. Only processLogin writes here, removing EMAIL_KEY and
     * TOKEN_KEY when the server answers with a result other than success.
     */
    SharedPreferences sharedPreferences;
    /**
     * Server id of the branch stream, sent as idBranchstream. The constructor sets it and
     * populateBranch replaces it every time it runs. A null value is concatenated into the request
     * JSON as the text null, so the body then reads "idBranchstream": "null".
     */
    String myBSId = null;
    /**
     * Server id of the branch item, kept in step with myBSId by populateBranch.
     * processDefaultBranch tests only this id when it decides whether a default branch must be
     * downloaded.
     */
    String myBIId = null;
    /**
     * Account email sent in every request. processLogin calls length() on it, so a null here
     * throws inside the first step and run()'s handler then skips every later step. An empty
     * string skips only the login check.
     */
    String myEmail = null;
    /**
     * Session token sent in every request body; maskToken hides it in the logged request text.
     * When the server rejects the session, only the copy in preferences is cleared. This field
     * keeps its value, so later steps in the same run still send it.
     */
    String myToken = null;

    /**
     * Stores the starting branch ids, credentials, database connection and preferences. Nothing is
     * checked or fetched here; all network and database work happens in run() on the new thread
     * once start() is called.
     */
    public ThreadStreams(String idBranchstream, String idBranchitem, String email, String token, DbConnection conn, SharedPreferences pref) {
        myBSId = idBranchstream;
        myBIId = idBranchitem;
        myEmail = email;
        myToken = token;
        dbC = conn;
        sharedPreferences = pref;
    }

    // Hides the session token before a request is logged
    private String maskToken(String str) {
        // A null or empty token returns the text unchanged. The empty case needs this guard
        // because String.replace with an empty target inserts the replacement between every
        // character, so "ab" would turn into "***a***b***". A null target would make replace
        // throw.
        if (myToken == null || myToken.length() == 0) {
            return str;
        }
        // Replaces every occurrence of the token. Example: with token abc, the text {"token":
        // "abc"} is logged as {"token": "***"}. Only the copy passed to the log is masked.
        return str.replace(myToken, "***");
    }

    /**
     * Reloads myBSId and myBIId from the DB_COL_SRV_ID of the first stored branch-stream row and
     * the first branch-item row. Ids are set only when both lists are non-empty; every other
     * outcome resets both to null, so the pair never keeps one stale half. run() calls this after
     * each step so the next request sends what the database currently holds.
     */
    public void populateBranch() {
        HashMap<String, String> mapBS = new HashMap<String, String>();
        mapBS.put(DB_COL_TYPE, DB_RECORD_TYPE_BRANCHSTREAM);
        HashMap<String, String> mapBI = new HashMap<String, String>();
        mapBI.put(DB_COL_TYPE, DB_RECORD_TYPE_BRANCHITEM);
        ArrayList<HashMap<String, String>> recordsBS = null;
        ArrayList<HashMap<String, String>> recordsBI = null;
        // With the database closed, both lists stay null and the first branch below clears the
        // ids.
        if (dbC.isOpen()) {
            dbC.isAvailable();
            recordsBS = dbC.retrieveRecords(mapBS);
            recordsBI = dbC.retrieveRecords(mapBI);
        }
        // A null list, from a closed database or from retrieveRecords returning null, resets both
        // ids the same way as an empty one.
        if (recordsBS == null || recordsBI == null) {
            myBSId = null;
            myBIId = null;
        } else if (recordsBS.size() > 0 && recordsBI.size() > 0) {
            //Branches exist
            HashMap<String, String> mapBS1 = recordsBS.get(0);
            // Only index 0 is read. downloadDefaultBranch deletes every row of these two types
            // before inserting one of each, so after it runs each list holds exactly one row.
            HashMap<String, String> mapBI1 = recordsBI.get(0);
            myBSId = mapBS1.get(DB_COL_SRV_ID);
            myBIId = mapBI1.get(DB_COL_SRV_ID);
            MLog.log("Branch Found = " + myBSId + "," + myBIId);
        } else {
            //Reset the ids
            myBSId = null;
            // Example: one branch-stream row stored but no branch-item row gives sizes 1 and 0.
            // That lands here and clears both ids, so processDefaultBranch will then fetch a
            // branch.
            myBIId = null;
        }
    }

    /*..........................Processing Login................................*/
    void processLogin() {
        // Checks the saved session with API_VERIFY_LOGIN and logs the user out locally when the
        // reply's result is anything other than success. An empty email skips the whole check,
        // including the network call.
        if (myEmail.length() > 0) {
            MLog.log("Starting Stream thread.. ");
            String responseString = null;
            // Each request method builds fresh parameters and a fresh client. Both timeouts come
            // from the fields above, and the client is shut down after this one request.
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = CONN_TIMEOUT;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = SOCK_TIMEOUT;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            // DefaultHttpClient applies the timeouts given in httpParameters to this request.
            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            HttpPost httppost = new HttpPost(API_VERIFY_LOGIN);
            // One JSON object inside an array, built by concatenating PID, the email and the
            // token. The stream, default-branch and notification requests use the same shape with
            // branch ids and an offset added.
            String jsonStr = "[{\"idProject\": \"" + PID + "\", \"email\": \"" + myEmail + "\", \"token\": \"" + myToken + "\"}]";
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            // The server receives everything in a single form field named params.
            // UrlEncodedFormEntity below percent-encodes it as application/x-www-form-urlencoded.
            nameValuePairs.add(new BasicNameValuePair("params", jsonStr));
            // The token is masked only in this log line; jsonStr itself still carries it to the
            // server.
            MLog.log("Login API=" + maskToken(jsonStr));

            try {
                // UrlEncodedFormEntity with no charset argument encodes with ISO-8859-1, the
                // HttpClient default. Its constructor declares UnsupportedEncodingException, which
                // is why that handler appears below.
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                // execute blocks this thread until the reply headers arrive or a timeout fires.
                // This is one reason the work runs on its own thread and not on the main thread.
                HttpResponse response = httpclient.execute(httppost);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // writeTo reads the entity stream to its end, so the whole body is in memory
                // before the connection manager is shut down below.
                response.getEntity().writeTo(out);
                out.close();
                // toString() decodes the bytes with the platform default charset, which is UTF-8
                // on Android.
                responseString = out.toString();
                MLog.log("Login response=" + responseString);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached after success and after every caught failure, so the connection is released
            // either way. An unchecked exception from execute would skip this line and go straight
            // to run()'s handler.
            httpclient.getConnectionManager().shutdown();
            // A null response means the request failed, and the saved login is kept. Only a reply
            // the server actually sent can log the user out.
            if (responseString != null) {
                try {
                    JSONObject jsonObj = new JSONObject(responseString);
                    // A reply with no result key throws JSONException and is ignored, so the login
                    // is kept. Any result value other than exactly success, including Success in a
                    // different case, removes the credentials.
                    if (!jsonObj.getString("result").equals("success")) {
                        //Log out the user
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.remove(EMAIL_KEY);
                        editor.commit();
                        // A second editor for the token. Afterwards neither key is in the
                        // preferences, while myEmail and myToken in this object stay as they were.
                        editor = sharedPreferences.edit();
                        editor.remove(TOKEN_KEY);
                        editor.commit();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /*----------------------Processing Streams-------------------------------*/
    void processStreams() {
        // Downloads all stream content from API_STREAMS and, on a success reply, rebuilds the
        // local copy. Dynamic records are cleared first. Then streams, their items, and each
        // item's pictures, links, attachments, locations and contacts are inserted, each child row
        // keyed to its parent's local id. Inbox messages and the user's membership are stored in
        // the same pass.
        MLog.log("Starting Stream thread.. ");
        String responseString = null;
        HttpParams httpParameters = new BasicHttpParams();
        int timeoutConnection = CONN_TIMEOUT;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = SOCK_TIMEOUT;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        // Same client setup as processLogin: new parameters, the two timeout fields, and a
        // shutdown once the body has been read.
        HttpClient httpclient = new DefaultHttpClient(httpParameters);
        //------------------------------------------------Streams
        HttpPost httppost = new HttpPost(API_STREAMS);
        // Carries the project, both branch ids, an offset of 0, the email and the token. The
        // branch ids are whatever the last populateBranch left. If it found none, they go out as
        // the text null.
        String jsonStr = "[{\"idProject\": \"" + PID + "\", \"idBranchstream\": \"" + myBSId + "\", \"idBranchitem\": \"" + myBIId + "\", \"offset\": \"0\", \"email\": \"" + myEmail + "\", \"token\": \"" + myToken + "\", \"offset\": \"0\"}]";
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        nameValuePairs.add(new BasicNameValuePair("params", jsonStr));
        MLog.log("Stream API=" + maskToken(jsonStr));

        try {
            // The request, body copy and logging mirror processLogin. Any IOException subtype
            // leaves responseString null, and then nothing in the database changes.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(httppost);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            response.getEntity().writeTo(out);
            out.close();
            responseString = out.toString();
            MLog.log("Stream API=" + responseString);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The client is shut down before any parsing, so the database work below holds no network
        // connection open.
        httpclient.getConnectionManager().shutdown();
        if (responseString != null) {
            try {
                JSONObject jsonObj = new JSONObject(responseString);
                // Only an exact success result changes the database. Any other result leaves
                // stored content untouched, and a missing result key throws JSONException into the
                // handler at the end of the method.
                if (jsonObj.getString("result").equals("success")) {
                    //Clear the database
                    if (dbC.isOpen()) {
                        dbC.isAvailable();
                        dbC.clearDynamicRecords();
                    }
                    // The value field holds a JSON array written as a string, so it is read with
                    // getString and parsed a second time. If the server sends an actual array
                    // instead, getString turns it into its JSON text and it parses the same way.
                    String valueStr = jsonObj.getString("value");
                    JSONArray jsonArr = new JSONArray(valueStr);
                    // Parse the JSON Array containing all streams
                    for (int i = 0; i < jsonArr.length(); i++) {
                        // Each element is an object keyed by the kind of content it holds. The
                        // else-if chain below handles one kind per element, tested in this order:
                        // stream groups, membership type streams, branch inbox messages, member
                        // inbox messages, own memberships. An element with none of these keys is
                        // skipped.
                        jsonObj = jsonArr.getJSONObject(i);
                        if (jsonObj.has("messagestreams") || jsonObj.has("notificationstreams") || jsonObj.has("branchinboxstreams") || jsonObj.has("memberinboxstreams") || jsonObj.has("branchstreams")) {
                            //---------------------------------------------------------messagestreams, notificationstreams,branchinboxstreams,memberinboxstreams,branchstreams
                            JSONArray jsonArrStream = null;
                            MLog.log("*Messagestream processing");
                            // When one element carries several stream-group keys, only the first
                            // present in this order is processed. Example: an object with both
                            // notificationstreams and branchstreams stores just the notification
                            // streams.
                            if (jsonObj.has("messagestreams")) {
                                jsonArrStream = jsonObj.getJSONArray("messagestreams");
                            } else if (jsonObj.has("notificationstreams")) {
                                jsonArrStream = jsonObj.getJSONArray("notificationstreams");
                            } else if (jsonObj.has("branchinboxstreams")) {
                                jsonArrStream = jsonObj.getJSONArray("branchinboxstreams");
                            } else if (jsonObj.has("memberinboxstreams")) {
                                jsonArrStream = jsonObj.getJSONArray("memberinboxstreams");
                            } else if (jsonObj.has("branchstreams")) {
                                jsonArrStream = jsonObj.getJSONArray("branchstreams");
                            }
                            // jsonArrStream is never null here, because the outer test guarantees
                            // one of the five keys and this chain checks the same five.
                            for (int j = 0; j < jsonArrStream.length(); j++) {
                                // Each stream entry pairs a stream object with its items array.
                                // items is read before jsonObjStream is rebound to the inner
                                // stream object, since the rebinding hides the outer entry.
                                JSONObject jsonObjStream = jsonArrStream.getJSONObject(j);
                                JSONArray jsonArrItems = jsonObjStream.getJSONArray("items");
                                jsonObjStream = jsonObjStream.getJSONObject("stream");
                                String idStream = jsonObjStream.getString("idProductstreamContainer");
                                // Single quotes are doubled before storage, so Today's Offers
                                // becomes Today''s Offers. The same doubling is applied to titles,
                                // subtitles, content, captions and contact names below.
                                String streamName = jsonObjStream.getString("name").replace("'", "''");
                                String streamType = jsonObjStream.getString("type").replace("'", "''");
                                MLog.log("*Messagestream Streamname = " + streamName);
                                MLog.log("*Messagestream ID Stream = " + idStream);
                                MLog.log("*Messagestream Streamtype = " + streamType);
                                HashMap<String, String> map = new HashMap<String, String>();
                                // The row type is the server's type string, not a constant. How a
                                // stream row is classified locally therefore depends on what the
                                // server sends. processNotifications later looks streams up by
                                // this same type and server id.
                                map.put(DB_COL_TYPE, streamType);
                                map.put(DB_COL_NAME, streamName);
                                map.put(DB_COL_SRV_ID, idStream);
                                String _idStream = null;
                                //write stream 1st time
                                if (dbC.isOpen()) {
                                    dbC.isAvailable();
                                    // insertRecord followed by retrieveId with the same map reads
                                    // back the local id of the row just written; that id links
                                    // every item of this stream. With the database closed,
                                    // _idStream stays null and nothing from this stream is stored,
                                    // since every insert below has the same isOpen guard.
                                    dbC.insertRecord(map);
                                    _idStream = dbC.retrieveId(map);
                                }
                                // Each element holds an items object with the item's fields plus
                                // five arrays. All five arrays and every field read below must be
                                // present. Otherwise getString or getJSONArray throws
                                // JSONException, and the rest of the whole payload is abandoned.
                                for (int k = 0; k < jsonArrItems.length(); k++) {
                                    JSONObject jsonObjItems = jsonArrItems.getJSONObject(k);
                                    JSONObject jsonObjItemsItems = jsonObjItems.getJSONObject("items");
                                    JSONArray jsonArrItemsPictures = jsonObjItems.getJSONArray("pictures");
                                    JSONArray jsonArrItemsUrls = jsonObjItems.getJSONArray("urls");
                                    JSONArray jsonArrItemsLocations = jsonObjItems.getJSONArray("locations");
                                    JSONArray jsonArrItemsContacts = jsonObjItems.getJSONArray("contacts");
                                    JSONArray jsonArrItemsAttachments = jsonObjItems.getJSONArray("attachments");
                                    // The server id of the item is stored in DB_COL_SRV_ID.
                                    // processNotifications compares it with downloaded ids to
                                    // decide whether an item is new.
                                    String idSrvProductitems = jsonObjItemsItems.getString("idProductitems");
                                    String title = jsonObjItemsItems.getString("title").replace("'", "''");
                                    String subTitle = jsonObjItemsItems.getString("subtitle").replace("'", "''");
                                    String content = jsonObjItemsItems.getString("content");
                                    // Content can hold several paragraphs; its quotes are doubled
                                    // like the shorter fields above.
                                    content = content.replace("'", "''");
                                    // The timestamp, stock, size, weight, sku and price are kept
                                    // as the text the server sent. Nothing is parsed or checked
                                    // here.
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
                                    // The booking price and discount reference are stored as text,
                                    // like the other fields.
                                    String booking = jsonObjItemsItems.getString("bookingPrice");
                                    String discount = jsonObjItemsItems.getString("Discounts_idDiscounts");
                                    MLog.log("*Messagestream Title = " + title + " " + j + " " + ITEMS_BLOCK_SIZE + " Pictures=" + jsonArrItemsPictures.length());
                                    HashMap<String, String> map1 = new HashMap<String, String>();
                                    // Item row: the fixed item type, the item's server id and the
                                    // local stream id as foreign key, plus all text fields and the
                                    // ten extras.
                                    map1.put(DB_COL_TYPE, DB_RECORD_TYPE_ITEM);
                                    map1.put(DB_COL_TITLE, title);
                                    map1.put(DB_COL_SRV_ID, idSrvProductitems);
                                    map1.put(DB_COL_SUB, subTitle);
                                    map1.put(DB_COL_CONTENT, content);
                                    map1.put(DB_COL_TIMESTAMP, timestamp);
                                    map1.put(DB_COL_STOCK, stock);
                                    map1.put(DB_COL_SIZE, size);
                                    map1.put(DB_COL_WEIGHT, weight);
                                    map1.put(DB_COL_SKU, sku);
                                    map1.put(DB_COL_PRICE, price);
                                    map1.put(DB_COL_FOREIGN_KEY, _idStream);
                                    map1.put(DB_COL_EXTRA_1, extra1);
                                    map1.put(DB_COL_EXTRA_2, extra2);
                                    map1.put(DB_COL_EXTRA_3, extra3);
                                    map1.put(DB_COL_EXTRA_4, extra4);
                                    map1.put(DB_COL_EXTRA_5, extra5);
                                    map1.put(DB_COL_EXTRA_6, extra6);
                                    map1.put(DB_COL_EXTRA_7, extra7);
                                    map1.put(DB_COL_EXTRA_8, extra8);
                                    map1.put(DB_COL_EXTRA_9, extra9);
                                    map1.put(DB_COL_EXTRA_10, extra10);
                                    map1.put(DB_COL_BOOKING, booking);
                                    map1.put(DB_COL_DISCOUNT, discount);
                                    // Stays null when the database is closed, and then the child
                                    // loops below also store nothing.
                                    String _idItem = null;
                                    if (dbC.isOpen()) {
                                        dbC.isAvailable();
                                        // The item's local id is looked up by type, parent stream
                                        // and server id rather than by the full row. That is
                                        // enough to find the row just inserted under this stream.
                                        dbC.insertRecord(map1);
                                        HashMap<String, String> map2 = new HashMap<String, String>();
                                        map2.put(DB_COL_TYPE, DB_RECORD_TYPE_ITEM);
                                        map2.put(DB_COL_FOREIGN_KEY, _idStream);
                                        map2.put(DB_COL_SRV_ID, idSrvProductitems);
                                        _idItem = dbC.retrieveId(map2);
                                    }
                                    // The length check only guards the loop, which already does
                                    // nothing for an empty array. Each child row below points at
                                    // the item through _idItem.
                                    if (jsonArrItemsPictures.length() > 0) {
                                        for (int l = 0; l < jsonArrItemsPictures.length(); l++) {
                                            JSONObject jsonObjPicture = jsonArrItemsPictures.getJSONObject(l);
                                            String pathOrig = jsonObjPicture.getString("pathOriginal");
                                            String pathProc = jsonObjPicture.getString("pathProcessed");
                                            String pathTh = jsonObjPicture.getString("pathThumbnail");
                                            MLog.log("Title Picture=" + pathOrig + " for key = " + _idItem + " for title=" + title);
                                            // Only the last path segment, the file name, is stored
                                            // for each of the three sizes. Example:
                                            // uploads/items/shoe.jpg splits into uploads, items
                                            // and shoe.jpg, and shoe.jpg is stored. String.split
                                            // drops trailing empty parts, so a path that ends in a
                                            // slash yields the segment before the slash.
                                            String strArrOrig[] = pathOrig.split("/");
                                            String strArrProc[] = pathProc.split("/");
                                            String strArrTh[] = pathTh.split("/");
                                            HashMap<String, String> map2 = new HashMap<String, String>();
                                            map2.put(DB_COL_TYPE, DB_RECORD_TYPE_PICTURE);
                                            map2.put(DB_COL_PATH_ORIG, strArrOrig[strArrOrig.length - 1]);
                                            map2.put(DB_COL_PATH_PROC, strArrProc[strArrProc.length - 1]);
                                            map2.put(DB_COL_PATH_TH, strArrTh[strArrTh.length - 1]);
                                            map2.put(DB_COL_FOREIGN_KEY, _idItem);
                                            if (dbC.isOpen()) {
                                                dbC.isAvailable();
                                                dbC.insertRecord(map2);
                                            }
                                        }
                                    }
                                    // Links store a caption and the value, with the value in
                                    // DB_COL_URL.
                                    if (jsonArrItemsUrls.length() > 0) {
                                        for (int l = 0; l < jsonArrItemsUrls.length(); l++) {
                                            JSONObject jsonObjUrl = jsonArrItemsUrls.getJSONObject(l);
                                            String caption = jsonObjUrl.getString("caption").replace("'", "''");
                                            String value = jsonObjUrl.getString("value");
                                            HashMap<String, String> map2 = new HashMap<String, String>();
                                            map2.put(DB_COL_TYPE, DB_RECORD_TYPE_URL);
                                            map2.put(DB_COL_CAPTION, caption);
                                            map2.put(DB_COL_URL, value);
                                            map2.put(DB_COL_FOREIGN_KEY, _idItem);
                                            if (dbC.isOpen()) {
                                                dbC.isAvailable();
                                                dbC.insertRecord(map2);
                                            }
                                        }
                                    }
                                    // Attachments put their path in DB_COL_URL as well. Only
                                    // DB_RECORD_TYPE_ATTACHMENT tells them apart from links.
                                    if (jsonArrItemsAttachments.length() > 0) {
                                        for (int l = 0; l < jsonArrItemsAttachments.length(); l++) {
                                            JSONObject jsonObjAttachment = jsonArrItemsAttachments.getJSONObject(l);
                                            String caption = jsonObjAttachment.getString("caption").replace("'", "''");
                                            String value = jsonObjAttachment.getString("path");
                                            HashMap<String, String> map2 = new HashMap<String, String>();
                                            map2.put(DB_COL_TYPE, DB_RECORD_TYPE_ATTACHMENT);
                                            map2.put(DB_COL_CAPTION, caption);
                                            map2.put(DB_COL_URL, value);
                                            map2.put(DB_COL_FOREIGN_KEY, _idItem);
                                            if (dbC.isOpen()) {
                                                dbC.isAvailable();
                                                dbC.insertRecord(map2);
                                            }
                                        }
                                    }
                                    // Location rows store the caption and the raw location text;
                                    // its format is not checked.
                                    if (jsonArrItemsLocations.length() > 0) {
                                        for (int l = 0; l < jsonArrItemsLocations.length(); l++) {
                                            JSONObject jsonObjLocation = jsonArrItemsLocations.getJSONObject(l);
                                            String caption = jsonObjLocation.getString("caption").replace("'", "''");
                                            String location = jsonObjLocation.getString("location");
                                            HashMap<String, String> map2 = new HashMap<String, String>();
                                            map2.put(DB_COL_TYPE, DB_RECORD_TYPE_LOCATION);
                                            map2.put(DB_COL_CAPTION, caption);
                                            map2.put(DB_COL_LOCATION, location);
                                            map2.put(DB_COL_FOREIGN_KEY, _idItem);
                                            if (dbC.isOpen()) {
                                                dbC.isAvailable();
                                                dbC.insertRecord(map2);
                                            }
                                        }
                                    }
                                    // Contacts store name, email and phone under the item's local
                                    // id. Single quotes in the name and phone are doubled, and the
                                    // email is stored as received.
                                    if (jsonArrItemsContacts.length() > 0) {
                                        for (int l = 0; l < jsonArrItemsContacts.length(); l++) {
                                            JSONObject jsonObjContact = jsonArrItemsContacts.getJSONObject(l);
                                            String name = jsonObjContact.getString("name").replace("'", "''");
                                            String email = jsonObjContact.getString("email");
                                            String phone = jsonObjContact.getString("phone").replace("'", "''");
                                            HashMap<String, String> map2 = new HashMap<String, String>();
                                            map2.put(DB_COL_TYPE, DB_RECORD_TYPE_CONTACT);
                                            map2.put(DB_COL_NAME, name);
                                            map2.put(DB_COL_EMAIL, email);
                                            map2.put(DB_COL_PHONE, phone);
                                            map2.put(DB_COL_FOREIGN_KEY, _idItem);
                                            if (dbC.isOpen()) {
                                                dbC.isAvailable();
                                                dbC.insertRecord(map2);
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (jsonObj.has("membershiptypestreams")) {
                            //----------------------------------Membership type stream
                            JSONArray jsonArrStream = jsonObj.getJSONArray("membershiptypestreams");
                            // Membership type streams: each entry has a stream object and an items
                            // array. Each element of that array wraps the item in itemDetails and
                            // carries a branch-specific price and discount beside it.
                            MLog.log("Membershiptypestream Length = " + jsonArrStream.length());
                            for (int j = 0; j < jsonArrStream.length(); j++) {
                                JSONObject jsonObjArr = jsonArrStream.getJSONObject(j);

                                // The stream object has the same three fields as in the stream
                                // groups above and is stored the same way.
                                JSONObject jsonObjStream = jsonObjArr.getJSONObject("stream");
                                String idStream = jsonObjStream.getString("idProductstreamContainer");
                                String streamName = jsonObjStream.getString("name").replace("'", "''");
                                String streamType = jsonObjStream.getString("type").replace("'", "''");
                                MLog.log("Streamname = " + streamName);
                                MLog.log("ID Stream = " + idStream);
                                MLog.log("Streamtype = " + streamType);
                                //write stream 1st time
                                HashMap<String, String> map = new HashMap<String, String>();
                                // As with the other streams, the type column comes from the
                                // server, and the local id read back after the insert becomes the
                                // items' foreign key.
                                map.put(DB_COL_TYPE, streamType);
                                map.put(DB_COL_NAME, streamName);
                                map.put(DB_COL_SRV_ID, idStream);
                                String _idStream = null;
                                if (dbC.isOpen()) {
                                    dbC.isAvailable();
                                    dbC.insertRecord(map);
                                    _idStream = dbC.retrieveId(map);
                                }
                                // Read after the stream row is written, so a missing items key
                                // throws only after the stream row is already stored.
                                JSONArray jsonArrItems = jsonObjArr.getJSONArray("items");
                                for (int k = 0; k < jsonArrItems.length(); k++) {
                                    JSONObject jsonObjItems = jsonArrItems.getJSONObject(k);

                                    // In this layout the five attachment arrays sit inside
                                    // itemDetails, and the item fields live in the first element
                                    // of its info array.
                                    JSONObject jsonObjItemsItems = jsonObjItems.getJSONObject("itemDetails");

                                    //branch price and discount
                                    String branchPrice = jsonObjItems.getString("branchprice");
                                    // Both branch values are read with getString, so every entry
                                    // must carry branchprice and branchdiscount keys, even when
                                    // they are empty, or JSONException ends the parse.
                                    String branchDiscount = jsonObjItems.getString("branchdiscount");
                                    MLog.log("Membership item branchprice = " + branchPrice);
                                    MLog.log("Membership item branchdiscount = " + branchDiscount);

                                    JSONArray jsonArrItemsPictures = jsonObjItemsItems.getJSONArray("pictures");
                                    JSONArray jsonArrItemsUrls = jsonObjItemsItems.getJSONArray("urls");
                                    JSONArray jsonArrItemsLocations = jsonObjItemsItems.getJSONArray("locations");
                                    JSONArray jsonArrItemsContacts = jsonObjItemsItems.getJSONArray("contacts");
                                    JSONArray jsonArrItemsAttachments = jsonObjItemsItems.getJSONArray("attachments");
                                    JSONArray jsonObjItemsItemsArr = jsonObjItemsItems.getJSONArray("info");
                                    // Only info[0] is read. An empty info array makes
                                    // getJSONObject(0) throw JSONException, which stops the rest
                                    // of the payload.
                                    JSONObject jsonObjItemsItemsInfo = jsonObjItemsItemsArr.getJSONObject(0);
                                    String idSrvProductitems = jsonObjItemsItemsInfo.getString("idProductitems");
                                    String title = jsonObjItemsItemsInfo.getString("title").replace("'", "''");
                                    String subTitle = jsonObjItemsItemsInfo.getString("subtitle").replace("'", "''");
                                    String content = jsonObjItemsItemsInfo.getString("content");
                                    content = content.replace("'", "''");
                                    String timestamp = jsonObjItemsItemsInfo.getString("timestampPublish");

                                    String stock = jsonObjItemsItemsInfo.getString("stockCurrent");
                                    String size = jsonObjItemsItemsInfo.getString("size");
                                    String weight = jsonObjItemsItemsInfo.getString("weight");
                                    String sku = jsonObjItemsItemsInfo.getString("sku");
                                    String price = jsonObjItemsItemsInfo.getString("price");
                                    String extra1 = jsonObjItemsItemsInfo.getString("extra1");
                                    String extra2 = jsonObjItemsItemsInfo.getString("extra2");
                                    String extra3 = jsonObjItemsItemsInfo.getString("extra3");
                                    String extra4 = jsonObjItemsItemsInfo.getString("extra4");
                                    String extra5 = jsonObjItemsItemsInfo.getString("extra5");
                                    String extra6 = jsonObjItemsItemsInfo.getString("extra6");
                                    String extra7 = jsonObjItemsItemsInfo.getString("extra7");
                                    String extra8 = jsonObjItemsItemsInfo.getString("extra8");
                                    String extra9 = jsonObjItemsItemsInfo.getString("extra9");
                                    String extra10 = jsonObjItemsItemsInfo.getString("extra10");
                                    String booking = jsonObjItemsItemsInfo.getString("bookingPrice");
                                    // The item's own discount reference; the branch discount above
                                    // may replace it.
                                    String discount = jsonObjItemsItemsInfo.getString("Discounts_idDiscounts");
                                    // A non-empty branchprice or branchdiscount replaces the item's
                                    // own price or discount in the stored row. An empty one keeps the
                                    // item's.
                                    if (branchPrice != null && branchPrice.length() > 0) {
                                        price = branchPrice;
                                    }
                                    if (branchDiscount != null && branchDiscount.length() > 0) {
                                        discount = branchDiscount;
                                    }
                                    MLog.log("Title=" + title);
                                    //----------------------Get List Items------------------------------------
                                    HashMap<String, String> map1 = new HashMap<String, String>();
                                    // The item row uses the same columns and foreign key as stream
                                    // items, so screens reading items treat both alike.
                                    map1.put(DB_COL_TYPE, DB_RECORD_TYPE_ITEM);
                                    map1.put(DB_COL_TITLE, title);
                                    map1.put(DB_COL_SRV_ID, idSrvProductitems);
                                    map1.put(DB_COL_SUB, subTitle);
                                    map1.put(DB_COL_CONTENT, content);
                                    map1.put(DB_COL_TIMESTAMP, timestamp);
                                    map1.put(DB_COL_STOCK, stock);
                                    map1.put(DB_COL_SIZE, size);
                                    map1.put(DB_COL_WEIGHT, weight);
                                    map1.put(DB_COL_SKU, sku);
                                    map1.put(DB_COL_PRICE, price);
                                    map1.put(DB_COL_FOREIGN_KEY, _idStream);
                                    map1.put(DB_COL_EXTRA_1, extra1);
                                    map1.put(DB_COL_EXTRA_2, extra2);
                                    map1.put(DB_COL_EXTRA_3, extra3);
                                    map1.put(DB_COL_EXTRA_4, extra4);
                                    map1.put(DB_COL_EXTRA_5, extra5);
                                    map1.put(DB_COL_EXTRA_6, extra6);
                                    map1.put(DB_COL_EXTRA_7, extra7);
                                    map1.put(DB_COL_EXTRA_8, extra8);
                                    map1.put(DB_COL_EXTRA_9, extra9);
                                    map1.put(DB_COL_EXTRA_10, extra10);
                                    map1.put(DB_COL_BOOKING, booking);
                                    map1.put(DB_COL_DISCOUNT, discount);
                                    String _idItem = null;
                                    // The same three-field lookup as for stream items gives the
                                    // local item id used by the child rows below.
                                    if (dbC.isOpen()) {
                                        dbC.isAvailable();
                                        dbC.insertRecord(map1);
                                        HashMap<String, String> map2 = new HashMap<String, String>();
                                        map2.put(DB_COL_TYPE, DB_RECORD_TYPE_ITEM);
                                        map2.put(DB_COL_FOREIGN_KEY, _idStream);
                                        map2.put(DB_COL_SRV_ID, idSrvProductitems);
                                        _idItem = dbC.retrieveId(map2);
                                    }
                                    // From here the child rows follow the same pattern as for
                                    // stream items, each keyed to this item's local id.
                                    if (jsonArrItemsPictures.length() > 0) {
                                        for (int l = 0; l < jsonArrItemsPictures.length(); l++) {
                                            JSONObject jsonObjPicture = jsonArrItemsPictures.getJSONObject(l);
                                            String pathOrig = jsonObjPicture.getString("pathOriginal");
                                            String pathProc = jsonObjPicture.getString("pathProcessed");
                                            String pathTh = jsonObjPicture.getString("pathThumbnail");
                                            MLog.log("Title Picture=" + pathOrig + " for key = " + _idItem + " for title=" + title);
                                            // The file name is the last path segment, as for
                                            // stream item pictures.
                                            String strArrOrig[] = pathOrig.split("/");
                                            String strArrProc[] = pathProc.split("/");
                                            String strArrTh[] = pathTh.split("/");
                                            HashMap<String, String> map2 = new HashMap<String, String>();
                                            map2.put(DB_COL_TYPE, DB_RECORD_TYPE_PICTURE);
                                            map2.put(DB_COL_PATH_ORIG, strArrOrig[strArrOrig.length - 1]);
                                            map2.put(DB_COL_PATH_PROC, strArrProc[strArrProc.length - 1]);
                                            map2.put(DB_COL_PATH_TH, strArrTh[strArrTh.length - 1]);
                                            map2.put(DB_COL_FOREIGN_KEY, _idItem);
                                            if (dbC.isOpen()) {
                                                dbC.isAvailable();
                                                dbC.insertRecord(map2);
                                            }
                                        }
                                    }
                                    if (jsonArrItemsUrls.length() > 0) {
                                        for (int l = 0; l < jsonArrItemsUrls.length(); l++) {
                                            JSONObject jsonObjUrl = jsonArrItemsUrls.getJSONObject(l);
                                            String caption = jsonObjUrl.getString("caption").replace("'", "''");
                                            String value = jsonObjUrl.getString("value");
                                            HashMap<String, String> map2 = new HashMap<String, String>();
                                            map2.put(DB_COL_TYPE, DB_RECORD_TYPE_URL);
                                            map2.put(DB_COL_CAPTION, caption);
                                            map2.put(DB_COL_URL, value);
                                            map2.put(DB_COL_FOREIGN_KEY, _idItem);
                                            if (dbC.isOpen()) {
                                                dbC.isAvailable();
                                                dbC.insertRecord(map2);
                                            }
                                        }
                                    }
                                    if (jsonArrItemsAttachments.length() > 0) {
                                        for (int l = 0; l < jsonArrItemsAttachments.length(); l++) {
                                            JSONObject jsonObjAttachment = jsonArrItemsAttachments.getJSONObject(l);
                                            String caption = jsonObjAttachment.getString("caption").replace("'", "''");
                                            String value = jsonObjAttachment.getString("path");
                                            HashMap<String, String> map2 = new HashMap<String, String>();
                                            map2.put(DB_COL_TYPE, DB_RECORD_TYPE_ATTACHMENT);
                                            map2.put(DB_COL_CAPTION, caption);
                                            map2.put(DB_COL_URL, value);
                                            map2.put(DB_COL_FOREIGN_KEY, _idItem);
                                            if (dbC.isOpen()) {
                                                dbC.isAvailable();
                                                dbC.insertRecord(map2);
                                            }
                                        }
                                    }
                                    if (jsonArrItemsLocations.length() > 0) {
                                        for (int l = 0; l < jsonArrItemsLocations.length(); l++) {
                                            JSONObject jsonObjLocation = jsonArrItemsLocations.getJSONObject(l);
                                            String caption = jsonObjLocation.getString("caption").replace("'", "''");
                                            String location = jsonObjLocation.getString("location");
                                            HashMap<String, String> map2 = new HashMap<String, String>();
                                            map2.put(DB_COL_TYPE, DB_RECORD_TYPE_LOCATION);
                                            map2.put(DB_COL_CAPTION, caption);
                                            map2.put(DB_COL_LOCATION, location);
                                            map2.put(DB_COL_FOREIGN_KEY, _idItem);
                                            if (dbC.isOpen()) {
                                                dbC.isAvailable();
                                                dbC.insertRecord(map2);
                                            }
                                        }
                                    }
                                    // Contact rows for membership items; the phone is stored as
                                    // received.
                                    if (jsonArrItemsContacts.length() > 0) {
                                        for (int l = 0; l < jsonArrItemsContacts.length(); l++) {
                                            JSONObject jsonObjContact = jsonArrItemsContacts.getJSONObject(l);
                                            String name = jsonObjContact.getString("name").replace("'", "''");
                                            String email = jsonObjContact.getString("email");
                                            String phone = jsonObjContact.getString("phone");
                                            HashMap<String, String> map2 = new HashMap<String, String>();
                                            map2.put(DB_COL_TYPE, DB_RECORD_TYPE_CONTACT);
                                            map2.put(DB_COL_NAME, name);
                                            map2.put(DB_COL_EMAIL, email);
                                            map2.put(DB_COL_PHONE, phone);
                                            map2.put(DB_COL_FOREIGN_KEY, _idItem);
                                            if (dbC.isOpen()) {
                                                dbC.isAvailable();
                                                dbC.insertRecord(map2);
                                            }
                                        }
                                    }
                                }
                                // Logged after the items loop, once per membership stream.
                                MLog.log("Membershiptypestream items Length = " + jsonArrItems.length());
                            }

                        } else if (jsonObj.has("branchinboxmessages")) {
                            //--------------------branchinboxmessages
                            JSONArray jsonArrMessages = jsonObj.getJSONArray("branchinboxmessages");
                            // Branch inbox messages are stored as standalone rows, not under a
                            // stream. Each entry holds the message fields in items, with the five
                            // attachment arrays beside it.
                            MLog.log("Messages " + jsonArrMessages.length());
                            for (int j = 0; j < jsonArrMessages.length(); j++) {
                                JSONObject jsonObjMessage = jsonArrMessages.getJSONObject(j);
                                JSONObject jsonObjItems = jsonObjMessage.getJSONObject("items");
                                JSONArray jsonArrItemsPictures = jsonObjMessage.getJSONArray("pictures");
                                JSONArray jsonArrItemsUrls = jsonObjMessage.getJSONArray("urls");
                                JSONArray jsonArrItemsLocations = jsonObjMessage.getJSONArray("locations");
                                JSONArray jsonArrItemsContacts = jsonObjMessage.getJSONArray("contacts");
                                JSONArray jsonArrItemsAttachments = jsonObjMessage.getJSONArray("attachments");
                                // The message's server id comes from idBranchinboxmessages and
                                // goes into the same SRV_ID column that items use.
                                String idSrvProductitems = jsonObjItems.getString("idBranchinboxmessages");
                                String title = jsonObjItems.getString("title").replace("'", "''");
                                String subTitle = jsonObjItems.getString("subtitle").replace("'", "''");
                                String content = jsonObjItems.getString("content");
                                content = content.replace("'", "''");
                                String timestamp = jsonObjItems.getString("timestampPublish");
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
                                // The four branch and inbox ids are stored in their own columns.
                                // processNotifications later finds messages by the inbox stream
                                // and inbox item pair.
                                String inboxStream = jsonObjItems.getString("Branchinboxstream_idBranchinboxstream");
                                String inboxItem = jsonObjItems.getString("Branchinboxitem_idBranchinboxitem");
                                String branchStream = jsonObjItems.getString("Branchstream_idBranchstream");
                                String branchItem = jsonObjItems.getString("Branchitem_idBranchitem");

                                HashMap<String, String> map = new HashMap<String, String>();
                                MLog.log("Message title=" + title + ",Branchstream=" + branchStream + ",Branchitem=" + branchItem + ",Inboxstream=" + inboxStream + "Inboxitem=" + inboxItem);
                                // The row type is the constant DB_STREAM_TYPE_BRANCHINBOXMESSAGE,
                                // not a server string, and processNotifications queries for this
                                // same type.
                                map.put(DB_COL_TYPE, DB_STREAM_TYPE_BRANCHINBOXMESSAGE);
                                map.put(DB_COL_TITLE, title);
                                map.put(DB_COL_SRV_ID, idSrvProductitems);
                                map.put(DB_COL_SUB, subTitle);
                                map.put(DB_COL_CONTENT, content);
                                map.put(DB_COL_TIMESTAMP, timestamp);
                                map.put(DB_COL_EXTRA_1, extra1);
                                map.put(DB_COL_EXTRA_2, extra2);
                                map.put(DB_COL_EXTRA_3, extra3);
                                map.put(DB_COL_EXTRA_4, extra4);
                                map.put(DB_COL_EXTRA_5, extra5);
                                map.put(DB_COL_EXTRA_6, extra6);
                                map.put(DB_COL_EXTRA_7, extra7);
                                map.put(DB_COL_EXTRA_8, extra8);
                                map.put(DB_COL_EXTRA_9, extra9);
                                map.put(DB_COL_EXTRA_10, extra10);
                                map.put(DB_COL_BRANCHINBOXSTREAM_ID, inboxStream);
                                map.put(DB_COL_BRANCHINBOXITEM_ID, inboxItem);
                                map.put(DB_COL_BRANCHSTREAM_ID, branchStream);
                                map.put(DB_COL_BRANCHITEM_ID, branchItem);

                                //Store message details in table
                                String _idItem = null;
                                if (dbC.isOpen()) {
                                    dbC.isAvailable();
                                    // The local id is looked up by type and server id only,
                                    // because messages have no parent foreign key. That id becomes
                                    // the parent of the pictures, links and other rows below.
                                    dbC.insertRecord(map);
                                    HashMap<String, String> map1 = new HashMap<String, String>();
                                    map1.put(DB_COL_TYPE, DB_STREAM_TYPE_BRANCHINBOXMESSAGE);
                                    map1.put(DB_COL_SRV_ID, idSrvProductitems);
                                    _idItem = dbC.retrieveId(map1);
                                }
                                /*
                                            For each item get the CONTENT URLs and Pictures and insert them into table
                                             */
                                if (jsonArrItemsPictures.length() > 0) {
                                    // Message pictures are stored by file name under the message's
                                    // local id, exactly as for items.
                                    for (int l = 0; l < jsonArrItemsPictures.length(); l++) {
                                        JSONObject jsonObjPicture = jsonArrItemsPictures.getJSONObject(l);
                                        String pathOrig = jsonObjPicture.getString("pathOriginal");
                                        String pathProc = jsonObjPicture.getString("pathProcessed");
                                        String pathTh = jsonObjPicture.getString("pathThumbnail");
                                        MLog.log("Title Picture=" + pathOrig + " for key = " + _idItem + " for title=" + title);
                                        String strArrOrig[] = pathOrig.split("/");
                                        String strArrProc[] = pathProc.split("/");
                                        String strArrTh[] = pathTh.split("/");
                                        HashMap<String, String> map1 = new HashMap<String, String>();
                                        map1.put(DB_COL_TYPE, DB_RECORD_TYPE_PICTURE);
                                        map1.put(DB_COL_PATH_ORIG, strArrOrig[strArrOrig.length - 1]);
                                        map1.put(DB_COL_PATH_PROC, strArrProc[strArrProc.length - 1]);
                                        map1.put(DB_COL_PATH_TH, strArrTh[strArrTh.length - 1]);
                                        map1.put(DB_COL_FOREIGN_KEY, _idItem);
                                        if (dbC.isOpen()) {
                                            dbC.isAvailable();
                                            dbC.insertRecord(map1);
                                        }
                                    }
                                }
                                // Message links, attachments, locations and contacts below repeat
                                // the item pattern with the message id as foreign key.
                                if (jsonArrItemsUrls.length() > 0) {
                                    for (int l = 0; l < jsonArrItemsUrls.length(); l++) {
                                        JSONObject jsonObjUrl = jsonArrItemsUrls.getJSONObject(l);
                                        String caption = jsonObjUrl.getString("caption").replace("'", "''");
                                        String value = jsonObjUrl.getString("value");
                                        HashMap<String, String> map1 = new HashMap<String, String>();
                                        map1.put(DB_COL_TYPE, DB_RECORD_TYPE_URL);
                                        map1.put(DB_COL_CAPTION, caption);
                                        map1.put(DB_COL_URL, value);
                                        map1.put(DB_COL_FOREIGN_KEY, _idItem);
                                        if (dbC.isOpen()) {
                                            dbC.isAvailable();
                                            dbC.insertRecord(map1);
                                        }
                                    }
                                }
                                if (jsonArrItemsAttachments.length() > 0) {
                                    for (int l = 0; l < jsonArrItemsAttachments.length(); l++) {
                                        JSONObject jsonObjAttachment = jsonArrItemsAttachments.getJSONObject(l);
                                        String caption = jsonObjAttachment.getString("caption").replace("'", "''");
                                        String value = jsonObjAttachment.getString("path");
                                        HashMap<String, String> map1 = new HashMap<String, String>();
                                        map1.put(DB_COL_TYPE, DB_RECORD_TYPE_ATTACHMENT);
                                        map1.put(DB_COL_CAPTION, caption);
                                        map1.put(DB_COL_URL, value);
                                        map1.put(DB_COL_FOREIGN_KEY, _idItem);
                                        if (dbC.isOpen()) {
                                            dbC.isAvailable();
                                            dbC.insertRecord(map1);
                                        }
                                    }
                                }
                                if (jsonArrItemsLocations.length() > 0) {
                                    for (int l = 0; l < jsonArrItemsLocations.length(); l++) {
                                        JSONObject jsonObjLocation = jsonArrItemsLocations.getJSONObject(l);
                                        String caption = jsonObjLocation.getString("caption").replace("'", "''");
                                        String location = jsonObjLocation.getString("location");
                                        HashMap<String, String> map1 = new HashMap<String, String>();
                                        map1.put(DB_COL_TYPE, DB_RECORD_TYPE_LOCATION);
                                        map1.put(DB_COL_CAPTION, caption);
                                        map1.put(DB_COL_LOCATION, location);
                                        map1.put(DB_COL_FOREIGN_KEY, _idItem);
                                        if (dbC.isOpen()) {
                                            dbC.isAvailable();
                                            dbC.insertRecord(map1);
                                        }
                                    }
                                }
                                if (jsonArrItemsContacts.length() > 0) {
                                    for (int l = 0; l < jsonArrItemsContacts.length(); l++) {
                                        JSONObject jsonObjContact = jsonArrItemsContacts.getJSONObject(l);
                                        String name = jsonObjContact.getString("name").replace("'", "''");
                                        String email = jsonObjContact.getString("email");
                                        String phone = jsonObjContact.getString("phone");
                                        HashMap<String, String> map1 = new HashMap<String, String>();
                                        map1.put(DB_COL_TYPE, DB_RECORD_TYPE_CONTACT);
                                        map1.put(DB_COL_NAME, name);
                                        map1.put(DB_COL_EMAIL, email);
                                        map1.put(DB_COL_PHONE, phone);
                                        map1.put(DB_COL_FOREIGN_KEY, _idItem);
                                        if (dbC.isOpen()) {
                                            dbC.isAvailable();
                                            dbC.insertRecord(map1);
                                        }
                                    }
                                }
                            }
                        } else if (jsonObj.has("memberinboxmessages")) {
                            //--------------------memberinboxmessages
                            JSONArray jsonArrMessages = jsonObj.getJSONArray("memberinboxmessages");
                            // Member inbox messages follow the branch inbox layout but carry only
                            // two ids: the message inbox stream and the message item. These are
                            // stored in the member inbox stream and item columns.
                            MLog.log("Messages member inbox" + jsonArrMessages.length());
                            for (int j = 0; j < jsonArrMessages.length(); j++) {
                                JSONObject jsonObjMessage = jsonArrMessages.getJSONObject(j);
                                JSONObject jsonObjItems = jsonObjMessage.getJSONObject("items");
                                JSONArray jsonArrItemsPictures = jsonObjMessage.getJSONArray("pictures");
                                JSONArray jsonArrItemsUrls = jsonObjMessage.getJSONArray("urls");
                                JSONArray jsonArrItemsLocations = jsonObjMessage.getJSONArray("locations");
                                JSONArray jsonArrItemsContacts = jsonObjMessage.getJSONArray("contacts");
                                JSONArray jsonArrItemsAttachments = jsonObjMessage.getJSONArray("attachments");
                                // The server id comes from idMemberinboxmessages.
                                String idSrvProductitems = jsonObjItems.getString("idMemberinboxmessages");
                                String title = jsonObjItems.getString("title").replace("'", "''");
                                String subTitle = jsonObjItems.getString("subtitle").replace("'", "''");
                                String content = jsonObjItems.getString("content");
                                content = content.replace("'", "''");
                                String timestamp = jsonObjItems.getString("timestampPublish");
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
                                String inboxStream = jsonObjItems.getString("Messageinboxstream_idMessageinboxstream");
                                String inboxItem = jsonObjItems.getString("Messageitem_idMessageitem");
                                HashMap<String, String> map = new HashMap<String, String>();
                                // The constant member message type is what processNotifications
                                // queries when it checks member inbox downloads.
                                map.put(DB_COL_TYPE, DB_STREAM_TYPE_MEMBERINBOXMESSAGE);
                                map.put(DB_COL_TITLE, title);
                                map.put(DB_COL_SRV_ID, idSrvProductitems);
                                map.put(DB_COL_SUB, subTitle);
                                map.put(DB_COL_CONTENT, content);
                                map.put(DB_COL_TIMESTAMP, timestamp);
                                map.put(DB_COL_EXTRA_1, extra1);
                                map.put(DB_COL_EXTRA_2, extra2);
                                map.put(DB_COL_EXTRA_3, extra3);
                                map.put(DB_COL_EXTRA_4, extra4);
                                map.put(DB_COL_EXTRA_5, extra5);
                                map.put(DB_COL_EXTRA_6, extra6);
                                map.put(DB_COL_EXTRA_7, extra7);
                                map.put(DB_COL_EXTRA_8, extra8);
                                map.put(DB_COL_EXTRA_9, extra9);
                                map.put(DB_COL_EXTRA_10, extra10);
                                map.put(DB_COL_MEMBERINBOXSTREAM_ID, inboxStream);
                                map.put(DB_COL_MEMBERINBOXITEM_ID, inboxItem);

                                //Store message details in table
                                String _idItem = null;
                                if (dbC.isOpen()) {
                                    dbC.isAvailable();
                                    // The lookup by type and server id gives the parent id for
                                    // this message's child rows.
                                    dbC.insertRecord(map);
                                    HashMap<String, String> map1 = new HashMap<String, String>();
                                    map1.put(DB_COL_TYPE, DB_STREAM_TYPE_MEMBERINBOXMESSAGE);
                                    map1.put(DB_COL_SRV_ID, idSrvProductitems);
                                    _idItem = dbC.retrieveId(map1);
                                }
                                /*
                                            For each item get the CONTENT URLs and Pictures and insert them into table
                                             */
                                if (jsonArrItemsPictures.length() > 0) {
                                    // Child rows for member messages mirror those for branch
                                    // messages, keyed to this message's local id.
                                    for (int l = 0; l < jsonArrItemsPictures.length(); l++) {
                                        JSONObject jsonObjPicture = jsonArrItemsPictures.getJSONObject(l);
                                        String pathOrig = jsonObjPicture.getString("pathOriginal");
                                        String pathProc = jsonObjPicture.getString("pathProcessed");
                                        String pathTh = jsonObjPicture.getString("pathThumbnail");
                                        MLog.log("Title Picture=" + pathOrig + " for key = " + _idItem + " for title=" + title);
                                        String strArrOrig[] = pathOrig.split("/");
                                        String strArrProc[] = pathProc.split("/");
                                        String strArrTh[] = pathTh.split("/");
                                        HashMap<String, String> map1 = new HashMap<String, String>();
                                        map1.put(DB_COL_TYPE, DB_RECORD_TYPE_PICTURE);
                                        map1.put(DB_COL_PATH_ORIG, strArrOrig[strArrOrig.length - 1]);
                                        map1.put(DB_COL_PATH_PROC, strArrProc[strArrProc.length - 1]);
                                        map1.put(DB_COL_PATH_TH, strArrTh[strArrTh.length - 1]);
                                        map1.put(DB_COL_FOREIGN_KEY, _idItem);
                                        if (dbC.isOpen()) {
                                            dbC.isAvailable();
                                            dbC.insertRecord(map1);
                                        }
                                    }
                                }
                                if (jsonArrItemsUrls.length() > 0) {
                                    for (int l = 0; l < jsonArrItemsUrls.length(); l++) {
                                        JSONObject jsonObjUrl = jsonArrItemsUrls.getJSONObject(l);
                                        String caption = jsonObjUrl.getString("caption").replace("'", "''");
                                        String value = jsonObjUrl.getString("value");
                                        HashMap<String, String> map1 = new HashMap<String, String>();
                                        map1.put(DB_COL_TYPE, DB_RECORD_TYPE_URL);
                                        map1.put(DB_COL_CAPTION, caption);
                                        map1.put(DB_COL_URL, value);
                                        map1.put(DB_COL_FOREIGN_KEY, _idItem);
                                        if (dbC.isOpen()) {
                                            dbC.isAvailable();
                                            dbC.insertRecord(map1);
                                        }
                                    }
                                }
                                if (jsonArrItemsAttachments.length() > 0) {
                                    for (int l = 0; l < jsonArrItemsAttachments.length(); l++) {
                                        JSONObject jsonObjAttachment = jsonArrItemsAttachments.getJSONObject(l);
                                        String caption = jsonObjAttachment.getString("caption").replace("'", "''");
                                        String value = jsonObjAttachment.getString("path");
                                        HashMap<String, String> map1 = new HashMap<String, String>();
                                        map1.put(DB_COL_TYPE, DB_RECORD_TYPE_ATTACHMENT);
                                        map1.put(DB_COL_CAPTION, caption);
                                        map1.put(DB_COL_URL, value);
                                        map1.put(DB_COL_FOREIGN_KEY, _idItem);
                                        if (dbC.isOpen()) {
                                            dbC.isAvailable();
                                            dbC.insertRecord(map1);
                                        }
                                    }
                                }
                                if (jsonArrItemsLocations.length() > 0) {
                                    for (int l = 0; l < jsonArrItemsLocations.length(); l++) {
                                        JSONObject jsonObjLocation = jsonArrItemsLocations.getJSONObject(l);
                                        String caption = jsonObjLocation.getString("caption").replace("'", "''");
                                        String location = jsonObjLocation.getString("location");
                                        HashMap<String, String> map1 = new HashMap<String, String>();
                                        map1.put(DB_COL_TYPE, DB_RECORD_TYPE_LOCATION);
                                        map1.put(DB_COL_CAPTION, caption);
                                        map1.put(DB_COL_LOCATION, location);
                                        map1.put(DB_COL_FOREIGN_KEY, _idItem);
                                        if (dbC.isOpen()) {
                                            dbC.isAvailable();
                                            dbC.insertRecord(map1);
                                        }
                                    }
                                }
                                if (jsonArrItemsContacts.length() > 0) {
                                    for (int l = 0; l < jsonArrItemsContacts.length(); l++) {
                                        JSONObject jsonObjContact = jsonArrItemsContacts.getJSONObject(l);
                                        String name = jsonObjContact.getString("name").replace("'", "''");
                                        String email = jsonObjContact.getString("email");
                                        String phone = jsonObjContact.getString("phone");
                                        HashMap<String, String> map1 = new HashMap<String, String>();
                                        map1.put(DB_COL_TYPE, DB_RECORD_TYPE_CONTACT);
                                        map1.put(DB_COL_NAME, name);
                                        map1.put(DB_COL_EMAIL, email);
                                        map1.put(DB_COL_PHONE, phone);
                                        map1.put(DB_COL_FOREIGN_KEY, _idItem);
                                        if (dbC.isOpen()) {
                                            dbC.isAvailable();
                                            dbC.insertRecord(map1);
                                        }
                                    }
                                }
                            }
                        } else if (jsonObj.has("mymemberships")) {
                            //--------------mymemberships

                            JSONArray jsonArrMem = jsonObj.getJSONArray("mymemberships");
                            // Only the first membership in the array is stored, as one row built
                            // for display. An empty array stores nothing.
                            if (jsonArrMem.length() > 0) {
                                JSONObject jsonObjMem = jsonArrMem.getJSONObject(0);
                                // These two ids are read, so both keys must be present.
                                String membershipID = jsonObjMem.getString("idMembership");
                                String membershipMemberID = jsonObjMem.getString("Members_idMembers");
                                // startDate, endDate and timestamp are epoch milliseconds sent as
                                // strings. Long.parseLong throws NumberFormatException for
                                // anything else. That is not a JSONException, so it leaves
                                // processStreams and ends run()'s sequence through its general
                                // handler.
                                Date startDate = new Date(Long.parseLong(jsonObjMem.getString("startDate")));
                                // Formatted as day/month/four-digit year in the device's default
                                // time zone, so the same instant can show a different day on
                                // devices in different zones.
                                String startDateString = new SimpleDateFormat("dd/MM/yyyy").format(startDate);
                                Date endDate = new Date(Long.parseLong(jsonObjMem.getString("endDate")));
                                String endDateString = new SimpleDateFormat("dd/MM/yyyy").format(endDate);
                                // The branch text joins the item and stream names with a comma,
                                // item first.
                                String branch = jsonObjMem.getString("branchItem") + ", " + jsonObjMem.getString("branchStream");
                                String status = jsonObjMem.getString("status");
                                Date timestamp = new Date(Long.parseLong(jsonObjMem.getString("timestamp")));
                                String discountCode = jsonObjMem.getString("discountCode");
                                String discountValue = jsonObjMem.getString("discountValue");
                                String discountType = jsonObjMem.getString("discountType");
                                String subtotal = jsonObjMem.getString("subtotal");
                                String total = jsonObjMem.getString("total");
                                String price = jsonObjMem.getString("price");
                                String reference = jsonObjMem.getString("reference");
                                String mode = jsonObjMem.getString("mode");
                                String remarks = jsonObjMem.getString("remarks");
                                String description = jsonObjMem.getString("description");
                                // Each tax becomes label, space-dash-space, value, so the text is
                                // always at least the three separator characters long.
                                String tax1 = jsonObjMem.getString("taxLabel1") + " - " + jsonObjMem.getString("taxValue1");
                                String tax2 = jsonObjMem.getString("taxLabel2") + " - " + jsonObjMem.getString("taxValue2");
                                String tax3 = jsonObjMem.getString("taxLabel3") + " - " + jsonObjMem.getString("taxValue3");

                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put(DB_COL_TYPE, DB_STREAM_TYPE_MYMEMBERSHIP);
                                // The title joins the two formatted dates and the branch text as
                                // start date, " to ", end date, " at ", branch.
                                map.put(DB_COL_TITLE, "" + startDateString + " to " + endDateString + " at " + branch);
                                String descriptionStr = description;
                                // Remarks are appended in parentheses only when non-empty.
                                // Example: description Annual plan with remarks paid at desk gives
                                // Annual plan (paid at desk).
                                if (remarks.length() > 0) {
                                    descriptionStr += " (" + remarks + ")";
                                }
                                map.put(DB_COL_SUB, descriptionStr);
                                // Content is multi-line display text built here, one fact per
                                // line, each line ending with a newline.
                                String content = "";
                                content += "Payment mode = " + mode + "\n";
                                // The reference line is added only when the reference has
                                // non-space characters, so a reference of three spaces is left
                                // out.
                                if (reference.trim().length() > 0) {
                                    content += "Payment reference (for cheque / online) = " + reference + "\n";
                                }
                                content += "Membership price = INR " + subtotal + "\n";
                                // The four discount lines appear only when a discount code is
                                // present. Without a code, the discounted total is not shown.
                                if (discountCode.length() > 0) {
                                    content += "Discount Code = " + discountCode + "\n";
                                    content += "Discount Type = " + discountType + "\n";
                                    content += "Discount Value = " + discountValue + "\n";
                                    content += "Discounted Price = INR " + total + "\n";
                                }
                                // A tax line is shown only when its text is longer than five
                                // characters. The separator alone is three, so label and value
                                // together need more than two. GST - 18 has length 8 and is shown
                                // as GST - 18%, while an empty label and value give " - ", length
                                // 3, and are skipped.
                                if (tax1.length() > 5) {
                                    content += "" + tax1 + "%\n";
                                }
                                if (tax2.length() > 5) {
                                    content += "" + tax2 + "%\n";
                                }
                                if (tax3.length() > 5) {
                                    content += "" + tax3 + "%\n";
                                }
                                // The price after taxes and the payment status always end the
                                // content, whatever was included above.
                                content += "Price after taxes = INR " + price + "\n";
                                content += "Payment Status - " + status + "\n";
                                // The final price is also stored alone in EXTRA_1. The timestamp
                                // column receives the raw timestamp string, not a formatted date.
                                map.put(DB_COL_EXTRA_1, price);
                                map.put(DB_COL_CONTENT, content);
                                map.put(DB_COL_TIMESTAMP, jsonObjMem.getString("timestamp"));
                                if (dbC.isOpen()) {
                                    dbC.isAvailable();
                                    // No local id is read back, because a membership row has no
                                    // child rows.
                                    dbC.insertRecord(map);
                                }
                            }
                        }//if else mymemberships
                    }//for loop multiple streams
                }//if result = success jsonobj
            } catch (JSONException e) {
                // A JSONException stops the rest of the payload. Rows inserted before it stay, and
                // the clear done at the start is not undone.
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks API_MAPPED_BRANCH for the branch mapped to this user and, on success, replaces the
     * stored branch-stream and branch-item rows with the pair it returns. The request carries the
     * current branch ids, which go out as the text null when no branch is stored.
     */
    void downloadDefaultBranch() {
        MLog.log("Starting Branch thread.. Branch Found");
        String responseString = null;
        HttpParams httpParameters = new BasicHttpParams();
        int timeoutConnection = CONN_TIMEOUT;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = SOCK_TIMEOUT;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        HttpClient httpclient = new DefaultHttpClient(httpParameters);
        HttpPost httppost = new HttpPost(API_MAPPED_BRANCH);
        // The same body shape as the stream and notification requests, including the branch ids
        // from populateBranch.
        String jsonStr = "[{\"idProject\": \"" + PID + "\", \"idBranchstream\": \"" + myBSId + "\", \"idBranchitem\": \"" + myBIId + "\", \"offset\": \"0\", \"email\": \"" + myEmail + "\", \"token\": \"" + myToken + "\", \"offset\": \"0\"}]";
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        nameValuePairs.add(new BasicNameValuePair("params", jsonStr));
        MLog.log("Branch API=" + maskToken(jsonStr));

        try {
            // The request and error handling mirror the other methods. A failure leaves
            // responseString null and the stored branch rows untouched.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(httppost);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            response.getEntity().writeTo(out);
            out.close();
            responseString = out.toString();
            MLog.log("Branch API=" + responseString);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        httpclient.getConnectionManager().shutdown();
        if (responseString != null) {
            try {
                JSONObject jsonObj = new JSONObject(responseString);
                // A result other than success leaves the stored branch rows as they are.
                if (jsonObj.getString("result").equals("success")) {
                    String valueStr = jsonObj.getString("value");
                    // The value is a JSON array carried as a string and is parsed a second time,
                    // as in processStreams.
                    JSONArray jsonArr = new JSONArray(valueStr);
                    // Parse the JSON Array containing all streams
                    for (int i = 0; i < jsonArr.length(); i++) {
                        jsonObj = jsonArr.getJSONObject(i);

                        // Only an element with a mybranch object is used. If several elements have
                        // one, each replaces the pair in turn and the last one wins.
                        if (jsonObj.has("mybranch")) {
                            //---------------------------mybranch
                            JSONObject jsonObjMem = jsonObj.getJSONObject("mybranch");
                            // All four fields are read before anything is deleted. A missing field
                            // throws JSONException and keeps the old branch rows.
                            String idBranchstream = jsonObjMem.getString("idBranchstream");
                            String idBranchitem = jsonObjMem.getString("idBranchitem");
                            String nameStream = jsonObjMem.getString("nameStream");
                            String nameItem = jsonObjMem.getString("nameItem");
                            MLog.log("Branchstream stream = " + nameStream);
                            MLog.log("Branchstream item = " + nameItem);
                            HashMap<String, String> mapCity = new HashMap<String, String>();
                            HashMap<String, String> mapBranch = new HashMap<String, String>();

                            mapCity.put(DB_COL_TYPE, DB_RECORD_TYPE_BRANCHSTREAM);
                            mapBranch.put(DB_COL_TYPE, DB_RECORD_TYPE_BRANCHITEM);
                            if (dbC.isOpen()) {
                                dbC.isAvailable();
                                // Deleting by type alone removes every branch-stream and
                                // branch-item row, so populateBranch's first-row read afterwards
                                // finds exactly the new pair.
                                dbC.deleteRecord(mapCity);
                                dbC.deleteRecord(mapBranch);
                            }
                            mapCity = new HashMap<String, String>();
                            mapBranch = new HashMap<String, String>();

                            // The server id stored here is what populateBranch later reads back as
                            // myBSId; the name is kept for display.
                            mapCity.put(DB_COL_TYPE, DB_RECORD_TYPE_BRANCHSTREAM);
                            mapCity.put(DB_COL_NAME, nameStream);
                            mapCity.put(DB_COL_SRV_ID, idBranchstream);

                            // The branch item row likewise provides myBIId on the next
                            // populateBranch.
                            mapBranch.put(DB_COL_TYPE, DB_RECORD_TYPE_BRANCHITEM);
                            mapBranch.put(DB_COL_NAME, nameItem);
                            mapBranch.put(DB_COL_SRV_ID, idBranchitem);
                            if (dbC.isOpen()) {
                                dbC.isAvailable();
                                dbC.insertRecord(mapCity);
                                dbC.insertRecord(mapBranch);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /*..........................Processing Default Branch................................*/
    void processDefaultBranch() {
        // Downloads a default branch only when no branch item id is known. Null or empty triggers
        // downloadDefaultBranch, and any non-empty id skips it; myBSId is not tested. Example:
        // populateBranch found no rows, so myBIId is null and the download runs, while a stored id
        // of 12 skips it.
        if (myBIId != null) {
            //have ids
            if (myBIId.length() <= 0) {
                downloadDefaultBranch();
            }
        } else {
            downloadDefaultBranch();
        }
    }

    /*..........................Processing Notifications................................*/
    void processNotifications() {
        // Downloads recent items from API_NOTIFICATIONS and compares each with what the database
        // already holds. Any item not yet stored gets an alert row of a notification type. Only
        // alert rows are written. run() calls this before processStreams, so the comparison sees
        // the rows from the previous download.
        String responseString = null;
        HttpParams httpParameters = new BasicHttpParams();
        int timeoutConnection = CONN_TIMEOUT;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = SOCK_TIMEOUT;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        HttpClient httpclient = new DefaultHttpClient(httpParameters);
        HttpPost httppost = new HttpPost(API_NOTIFICATIONS);
        // The same body shape as the stream request, sent with the branch ids current after the
        // default-branch step.
        String jsonStr = "[{\"idProject\": \"" + PID + "\", \"idBranchstream\": \"" + myBSId + "\", \"idBranchitem\": \"" + myBIId + "\", \"offset\": \"0\", \"email\": \"" + myEmail + "\", \"token\": \"" + myToken + "\", \"offset\": \"0\"}]";
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        nameValuePairs.add(new BasicNameValuePair("params", jsonStr));
        MLog.log("Notification API=" + maskToken(jsonStr));

        // Request and error handling as in the other methods; on failure no alerts are written.
        try {
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(httppost);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            response.getEntity().writeTo(out);
            out.close();
            responseString = out.toString();
            MLog.log("Notifications result=" + responseString);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        httpclient.getConnectionManager().shutdown();
        if (responseString != null) {
            try {
                JSONObject jsonObj = new JSONObject(responseString);
                // Success and value-string handling match processStreams, but nothing is cleared
                // first.
                if (jsonObj.getString("result").equals("success")) {
                    String valueStr = jsonObj.getString("value");
                    JSONArray jsonArr = new JSONArray(valueStr);
                    // Parse the JSON Array containing all streams
                    for (int i = 0; i < jsonArr.length(); i++) {
                        jsonObj = jsonArr.getJSONObject(i);
                        // Message and notification streams share one path. The alert type chosen
                        // later repeats the same key test, so messagestreams takes priority when
                        // both are present.
                        if (jsonObj.has("messagestreams") || jsonObj.has("notificationstreams")) {
                            //--------------------------messagestreams,notificationstreams
                            MLog.log("NOTIF Messagestream inside");
                            JSONArray jsonArrStream = null;
                            if (jsonObj.has("messagestreams")) {
                                jsonArrStream = jsonObj.getJSONArray("messagestreams");
                            } else if (jsonObj.has("notificationstreams")) {
                                jsonArrStream = jsonObj.getJSONArray("notificationstreams");
                            }
                            for (int j = 0; j < jsonArrStream.length(); j++) {
                                JSONObject jsonObjStream = jsonArrStream.getJSONObject(j);
                                // Here items is a single object per stream entry, not an array as
                                // in processStreams. Its inner items object holds the one
                                // downloaded item's fields.
                                JSONObject jsonObjItems = jsonObjStream.getJSONObject("items");

                                jsonObjStream = jsonObjStream.getJSONObject("stream");
                                String idStream = jsonObjStream.getString("idProductstreamContainer");
                                String streamName = jsonObjStream.getString("name");
                                String streamType = jsonObjStream.getString("type");
                                MLog.log("NOTIF Messagestream Streamname = " + streamName);
                                MLog.log("NOTIF Messagestream ID Stream = " + idStream);
                                MLog.log("NOTIF Messagestream Streamtype = " + streamType);
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put(DB_COL_TYPE, streamType);
                                // The local stream is found by the type and server id columns that
                                // processStreams wrote for the stream.
                                map.put(DB_COL_SRV_ID, idStream);
                                String _idStream = null;
                                if (dbC.isOpen()) {
                                    dbC.isAvailable();
                                    _idStream = dbC.retrieveId(map);
                                }
                                MLog.log("NOTIF Messagestream DB Stream ID = " + _idStream);
                                //------ Get all existing records for _idStream------------------------------------
                                HashMap<String, String> map1 = new HashMap<String, String>();
                                map1.put(DB_COL_TYPE, DB_RECORD_TYPE_ITEM);
                                map1.put(DB_COL_FOREIGN_KEY, _idStream);
                                // Starts as an empty list so size() works when the database is
                                // closed. In that case no alert is written either, since the
                                // insert below has the same guard.
                                ArrayList<HashMap<String, String>> existingRecords = new ArrayList<HashMap<String, String>>();
                                if (dbC.isOpen()) {
                                    dbC.isAvailable();
                                    existingRecords = dbC.retrieveRecords(map1);
                                }
                                MLog.log("NOTIF Messagestream Existing records = " + existingRecords.size());
                                //------------------------------------Get downloaded list------------
                                JSONObject jsonObjItemsItems = jsonObjItems.getJSONObject("items");
                                // Only the id and title of the downloaded item are used; the id is
                                // what the scan below compares.
                                String idSrvProductitems = jsonObjItemsItems.getString("idProductitems");
                                String title = jsonObjItemsItems.getString("title");
                                MLog.log("NOTIF Messagestream Downloaded item _id = " + idSrvProductitems);
                                //------------------Check for idSrvProductitems in all existingRecords
                                boolean FOUND_FLAG = false;
                                // Scans every stored item of the stream. The flag is set on any
                                // match and the loop does not stop early. Example: stored ids 101
                                // and 102 with downloaded id 103 leave the flag false and produce
                                // an alert, while downloaded id 102 produces none.
                                for (int l = 0; l < existingRecords.size(); l++) {
                                    map = existingRecords.get(l);
                                    String idSrv = map.get(DB_COL_SRV_ID);
                                    MLog.log("NOTIF Messagestream Checking " + idSrvProductitems + " with " + idSrv);
                                    // equals is called on the stored value, so each stored item
                                    // row is expected to have a server id.
                                    if (idSrv.equals(idSrvProductitems)) {
                                        FOUND_FLAG = true;
                                    }
                                }
                                if (FOUND_FLAG == false) {
                                    //id does not exist. New push notification
                                    map = new HashMap<String, String>();
                                    if (jsonObj.has("messagestreams")) {
                                        map.put(DB_COL_TYPE, DB_RECORD_TYPE_MESSAGESTREAM_NOTIFICATION_ALERT);
                                    } else if (jsonObj.has("notificationstreams")) {
                                        map.put(DB_COL_TYPE, DB_RECORD_TYPE_NOTIFICATIONSTREAM_NOTIFICATION_ALERT);
                                    }
                                    // The alert stores the stream's server id, not the item's,
                                    // together with the item title and the stream type as its
                                    // subtitle.
                                    map.put(DB_COL_SRV_ID, idStream);
                                    map.put(DB_COL_TITLE, title);
                                    map.put(DB_COL_SUB, streamType);
                                    if (dbC.isOpen()) {
                                        dbC.isAvailable();
                                        dbC.insertRecord(map);
                                        MLog.log("NOTIF Messagestream Inserting Notification " + title);
                                    }
                                }
                            }//messagestreams and notifications streams for loop

                        } else if (jsonObj.has("branchinboxmessages")) {
                            //--------------------branchinboxmessages
                            MLog.log("Notifications branchinboxmessages");
                            // Branch inbox notifications: each message names its inbox stream and
                            // inbox item, and its nested items.items object carries the message id
                            // and title.
                            JSONArray jsonArrMessages = jsonObj.getJSONArray("branchinboxmessages");

                            for (int k = 0; k < jsonArrMessages.length(); k++) {
                                JSONObject jsonObjMessage = (JSONObject) jsonArrMessages.get(k);
                                String idStream = jsonObjMessage.getString("idInboxstream");
                                String idItem = jsonObjMessage.getString("idInboxitem");
                                JSONObject jsonObjItems = jsonObjMessage.getJSONObject("items");
                                JSONObject jsonObjItemsItems = jsonObjItems.getJSONObject("items");
                                String idSrvProductitems = jsonObjItemsItems.getString("idBranchinboxmessages");
                                String title = jsonObjItemsItems.getString("title");
                                MLog.log("Notification Branch Messages idSrvProductitems=" + idSrvProductitems);
                                //-----------------------Get existing message from database with the same inbox stream and idBranchinboxmessages
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put(DB_COL_TYPE, DB_STREAM_TYPE_BRANCHINBOXMESSAGE);
                                map.put(DB_COL_BRANCHINBOXSTREAM_ID, idStream);
                                map.put(DB_COL_BRANCHINBOXITEM_ID, idItem);
                                ArrayList<HashMap<String, String>> existingRecords = new ArrayList<HashMap<String, String>>();
                                if (dbC.isOpen()) {
                                    dbC.isAvailable();
                                    existingRecords = dbC.retrieveRecords(map);
                                }
                                // With no stored message for this stream and item pair, the
                                // download is new and an alert is written straight away.
                                if (existingRecords.size() == 0) {
                                    //------------------Message with the same inbox stream and item does not exist
                                    //Add notification
                                    map = new HashMap<String, String>();
                                    map.put(DB_COL_TYPE, DB_RECORD_TYPE_BRANCHINBOXMESSAGE_NOTIFICATION_ALERT);
                                    map.put(DB_COL_BRANCHINBOXSTREAM_ID, idStream);
                                    map.put(DB_COL_BRANCHINBOXITEM_ID, idItem);
                                    map.put(DB_COL_SRV_ID, idSrvProductitems);
                                    if (dbC.isOpen()) {
                                        dbC.isAvailable();
                                        // The same map goes to deleteRecord and then to
                                        // insertRecord, so an alert that deleteRecord matches with
                                        // these columns is replaced, not repeated, when the same
                                        // message is seen on a later run.
                                        dbC.deleteRecord(map);
                                        dbC.insertRecord(map);
                                        MLog.log("Inserting Notification");
                                    }
                                } else {
                                    //--------------If found an existing record check for it with the fetched idBranchinboxmessages
                                    boolean FOUND_FLAG = false;
                                    // Otherwise the alert is written only if no stored message for
                                    // the pair has the downloaded id. Example: stored ids 7 and 8
                                    // with downloaded id 9 give an alert, and downloaded id 8
                                    // gives none. The alert written is identical to the one in the
                                    // empty case.
                                    for (int m = 0; m < existingRecords.size(); m++) {
                                        map = existingRecords.get(m);
                                        String idSrv = map.get(DB_COL_SRV_ID);
                                        MLog.log("Checking " + idSrvProductitems + " with " + idSrv);
                                        if (idSrv.equals(idSrvProductitems)) {
                                            FOUND_FLAG = true;
                                        }
                                    }
                                    if (FOUND_FLAG == false) {
                                        //Add notification
                                        map = new HashMap<String, String>();
                                        map.put(DB_COL_TYPE, DB_RECORD_TYPE_BRANCHINBOXMESSAGE_NOTIFICATION_ALERT);
                                        map.put(DB_COL_BRANCHINBOXSTREAM_ID, idStream);
                                        map.put(DB_COL_BRANCHINBOXITEM_ID, idItem);
                                        map.put(DB_COL_SRV_ID, idSrvProductitems);
                                        if (dbC.isOpen()) {
                                            dbC.isAvailable();
                                            dbC.deleteRecord(map);
                                            dbC.insertRecord(map);
                                            MLog.log("Inserting Notification");
                                        }
                                    }//if match fails
                                }//if message is not empty for stream and id
                            }//messages for loop
                        } else if (jsonObj.has("memberinboxmessages")) {
                            //--------------------memberinboxmessages
                            MLog.log("Notifications memberinboxmessages");
                            // Member inbox notifications mirror the branch inbox path, using the
                            // member columns, the member message type and idMemberinboxmessages as
                            // the id.
                            JSONArray jsonArrMessages = jsonObj.getJSONArray("memberinboxmessages");

                            for (int k = 0; k < jsonArrMessages.length(); k++) {
                                JSONObject jsonObjMessage = (JSONObject) jsonArrMessages.get(k);
                                String idStream = jsonObjMessage.getString("idInboxstream");
                                String idItem = jsonObjMessage.getString("idInboxitem");
                                JSONObject jsonObjItems = jsonObjMessage.getJSONObject("items");
                                JSONObject jsonObjItemsItems = jsonObjItems.getJSONObject("items");
                                String idSrvProductitems = jsonObjItemsItems.getString("idMemberinboxmessages");
                                String title = jsonObjItemsItems.getString("title");
                                MLog.log("Notification Member Messages idSrvProductitems=" + idSrvProductitems);
                                //-----------------------Get existing message from database with the same inbox stream and idMemberinboxmessages
                                HashMap<String, String> map = new HashMap<String, String>();
                                // The query matches the member message rows that processStreams
                                // stored with the message inbox stream and item ids.
                                map.put(DB_COL_TYPE, DB_STREAM_TYPE_MEMBERINBOXMESSAGE);
                                map.put(DB_COL_MEMBERINBOXSTREAM_ID, idStream);
                                map.put(DB_COL_MEMBERINBOXITEM_ID, idItem);
                                ArrayList<HashMap<String, String>> existingRecords = new ArrayList<HashMap<String, String>>();
                                if (dbC.isOpen()) {
                                    dbC.isAvailable();
                                    existingRecords = dbC.retrieveRecords(map);
                                }
                                // No stored member message for the pair means a new message, so an
                                // alert is written.
                                if (existingRecords.size() == 0) {
                                    //------------------Message with the same inbox stream and item does not exist
                                    //Add notification
                                    map = new HashMap<String, String>();
                                    map.put(DB_COL_TYPE, DB_RECORD_TYPE_MEMBERINBOXMESSAGE_NOTIFICATION_ALERT);
                                    map.put(DB_COL_MEMBERINBOXSTREAM_ID, idStream);
                                    map.put(DB_COL_MEMBERINBOXITEM_ID, idItem);
                                    map.put(DB_COL_SRV_ID, idSrvProductitems);
                                    if (dbC.isOpen()) {
                                        dbC.isAvailable();
                                        // Delete then insert with the same map, so a repeated run
                                        // replaces the matching alert rather than adding a second
                                        // one.
                                        dbC.deleteRecord(map);
                                        dbC.insertRecord(map);
                                        MLog.log("Inserting Member Notification");
                                    }
                                } else {
                                    //--------------If found an existing record check for it with the fetched idMemberinboxmessages
                                    boolean FOUND_FLAG = false;
                                    // Scan for the downloaded id among stored messages of the
                                    // pair. An alert is written only when none matches.
                                    for (int m = 0; m < existingRecords.size(); m++) {
                                        map = existingRecords.get(m);
                                        String idSrv = map.get(DB_COL_SRV_ID);
                                        MLog.log("Checking " + idSrvProductitems + " with " + idSrv);
                                        if (idSrv.equals(idSrvProductitems)) {
                                            FOUND_FLAG = true;
                                        }
                                    }
                                    if (FOUND_FLAG == false) {
                                        //Add notification
                                        map = new HashMap<String, String>();
                                        map.put(DB_COL_TYPE, DB_RECORD_TYPE_MEMBERINBOXMESSAGE_NOTIFICATION_ALERT);
                                        map.put(DB_COL_MEMBERINBOXSTREAM_ID, idStream);
                                        map.put(DB_COL_MEMBERINBOXITEM_ID, idItem);
                                        map.put(DB_COL_SRV_ID, idSrvProductitems);
                                        if (dbC.isOpen()) {
                                            dbC.isAvailable();
                                            dbC.deleteRecord(map);
                                            dbC.insertRecord(map);
                                            MLog.log("Inserting Member Notification");
                                        }
                                    }//if match fails
                                }//if message is not empty for stream and id
                            }//messages for loop
                        } //ifjsonObj.has("memberinboxmessages")
                    } //json array for loop
                    // Runs once after all elements have been handled, and only for a success
                    // reply.
                    if (dbC.isOpen()) {
                        dbC.isAvailable();
                        dbC.printRecords();
                    }
                }//if jsonObj.getString("result").equals("success")
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }//if (responseString != null)
    }//ProcessNotifications()

    /*............................Run............................*/
    @Override
    public void run() {
        // Thread.run with no Runnable target does nothing, so this call has no effect; the steps
        // below are the thread's work.
        super.run();
        // Gives this worker thread a Looper, which Android requires before a Handler can be
        // created on it. Looper.prepare throws if the thread already has one, so run() must
        // execute only once per thread.
        Looper.prepare();
        try {
            // Login runs first, so a rejected session is removed from preferences before content
            // is fetched. The fields still hold the old credentials for the later calls.
            processLogin();
            // Loads the stored branch ids, so processDefaultBranch can tell whether a branch
            // exists.
            populateBranch();
            processDefaultBranch();
            // Reloads after the default-branch download, so the next requests send the newly
            // stored ids.
            populateBranch();
            // Notifications run before processStreams clears and rewrites content, so downloaded
            // items are compared with the previous download's rows.
            processNotifications();
            // The ids are re-read after each later step, so they always match what the database
            // holds when that step finishes.
            populateBranch();
            processStreams();
            populateBranch();
        } catch (Exception e) {
            MLog.log("Exception");
        }
    }
}
