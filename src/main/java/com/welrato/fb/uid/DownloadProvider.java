/*
 * Keeps every download in one SQLite table and ignores which URI a call names, so both store URIs
 * read and change the same rows. insert stores a copy of the values marked pending with the
 * current time. A new thread then fetches the uri through openConnection, writes the body to a
 * fresh file from newFile, and updates the row by _id with path, size, final status and a new
 * lastmod. Callers therefore see the pending row at once and the result later.
 */
package com.welrato.fb.uid;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Serves Downloads.CONTENT_URI and Downloads.Impl.CONTENT_URI_FLASH from one downloads table. An
 * insert starts the download of its uri to a file named from its hint on external storage; the
 * row then gets the file as _data, its size as total_bytes and its status.
 */
public class DownloadProvider extends ContentProvider {
	/**
	 * Columns a caller leaves out stay null; _data and total_bytes are filled only by the download
	 * thread.
	 */
	private static final String CREATE_DOWNLOADS_TABLE = "create table downloads (_id integer primary key autoincrement, "
			+ "uri text, cookiedata text, useragent text, notificationpackage text, notificationclass text, "
			+ "visibility integer, mimetype text, flashname text, flashurl text, urllink text, hint text, "
			+ "description text, total_bytes integer, _data text, lastmod integer, status integer);";
	private SQLiteOpenHelper DBHelper;

	@Override
	public boolean onCreate() {
		DBHelper = new SQLiteOpenHelper(getContext(), "downloads.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL(CREATE_DOWNLOADS_TABLE);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return DBHelper.getReadableDatabase().query("downloads", projection, selection, selectionArgs, null, null,
				sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Copied, so the status and lastmod added here do not change the caller's values.
		ContentValues row = new ContentValues(values);
		row.put("status", Downloads.STATUS_PENDING);
		row.put("lastmod", System.currentTimeMillis());
		long id = DBHelper.getWritableDatabase().insert("downloads", null, row);
		// The new _id ties the thread's later update to this row; the returned URI uses
		// Downloads.CONTENT_URI even when the insert came through the flash URI.
		startDownload(id, row);
		return ContentUris.withAppendedId(Downloads.CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return DBHelper.getWritableDatabase().update("downloads", values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return DBHelper.getWritableDatabase().delete("downloads", selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private void startDownload(final long id, final ContentValues row) {
		new Thread() {
			public void run() {
				ContentValues values = new ContentValues();
				// Starts as failed and becomes success only after the whole body is written, so a
				// non-200 answer or an IOException leaves status 400.
				values.put("status", Downloads.STATUS_FAILED);
				try {
					HttpURLConnection conn = openConnection(row);
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						File file = newFile(row.getAsString("hint"));
						InputStream in = conn.getInputStream();
						OutputStream out = new FileOutputStream(file);
						byte[] buffer = new byte[8192];
						for (int n; (n = in.read(buffer)) != -1;)
							out.write(buffer, 0, n);
						out.close();
						in.close();
						values.put("_data", file.getAbsolutePath());
						// The size comes from the written file, not from any header.
						values.put("total_bytes", file.length());
						values.put("status", Downloads.STATUS_SUCCESS);
					}
				} catch (IOException e) {
					Log.e("DownloadProvider", "download " + id + " failed", e);
				}
				// lastmod is refreshed on every outcome, so a finished or failed row moves to the
				// top of the downloads page.
				values.put("lastmod", System.currentTimeMillis());
				update(Downloads.CONTENT_URI, values, "_id=?", new String[] { "" + id });
			}
		}.start();
	}

	/**
	 * A connection to the download's uri that sends its cookie and user agent.
	 */
	public static HttpURLConnection openConnection(ContentValues download) throws IOException {
		// Only uri is required; each header is set only when its value is present.
		// FetchUrlMimeType also uses this for its HEAD request.
		HttpURLConnection conn = (HttpURLConnection) new URL(download.getAsString("uri")).openConnection();
		if (download.getAsString("cookiedata") != null)
			conn.setRequestProperty("Cookie", download.getAsString("cookiedata"));
		if (download.getAsString("useragent") != null)
			conn.setRequestProperty("User-Agent", download.getAsString("useragent"));
		return conn;
	}

	/**
	 * A file in the download folder named from hint; "-1", "-2" and so on go before the
	 * extension while that name is taken.
	 */
	private File newFile(String hint) {
		File folder = new File(Environment.getExternalStorageDirectory(), "download");
		folder.mkdirs();
		// Example: hint "clip.swf" splits into "clip" and ".swf", so later downloads become
		// clip-1.swf, then clip-2.swf. With no dot, or a dot only at index 0, the whole hint is
		// the name, so ".swf" becomes ".swf-1".
		int dot = hint.lastIndexOf('.');
		String name = dot > 0 ? hint.substring(0, dot) : hint;
		String extension = dot > 0 ? hint.substring(dot) : "";
		File file = new File(folder, hint);
		for (int i = 1; file.exists(); i++)
			file = new File(folder, name + "-" + i + extension);
		return file;
	}
}
