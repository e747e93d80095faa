/*
 * Uploads locally counted analytics on a background thread. run reads stream views, item views and
 * item shares from the shared DbConnection and builds one JSON array string by hand. It POSTs that
 * string to MainActivity.API_SYNC_ANALYTICS only if at least one record was found. When the server
 * answers with result "success", it deletes the stored records of all three types, so each count
 * is sent once; on any failure they stay for a later run.
 */
package com.beltator.abs;

import android.os.Looper;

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
import org.json.JSONException;
import org.json.JSONObject;

public class ThreadUploadAnalytics extends Thread 
{
	DbConnection dbC;
	String myEmail;
	
	/**
	 * The connection is shared with the caller and is used from this thread, both to read and to
	 * delete records.
	 */
	public ThreadUploadAnalytics(DbConnection dbC, String email)
	{
		 super();
		 this.dbC = dbC;
		 this.myEmail = email;
	}
	
	public void run()
	{
		super.run();
		
		MLog.log("Starting Analytics thread.. ");
        Looper.prepare();
		    
	    // A fresh client is made for each run and shut down once the request is done.
	    HttpClient httpclient = new DefaultHttpClient();
	    HttpPost httppost = new HttpPost(MainActivity.API_SYNC_ANALYTICS);
	    
	    // Opens the array, its single object and the records list; the line after the three blocks
	    // appends "]}]" to close them. With no records the string ends up as ...,"records": []}]
	    // but is never sent.
	    String jsonStr = "[{\"idProject\": \""+ MainActivity.PID +"\", \"email\": \""+ myEmail  +  "\", \"records\": [";
			    
			    // Begin with Stream Views
				Boolean foundStreamViewsFlag = false;
					HashMap<String, String> paramsSyncD;
				    paramsSyncD = new HashMap<String, String>();
				    paramsSyncD.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_STREAM_VIEWS);
				    
				    // If the connection is closed, this category is skipped and its flag stays
				    // false, so nothing of it is sent or later treated as found.
				    if(dbC.isOpen())
				    {
				    	dbC.isAvailable();
						     ArrayList<HashMap<String, String>> listSyncDet = new ArrayList<HashMap<String, String>>();
						     listSyncDet = dbC.retrieveRecords(paramsSyncD);
						     
						     
						     if(!listSyncDet.isEmpty())
							 {
							   foundStreamViewsFlag = true;
							   for (int i=0;i<listSyncDet.size();i++)
							   {
								  HashMap<String, String> ele = listSyncDet.get(i);
								  String idStream = ele.get(MainActivity.DB_COL_SRV_ID);
								  String count = ele.get(MainActivity.DB_COL_SIZE);
								  // Only the last element gets no trailing ", ", which keeps the
								  // list valid; two rows give {...}, {...}.
								  if(i == listSyncDet.size() - 1)
								  {
									  // Last one
									  jsonStr = jsonStr + "{\"type\": \""+ MainActivity.ANALYTICS_TYPE_STREAMVIEWS +"\", \"idStream\": \""+ idStream  +  "\", \"count\": \""+ count  +  "\"}";

								  }else
								  {
									  jsonStr = jsonStr + "{\"type\": \""+ MainActivity.ANALYTICS_TYPE_STREAMVIEWS +"\", \"idStream\": \""+ idStream  +  "\", \"count\": \""+ count  +  "\"}, ";
								  }
							   }
							 }
				    }
				    
			    
			    // Now Item Views
				Boolean foundItemViewsFlag = false;
				HashMap<String, String> paramsSyncD1;
			    paramsSyncD1 = new HashMap<String, String>();
			    paramsSyncD1.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ITEM_VIEWS);
			    
			    if(dbC.isOpen())
			    {
			    	dbC.isAvailable();
					     ArrayList<HashMap<String, String>> listSyncDet1 = new ArrayList<HashMap<String, String>>();
					     listSyncDet1 = dbC.retrieveRecords(paramsSyncD1);
					     
					     
					     if(!listSyncDet1.isEmpty())
						 {
					    	foundItemViewsFlag = true;
					    	// A comma between categories is needed only when an earlier block
					    	// already wrote elements; with stream views and item views present the
					    	// output is {sv}, {iv}.
					    	if(foundStreamViewsFlag)
							   {
								  jsonStr = jsonStr + ", ";
							   }
						   for (int i=0;i<listSyncDet1.size();i++)
						   {
							  HashMap<String, String> ele = listSyncDet1.get(i);
							  String idItem = ele.get(MainActivity.DB_COL_CART_ITEM_SRV_ID);
							  String idStream = ele.get(MainActivity.DB_COL_CART_ITEM_STREAM_SRV_ID);
							  String count = ele.get(MainActivity.DB_COL_SIZE);
							  if(i == listSyncDet1.size() - 1)
							  {
								  // Last one
								  jsonStr = jsonStr 
										  + 
										  "{\"type\": \""+ MainActivity.ANALYTICS_TYPE_ITEMVIEWS +"\", \"idStream\": \""+ idStream  +  "\", \"idItem\": \""+ idItem  +  "\", \"count\": \""+ count  +  "\"}";

							  }else
							  {
								  jsonStr = jsonStr 
										  + 
										  "{\"type\": \""+ MainActivity.ANALYTICS_TYPE_ITEMVIEWS +"\", \"idStream\": \""+ idStream  +  "\", \"idItem\": \""+ idItem  +  "\", \"count\": \""+ count  +  "\"}, ";
							  }
						   }
						 }
			    }
			    
			    
			    // Now Item Shares
				Boolean foundItemSharesFlag = false;
				HashMap<String, String> paramsSyncD2;
			    paramsSyncD2 = new HashMap<String, String>();
			    paramsSyncD2.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ITEM_SHARES);
			    
			    if(dbC.isOpen())
			    {
			    	dbC.isAvailable();
					     ArrayList<HashMap<String, String>> listSyncDet2 = new ArrayList<HashMap<String, String>>();
					     listSyncDet2 = dbC.retrieveRecords(paramsSyncD2);
					     
					     
					     if(!listSyncDet2.isEmpty())
						 {
					    	foundItemSharesFlag = true;
					    	// Shares come last, so they need a leading comma if either earlier
					    	// category wrote anything.
					    	if(foundItemViewsFlag || foundStreamViewsFlag)
							   {
								  jsonStr = jsonStr + ", ";
							   }
						   for (int i=0;i<listSyncDet2.size();i++)
						   {
							  HashMap<String, String> ele = listSyncDet2.get(i);
							  String idItem = ele.get(MainActivity.DB_COL_CART_ITEM_SRV_ID);
							  String idStream = ele.get(MainActivity.DB_COL_CART_ITEM_STREAM_SRV_ID);
							  String count = ele.get(MainActivity.DB_COL_SIZE);
							  if(i == listSyncDet2.size() - 1)
							  {
								  // Last one
								  jsonStr = jsonStr 
										  + 
										  "{\"type\": \""+ MainActivity.ANALYTICS_TYPE_ITEMSHARES +"\", \"idStream\": \""+ idStream  +  "\", \"idItem\": \""+ idItem  +  "\", \"count\": \""+ count  +  "\"}";

							  }else
							  {
								  jsonStr = jsonStr 
										  + 
										  "{\"type\": \""+ MainActivity.ANALYTICS_TYPE_ITEMSHARES +"\", \"idStream\": \""+ idStream  +  "\", \"idItem\": \""+ idItem  +  "\", \"count\": \""+ count  +  "\"}, ";
							  }
						   }
						 }
			    }
			    
			    jsonStr = jsonStr + "]}]";
				
			    // Make call through httppost now if at least one of any of the above three parameters is true
			    // foundItemViewsFlag or foundItemSharesFlag or foundStreamViewsFlag
			    
			    
			    if(foundItemSharesFlag || foundItemViewsFlag || foundStreamViewsFlag)
			    {
				    HttpResponse httpresponse = null;
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                    // The whole JSON text travels as a single URL-encoded form field named
                    // "params".
                    nameValuePairs.add(new BasicNameValuePair("params", jsonStr));
                    String responseString = null;
                    
                    MLog.log("ANALYTICS ADD STREAM VIEWS API=" + jsonStr);
                    
					try {
						httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					
						httpresponse = httpclient.execute(httppost);
							
						ByteArrayOutputStream out = new ByteArrayOutputStream();
			            // The whole response body is buffered into memory before it is turned into
			            // a string.
			            httpresponse.getEntity().writeTo(out);
			            out.close();
			            responseString = out.toString();
					    MLog.log("ANALYTICS =" + responseString);
					} catch (UnsupportedEncodingException e) 
					{
						e.printStackTrace();
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// The catch blocks do not return, so shutdown runs after both success and
					// failure. On failure responseString is still null, and the cleanup below is
					// skipped.
					httpclient.getConnectionManager().shutdown();
					
					if(responseString != null)
					{
						jsonStr = responseString;
						
						try {
							// A body that is not JSON, or has no "result" key, throws
							// JSONException; it is caught and the local records are kept.
							JSONObject mainObject = new JSONObject(jsonStr);
							if (mainObject.getString("result").equals("success"))
							{
								// Clean up local db. Remove Stream Views 
								HashMap<String, String> params1 ;
							    params1 = new HashMap<String, String>();
							    // params1 is reused across the three deletes. Each put replaces
							    // the type key, so each delete targets exactly one record type.
							    // The match is on the type column alone, not on the rows read
							    // earlier.
							    params1.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_STREAM_VIEWS);
							    if(dbC.isOpen())
							    {
							    	dbC.isAvailable();
									     dbC.deleteRecord(params1);
							    }
							    
							    // Remove Item Views aka Cart Items
							    params1.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ITEM_VIEWS);
							    if(dbC.isOpen())
							    {
							    	dbC.isAvailable();
									     dbC.deleteRecord(params1);
							    }

							    // Remove Item Shares
							    params1.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ITEM_SHARES);
							    if(dbC.isOpen())
							    {
							    	dbC.isAvailable();
									     dbC.deleteRecord(params1);
							    }
							}
						}
						catch(JSONException e) { e.printStackTrace(); }

					}
		    	
			    }
		
	}
}
