/*
 * Reads every row of the flash download store into a plain text list, newest change first. Beside
 * it, at the same index, it keeps the file path and mimetype of each row whose status is success.
 * A tap uses the row's position to find that pair and asks the system to view the file with that
 * type; other rows ignore taps.
 */
package com.welrato.fb.flash;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welrato.fb.uid.Downloads;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the flash downloads, newest first, with their state. Tapping a finished one hands its
 * file to a player.
 */
public class FlashDownloadPage extends ListActivity {
	// For each row: the file and its type once finished, else null.
	private ArrayList<String[]> downloads = new ArrayList<String[]>();

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setTitle("Downloads");
		ArrayList<String> rows = new ArrayList<String>();
		Cursor c = getContentResolver().query(Downloads.Impl.CONTENT_URI_FLASH,
				new String[] { "flashname", "status", "_data", "mimetype" }, null, null, "lastmod DESC");
		// Labels follow the status value: 200 reads Complete, 190 Downloading, and any other
		// value, such as 400, Failed.
		while (c != null && c.moveToNext()) {
			int status = c.getInt(1);
			String state = status == Downloads.STATUS_SUCCESS ? "Complete"
					: status == Downloads.STATUS_PENDING ? "Downloading" : "Failed";
			rows.add(c.getString(0) + " - " + state);
			// Exactly one entry is added per cursor row, so a list position from onListItemClick
			// indexes the same download here.
			downloads.add(status == Downloads.STATUS_SUCCESS ? new String[] { c.getString(2), c.getString(3) } : null);
		}
		if (c != null)
			c.close();
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String[] download = downloads.get(position);
		if (download == null)
			return;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(download[0])), download[1]);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			// When no installed app handles the type, the tap only logs.
			Log.d("FlashDownloadPage", "no activity for " + download[1], ex);
		}
	}
}
