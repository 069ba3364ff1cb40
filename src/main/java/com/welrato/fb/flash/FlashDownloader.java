/*
 * Turns a page's Flash link into a queued download. It names the file from the url, stops unless
 * external storage is mounted, and rebuilds the url as a java.net.URI. It then fills ContentValues
 * with the url's cookies, the Flash name and url, the source site and FlashDownloadPage as the
 * notification target. Those values go either to FetchUrlMimeType, which looks up the type first,
 * or straight into the Downloads content provider. viewDownloads opens FlashDownloadPage on one
 * download record from any context.
 */
package com.welrato.fb.flash;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.URLUtil;

import com.welrato.fb.uid.Downloads;
import com.welrato.fb.uid.R;
import com.welrato.fb.uid.WebAddress;

import java.net.URI;

public class FlashDownloader {

	Context context;

	public FlashDownloader(Context context) {
		this.context = context;
	}

	public void onDownloadStartNoStream(String site, String flashName, String url, String flashurl) {

		String userAgent = null;
		String contentDisposition = null;

		String mimetype = null;
		long contentLength = -1;

		// With a null content disposition and mimetype, the name comes from the url alone; for
		// example, a url ending in "/games/run.swf" gives "run.swf".
		String filename = URLUtil
				.guessFileName(url, contentDisposition, mimetype);

		// Check to see if we have an SDCard
		String status = Environment.getExternalStorageState();

		Log.i("FFFFFFFBBBBBBBURL ->", "" + url);
		Log.i("FFFFFFFBBBBBBBuserAgent ->", "" + userAgent);
		Log.i("FFFFFFFBBBBBBBContnet disposi->", "" + contentDisposition);
		Log.i("FFFFFFFBBBBBBBmimeType ->", "" + mimetype);
		Log.i("FFFFFFFBBBBBBBcontentLength ->", "" + contentLength);

		Log.i("FFFFFFFFFFFBBBBBBBBBBBBBB", "44444444444444444444");

		// Any state other than MEDIA_MOUNTED ends the method without queuing anything, including
		// MEDIA_SHARED while the card is shared over USB.
		if (!status.equals(Environment.MEDIA_MOUNTED)) {
			Log.i("FFFFFFFFFFFBBBBBBBBBBBBBB", "444444444444111111111111111");

			// Check to see if the SDCard is busy
			if (status.equals(Environment.MEDIA_SHARED)) {
				context.getString(R.string.download_sdcard_busy_dlg_msg);
			} else {
				context.getString(R.string.download_no_sdcard_dlg_msg,
						filename);
			}
			return;
		}
		Log.i("FFFFFFFFFFFBBBBBBBBBBBBBB", "444444444444222222");
		URI uri;
		try {
			Log.i("FFFFFFFFFFFBBBBBBBBBBBBBB", "4444444444443333333333333");
			// Undo any percent-encoding in the url
			String newUrl = new String(URLUtil.decode(url.getBytes()));
			// Parse the url into pieces
			WebAddress w = new WebAddress(newUrl);

			String frag = null;
			String query = null;
			String path = w.mPath;
			Log.i("FFFFFFFFFFFBBBBBBBBBBBBBB", "44444444444444444444" + path);

			Log.i("FFFFFFFFFFFBBBBBBBBBBBBBB", "4444444444444444444422"
					+ newUrl);

			// Break the path into path, query, and fragment
			if (path.length() > 0) {
				int idx = path.lastIndexOf('#');

				if (idx != -1) {
					frag = path.substring(idx + 1);
					path = path.substring(0, idx);
				}

				idx = path.lastIndexOf('?');
				if (idx != -1) {
					query = path.substring(idx + 1);
					path = path.substring(0, idx);
				}
			}
			// The multi-argument URI constructor quotes illegal characters in each part, so the
			// decoded pieces form a valid URI again. A url that still cannot be built throws, and
			// the catch ends the method without a download.
			uri = new URI(w.mScheme, w.mAuthInfo, w.mHost, w.mPort,
					path, query, frag);

			Log.i("FFFFFFFFFFFBBBBBBBBBBBBBB", "44444444444444444444111"
					+ path);
		} catch (Exception e) {
			Log.e("Video downloader", "Could not parse url for download: "
					+ url, e);
			return;
		}
		Log.i("FFFFFFFFFFFBBBBBBBBBBBBBB", "555555555555");
		// Cookies are read for the original, undecoded url, so the download request carries the
		// same session the page had.
		String cookies = CookieManager.getInstance().getCookie(url);

		ContentValues values = new ContentValues();
		values.put("uri", uri.toString());
		values.put("cookiedata", cookies);
		values.put("useragent", userAgent);
		values.put("notificationpackage",
				context.getPackageName());
		values.put("notificationclass",
				FlashDownloadPage.class.getCanonicalName());
		values.put("visibility", 1);
		values.put("mimetype", mimetype);
		values.put("flashname", flashName);
		values.put("flashurl", flashurl);
		values.put("urllink", site);
		values.put("hint", filename);
		// The host becomes the description shown for the download.
		values.put("description", uri.getHost());
		Log.i("FFFFFFFFFFFBBBBBBBBBBBBBB", "5555555555554444444444"
				+ contentLength);

		// The byte total is only recorded when a positive length is known.
		if (contentLength > 0) {
			Log.i("FFFFFFFFFFFBBBBBBBBBBBBBB", "555555555555666666666666");
			values.put("total_bytes", contentLength);
		}

		if (mimetype == null) {
			Log.i("FFFFFFFFFFFBBBBBBBBBBBBBB", "5555555555558888888888");
			// Mimetype is unknown, so look it up before inserting the download
			new FetchUrlMimeType(context).execute(values);
		} else {
			context.getContentResolver().insert(
					Downloads.CONTENT_URI, values);
			Log.i("FFFFFFFFFFFBBBBBBBBBBBBBB", "555555555555999999999999");
		}
	}

	void viewDownloads(Uri downloadRecord) {
		Intent intent = new Intent(context, FlashDownloadPage.class);
		intent.setData(downloadRecord);
		// NEW_TASK is required because the stored context may not be an Activity, and starting an
		// activity from a non-activity context needs this flag.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
