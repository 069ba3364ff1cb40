package com.welrato.fb.flash;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.welrato.fb.uid.DownloadProvider;
import com.welrato.fb.uid.Downloads;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Off the UI thread, asks the server for the type of the download's uri (sending its cookie and
 * user agent), puts it as mimetype and then queues the download in the download store.
 */
public class FetchUrlMimeType extends AsyncTask<ContentValues, Void, Void> {
	private Context context;

	public FetchUrlMimeType(Context context) {
		this.context = context;
	}

	@Override
	protected Void doInBackground(ContentValues... values) {
		ContentValues download = values[0];
		try {
			HttpURLConnection conn = DownloadProvider.openConnection(download);
			conn.setRequestMethod("HEAD");
			String mimetype = conn.getContentType();
			// Only a found file's type counts; parameters such as "; charset=" are dropped.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK && mimetype != null) {
				download.put("mimetype", mimetype.split(";")[0].trim());
			}
			conn.disconnect();
		} catch (IOException e) {
			Log.e("FetchUrlMimeType", "no type for " + download.getAsString("uri"), e);
		}
		context.getContentResolver().insert(Downloads.CONTENT_URI, download);
		return null;
	}
}
