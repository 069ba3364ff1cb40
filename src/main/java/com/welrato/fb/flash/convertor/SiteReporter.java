/*
 * Reports a page URL to the not-found page on its own thread, posting the given device id, the
 * fixed device type "AN" and the URL; the reply is ignored.
 */
package com.welrato.fb.flash.convertor;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SiteReporter extends Thread
{
	String dId,url;
	public SiteReporter(String dId,String url)
	{
		this.dId = dId;
		this.url = url;
	}
	
	@Override
	public void run() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("deviceid",dId));
		nameValuePairs.add(new BasicNameValuePair("devicetype","AN"));
		nameValuePairs.add(new BasicNameValuePair("url",url));
		Http.http_Post(Utility.URL + Utility.PAGE_FLASH_NOT_FOUND, nameValuePairs);
	}
}
