/*
 * Polls the download page for one mid every 15 seconds and parses the XML reply into rows. A row
 * with status "2" starts a download of the matching local record and deletes that record. Status
 * "3", or a status "2" row with no local record, sends an acknowledgement instead. The thread
 * stops once a periodic check finds no row left at status 1.
 */
package com.welrato.fb.flash.convertor;

import android.content.Context;
import android.database.Cursor;

import com.welrato.fb.flash.FlashDownloader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class StatusChecker extends Thread {
	private Context context;
	private String mid = "";
	private List<NameValuePair> nameValuePairs = null;
	/**
	 * Counts polls toward the next completion check; resetThread sets it back to 0 to postpone
	 * that check.
	 */
	private int pollsSinceCheck = 0;

	StatusChecker(Context con, String mid) {
		this.mid = mid;
		context = con;
		nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("mid", this.mid));
	}

	@Override
	public void run() {
		String res = "";
		String[][] dt;
		long sleepMillis = 15000;
		while (true) {
			res = Http.http_Post(Utility.URL + Utility.PAGE_DOWNLOAD_FLASH,
					nameValuePairs);
			if (res.length() > 0) {
				dt = Utility.parseXml(res);
				// Example: a poll whose processXml returns true adds 5 and then 1, reaching 6, so
				// the check runs two polls later; without such results a check runs every eighth
				// poll, about two minutes.
				if (processXml(dt)) pollsSinceCheck += 5;
			}
			pollsSinceCheck++;
			try {
				this.sleep(sleepMillis);
			} catch (Exception e) {
			}
			if (pollsSinceCheck >= 8) {
				pollsSinceCheck = 0;
				if (isAllProcessed())
					return;
			}
		}
	}

	public void resetThread() {
		pollsSinceCheck = 0;
	}

	private boolean isAllProcessed() {
		boolean isDone = false;
		DataProvider db = new DataProvider(context);
		db.open();
		Cursor c = db.getFlashInfo("status=1", null);
		// Done means no row still has status 1, that is, none is still waiting after its
		// conversion request.
		if (c == null || (c.getCount() == 0)) {
			isDone = true;
		}
		if (c != null)
			c.close();
		db.close();
		return isDone;
	}

	private boolean processXml(String[][] dt) {
		if (dt == null || dt.length == 0)
			return isAllProcessed();
		DataProvider db = new DataProvider(context);
		db.open();
		for (int i = 0; i < dt.length; i++) {
			// Columns follow Utility.parseXml: 0 flash id, 1 flash URL, 2 size, 3 status.
			if (dt[i][3].equals("2")) {
				Cursor c = db.getFlashInfo("_id=?", new String[] { dt[i][0] });
				if (c != null && c.getCount() != 0) {
					if (!c.moveToFirst()) {
						c.close();
					} else {
						try {
							new FlashDownloader(context).onDownloadStartNoStream(
									c.getString(c.getColumnIndex("url")),
									c.getString(c.getColumnIndex("filename")),
									dt[i][1],
									c.getString(c.getColumnIndex("fullurl")));
							// The row is deleted only if the download call returns without
							// throwing; any Throwable is swallowed and the row is kept.
							db.removeThisFlashInfo("_id="
									+ c.getLong(c.getColumnIndex("_id")));
						} catch (Throwable ih) {
						}
						if (c != null)
							c.close();
					}
				} else if (c != null) {
					c.close();
					new AckSender(mid, dt[i][0]).start();
				}
			} else if (dt[i][3].equals("3")) {
				new AckSender(mid, dt[i][0]).start();
			}
		}
		db.close();
		return isAllProcessed();
	}

}
