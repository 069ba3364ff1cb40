/*
 * Searches one web page for Flash links on a background thread and hands any it finds to
 * FlashSelector. searchFlash stores the context and URL and starts the worker, which downloads the
 * page, copies it into the slot-1 fields and parses it through HelloParser. If the page has
 * iframes or frames, their content is downloaded and scanned; otherwise the page itself is
 * scanned. Results are joined into FlashListString and passed as an extra to FlashSelector, while
 * the handler shows dialogs and dismisses progress on the thread that built this object.
 * cancelSearch interrupts the worker, which stops at its isInterrupted checks.
 */
package com.welrato.fb.flashsearch;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.webkit.URLUtil;

import com.welrato.fb.flash.convertor.SiteReporter;
import com.welrato.fb.flash.convertor.Utility;
import com.welrato.fb.uid.BrowserActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FlashBrowser {

	private Context instance;
	boolean progressBarShowing;
	private ProgressDialog progressDialog;
	/**
	 * Static, so the last selected slot is shared by every instance.
	 */
	private static int intSelectedIndex = 1;
	/**
	 * Responses, titles and URLs 1–6 are per-slot copies; FlashButton_Click copies the chosen slot
	 * into Response, strCurrentURL and strTitle, which parsing then reads.
	 */
	private String Response1 = "";
	private String Response2 = "";
	private String Response3 = "";
	private String Response4 = "";
	private String Response5 = "";
	private String Response6 = "";
	private String strTitle1 = "";
	private String strTitle2 = "";
	private String strTitle3 = "";
	private String strTitle4 = "";
	private String strTitle5 = "";
	private String strTitle6 = "";
	private String strCurrentURL1 = "";
	private String strCurrentURL2 = "";
	private String strCurrentURL3 = "";
	private String strCurrentURL4 = "";
	private String strCurrentURL5 = "";
	private String strCurrentURL6 = "";
	private String Response = "";
	private String strCurrentURL = "";
	private String strTitle = "";
	/**
	 * Cleared when a scan ends or the handler gets message 2; the iframe scan checks it to abandon
	 * work midway.
	 */
	private boolean isScanning = false;
	/**
	 * Found links, each followed by "@#"; reset at the start of every FlashButton_Click run.
	 */
	public String FlashListString = "";
	private String url = "";
	private Thread searchThread = null;

	/**
	 * Returns at once; results arrive later through FlashSelector or the handler's dialogs.
	 */
	public void searchFlash(Context context, String url) {
		instance = context;
		this.url = url;
		processThread();
	}

	/**
	 * Reads the flag of whichever thread calls it, so the worker and the methods it calls can see
	 * cancelSearch.
	 */
	private boolean isInterrupted() {
		return Thread.currentThread().isInterrupted();
	}

	// Downloads the page content; returns an empty string on failure or invalid URL
	public String getURLContent(String url) {
		String result = "";
		try {
			
			boolean urlvalid = URLUtil.isValidUrl(url);
			if (urlvalid){
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(url);
				httpGet.setURI(new URI(url));
				HttpResponse httpResponse = httpClient.execute(httpGet);
				InputStream inputStream = httpResponse.getEntity().getContent();
				BufferedReader reader = new BufferedReader( new InputStreamReader(inputStream) );
				StringBuilder builder = new StringBuilder();
				// readLine strips line endings, so each line gets "\n" back and non-empty text
				// ends with a newline.
				for (String line = null; (line = reader.readLine()) != null;) {
					builder.append(line + "\n");
				}
				 inputStream.close();
				 result = builder.toString();			
			}	
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Interrupt only sets a flag that the worker polls, so it stops only at its isInterrupted
	 * checks; returns false only if interrupt throws.
	 */
	public boolean cancelSearch() {
		boolean result;

		try {
			if (searchThread != null) {
				searchThread.interrupt();
			}
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * Each call replaces searchThread, so cancelSearch reaches only the latest worker.
	 */
	private void processThread() {
				searchThread = new Thread() {
					public void run() {
						Response1 = getURLContent(url);
						//confirm if no data was returned
						if (Response1.length() < 5)
							 handler.sendEmptyMessage(1);							
						// Parsing still follows a short response; only an empty one makes
						// FlashButton_Click skip straight to message 0.
						strCurrentURL1 = url;						
						if (!isInterrupted()) {
							FlashButton_Click(1);
						}
					}
				};
				searchThread.start();
	}

	/**
	 * The no-argument constructor ties it to the Looper of the thread that created this object, so
	 * worker messages show their dialogs there. 0 dismisses the browser's progress, 1 asks to
	 * report the page, 2 ends a scan.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// The cast fails, and is only logged, when the context is not a BrowserActivity.
				try {
					((BrowserActivity) instance).dismissProgress();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case 1:
				new AlertDialog.Builder(instance)
						.setTitle("Message")
						.setMessage("Video not found Do you want to report?")
						.setCancelable(false)
						.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// Reporting runs on its own thread so the click returns at
										// once.
										reportThread();
										dialog.cancel();
									}
								})
						.setNegativeButton("No",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) {
										dialog.cancel();
									}
								}).show();

				break;
			case 2:
				try {
					isScanning = false;
					if (progressDialog != null)
						progressDialog.dismiss();
					progressBarShowing = false;
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				break;
			default:
				break;

			}
		}
	};
	
	/**
	 * Example: id 1 copies Response1 and strCurrentURL1 into the working fields; an id outside 1–6
	 * leaves them as they were.
	 */
	private void FlashButton_Click(int intButtonID) {
		intSelectedIndex = intButtonID;
		switch (intSelectedIndex) {
		case 1:
			Response = Response1;
			strCurrentURL = strCurrentURL1;
			strTitle = strTitle1;
			break;
		case 2:
			Response = Response2;
			strCurrentURL = strCurrentURL2;
			strTitle = strTitle2;
			break;
		case 3:
			Response = Response3;
			strCurrentURL = strCurrentURL3;
			strTitle = strTitle3;
			break;
		case 4:
			Response = Response4;
			strCurrentURL = strCurrentURL4;
			strTitle = strTitle4;
			break;
		case 5:
			Response = Response5;
			strCurrentURL = strCurrentURL5;
			strTitle = strTitle5;
			break;
		case 6:
			Response = Response6;
			strCurrentURL = strCurrentURL6;
			strTitle = strTitle6;
			break;
		}

		// An empty download skips parsing; message 0 at the end still dismisses progress.
		if (!Response.equals("")) {
			isScanning = true;
			FlashListString = "";
			List<String> listFlash = new ArrayList<String>();
			HelloParser objHTML = new HelloParser(Response, strCurrentURL);
			List<String> listIframe = new ArrayList<String>();
			// Both calls take and return the same list, so frames are appended after iframes.
			listIframe = objHTML.GetAllIframes(listIframe);
			listIframe = objHTML.GetAllframes(listIframe);

			for (Iterator<String> itIframe = listIframe.iterator(); itIframe.hasNext();) {
				if (isInterrupted()) {
					break;
				}
				itIframe.next();
			}

			// Any iframe or frame sends the scan down the iframe path, where the page's own embeds
			// are also read through objHTMLParser.
			if (listIframe.size() > 0 && isScanning) {
				/*****************************
				 * Do the processing for I frames for flash links. ****
				 *****************************/
				listIframeHTML = new ArrayList<String>();
				// Store Iframe HTML Source in a List variable
				objHTML.StartDownloadIframesContent(listIframe);

				// Now process those iframes for flash
				GetAllFlashinIframe(objHTML);
			} else {
				/*********************************
				 * Do the processing for flash in HTML source code itself. ****
				 *********************************/

				listFlash = objHTML.GetAllFlashinEmbedTag(listFlash);
				listFlash = objHTML.GetAllFlashInJS(listFlash);
				listFlash = objHTML.GetFlashInHTMLString(listFlash);
				// Null marks that no iframe HTML belongs to this scan.
				listIframeHTML = null;

				// Links found open the selector; none found offers a report through message 1; a
				// scan stopped midway discards them.
				if (listFlash.size() > 0) {
					if (isScanning) {
						SetFlashUrls(listFlash);
						startFlashActivity();
						isScanning = false;
					} else
						listFlash.clear();
				} else {
					isScanning = false;
					handler.sendEmptyMessage(1);
				}
			}
		}

		// Sent whether or not Flash was found, so the caller's progress is dismissed.
		handler.sendEmptyMessage(0);
	}

	private List<String> listIframeHTML;

	/*** Analyze all the iframes for flash data ***/
	private void GetAllFlashinIframe(HelloParser objHTMLParser) {
		// Any exception is printed and swallowed, so no alert is shown for it.
		try {
			if (isScanning) {
				List<String> listFlash = new ArrayList<String>();
				// get all the documnets from Iframes
				listIframeHTML = objHTMLParser.GetAllHTMLinIFrame();

				// Get all the flash data from the Iframe HTML String
				listFlash = objHTMLParser.GetAllFlashinEmbedTag(listFlash);
				listFlash = objHTMLParser.GetAllFlashInJS(listFlash);
				listFlash = objHTMLParser.GetFlashInHTMLString(listFlash);

				if (listIframeHTML != null) {
					for (int i = 0; i < listIframeHTML.size(); i++) {
						// Rechecked per iframe, so a stop midway discards partial results and
						// resets IsAllIframeDownload.
						if (!isScanning) {
							listFlash.clear();
							objHTMLParser.IsAllIframeDownload = false;
							return;
						}
						// A fresh parser per iframe, given the page URL rather than the iframe's.
						HelloParser objHTML = new HelloParser(listIframeHTML.get(i),strCurrentURL);
						listFlash = objHTML.GetAllFlashinEmbedTag(listFlash);
						listFlash = objHTML.GetAllFlashInJS(listFlash);
						listFlash = objHTML.GetFlashInHTMLString(listFlash);
					}
				}

				if (isScanning) {
					if (listFlash.size() > 0) {
						SetFlashUrls(listFlash);
						startFlashActivity();
					} else {
						// The list is already empty here, so SetFlashUrls adds nothing before the
						// report prompt.
						listFlash.clear();
						SetFlashUrls(listFlash);
						objHTMLParser.IsAllIframeDownload = false;
						handler.sendEmptyMessage(1);
					}
				} else {
					objHTMLParser.IsAllIframeDownload = false;
					listFlash.clear();					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Appends and never resets; example: ["a","b"] added to "" gives "a@#b@#".
	 */
	public void SetFlashUrls(List<String> listFlash) {

		for (Iterator<String> flashItr = listFlash.iterator(); flashItr.hasNext();)
			FlashListString = FlashListString + flashItr.next() + "@#";
	}
	
	public String[] GetFlashUrls(){
		// split drops trailing empty strings, so "a@#b@#" gives {"a","b"}, while an empty string
		// gives one empty element.
		String[] arrFlash = FlashListString.split("@#");
		return arrFlash;
	}
	
	 /**
	  * Skipped once interrupted. NEW_TASK lets the start work from a Context that is not an
	  * Activity; "pageurl" and "flashList" are the extras FlashSelector reads.
	  */
	 public void startFlashActivity(){
			if (!isInterrupted()) {
				Intent flashContent = new Intent(instance, FlashSelector.class);
				flashContent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				flashContent.putExtra("pageurl", url);
				flashContent.putExtra("flashList", GetFlashUrls());
				
				instance.startActivity(flashContent);
			}
		}
	 
	 public void reportThread(){
		   // Device id and page URL go to a SiteReporter run on a new thread that is never joined.
		   SiteReporter report = new SiteReporter(Utility.getDeviceId(instance), url);
		   Thread t = new Thread(report);
		   t.start();  
	   }
}
