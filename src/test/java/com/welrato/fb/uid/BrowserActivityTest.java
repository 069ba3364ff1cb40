/*
 * Robolectric tests for BrowserActivity. It loads the url from its ACTION_VIEW intent and loads
 * what is typed in etUrl when go_button is clicked. It builds a four-item options menu whose third
 * and fourth items start ShowFileList and FlashDownloadPage. Each finished page is recorded in the
 * Database history that filterHistory searches.
 */
package com.welrato.fb.uid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;

import com.welrato.fb.db.Database;
import com.welrato.fb.flash.FlashDownloadPage;
import com.welrato.fb.offline.ShowFileList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

	/**
	 * setup takes the activity through creation and resume, so the intent's url has been loaded
	 * before the test looks.
	 */
	private BrowserActivity launch(String url) {
		return Robolectric.buildActivity(BrowserActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url)))
				.setup().get();
	}

	@Test
	public void launchLoadsItsAddressAndOffersTheMenu() {
		BrowserActivity activity = launch("http://127.0.0.1/start.html");
		WebView webView = activity.findViewById(R.id.webview);
		assertEquals("http://127.0.0.1/start.html", shadowOf(webView).getLastLoadedUrl());

		((EditText) activity.findViewById(R.id.etUrl)).setText("http://127.0.0.1/other.html");
		activity.findViewById(R.id.go_button).performClick();
		assertEquals("http://127.0.0.1/other.html", shadowOf(webView).getLastLoadedUrl());

		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// Menu items are picked by position here and in the other tests, so reordering the menu
		// breaks them.
		assertEquals(4, menu.size());
		assertEquals("Search Flash", menu.getItem(0).getTitle());
		assertEquals("Save Page", menu.getItem(1).getTitle());
		activity.onOptionsItemSelected(menu.getItem(2));
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ShowFileList.class.getName(), next.getComponent().getClassName());
		activity.onOptionsItemSelected(menu.getItem(3));
		next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(FlashDownloadPage.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void finishedPagesAreKeptInHistory() {
		BrowserActivity activity = launch("http://127.0.0.1/a/first.html");
		WebView webView = activity.findViewById(R.id.webview);
		// onPageFinished is called by hand because nothing is really loaded; each call must add
		// one history row.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://127.0.0.1/a/first.html");
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://127.0.0.1/b/second.html");

		Database db = new Database(activity);
		// filterHistory matches a fragment anywhere in the link, so /b/ finds only the second page
		// while the host finds both.
		Cursor c = db.filterHistory("/b/");
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("http://127.0.0.1/b/second.html", c.getString(c.getColumnIndex("link")));
		c.close();
		c = db.filterHistory("127.0.0.1");
		assertEquals(2, c.getCount());
		c.close();

		// removeAllHistory gives true while rows remain and false on an empty history.
		assertTrue(db.removeAllHistory());
		assertFalse(db.removeAllHistory());
		c = db.filterHistory("127.0.0.1");
		assertEquals(0, c.getCount());
		c.close();
	}
}
