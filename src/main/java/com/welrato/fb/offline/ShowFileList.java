/*
 * Loads the saved offline pages from the Database on a background thread and shows them in a list
 * once that thread posts message 0 to a handler on the main thread. Each row opens its saved file
 * with a view intent, and a long press offers deleting the record by its domain; the options menu
 * deletes every record. After either delete, the activity reloads by starting itself again with
 * its own intent and finishing. offLineFiles is shared between the loader thread and the adapter,
 * which reads it by position.
 */
package com.welrato.fb.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrato.fb.db.Database;
import com.welrato.fb.uid.R;

import java.io.File;
import java.util.ArrayList;

public class ShowFileList extends ListActivity {

	// Variable Declarations
	Context ctx;
	/**
	 * Menu item id, added in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	private static final int Menu_delete = Menu.FIRST;
	/**
	 * Replaced as a whole by the loader thread; the adapter is built only after message 0 arrives,
	 * so rows read the loaded list.
	 */
	ArrayList<OfflineFileObject> offLineFiles = new ArrayList<OfflineFileObject>();
	Database db;
	private OffLineAdapter oAdapter;
	ProgressDialog myProgressDialog;
	/**
	 * Created in onCreate on the main thread, so its messages run where the adapter and dialogs
	 * may be touched.
	 */
	Handler ShowFileListHandler;
	/**
	 * Shown by displayResultList and dismissed by handler cases 0 and 1.
	 */
	private ProgressDialog progressDialog;

	private SQLiteDatabase newDB;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Made before the records start loading, since the loader thread posts to it.
		ShowFileListHandler = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				super.dispatchMessage(msg);

				// 0 means the records are loaded and 1 means the result was empty; any other value
				// is ignored.
				switch (msg.what) {
				case 0:
					oAdapter = new OffLineAdapter(ShowFileList.this);
					setListAdapter(oAdapter);
					progressDialog.dismiss();
					break;
				case 1:

					Toast.makeText(getApplicationContext(),
							"Download History Is Empty", Toast.LENGTH_LONG)
							.show();
					progressDialog.dismiss();
					break;
				default:
					break;
				}

			}
		};
		// Layout and loading happen only on a fresh start; when a saved state bundle is passed,
		// nothing is set up here.
		if (icicle == null) {

			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			setContentView(R.layout.offline_files_list);
			
			// Loading needs mounted external storage; otherwise only a toast shows and no adapter
			// is set.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED))

			{
				displayResultList();
			} else

			{
				Toast.makeText(getApplicationContext(),
						"Please insert sd-card for offline Browsing",
						Toast.LENGTH_LONG).show();
			}

		}

	}

	private void displayResultList() {
		db = new Database(this);

		progressDialog = ProgressDialog.show(this, "Wait", "Loading....");
		try {
			Thread t = new Thread() {
				@Override
				public void run() {
					// The database read runs off the main thread, and its result reaches the views
					// only through the handler.
					offLineFiles = db.getOfflineDataRecords();
					// An empty result sends 1 and then 0, so the toast shows and an adapter with
					// zero rows is still installed.
					if (offLineFiles.size() == 0) {
						ShowFileListHandler.sendEmptyMessage(1);
					}
					ShowFileListHandler.sendEmptyMessage(0);
				}
			};

			t.start();
		} catch (NullPointerException e1) {
			e1.printStackTrace();

		} catch (Exception e) {
			ShowFileListHandler.sendEmptyMessage(0);
			e.printStackTrace();
		}
	}

	/*
	 * Menu delete option
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, Menu_delete, 0, "Delete All");
		return true;
	}

	/*
	 * Delete all offline records and reload the list
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case Menu_delete:

			Database db = new Database(this);
			db.deleteAllRecord();
			Toast.makeText(this, "Deleting", Toast.LENGTH_LONG).show();

			// Starting the same intent and then finishing gives a new instance that reloads from
			// the database.
			startActivity(getIntent());

			finish();

		}

		// False is returned for every item, including after Delete All.
		return false;

	}

	public void onDestory() {
		db.close();
	}

	class OffLineAdapter extends BaseAdapter {
		Activity context;
		LayoutInflater inflater;

		public OffLineAdapter(Activity c) {
			this.context = c;
			inflater = getLayoutInflater();

		}

		@Override
		public int getCount() {

			Log.d("Offline File Show", "" + offLineFiles.size() + "");

			return offLineFiles.size();

		}

		@Override
		public Object getItem(int position) {

			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call without reusing convertView, so each row gets
			// listeners bound to its own record.
			View v = inflater.inflate(R.layout.offline_file_container, null);
			setDefault(v, position);
			return v;
		}

		/*
		 * Fill one row with the offline file's details and attach its click
		 * and long-click handlers
		 */
		private void setDefault(View v, int position) {
			if (position >= 0) {
				// Final so the click listeners below capture this row's record.
				final OfflineFileObject od = offLineFiles.get(position);
				if (od != null) {
					TextView tvTitle = (TextView) v
							.findViewById(R.id.txtViewTitle);
					TextView tvDomain = (TextView) v
							.findViewById(R.id.txtViewDomain);
					TextView tvTime = (TextView) v.findViewById(R.id.time);
					RelativeLayout rLayout = (RelativeLayout) v
							.findViewById(R.id.relativeLayout1);

					tvTitle.setText(od.getTitle());
					tvDomain.setText(Html.fromHtml("<u>" + od.getDomain()
							+ "</u>"));
					tvTime.setText(od.getTime());

					/*
					 * Open the saved Html file when the row is clicked
					 */
					rLayout.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							try {
								// The saved file path becomes a file URI that any app handling
								// ACTION_VIEW may open.
								Intent intent1 = new Intent(
										android.content.Intent.ACTION_VIEW,
										Uri.fromFile(new File(od.getFilePath())));
								intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent1);
								
								

							} catch (Exception e) {

							}

						}
					});

					/* Delete option for deleting offline files */
					rLayout.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							// A single option, so which equals 0 for Delete.
							CharSequence[] items = { "Delete" };
							AlertDialog.Builder builder = new AlertDialog.Builder(
									ShowFileList.this);
							builder.setTitle(od.getDomain());
							builder.setItems(items,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// which option is clicked here
											if (which == 0) {

												Database db = new Database(
														ShowFileList.this);
												// The record to delete is identified by its domain
												// string, the same value shown as the dialog title.
												db.deleteOneRecord(od
														.getDomain());
												Toast.makeText(
														ShowFileList.this,
														"Delete",
														Toast.LENGTH_LONG)
														.show();

												startActivity(getIntent());

												finish();
											}
										}
									}).show();
							return true;
						}
					});

				}
			}
		}

	}

}
