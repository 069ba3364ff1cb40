/*
 * Robolectric tests for the flash search. Each one opens BrowserActivity on a locally served page
 * and picks the first menu item, which must show a dialog at once. The test then waits for one of
 * two outcomes: FlashSelector starts with the found flash urls, or a prompt offers to report that
 * none was found. The process started in startStandIn runs for the whole class and is destroyed
 * once after the last test. parserRules calls HelloParser with fixed HTML and base urls to check
 * how relative, rooted, absolute and query-bearing sources resolve.
 */
package com.welrato.fb.flashsearch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.welrato.fb.TestSupport;
import com.welrato.fb.uid.BrowserActivity;
import com.welrato.fb.uid.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FlashSearchTest {
	/**
	 * Given to TestSupport.startStandIn and searched by the report test for an expected line; it
	 * is static because the process is started once for the class.
	 */
	private static final List<String> standIn = Collections.synchronizedList(new ArrayList<String>());
	private static Process standInProcess;

	@BeforeClass
	public static void startStandIn() throws Exception {
		standInProcess = TestSupport.startStandIn(standIn);
	}

	@AfterClass
	public static void stopStandIn() {
		// destroy ends the process so it does not outlive the test class.
		standInProcess.destroy();
	}

	/**
	 * Launches BrowserActivity with an ACTION_VIEW intent for url, builds its options menu in a
	 * RoboMenu and selects item 0, titled Search Flash per BrowserActivityTest; callers then wait
	 * on the outcome of the dialog this must show.
	 */
	private BrowserActivity searchFlash(String url) {
		BrowserActivity activity = Robolectric
				.buildActivity(BrowserActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.getItem(0));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		return activity;
	}

	@Test
	public void searchListsTheFlashOfThePageAndItsFrames() throws Exception {
		Map<String, byte[]> pages = new HashMap<String, byte[]>();
		// The index page holds flash three ways: an embed with a relative path, a
		// swfobject.embedSWF call in a script, and an iframe whose page embeds a rooted path, so
		// all three finders must run.
		pages.put("/site/index.html", ("<html><body><embed src=\"media/a.swf\" width=\"10\">"
				+ "<script type=\"text/javascript\">swfobject.embedSWF(\"b.swf\", \"d\", \"300\", \"120\", \"9\");</script>"
				+ "<iframe src=\"frame.html\"></iframe></body></html>").getBytes());
		pages.put("/site/frame.html", "<html><body><embed src=\"/c.swf\"></body></html>".getBytes());
		String base = TestSupport.serve(pages);

		searchFlash(base + "/site/index.html");
		// A one-slot array lets the lambda keep the intent it polled, since a lambda may only
		// capture effectively final locals.
		final Intent[] started = new Intent[1];
		// getNextStartedActivity takes the intent off Robolectric's queue, so the poll stores the
		// first non-null one instead of fetching it again later.
		TestSupport.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity()) != null, 30);
		// The search dialog must be dismissed once the results are handed on.
		TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10);
		assertEquals(FlashSelector.class.getName(), started[0].getComponent().getClassName());
		assertEquals(base + "/site/index.html", started[0].getStringExtra("pageurl"));
		String[] found = started[0].getStringArrayExtra("flashList");
		// The test does not assert the order, so the list is sorted first; media/a.swf resolves
		// against /site/, b.swf against /site/ and /c.swf against the server root.
		Arrays.sort(found);
		assertArrayEquals(new String[] { base + "/c.swf", base + "/site/b.swf", base + "/site/media/a.swf" }, found);

		// FlashSelector is built from the captured intent itself, so it receives the same pageurl
		// and flashList extras.
		FlashSelector selector = Robolectric.buildActivity(FlashSelector.class, started[0]).setup().get();
		final ListView list = selector.findViewById(R.id.LVFiles);
		// The adapter may be set after setup, so it is polled for before the rows are counted.
		TestSupport.waitFor(() -> list.getAdapter() != null, 10);
		assertEquals(3, list.getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			String name = ((TextView) row.findViewById(R.id.TextView02)).getText().toString();
			// Each row shows only the file name rather than the full url, starts checked and uses
			// the flashimg1 icon.
			assertTrue(name, Arrays.asList("a.swf", "b.swf", "c.swf").contains(name));
			assertTrue(((CheckBox) row.findViewById(R.id.checkb1)).isChecked());
			assertEquals(R.drawable.flashimg1,
					shadowOf(((android.widget.ImageView) row.findViewById(R.id.iconFile)).getDrawable())
							.getCreatedFromResId());
		}
	}

	@Test
	public void aPageWithoutFlashIsReportedOnYes() throws Exception {
		Map<String, byte[]> pages = new HashMap<String, byte[]>();
		// The page has no embed, script call or frame, so the search must end in the report prompt
		// instead of starting FlashSelector.
		pages.put("/plain.html", "<html><body><p>no video here</p></body></html>".getBytes());
		final String page = TestSupport.serve(pages) + "/plain.html";

		searchFlash(page);
		// Polls until the latest dialog is an AlertDialog with exactly this message, meaning the
		// prompt has taken the place of the search dialog.
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage() != null
				&& shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()
						.equals("Video not found Do you want to report?"), 30);
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Clicking the positive button must send the report: the test waits for a line in standIn
		// that begins with flashnotfoundreport.php and holds devicetype=AN and the full page url.
		TestSupport.waitFor(() -> standIn.stream()
				.anyMatch(l -> l.startsWith("flashnotfoundreport.php") && l.contains("devicetype=AN url=" + page)), 30);
	}

	@Test
	public void parserRules() {
		// A base with both a path and a query shows that sources resolve against the directory
		// /a/b/ and that the page's query is ignored.
		String base = "http://h/a/b/page.html?x=1";
		// Expected mappings are ./dot.swf to /a/b/dot.swf, ../up.swf to /a/up.swf and
		// ../../top.swf to /top.swf; the single-quoted absolute src loses ?autoplay=1, and the
		// https src is kept as given.
		List<String> found = new HelloParser("<embed src=\"./dot.swf\"><embed src=\"../up.swf\">"
				+ "<embed src=\"/root.swf\"><embed src=\"here.swf\"><embed src='http://o/cut.swf?autoplay=1'>"
				+ "<p>'here.swf'</p><embed src=\"../../top.swf\"><embed src=\"https://s/safe.swf\">", base)
				.GetAllFlashinEmbedTag(new ArrayList<String>());
		// here.swf, quoted in the page text, is already in the list, and the expected result holds
		// it only once, so this call must not add a duplicate.
		found = new HelloParser("'here.swf'", base).GetFlashInHTMLString(found);
		assertEquals(Arrays.asList("http://h/a/b/dot.swf", "http://h/a/up.swf", "http://h/root.swf",
				"http://h/a/b/here.swf", "http://o/cut.swf", "http://h/top.swf", "https://s/safe.swf"), found);
		// A base with no path still gets a slash between the host and the file name.
		found = new HelloParser("<embed src=\"./intro.swf\">", "http://www.site.com")
				.GetAllFlashinEmbedTag(new ArrayList<String>());
		assertEquals(Arrays.asList("http://www.site.com/intro.swf"), found);

		found = new HelloParser("<script>AC_FL_RunContent('width','10','src','movies/intro?v=2','quality','high');"
				+ "</script>", "http://h/").GetAllFlashInJS(new ArrayList<String>());
		assertEquals(Arrays.asList("http://h/movies/intro.swf"), found);

		// Frame sources resolve like flash sources with their query dropped; the two calls
		// together must give exactly one entry per frame tag, in this order.
		List<String> frames = new HelloParser("<iframe src=\"f.html?q=1\"></iframe><frame src=\"/g.html\">",
				"http://h/a/p.html").GetAllIframes(new ArrayList<String>());
		frames = new HelloParser("<iframe src=\"f.html?q=1\"></iframe><frame src=\"/g.html\">",
				"http://h/a/p.html").GetAllframes(frames);
		assertEquals(Arrays.asList("http://h/a/f.html", "http://h/g.html"), frames);
	}
}
