/*
 * Shows the Flash links passed in the "flashList" extra and queues the chosen ones for conversion.
 * onCreate starts a worker that builds vecFile, looking up each link in the flash downloads
 * provider: links already stored appear unchecked with no checkbox and open in a viewer when
 * tapped, and the rest start checked. The worker then signals the handler, which sets the list
 * adapter and closes the progress dialog on the main thread. The static filearrlist holds the
 * checked links joined by "@#", and the convert button stores each one in DataProvider with the
 * page URL and file name, then notifies ProcessUrls.
 */
package com.welrato.fb.flashsearch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrato.fb.flash.convertor.DataProvider;
import com.welrato.fb.flash.convertor.ProcessUrls;
import com.welrato.fb.flash.convertor.Utility;
import com.welrato.fb.uid.Downloads;
import com.welrato.fb.uid.R;

import java.io.File;
import java.util.Vector;

public class FlashSelector extends Activity {
	/**
	 * Static, set in onCreate; processThread, showMessage and getPathIfAlreadyExist use it as
	 * their context.
	 */
	public static FlashSelector instance;
	private Button btnConvert = null;
	private String url = "";
	Vector<fileObject> vecFile = new Vector<fileObject>();
	private ListView lv1;
	Context objContext;
	/**
	 * Checked links, each followed by "@#"; static, so it outlives the activity and is reset by
	 * manageAlbumView.
	 */
	public static String filearrlist = "";
	/**
	 * Views of the row getView is filling; valid only during that call.
	 */
	private TextView text2;
	private CheckBox cb1;
	private ImageView imgFile;
	boolean progressBarShowing;
	private ProgressDialog progressDialog;

	public void manageAlbumView() {
		// Runs on the worker thread started by processThread; clearing first lets a rerun start
		// empty.
		vecFile.clear();
		FlashSelector.filearrlist = "";
		String[] filePatharr1 = this.getIntent().getExtras().getStringArray("flashList");
		// An empty array adds nothing but still reaches message 0, so the progress closes over an
		// empty list.
		if (filePatharr1.length < 1) {
		} else {			          
			for (int i = 0; i < filePatharr1.length; i++) {
				try {
					String[] isExistpath = getPathIfAlreadyExist(filePatharr1[i]);
					// Both the path and the mime type must be present for a link to count as
					// downloaded.
					if (isExistpath != null && isExistpath[0] != null&& isExistpath[1] != null) {
				
						fileObject fileObj = new fileObject();
						Resources res = getApplicationContext().getResources();
						Drawable flashImage = res.getDrawable(R.drawable.flashdownload);
						// Already stored: unchecked, checkbox hidden, and tapping the name opens
						// the file.
						fileObj.set(filePatharr1[i], false, View.GONE, flashImage, true);
						vecFile.add(fileObj);
					} else {						
						fileObject fileObj = new fileObject();
						Resources res = getApplicationContext().getResources();
						Drawable folderImage = res.getDrawable(R.drawable.flashimg1);
						// A new link starts checked, so it is also added to filearrlist to match.
						fileObj.set(filePatharr1[i], true, View.VISIBLE, folderImage, false);
						vecFile.add(fileObj);
						FlashSelector.filearrlist = FlashSelector.filearrlist+ filePatharr1[i] + "@#";
					}
				
				} catch (Exception e) {
					e.printStackTrace();
				}
				System.gc();
			}
		}
		handler.sendEmptyMessage(0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before processThread, which builds its dialog from instance.
		FlashSelector.instance = FlashSelector.this;
		this.objContext = instance;
		setContentView(R.layout.photohome);
		setTitle("Select File");
		lv1 = (ListView) findViewById(R.id.LVFiles);
		btnConvert = (Button) findViewById(R.id.BtnSave);
		url = this.getIntent().getExtras().getString("pageurl");
		
		btnConvert.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Example: "a/x.swf@#b/y.swf@#" splits into two links, stored with the names x.swf
				// and y.swf.
				if (!filearrlist.equals("") && filearrlist.length() >= 1) {
					
					DataProvider db = new DataProvider(FlashSelector.this);
					String[] all = filearrlist.split("@#");
					for (int i = 0; i < all.length; i++) {
						String fullurl = all[i];
						// With no "/", lastIndexOf gives -1 and the whole URL becomes the name.
						String name =  all[i].substring(all[i].lastIndexOf("/")+1);
						db.insertFlashInfo(url,fullurl,name);
					}
					
					ProcessUrls.notifyXmlInfoInserted(FlashSelector.this,Utility.getDeviceId(FlashSelector.this));
					// Code 1 closes the activity after OK.
					showMessage("Conversion is in process. Your download will begin in a moment.", 1);				
					
				} else {
					Toast.makeText(objContext, "No File Selected", Toast.LENGTH_LONG).show();					
					
				}
			}
		});

		processThread();
	}

	public void onStart() {
		super.onStart();
	}

	private void processThread() {
		// Shown before the worker starts; the handler dismisses it.
		progressDialog = ProgressDialog.show(this.instance, "", "Loading...");
		progressBarShowing = true;
		new Thread() {
			public void run() {
				manageAlbumView();
			}
		}.start();
	}

	/**
	 * Created during construction on the main thread, so the adapter is set on that thread; every
	 * message rebuilds the adapter.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				lv1.setAdapter(new EfficientAdapter(objContext));
				lv1.setFocusable(false);
				if (progressDialog != null)
					progressDialog.dismiss();
				progressBarShowing = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * visible goes straight to setVisibility.
	 */
	private class fileObject {
		String path;
		boolean checked;
		int visible;
		Drawable image;
		boolean download;

		public void set(String _path, boolean _checked, int _visible,
				Drawable _image, boolean _download) {
			path = _path;
			checked = _checked;
			visible = _visible;
			image = _image;
			download = _download;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back finishes the activity and still passes the key on to super.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			finish();
		return super.onKeyDown(keyCode, event);
	}

	private class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// Rows follow vecFile by index.
			return vecFile.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			final int _pos = position;
			View view;
			if (convertView == null) {
				view = mInflater.inflate(R.layout.listviewfiles, parent, false);
				text2 = (TextView) view.findViewById(R.id.TextView02);
				cb1 = (CheckBox) view.findViewById(R.id.checkb1);
				imgFile = (ImageView) view.findViewById(R.id.iconFile);
			} else {
				view = convertView;
				text2 = (TextView) view.findViewById(R.id.TextView02);
				cb1 = (CheckBox) view.findViewById(R.id.checkb1);
				// A recycled row still holds the previous position's listener; clearing it stops
				// setChecked below from editing filearrlist for the wrong link.
				cb1.setOnCheckedChangeListener(null);
				imgFile = (ImageView) view.findViewById(R.id.iconFile);
			}
			String flashShowName = vecFile.get(position).path;
			// Shows only the part after the last "/".
			flashShowName = flashShowName.substring(flashShowName.lastIndexOf("/") + 1, flashShowName.length());
			text2.setText(flashShowName);
			cb1.setChecked(vecFile.get(position).checked);
			cb1.setVisibility(vecFile.get(position).visible);
			imgFile.setImageDrawable(vecFile.get(position).image);
			final boolean downloadFlash = vecFile.get(position).download;
			text2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String filep = vecFile.get(_pos).path;
					// Only rows marked as downloaded open a viewer; the lookup is repeated at tap
					// time to get the newest stored copy.
					if (downloadFlash) {
						String[] isExistpath = getPathIfAlreadyExist(filep);
						if (isExistpath != null) {
							String flashlink = isExistpath[0];
							String flashMimeType = isExistpath[1];
							startVideo(flashlink, flashMimeType);
						}
					}
				}
			});
			
			cb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					String filep = vecFile.get(_pos).path;
					vecFile.get(_pos).checked = isChecked;

					if (isChecked == true) {
						filearrlist = filearrlist + filep + "@#";
					} else {
						if (filearrlist.contains(filep)) {
							// replace drops every "path@#"; example: "a@#b@#" with b unchecked
							// becomes "a@#".
							filearrlist = filearrlist.replace(filep + "@#", "");
						}
					}
				}
			});

			return view;
		}
	}

	public void showMessage(CharSequence sMessage, final int code) {
		new AlertDialog.Builder(this.instance).setTitle("Alert")
				.setMessage(sMessage).setCancelable(false).setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// RESULT_OK is set for any code; only code 1 also closes the
								// activity.
								FlashSelector.this.setResult(RESULT_OK);
								if (code == 1)
									finish();
							}
						}).show();
	}

	public void startVideo(String flashPath, String mimetype) {
	 
		Uri path = null;
		
		try{
			path = Uri.parse(flashPath);
			
			// A plain path such as /sdcard/x.flv has no scheme and becomes a file URI; a parse
			// failure leaves path null.
			if(path.getScheme()==null){				
				path = Uri.fromFile(new File(flashPath));
			}			
		}
		catch (Exception e) {
		}		
		Intent activityIntent = new Intent(android.content.Intent.ACTION_VIEW);
		activityIntent.setDataAndType(path, mimetype);
		activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
		try {
			startActivity(activityIntent);
		} catch (ActivityNotFoundException ex) {	
			// With no viewer for the mime type, the tap only logs.
			Log.d("DownloadManager", "no activity for " + mimetype, ex);
		}
	}
	
	public String[] getPathIfAlreadyExist(String url) {			
		String[] path = null;
		// Sorted newest first by lastmod, so moveToFirst reads the latest download for the URL.
		Cursor mDownloadCursor = instance.getContentResolver().query(Downloads.Impl.CONTENT_URI_FLASH,new String[]{"_data","mimetype"},
				"flashurl=?", new String[]{url},"lastmod DESC");
		if (mDownloadCursor != null && mDownloadCursor.moveToFirst()) {
			 path = new String[] { 
					 mDownloadCursor.getString(mDownloadCursor.getColumnIndex("_data")),
					 mDownloadCursor.getString(mDownloadCursor.getColumnIndex("mimetype"))};
		}		
		if (mDownloadCursor != null) {
			mDownloadCursor.close();
		}		
		// Null when nothing matches or no cursor comes back; otherwise {_data, mimetype}.
		return path;
	}
}
