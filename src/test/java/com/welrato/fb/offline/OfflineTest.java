/*
 * Robolectric tests for saving pages for offline reading and for the records kept of them. The
 * first test serves a page with an image, a query-bearing image and a stylesheet, then selects the
 * browser's second menu item. It checks the saved html, the resource folder beside it and the
 * Database row. The second test lists records in ShowFileList, then opens, deletes and clears them
 * and checks the empty-history and missing-card toasts. The third checks the Database calls on
 * their own, and setUp marks storage as mounted before every test.
 */
package com.welrato.fb.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welrato.fb.TestSupport;
import com.welrato.fb.db.Database;
import com.welrato.fb.uid.BrowserActivity;
import com.welrato.fb.uid.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
	/**
	 * The test application, used to build Database instances and to read the activities that were
	 * started.
	 */
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Storage must read as mounted before each test; the list test switches it to removed only
		// for its last check.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void savePageStoresThePageItsImageAndARecord() throws Exception {
		byte[] image = "PNG-bytes".getBytes();
		Map<String, byte[]> pages = new HashMap<String, byte[]>();
		// A name with a query is saved under a hashed name, and the page points at that name.
		pages.put("/news/today.html", ("<html><head><title>Today</title><link rel=\"stylesheet\" href=\"s.css?v=1\">"
				+ "</head><body><img src=\"pic.png\"><img src=\"logo.png?v=2\"><p>news</p></body></html>").getBytes());
		// pic.png and logo.png serve the same bytes, so either copy can be compared with image.
		pages.put("/news/pic.png", image);
		pages.put("/news/logo.png", image);
		pages.put("/news/s.css", "p { color: red; }".getBytes());
		String url = TestSupport.serve(pages) + "/news/today.html";

		BrowserActivity browser = Robolectric
				.buildActivity(BrowserActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
		RoboMenu menu = new RoboMenu(browser);
		browser.onCreateOptionsMenu(menu);
		// Item 1 is Save Page; saving finishes later, so the test polls until a record keyed by
		// this url exists.
		browser.onOptionsItemSelected(menu.getItem(1));
		final Database db = new Database(app);
		TestSupport.waitFor(() -> db.isRowPresent(url), 30);

		// get(0) relies on this being the only offline record at this point.
		OfflineFileObject saved = db.getOfflineDataRecords().get(0);
		assertEquals("Today", saved.getTitle());
		File html = new File(saved.getFilePath());
		// Resources go in a folder beside the html, named after the html without .html; a page
		// saved as X.html keeps them in X/.
		String stamp = html.getName().replace(".html", "");
		final File copy = new File(html.getParentFile(), stamp + "/pic.png");
		// The copy may be written after the record appears, so its length is polled.
		TestSupport.waitFor(() -> copy.length() > 0, 30);
		assertArrayEquals(image, Files.readAllBytes(copy.toPath()));
		String page = new String(Files.readAllBytes(html.toPath()));
		// A name without a query keeps its name, and the tag is rewritten to the folder-relative
		// path.
		assertTrue(page.contains("src=\"" + stamp + "/pic.png\""));
		// Names with a query are stored as 32 lowercase hex digits, and both the image src and the
		// stylesheet href must point at such a name.
		Matcher logo = Pattern.compile("src=\"(" + stamp + "/[0-9a-f]{32})\"").matcher(page);
		Matcher css = Pattern.compile("href=\"(" + stamp + "/[0-9a-f]{32})\"").matcher(page);
		// The saved page text is the failure message, so a missing rewrite shows what was actually
		// written.
		assertTrue(page, logo.find() && css.find());
		final File logoCopy = new File(html.getParentFile(), logo.group(1));
		TestSupport.waitFor(() -> logoCopy.length() > 0, 30);
		assertTrue(new File(html.getParentFile(), css.group(1)).length() > 0);
		// Files are deleted before their folder because File.delete does not remove a non-empty
		// directory.
		for (File file : copy.getParentFile().listFiles())
			file.delete();
		copy.getParentFile().delete();
		html.delete();
	}

	@Test
	public void savedPagesAreListedOpenedAndDeleted() throws Exception {
		Database db = new Database(app);
		// The paths need not exist, because only the listing and the intents are checked; the
		// record inserted second is expected at position 0.
		db.insertValue("/sdcard/scudweb/1.html", "First", "http://h/1", "2026-Dec-01 10:00:00 AM");
		db.insertValue("/sdcard/scudweb/2.html", "Second", "http://h/2", "2026-Dec-02 10:00:00 AM");
		ShowFileList screen = Robolectric.buildActivity(ShowFileList.class).setup().get();
		final ListView list = screen.getListView();
		TestSupport.waitFor(() -> list.getAdapter() != null, 10);
		assertEquals(2, list.getAdapter().getCount());
		View newest = list.getAdapter().getView(0, null, list);
		assertEquals("Second", ((TextView) newest.findViewById(R.id.txtViewTitle)).getText().toString());
		assertEquals("http://h/2", ((TextView) newest.findViewById(R.id.txtViewDomain)).getText().toString());
		// Clicking a row must open its file with ACTION_VIEW and a file uri.
		newest.findViewById(R.id.relativeLayout1).performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.fromFile(new File("/sdcard/scudweb/2.html")), open.getData());

		list.getAdapter().getView(1, null, list).findViewById(R.id.relativeLayout1).performLongClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete", shadowOf(dialog).getItems()[0].toString());
		shadowOf(dialog).clickOnItem(0);
		assertEquals(Arrays.asList("http://h/2"), db.getDomain());
		assertEquals(ShowFileList.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		screen = Robolectric.buildActivity(ShowFileList.class).setup().get();
		// Menu.FIRST clears every record.
		shadowOf(screen).clickMenuItem(android.view.Menu.FIRST);
		assertEquals(0, db.getOfflineDataRecords().size());

		Robolectric.buildActivity(ShowFileList.class).setup();
		// With no records left the screen must show the empty-history toast, which may come later,
		// so it is polled for.
		TestSupport.waitFor(() -> "Download History Is Empty".equals(ShadowToast.getTextOfLatestToast()), 10);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With storage removed the screen warns at once instead of listing.
		Robolectric.buildActivity(ShowFileList.class).setup();
		assertEquals("Please insert sd-card for offline Browsing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void offlineRecordRules() {
		Database db = new Database(app);
		db.insertValue("/a.html", "A", "http://h/a", "d");
		db.insertValue("/b.html", "B", "http://h/b", "d");
		db.insertValue("/a2.html", "A again", "http://h/a", "d");
		// getDomain gives one entry per record in insertion order, duplicates included.
		assertEquals(Arrays.asList("http://h/a", "http://h/b", "http://h/a"), db.getDomain());
		assertTrue(db.isRowPresent("http://h/b"));
		// isRowPresent needs the whole url; a prefix of a stored url does not match.
		assertFalse(db.isRowPresent("http://h"));
		assertTrue(db.deleteOneRecord("http://h/a"));
		assertFalse(db.deleteOneRecord("http://h/a"));
		List<String> left = db.getDomain();
		assertEquals(Arrays.asList("http://h/b"), left);
		// removeOffLineData gives true only while there are records to remove.
		assertTrue(db.removeOffLineData());
		assertFalse(db.removeOffLineData());
	}
}
