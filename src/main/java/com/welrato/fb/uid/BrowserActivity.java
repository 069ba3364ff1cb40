/*
 * Hosts one WebView driven by an address field and a Go button, and loads the launching intent's
 * data at start. Each finished page is written to the history through Database, stamped with
 * UtilityOffline.getDateTime. The options menu starts the flash search behind a progress dialog,
 * saves the current page on a background thread, or opens the offline page list or the downloads
 * page. The dialog stays in progressDialog until dismissProgress is called.
 */
package com.welrato.fb.uid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.welrato.fb.db.Database;
import com.welrato.fb.flash.FlashDownloadPage;
import com.welrato.fb.flashsearch.FlashBrowser;
import com.welrato.fb.offline.ShowFileList;
import com.welrato.fb.offline.UtilityOffline;

/**
 * The launcher: a WebView with an address field, and the app's features in the options menu.
 * Each page the WebView finishes is added to the browsing history.
 */
public class BrowserActivity extends Activity {
	/**
	 * Item ids run consecutively from Menu.FIRST; onOptionsItemSelected switches on these same
	 * values.
	 */
	private static final int Menu_search_flash = Menu.FIRST;
	private static final int Menu_save_page = Menu.FIRST + 1;
	private static final int Menu_offline_pages = Menu.FIRST + 2;
	private static final int Menu_downloads = Menu.FIRST + 3;
	private WebView webView;
	private EditText etUrl;
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		etUrl = (EditText) findViewById(R.id.etUrl);
		webView = (WebView) findViewById(R.id.webview);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// A page without a title is recorded under its address.
				String title = view.getTitle() == null ? url : view.getTitle();
				new Database(BrowserActivity.this).addHistory(title, url, UtilityOffline.getDateTime());
			}
		});
		findViewById(R.id.go_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The text is loaded exactly as typed; no scheme is added.
				webView.loadUrl(etUrl.getText().toString());
			}
		});
		// Only an intent that carries data loads a page at start; otherwise the WebView stays
		// empty.
		if (getIntent().getData() != null) {
			etUrl.setText(getIntent().getDataString());
			webView.loadUrl(getIntent().getDataString());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, Menu_search_flash, 0, "Search Flash");
		menu.add(0, Menu_save_page, 0, "Save Page");
		menu.add(0, Menu_offline_pages, 0, "Offline Pages");
		menu.add(0, Menu_downloads, 0, "Downloads");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Read once on the UI thread before the switch, and final so the save thread can use it;
		// it is null while no page has been loaded.
		final String url = webView.getUrl();
		switch (item.getItemId()) {
		case Menu_search_flash:
			// dismissProgress() closes it when the search ends.
			progressDialog = ProgressDialog.show(this, "", "Searching Flash...");
			new FlashBrowser().searchFlash(this, url);
			return true;
		case Menu_save_page:
			// Saving is skipped without a page or when UtilityOffline.isSdPresent answers false,
			// and the parse runs off the UI thread.
			if (url != null && UtilityOffline.isSdPresent(this)) {
				new Thread() {
					public void run() {
						new UtilityOffline().getJsoupParser(url, BrowserActivity.this);
					}
				}.start();
			}
			return true;
		case Menu_offline_pages:
			startActivity(new Intent(this, ShowFileList.class));
			return true;
		case Menu_downloads:
			startActivity(new Intent(this, FlashDownloadPage.class));
			return true;
		}
		// Ids not listed above fall back to the default handling.
		return super.onOptionsItemSelected(item);
	}

	public void dismissProgress() {
		// Still null if no search has been started, which the check allows for.
		if (progressDialog != null)
			progressDialog.dismiss();
	}
}
