/*
 * Wraps a single SQLite table, flashs, that records flash files and their progress through upload
 * and conversion. Most methods open the database themselves and close it before returning.
 * getFlashInfo() leaves it open for the cursor it returns. The filtered getFlashInfo and
 * removeThisFlashInfo need open() to have been called first.
 */
package com.welrato.fb.flash.convertor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataProvider {
	private static final String DATABASE_NAME = "FBrowser1.0";
	private static final int DATABASE_VERSION = 1;
	/**
	 * xmlstatus 0 means the row has not yet been sent in an upload, and status 0 means no
	 * conversion request has been accepted for it; ProcessUrls sets each to 1.
	 */
	private static final String CREATE_FLASH_TABLE = "create table flashs (_id integer primary key autoincrement, "
			+ "url text , "
			+ " fullurl text, filename text, xmlstatus integer,status integer);";
	private final Context context;
	private DatabaseHelper DBHelper;
	private SQLiteDatabase db;
	public DataProvider(Context ctx){
		this.context = ctx;
        DBHelper = new DatabaseHelper(context);
	}
	 public DataProvider open() throws SQLException 
	    {
	        db = DBHelper.getWritableDatabase();
	        return this;
	    }

	    public void close() 
	    {
	        // Closing the helper closes the database, so open() must run again before the next
	        // query on db.
	        DBHelper.close();
	    }
	    public long insertFlashInfo(String url,String fullurl,String filename) {
	    	open();
	    	ContentValues initialValues = new ContentValues();
	    	initialValues.put("url", url);
	    	initialValues.put("fullurl", fullurl);
	    	initialValues.put("filename", filename);
	    	initialValues.put("xmlstatus", 0);
	    	initialValues.put("status", 0);
	    	long in=db.insert("flashs", null, initialValues);
	        close();
	    	return in;
			}
	    public Cursor getFlashInfo() {
	    	open();
	    	// The database stays open because the cursor reads from it; the caller closes the
	    	// cursor and then calls close().
	    	Cursor c=db.query("flashs", null, null, null, null, null, null);	    	
	    	
	    	return c;
	    }
	    public Cursor getFlashInfo(String where, String[] wherePrm) {
	    	Cursor c=db.query("flashs", null, where, wherePrm, null, null, null);	    	
	    	return c;
	    }
	    public boolean emptyFlashInfo() {
	    	open();
	    	boolean stat= db.delete("flashs", null, null) > 0;	    
			close();
	        return stat;
		}
	    public boolean removeThisFlashInfo(String where) {
			return db.delete("flashs", where, null) > 0;
		}
	    /**
	     * synchronized locks only this instance, so calls made through separate DataProvider
	     * objects are not serialized against each other.
	     */
	    public synchronized void updateFlashInfo(ContentValues values, String where,String[] wherePrms) {
	    	open();
			db.update("flashs", values,where, wherePrms);
			close();
		}
	  
	private static class DatabaseHelper extends SQLiteOpenHelper 
	    {
	        DatabaseHelper(Context context) 
	        {
	            super(context, DATABASE_NAME, null, DATABASE_VERSION);
	        }

	        @Override
	        public void onCreate(SQLiteDatabase db) 
	        {
	        	db.execSQL(CREATE_FLASH_TABLE);
	        	
	        }

	        @Override
	        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	        {
	        	// An upgrade drops the table and recreates it empty, discarding every stored row.
	        	db.execSQL("DROP TABLE IF EXISTS flashs");
	        	onCreate(db);
	        	
	        }
	    }
}
