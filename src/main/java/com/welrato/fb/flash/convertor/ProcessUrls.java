/*
 * Uploads the pending flash records for one mid and then asks the server to convert them, all on a
 * background thread. run builds an XML list of rows whose xmlstatus is 0 and posts it with
 * retries. On success it marks those rows sent, starts one RequestPutter thread per row whose
 * status is 0, and makes sure the shared StatusChecker is running. If the upload fails, nothing is
 * marked and no requests are sent.
 */
package com.welrato.fb.flash.convertor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ProcessUrls extends Thread{
	/**
	 * Shared by all instances so the static starter can reuse a checker that is still running.
	 */
	private static StatusChecker statusChecker=null;
	private String mid="";
	private DataProvider db=null;
	private Context context;
	public ProcessUrls(Context con,String id){
		this.mid=id;
		context=con;		
		db=new DataProvider(context);
	}
	public static void notifyXmlInfoInserted(Context con,String mid){
		
		new ProcessUrls(con,mid).start();
	}
	@Override
	public void run() {
		Cursor cur=db.getFlashInfo();
		String xmlData=createXml(cur);
		String[] fullUrl={Utility.URL + Utility.PAGE_FLASH,mid,xmlData};
		boolean flag=uploadXml(fullUrl);
		if(!flag){
			 cur.close();
			db.close();
			return;
		}
			updateXmlStatus();
		 // createXml left the cursor past its last row; requestForConversion rewinds it with
		 // moveToFirst before walking the rows again.
		 requestForConversion(cur);
			
			cur.close();
		db.close();
		ProcessUrls.startTheStatusChecker(context, mid);
		
	}
	 
	private void updateXmlStatus() {
		ContentValues values = new ContentValues();
		values.put("xmlstatus", 1);
		db.updateFlashInfo(values,"xmlstatus=0", null);
		
	}
	public static synchronized void startTheStatusChecker(Context con,String mid){
		// A checker that is still alive is kept as it is, even if it was started for another mid;
		// only a finished or absent one is replaced.
		if(statusChecker==null || !statusChecker.isAlive()){
		statusChecker= new StatusChecker(con,mid);
		statusChecker.start();
		}
	}
	private void requestForConversion(Cursor cur) {
		if(cur ==null || !cur.moveToFirst())return;
		while(!cur.isAfterLast()){
			if(cur.getString(cur.getColumnIndex("status")).equals("0")){
				String fId=cur.getString(cur.getColumnIndex("_id"));
				String[] fullurl={Utility.URL + Utility.PAGE_CONVERT_REQUEST,mid,fId};
				putRequest(fullurl);
			}
			cur.moveToNext();
		}
	}
	private void putRequest(String[] fullurl) {
		new RequestPutter(fullurl).start();
	}
	private class RequestPutter extends Thread{
		/**
		 * prm holds the page URL at index 0, the mid at 1 and the flash id at 2.
		 */
		String[] prm=null;
		RequestPutter(String[] url){
			prm=url;
		}
		@Override
		public void run() {			
			List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("mid",prm[1]));
			nameValuePairs.add(new BasicNameValuePair("flashid",prm[2]));
			String response=Http.http_Post(prm[0], nameValuePairs);
			// Any reply other than "Error" counts as accepted; the where clause moves only that
			// row, and only from status 0 to 1.
			if(!response.equalsIgnoreCase("Error")){
				ContentValues values = new ContentValues();
				values.put("status", 1);
				new DataProvider(context).updateFlashInfo(values, "status=0 and _id=?", new String[]{prm[2]});
			}
		
		}
	}
	private boolean uploadXml(String[] fullUrl) {
		List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("mid",fullUrl[1]));
		nameValuePairs.add(new BasicNameValuePair("content",fullUrl[2]));
		String response="";	
	
		byte count=0;
		// an empty response or one containing "1_success" ends the retries
		while(true){
		response=Http.http_Post(fullUrl[0], nameValuePairs);
		// Trace: a first reply without "1_success" sets count to 1 and sleeps 2s, a second sets it
		// to 2, and the third reply ends the loop, so at most three posts are made; an empty reply
		// ends it at once.
		if(response.length()<=0 || response.toLowerCase().indexOf("1_success")!=-1 || count>=2){break;}else{
			count+=1;
		try {
		this.sleep(2000);
		} catch (Exception e) {
		}
		}
		}
		// Only count 2 without "1_success" fails, so an empty reply on the first or second try
		// returns true.
		if(count==2 && response.toLowerCase().indexOf("1_success")==-1)return false;else return true;
	}
	private String createXml(Cursor cur) {		
		String xmlString = "<flashfiles>";
		if(cur ==null || !cur.moveToFirst())return xmlString+"</flashfiles>";
		 while(!cur.isAfterLast()){
			if(cur.getString(cur.getColumnIndex("xmlstatus")).equals("0")){
				xmlString += "<flash><width>" + Utility.getWidth(context)+ "</width>";
				xmlString += "<height>" + Utility.getHeight(context)+ "</height>";
				xmlString += "<flashid>" + cur.getString(cur.getColumnIndex("_id"))+ "</flashid>";
				// The URL is HTML-encoded so characters such as & and < keep the markup well
				// formed; width and height come from the current display.
				xmlString += "<url>" + TextUtils.htmlEncode(cur.getString(cur.getColumnIndex("fullurl")))+ "</url></flash>";
			}
			cur.moveToNext();
		}
		return xmlString + "</flashfiles>";
	}

}
