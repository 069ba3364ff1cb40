/*
 * Sends a download acknowledgement for one page URL on its own thread. It looks up the flashs row
 * whose fullurl equals the URI. It then posts this device's id as mid and the row's _id as flashid
 * to the acknowledgement page, ignoring the reply.
 */
package com.welrato.fb.flash.convertor;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SendAck extends Thread{
	private Context context;
	private String uri;
	public SendAck(Context context,String uri){
		this.context=context;
		this.uri=uri;
	}
	public void run(){
		DataProvider db=new DataProvider(context);		
		String mid="";
		String fid="";
		db.open();
	    Cursor c=db.getFlashInfo("fullurl=?", new String[]{uri});
	    // With no matching row, both values stay empty strings and the post is still sent.
	    if(c!=null && c.moveToFirst()){
	    	mid=Utility.getDeviceId(context);
	    	fid=c.getString(c.getColumnIndex("_id"));
	    }
	    if(c!=null)c.close();
	    db.close();
	    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("mid", mid));
		nameValuePairs.add(new BasicNameValuePair("flashid", fid));
		Http.http_Post(Utility.URL + Utility.PAGE_FLASH_ACK, nameValuePairs);
		
	}
}
