/*
 * Stores the browser's offline page entries and its visited-link history in a local SQLite
 * database, which a nested SQLiteOpenHelper creates on first use. Query and write methods call
 * open() to put a writable connection in the shared db field, run one statement, and then usually
 * call close(), which closes both the helper and that connection. filterHistory returns a live
 * Cursor, so its connection has to stay open until the caller has finished reading. Offline
 * entries are matched and deleted by their domain column, and lists come back newest first by
 * descending _id.
 */
package com.welrato.fb.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.welrato.fb.offline.OfflineFileObject;

import java.util.ArrayList;

/**
 * Wraps the offlineBrowsing and history tables. Each public method opens this instance's
 * connection itself, and most close it again before returning.
 */
public class Database {

	private DatabaseHelper DBHelper;

	/**
	 * Raising this number makes the helper run onUpgrade on the next open, which wipes both
	 * tables.
	 */
	private static final int DATABASE_VERSION = 1;
	private final Context context;
	private static final String DATABASE_NAME = "RetinaFlashBrowser";
	/**
	 * All offlineBrowsing columns except _id are nullable text, and domain is not unique.
	 * insertValue can therefore store the same domain twice, and deleteOneRecord then removes
	 * every row that has it.
	 */
	private static final String CREATE_OFFLINE_FILES = "create table offlineBrowsing (_id integer primary key autoincrement, filepath text,title text,domain text,filesdate text);";
	/**
	 * Every history column is not null, so a null argument to addHistory makes the insert fail,
	 * and insert then returns -1.
	 */
	private static final String CREATE_HISTORY_TABLE = "create table history (_id integer primary key autoincrement, title text not null,link text not null,linkdate text not null);";
					
	
	/**
	 * This connection is set by open() and shared by every method; it is only usable between an
	 * open() and the next close().
	 */
	private SQLiteDatabase db;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		Context con;

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			con = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d("OnCreate call", "");
			db.execSQL(CREATE_OFFLINE_FILES);
			db.execSQL(CREATE_HISTORY_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.i("FFFFFFFFFFFFFFFBBBBBBBBBBBBBB", "upgrading database");

			// On any version change both tables are dropped and recreated empty, so saved offline
			// entries and history do not survive.
			db.execSQL("DROP TABLE IF EXISTS offlineBrowsing");
			db.execSQL("DROP TABLE IF EXISTS history");
			onCreate(db);
		}
	}

	public Database(Context ctx) {
		this.context = ctx;
		// Each instance has its own helper and connection, so one thread's close leaves another
		// thread's instance open.
		DBHelper = new DatabaseHelper(context);
	}

	public Database open() throws SQLException {
		// On the first call getWritableDatabase creates or upgrades the file, so onCreate or
		// onUpgrade may run inside this call.
		db = DBHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		// Any exception from closing is swallowed, so close() never throws, even when called again
		// after the connection is already closed.
		try {
			DBHelper.close();
			db.close();
		} catch (Exception e) {
		}
	}
	
	
	public boolean isRowPresent(String domain) {
		boolean result = false;
		try {
		Cursor c = null;
			open();
				c = db.query("offlineBrowsing",
						new String[] { "domain" },
						"domain=?",
						new String[] { domain }, null, null, null);
				// Any matching row makes the result true; an exception anywhere in the try leaves
				// it false.
				if (c != null && c.getCount() > 0 && c.moveToFirst()) {
					result = true;
				}
			if (c != null)
				c.close();

			close();
		} catch (Exception e) {

		}
		return result;
	}
	
	
	/**
	 * Returns the new row id, or -1 when the insert fails; unlike insertValue, an exception from
	 * open() reaches the caller.
	 */
	public long addHistory(String title, String link, String when) {
			open();
			ContentValues initialValues = new ContentValues();
			initialValues.put("title", title);
			initialValues.put("link", link);
			initialValues.put("linkdate", when);
	
			long id = db.insert("history", null, initialValues);
			
			close();
			
			return id;
	}

	
	public long insertValue(String filepath, String title, String domain,
			String date) {
		Log.e("InsertValue called--------------------------->>>", "");
		// The id starts at 0, so a caller gets 0 when open() throws, while a failed insert returns
		// -1.
		long id = 0;
		try {
			open();
			ContentValues inContentValues = new ContentValues();
			inContentValues.put("filepath", filepath);
			inContentValues.put("title", title);
			inContentValues.put("domain", domain);
			
			inContentValues.put("filesdate", date);
			id = db.insert("offlineBrowsing", null, inContentValues);
			close();
		} catch (SQLiteException e1) {
			e1.printStackTrace();

		} catch (Exception e1) {
			e1.printStackTrace();

		}
		return id;
	}

	public ArrayList<OfflineFileObject> getOfflineDataRecords() {
		ArrayList<OfflineFileObject> data = new ArrayList<OfflineFileObject>();
		open();
		// Null columns select every column, and ordering by descending _id puts the newest rows
		// first.
		Cursor c = db.query("offlineBrowsing", null, null, null,
				null, null, "_id DESC");

		if (c != null && c.moveToFirst()) {
			while (!c.isAfterLast()) {
				OfflineFileObject od = new OfflineFileObject();
				od.setFilePath(c.getString(c
						.getColumnIndex("filepath")));
				od.setTitle(c.getString(c
						.getColumnIndex("title")));
				od.setDomain(c.getString(c
						.getColumnIndex("domain")));
				od.setTime(c.getString(c
						.getColumnIndex("filesdate")));
				data.add(od);
				c.moveToNext();
			}
			c.close();
			close();
			return data;
		}
		if (c != null)
			c.close();

		
		return data;
	}

	public boolean removeOffLineData() {

		open();
		// Result is true only when at least one row was deleted, so an already empty table gives
		// false.
		boolean result = db.delete("offlineBrowsing", null, null) > 0;
		close();
		return result;
	}
	
	public boolean removeAllHistory() {

		open();
		boolean result = db.delete("history", null, null) > 0;
		close();
		return result;
	}
	
	public Cursor filterHistory(String key)
	{
		open();
		// The key is wrapped in % so it matches anywhere in the link. Any % or _ inside the key
		// also acts as a wildcard.
		Cursor c = db.query("history", null, "link like ?", new String[] { "%" + key + "%" }, null, null,
				 null);
		// The connection stays open: the caller reads the cursor after this returns.
		return c;
	}

	public boolean deleteOneRecord(String domain) {

		open();
		boolean result = db.delete("offlineBrowsing",
				"domain=?", new String[] { domain }) > 0;
		close();
		return result;
	}

	public int deleteAllRecord() {

		open();
		// A null where clause deletes every row, and the returned count is the number removed.
		int result = db.delete("offlineBrowsing", null, null);
		return result;
	}

	public ArrayList<String> getDomain() {
		ArrayList<String> domainName = new ArrayList<String>();
		Cursor c = null;
		try {
			open();

			c = db.query("offlineBrowsing", null, null, null, null,
					null, "_id DESC");

			if (c != null && c.moveToFirst()) {
				while (!c.isAfterLast()) {

					// The logged value is the boolean from add, not the domain itself.
					Log.d("Domain name",
							""
									+ domainName
											.add(c.getString(c
													.getColumnIndex("domain"))));
					c.moveToNext();
				}
				c.close();
				close();
				return domainName;
			}
			if (c != null)
				c.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();

		} finally {
			c.close();
			close();
		}
		return domainName;
	}
}
