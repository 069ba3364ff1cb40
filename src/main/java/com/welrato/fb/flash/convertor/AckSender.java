/*
 * Sends one download acknowledgement on its own thread, posting the mid and flash id fixed at
 * construction to the acknowledgement page and ignoring whatever the server replies.
 */
package com.welrato.fb.flash.convertor;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

class AckSender extends Thread{
	String mid="";
	String fid="";
	AckSender(String mid,String fid){
		this.mid=mid;
		this.fid=fid;
	}
	@Override
	public void run() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("mid", mid));
		nameValuePairs.add(new BasicNameValuePair("flashid", fid));
		Http.http_Post(Utility.URL + Utility.PAGE_FLASH_ACK, nameValuePairs);
	}
}
