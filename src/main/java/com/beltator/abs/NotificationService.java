/*
 * Polls a notification API on a background thread, compares the items it returns with records in
 * the local database, stores each new one as a push-alert record and posts a system notification
 * for it. onStartCommand loads the user's email and token from shared preferences and the first
 * branchstream and branchitem server ids from the database into fields, then tells any earlier
 * poller to stop and starts a fresh CheckNotifications runnable. That runnable sleeps, then calls
 * processNotifications, which sends each inserted record to notifHandler; the handler then calls
 * showPublicNotification. The id, email and token fields are written in onStartCommand and read
 * later by the polling thread.
 */
package com.beltator.abs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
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

public class NotificationService extends Service {
	 /**
	  * Every alert uses this same id, so each new notification replaces the one already shown
	  * instead of adding another.
	  */
	 public static final int NOTIFICATION_ID = 0;
	 public ZonConApplication app;
	 DbConnection dbC;
	 NotificationManager mNotificationManager;
	 String previousNotifMsg = "";
	 /**
	  * Null when the database has no branchstream or branchitem record; string concatenation in
	  * processNotifications then sends the text null for them.
	  */
	 String myBSId = null;
	 String myBIId = null;
	 String myEmail =  null;
	 String myToken =  null;
	 
	 /**
	  * The current poller and its runnable; both are replaced on every start command, and the
	  * runnable's flag is the only way to stop the thread.
	  */
	 Thread checkNotifThread;
	 CheckNotifications checkNotifications;
	 
	 /**
	  * Created with the looper of the thread that constructs the service, so notifications are
	  * built there rather than on the polling thread that sends the messages.
	  */
	 public Handler notifHandler = new Handler() {

		 @Override
		 public void handleMessage(Message msg) {
			 // msg.obj is always one of the push-alert maps that processNotifications inserted
			 // into the database.
			 HashMap<String,String> map = (HashMap) msg.obj;
				
				
			 // All four push-alert types lead to the same notification; a map of any other type is
			 // ignored.
			 String type = map.get(MainActivity.DB_COL_TYPE);
		 	  
			 if(type.equals(MainActivity.DB_RECORD_TYPE_MESSAGESTREAM_PUSH_ALERT) ||
				type.equals(MainActivity.DB_RECORD_TYPE_NOTIFICATIONSTREAM_PUSH_ALERT)) {
				   showPublicNotification(msg);
			 } else if(type.equals(MainActivity.DB_RECORD_TYPE_BRANCHINBOXMESSAGE_PUSH_ALERT)) {
				   showPublicNotification(msg);
		 	  } else if(type.equals(MainActivity.DB_RECORD_TYPE_MEMBERINBOXMESSAGE_PUSH_ALERT)) {
				   showPublicNotification(msg);
		 	  }
		 }
	};
	
	
	 /**
	  * Reads from the private "MyPrefs" file and returns an empty string when no email has been
	  * stored.
	  */
	 public String getEmail() {
			SharedPreferences sharedPreferences = 
					
			        getSharedPreferences("MyPrefs",Context.MODE_PRIVATE);
			String email  = "";
			email = sharedPreferences.getString(MainActivity.EMAIL_KEY, "");
			return email;
		}
	 
	 /**
	  * Same lookup as getEmail, for the token key; returns an empty string when absent.
	  */
	 public String getToken() {
			SharedPreferences sharedPreferences = 
					
			        getSharedPreferences("MyPrefs",Context.MODE_PRIVATE);
			String token  = "";
			token = sharedPreferences.getString(MainActivity.TOKEN_KEY, "");
			return token;
		}
		
    /**
     * Returning null means the service can only be started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
    }
    
    @Override
    public	int onStartCommand(final Intent intent, int flags, int startId) {
        // The shared database connection comes from the application object, so the service only
        // works inside ZonConApplication.
        app = (ZonConApplication) getApplicationContext();
        dbC = app.conn;
        
        // Both lists stay null when the database is not open, which the check below treats as
        // having no ids.
        ArrayList<HashMap<String,String>> recordsBS = null;
        ArrayList<HashMap<String,String>> recordsBI = null;
        
        myEmail = getEmail();
        myToken = getToken();
        
        // Each query map filters only by record type, so any record of that type matches.
        HashMap<String,String> mapBS = new HashMap<String,String>();
		mapBS.put(MainActivity.DB_COL_TYPE,MainActivity.DB_RECORD_TYPE_BRANCHSTREAM);
		HashMap<String,String> mapBI = new HashMap<String,String>();
		mapBI.put(MainActivity.DB_COL_TYPE,MainActivity.DB_RECORD_TYPE_BRANCHITEM);
        // Every database call in this class is preceded by the same isOpen test and isAvailable
        // call.
        if(dbC.isOpen()) {
			dbC.isAvailable();
			recordsBS = dbC.retrieveRecords(mapBS);
			recordsBI = dbC.retrieveRecords(mapBI);
		};

	   // Only the first record of each type is used; when either list is missing or empty both ids
	   // are cleared, so a restart never keeps ids from a previous start.
	   if(recordsBS != null && recordsBI != null) {
			if(recordsBS.size() > 0 && recordsBI.size() > 0) {
				HashMap<String,String> map_bs = recordsBS.get(0);
				HashMap<String,String> map_bi = recordsBI.get(0);
				myBSId = map_bs.get(MainActivity.DB_COL_SRV_ID);
				myBIId = map_bi.get(MainActivity.DB_COL_SRV_ID);
			} else {
				myBSId = null;
				myBIId = null;
			}
		} else {
			myBSId = null;
			myBIId = null;
	   }
       
       // The token is masked in the log; the email and ids are written in clear.
       MLog.log("Push BS=" + myBSId + ",BI=" + myBIId + ",Email=" + myEmail + ",Token=***");

	// The old thread is neither interrupted nor joined; it leaves its loop only after its current
	// sleep and poll, so for a while two pollers can run together.
	if(checkNotifThread != null && 
		checkNotifThread.isAlive() &&
	   checkNotifications != null) {
		checkNotifications.RUN_FLAG = false;
	}
	// A new runnable is needed because the old one's flag has just been cleared; START_STICKY asks
	// the system to restart the service after it is killed.
	checkNotifications = new CheckNotifications();
	checkNotifications.RUN_FLAG = true;
	checkNotifThread = new Thread(checkNotifications);
	checkNotifThread.start();
	
	    return START_STICKY;
    }

    @Override
    public void onDestroy() {
    	// Only clears the flag; the thread ends the next time its loop checks it.
    	if(checkNotifications != null) {
    		checkNotifications.RUN_FLAG = false;
    	}
    }

    /**
     * Builds and posts a notification whose title is the alert's title and whose text names the
     * app, taken from the application's label resource.
     */
    public void showPublicNotification(Message msg) {
        HashMap<String,String> map = (HashMap<String,String>) msg.obj;
        String title = map.get(MainActivity.DB_COL_TITLE);
         
        int stringId = getApplicationContext().getApplicationInfo().labelRes;
    	String appName = getApplicationContext().getString(stringId);
    	
        mNotificationManager = (NotificationManager) this
        	.getSystemService(Context.NOTIFICATION_SERVICE);		
        
    	// The whole alert map rides along as the "new-message" extra, and CLEAR_TOP brings an
    	// existing SplashActivity to the top instead of stacking another.
    	Intent newIntent = new Intent(this,SplashActivity.class);
    	newIntent.putExtra("new-message", map);
    	newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

    	
    	// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
    	// extras, so, together with the fixed notification id, only the latest alert can be
    	// opened.
    	PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
    			newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	// DEFAULT_ALL turns on the default sound, vibration and lights; BigTextStyle shows a long
    	// title in full when expanded.
    	NotificationCompat.Builder mBuilder =
    	        new NotificationCompat.Builder(this)
    	        .setSmallIcon(R.drawable.ic_launcher)
    	        .setContentTitle(title)
    	        .setDefaults(Notification.DEFAULT_ALL)
              .setStyle(new NotificationCompat.BigTextStyle()
              .bigText(title))
              .setContentText("New updates for " + appName);

    	mBuilder.setContentIntent(contentIntent);
    	
    	mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    	
        // On top of the default notification sound, the default notification ringtone is also
        // played directly, if one exists.
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if(notification != null) {
        	Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
        	if(r != null) {
        		r.play();
        	}	
        }
    }
   
 /**
  * Runs on the polling thread: one POST per call, then for each returned item with notify set,
  * stores a push alert unless a matching local record or an identical alert already exists.
  */
 void processNotifications() {

		String jsonStr;
		
    		MLog.log("Processing push");
			Thread t = Thread.currentThread();
			t.getName();
			
	     	// A new client is made on each poll and its connection manager is shut down once the
	     	// response has been read.
	     	HttpClient httpclient = new DefaultHttpClient();
	    	HttpPost httppost = new HttpPost(MainActivity.API_NOTIFICATIONS);
	    	
	    	// The request body is a one-element JSON array built by concatenation from the project
	    	// id and the fields set in onStartCommand; values are inserted as they are.
	    	jsonStr = "[{\"idProject\": \"" + MainActivity.PID + "\", \"idBranchstream\": \"" + myBSId + "\", \"idBranchitem\": \"" + myBIId + "\", \"offset\": \"0\", \"email\": \"" + myEmail + "\", \"token\": \"" + myToken + "\", \"offset\": \"0\"}]";
	    
	    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
	    	// The JSON travels as a single form field named "params".
	    	nameValuePairs.add(new BasicNameValuePair("params", jsonStr));
	    	MLog.log("Push API=" + jsonStr.replace("\"token\": \"" + myToken + "\"", "\"token\": \"***\""));
	    	
			String responseString = null;
			// If any of these exceptions is thrown, responseString stays null and the parsing step
			// below is skipped for this poll.
			try {
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// The body is buffered in memory; toString decodes it with the platform default
				// charset.
				response.getEntity().writeTo(out);
				out.close();
				responseString = out.toString();
				MLog.log("Push result=" + responseString);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} catch (ClientProtocolException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			httpclient.getConnectionManager().shutdown();
		
			if(responseString != null) {
				try {
	
					jsonStr = responseString;
					JSONObject jsonObj = new JSONObject(jsonStr);
					JSONArray jsonArrStream = null;
					
					// Anything other than "success" ends the poll quietly; a missing "result" key
					// throws JSONException, caught at the end of the method.
					String result = jsonObj.getString("result");
					if(!result.equals("success")) {
						return;
					} 
					
					// "value" is read as text and parsed again as an array; each element is
					// handled according to which of four keys it holds.
					String valueStr = jsonObj.getString("value"); 
					JSONArray jsonArr = new JSONArray(valueStr);
					for(int i=0; i<jsonArr.length(); i++) {
					    jsonObj = jsonArr.getJSONObject(i);
					    // Elements with none of the four keys are skipped; when an element holds
					    // both stream keys, "messagestreams" wins.
					    if(jsonObj.has("messagestreams") || jsonObj.has("notificationstreams")) {
						    MLog.log("Inside Messagestream");
					    	if(jsonObj.has("messagestreams")) {
					    		jsonArrStream = jsonObj.getJSONArray("messagestreams");
					    	} else if(jsonObj.has("notificationstreams")) {
					    		jsonArrStream = jsonObj.getJSONArray("notificationstreams");
					    	}	
					    		
				    		// Each stream entry carries a "stream" object describing the stream
				    		// and an "items" object holding one item.
				    		for(int j=0; j<jsonArrStream.length(); j++) {
				    			
				    			JSONObject jsonObjStream = jsonArrStream.getJSONObject(j);
				    			JSONObject jsonObjItems = jsonObjStream.getJSONObject("items");
		
				    			jsonObjStream = jsonObjStream.getJSONObject("stream");
				    			String idStream = jsonObjStream.getString("idProductstreamContainer");
				    			// Single quotes are doubled, as inside SQL string literals, before
				    			// the values reach the database.
				    			String streamName = jsonObjStream.getString("name").replace("'", "''");
				    			String streamType = jsonObjStream.getString("type").replace("'", "''");
		
				    			/* check if notifications are allowed */
				        		ArrayList<HashMap<String,String>> recordsR = new ArrayList<HashMap<String,String>>();
				        		HashMap<String,String> mapR = new HashMap<String,String>();
				        		mapR.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ALLOW_NOTIFICATIONS);
				        		mapR.put(MainActivity.DB_COL_SRV_ID, idStream + "");
				        		if(dbC.isOpen()) {
				        			dbC.isAvailable();
				        			recordsR = dbC.retrieveRecords(mapR);
				        		}
				        		MLog.log("Push Messagestream records = " + recordsR.size());
		
				        		if(recordsR == null || recordsR.size() <= 0) {
				        		
					    			MLog.log("Messagestream Push Streamname = " + streamName);
					    			MLog.log("Messagestream Push ID Stream = " + idStream);
					    			MLog.log("Messagestream Push Streamtype = " + streamType);
							        
					    			// Finds the local row id of the stream from its type and
					    			// server id, then loads the stream's local items, which
					    			// reference that row id as their foreign key.
					    			HashMap<String, String> map = new HashMap<String, String>();
					    			map.put(MainActivity.DB_COL_TYPE, streamType);
									map.put(MainActivity.DB_COL_SRV_ID, idStream);	
									String _idStream = null;
									if(dbC.isOpen()) {
										dbC.isAvailable();
										_idStream = dbC.retrieveId(map);
									}
					    			MLog.log("Messagestream Push DB Stream ID = " + _idStream);
		
					    			HashMap<String, String> map1 = new HashMap<String, String>();
									map1.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ITEM);
									map1.put(MainActivity.DB_COL_FOREIGN_KEY, _idStream);
									
									ArrayList<HashMap<String, String>> existingRecords = new ArrayList<HashMap<String, String>>();
									if(dbC.isOpen()) {
										dbC.isAvailable();
										existingRecords = dbC.retrieveRecords(map1);
									}
			
						    		MLog.log("Messagestream Push Existing records = " + existingRecords.size());
					    			
					    			
					    			
					    			JSONObject jsonObjItemsItems = jsonObjItems.getJSONObject("items");
		
					    			String idSrvProductitems = jsonObjItemsItems.getString("idProductitems");
					    			
					    			
					    			String title = jsonObjItemsItems.getString("title").replace("'", "''");
					    			String notify = jsonObjItemsItems.getString("notify");
					    			
					    			// Any notify value containing the character 1, such as "1" or
					    			// "10", counts as a request to notify.
					    			if(notify.contains("1")) {
					    				
						    			MLog.log("Messagestream Push Downloaded item _id = " + idSrvProductitems);
					    			
						    			boolean FOUND_FLAG = false;
			
						    			/* check for new message arrival in local list */
						    			for(int l=0; l<existingRecords.size(); l++) {
						    				HashMap<String, String> map2 = existingRecords.get(l);
						    				String idSrv = map2.get(MainActivity.DB_COL_SRV_ID);
						    				MLog.log("Messagestream Checking " + idSrvProductitems + " with " + idSrv);
						    				if(idSrv.equals(idSrvProductitems)) {
						    					FOUND_FLAG = true;
						    				}
						    			}
						    			
						    			if(!FOUND_FLAG) {
						    				
						    				MLog.log("Messagestream not found!");
						    					/* inserting into table as push alert */	
					    					 HashMap<String, String> map2 = new HashMap<String, String>();
											 if(jsonObj.has("messagestreams")) {
												 map2.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_MESSAGESTREAM_PUSH_ALERT);
											 } else if(jsonObj.has("notificationstreams")) {
												 map2.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_NOTIFICATIONSTREAM_PUSH_ALERT);
											 }
											 map2.put(MainActivity.DB_COL_SRV_ID, idStream);
											 map2.put(MainActivity.DB_COL_TITLE, title);
											 map2.put(MainActivity.DB_COL_SUB, streamType);
		
												// existingRecords is reused here to look for an
												// identical alert already stored, so an alert saved
												// on an earlier poll is not inserted or shown again.
												if(dbC.isOpen()) {
													dbC.isAvailable();
													existingRecords = dbC.retrieveRecords(map2);
												}
												
												/* check if already inserted as new message */
												if(existingRecords.size() == 0) {
													if(dbC.isOpen()) {
														dbC.isAvailable();
														dbC.insertRecord(map2);
														MLog.log("Inserting Push " + title);
														// The map goes to the handler's queue and is not
														// touched again on this thread.
														Message msg = new Message();
														msg.obj = map2;
														notifHandler.sendMessage(msg);
												    }
												}
						    			}
					    			}
				        		} 
				    		}
					    } else if(jsonObj.has("branchinboxmessages")) {
						    // Inbox messages are identified by inbox stream and item ids, with the
						    // server message id taken from idBranchinboxmessages.
						    MLog.log("Branchinboxmessages inside");
							JSONArray jsonArrMessages = jsonObj.getJSONArray("branchinboxmessages");
							for(int k=0; k<jsonArrMessages.length(); k++) {
								
								JSONObject jsonObjMessage = (JSONObject) jsonArrMessages.get(k);
								String idStream = jsonObjMessage.getString("idInboxstream");
								String idItem = jsonObjMessage.getString("idInboxitem");
								
								JSONObject jsonObjItems = jsonObjMessage.getJSONObject("items");
								
								JSONObject jsonObjItemsItems = jsonObjItems.getJSONObject("items");
								String idSrvProductitems = jsonObjItemsItems.getString("idBranchinboxmessages");
								String title = jsonObjItemsItems.getString("title").replace("'", "''");
								String notify = jsonObjItemsItems.getString("notify");
								
								MLog.log("Branchinboxmessages Push recvd title=" + title);
								
								if(notify.contains("1")) {
									MLog.log("Branchinboxmessages Notification Branch Messages idSrvProductitems=" + idSrvProductitems);
									 HashMap<String, String> map = new HashMap<String, String>();
									 // Looks up local branch inbox messages for this stream and
									 // item pair.
									 map.put(MainActivity.DB_COL_TYPE, MainActivity.DB_STREAM_TYPE_BRANCHINBOXMESSAGE);
									 map.put(MainActivity.DB_COL_BRANCHINBOXSTREAM_ID, idStream);
									 map.put(MainActivity.DB_COL_BRANCHINBOXITEM_ID, idItem);
									 
									 ArrayList<HashMap<String,String>> existingRecords = new ArrayList<HashMap<String,String>>();
									 if(dbC.isOpen()) {
										dbC.isAvailable();
										existingRecords = dbC.retrieveRecords(map);
									 }
									 MLog.log("Branchinboxmessages existing records size = " + existingRecords.size());
									 // With local records, the message is new only if none has its
									 // server id; with none, it goes straight to the alert path,
									 // and both paths share the same duplicate-alert check.
									 if(existingRecords.size() > 0) {
										 /* check for new messages */
										 boolean FOUND_FLAG = false;
										 for(int l=0; l<existingRecords.size(); l++) {
											 HashMap<String, String> map1 = existingRecords.get(l);
											 String idSrv = map1.get(MainActivity.DB_COL_SRV_ID);
											 MLog.log("Branchinboxmessages Checking " + idSrvProductitems + " with " + idSrv);
											 if(idSrv.equals(idSrvProductitems)) {
												 FOUND_FLAG = true;
											 }
										 }
										 if(!FOUND_FLAG) {
											 /* inserting into table as push alert */	
											 HashMap<String, String> map1 = new HashMap<String, String>();
											 map1.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_BRANCHINBOXMESSAGE_PUSH_ALERT);
											 map1.put(MainActivity.DB_COL_TITLE, title);
											 map1.put(MainActivity.DB_COL_BRANCHINBOXSTREAM_ID, idStream);
											 map1.put(MainActivity.DB_COL_BRANCHINBOXITEM_ID, idItem);
											 map1.put(MainActivity.DB_COL_SRV_ID, idSrvProductitems);
											 
											 if(dbC.isOpen()) {
												 dbC.isAvailable();
												 existingRecords = dbC.retrieveRecords(map1);
											 }
											 /* check if already inserted as new message */
											 if(existingRecords.size() == 0) {
												 if(dbC.isOpen()) {
													 dbC.isAvailable();
													 dbC.insertRecord(map1);
													 MLog.log("Inserting Push " + title);
													 Message msg = new Message();
													 msg.obj = map1;
													 notifHandler.sendMessage(msg);
												 }
											 } 
										 }
									 } else {
										 /* if no record found */
										 HashMap<String, String> map1 = new HashMap<String, String>();
										 map1.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_BRANCHINBOXMESSAGE_PUSH_ALERT);
										 map1.put(MainActivity.DB_COL_TITLE, title);
										 map1.put(MainActivity.DB_COL_BRANCHINBOXSTREAM_ID, idStream);
										 map1.put(MainActivity.DB_COL_BRANCHINBOXITEM_ID, idItem);
										 map1.put(MainActivity.DB_COL_SRV_ID, idSrvProductitems);
										 
										 if(dbC.isOpen()) {
											 dbC.isAvailable();
											 existingRecords = dbC.retrieveRecords(map1);
										 }
										 /* check if already inserted as new message */
										 if(existingRecords.size() == 0) {
											 if(dbC.isOpen()) {
												 dbC.isAvailable();
												 dbC.insertRecord(map1);
												 MLog.log("Inserting Push " + title);
												 Message msg = new Message();
												 msg.obj = map1;
												 notifHandler.sendMessage(msg);
											 }
										 }
									 }
								}
							}
					    } else if(jsonObj.has("memberinboxmessages")) {
						    // Mirrors the branch inbox case using the member inbox columns, types
						    // and the idMemberinboxmessages id.
						    MLog.log("Push memberinboxmessages");
							JSONArray jsonArrMessages = jsonObj.getJSONArray("memberinboxmessages");
							for(int k=0; k<jsonArrMessages.length(); k++) {
								
								JSONObject jsonObjMessage = (JSONObject) jsonArrMessages.get(k);
								String idStream = jsonObjMessage.getString("idInboxstream");
								String idItem = jsonObjMessage.getString("idInboxitem");
								
								JSONObject jsonObjItems = jsonObjMessage.getJSONObject("items");
								
								JSONObject jsonObjItemsItems = jsonObjItems.getJSONObject("items");
								String idSrvProductitems = jsonObjItemsItems.getString("idMemberinboxmessages");
								String title = jsonObjItemsItems.getString("title").replace("'", "''");
								String notify = jsonObjItemsItems.getString("notify");
								
								MLog.log("Push memberinboxmessages recvd title=" + title);
								
								if(notify.contains("1")) {
									MLog.log("Push Member Messages idSrvProductitems=" + idSrvProductitems);
									 HashMap<String, String> map = new HashMap<String, String>();
									 map.put(MainActivity.DB_COL_TYPE, MainActivity.DB_STREAM_TYPE_MEMBERINBOXMESSAGE);
									 map.put(MainActivity.DB_COL_MEMBERINBOXSTREAM_ID, idStream);
									 map.put(MainActivity.DB_COL_MEMBERINBOXITEM_ID,idItem);
									 
									 ArrayList<HashMap<String,String>> existingRecords = new ArrayList<HashMap<String,String>>();
									 if(dbC.isOpen()) {
										 dbC.isAvailable();
										 existingRecords = dbC.retrieveRecords(map);
									 }
									 // As for branch inbox messages: a message is new only if no
									 // local record has its server id, or if there are no local
									 // records at all.
									 if(existingRecords.size() > 0) {
										 /* check for new messages */
										 boolean FOUND_FLAG = false;
										 for(int l=0; l<existingRecords.size(); l++) {
											 HashMap<String, String> map1 = existingRecords.get(l);
											 String idSrv = map1.get(MainActivity.DB_COL_SRV_ID);
											 MLog.log("Checking " + idSrvProductitems + " with " + idSrv);
											 if(idSrv.equals(idSrvProductitems)) {
												 FOUND_FLAG = true;
											 }
										 }
										 if(!FOUND_FLAG) {
											 /* inserting into table as push alert */	
											 HashMap<String, String> map1 = new HashMap<String, String>();
											 map1.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_MEMBERINBOXMESSAGE_PUSH_ALERT);
											 map1.put(MainActivity.DB_COL_TITLE, title);
											 map1.put(MainActivity.DB_COL_MEMBERINBOXSTREAM_ID, idStream);
											 map1.put(MainActivity.DB_COL_MEMBERINBOXITEM_ID, idItem);
											 map1.put(MainActivity.DB_COL_SRV_ID, idSrvProductitems);
											 
											 if(dbC.isOpen()) {
												 dbC.isAvailable();
												 existingRecords = dbC.retrieveRecords(map1);
											 }
											 /* check if already inserted as new message */
											 if(existingRecords.size() == 0) {
												 if(dbC.isOpen()) {
													 dbC.isAvailable();
													 dbC.insertRecord(map1);
													 MLog.log("Inserting Push " + title);
													 Message msg = new Message();
													 msg.obj = map1;
													 notifHandler.sendMessage(msg);
												 }
											 } 
										 }
									 } else {
										 /* if no record found */
										 HashMap<String, String> map1 = new HashMap<String, String>();
										 map1.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_MEMBERINBOXMESSAGE_PUSH_ALERT);
										 map1.put(MainActivity.DB_COL_TITLE, title);
										 map1.put(MainActivity.DB_COL_MEMBERINBOXSTREAM_ID, idStream);
										 map1.put(MainActivity.DB_COL_MEMBERINBOXITEM_ID, idItem);
										 map1.put(MainActivity.DB_COL_SRV_ID, idSrvProductitems);
										 
										 if(dbC.isOpen()) {
											 dbC.isAvailable();
											 existingRecords = dbC.retrieveRecords(map1);
										 }
										 /* check if already inserted as new message */
										 if(existingRecords.size() == 0) {
											 if(dbC.isOpen()) {
												 dbC.isAvailable();
												 dbC.insertRecord(map1);
												 MLog.log("Inserting Push " + title);
												 Message msg = new Message();
												 msg.obj = map1;
												 notifHandler.sendMessage(msg);
											 }
										 }
									 }
								}
							}
					    } 
					}
				} catch (JSONException e) {
					// A JSONException anywhere stops handling the rest of the response; alerts
					// already inserted and sent stay in place.
					e.printStackTrace();
				}
				
			}
       	
		}	
	
	/**
	 * Polling loop run on checkNotifThread; its flag is set and cleared by onStartCommand and
	 * onDestroy.
	 */
	private class CheckNotifications implements Runnable {

		  /**
		   * Volatile so that a flag change made by the service is seen by the polling thread.
		   */
		  public volatile Boolean RUN_FLAG = false;

		  @Override
		  public void run() {
			  
			  // The flag is checked only before each sleep, so the first poll comes one sleep
			  // interval after start, and clearing the flag during a sleep still allows one more
			  // poll.
			  while(RUN_FLAG) {
				  
				  /* wait between polls */
				  try {
					Thread.sleep(MainActivity.NOTIF_SLEEP_TIME);
				} catch (InterruptedException e) {
					// An interrupt is only logged; the loop goes on and polls at once.
					e.printStackTrace();
				}
				  
				  processNotifications();
			  }
			  
		  }
	}
}
