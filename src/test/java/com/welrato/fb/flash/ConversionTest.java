package com.welrato.fb.flash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.welrato.fb.TestSupport;
import com.welrato.fb.flash.convertor.DataProvider;
import com.welrato.fb.flash.convertor.ProcessUrls;
import com.welrato.fb.flash.convertor.SendAck;
import com.welrato.fb.flash.convertor.Utility;
import com.welrato.fb.flashsearch.FlashSelector;
import com.welrato.fb.uid.Downloads;
import com.welrato.fb.uid.R;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConversionTest {
	private static final List<String> standIn = Collections.synchronizedList(new ArrayList<String>());
	private static Process standInProcess;
	/**
	 * The body served for /v/movie.swf; downloaded files are compared with it byte for byte.
	 */
	private static final byte[] VIDEO = "FLV-bytes-of-the-movie".getBytes();
	private Application app;
	private String site;

	@BeforeClass
	public static void startStandIn() throws Exception {
		standInProcess = TestSupport.startStandIn(standIn);
	}

	@AfterClass
	public static void stopStandIn() {
		standInProcess.destroy();
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Map<String, byte[]> pages = new HashMap<String, byte[]>();
		pages.put("/v/movie.swf", VIDEO);
		// A fresh server per test; any other path, such as /v/gone.swf, gets 404.
		site = TestSupport.serve(pages);
	}

	private String[] download(String flashurl) {
		// Matches on flashurl, the link as picked, and returns _data, mimetype and status of the
		// first match, or null when there is none. _data stays null until the download thread
		// finishes, which is why callers wait on it.
		Cursor c = app.getContentResolver().query(Downloads.Impl.CONTENT_URI_FLASH,
				new String[] { "_data", "mimetype", "status" }, "flashurl=?", new String[] { flashurl }, null);
		String[] row = c.moveToFirst() ? new String[] { c.getString(0), c.getString(1), c.getString(2) } : null;
		c.close();
		return row;
	}

	private FlashSelector openSelector(String... links) throws Exception {
		Intent intent = new Intent(app, FlashSelector.class).putExtra("pageurl", site + "/v/page.html")
				.putExtra("flashList", links);
		FlashSelector selector = Robolectric.buildActivity(FlashSelector.class, intent).setup().get();
		final ListView list = selector.findViewById(R.id.LVFiles);
		// The adapter appears only some time after setup, so this runs the main looper for up to
		// 10 s until it is set.
		TestSupport.waitFor(() -> list.getAdapter() != null, 10);
		return selector;
	}

	@Test
	public void checkedVideosAreConvertedDownloadedAndThenPlayed() throws Exception {
		final String movie = site + "/v/movie.swf";
		final String gone = site + "/v/gone.swf";
		// An "&" in a link still makes a well-formed list.
		final String part = site + "/v/movie.swf?part=1&of=2";
		// All three links start checked, so Save sends every one of them.
		openSelector(movie, gone, part).findViewById(R.id.BtnSave).performClick();

		TestSupport.waitFor(() -> download(movie) != null && download(movie)[0] != null
				&& download(part) != null && download(part)[0] != null, 60);
		String[] record = download(movie);
		assertEquals("video/x-flv", record[1]);
		assertArrayEquals(VIDEO, Files.readAllBytes(new File(record[0]).toPath()));
		assertArrayEquals(VIDEO, Files.readAllBytes(new File(download(part)[0]).toPath()));
		Display display = ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		assertTrue(standIn.toString(), standIn.contains("flashurlan.php mid=" + Utility.getDeviceId(app)
				+ " stored 3 flash(es) width=" + display.getWidth() + " height=" + display.getHeight()));
		// The source of the second is gone: the server answers status 3 and the app acknowledges it.
		TestSupport.waitFor(() -> standIn.contains("ackdownloadflash.php mid=" + Utility.getDeviceId(app)
				+ " flashid=2 acknowledged"), 60);
		// A link whose source is gone gets no download row.
		assertNull(download(gone));

		FlashSelector selector = openSelector(movie, gone);
		ListView list = selector.findViewById(R.id.LVFiles);
		// Row 0 is the downloaded movie, shown with the downloaded icon and a hidden checkbox,
		// while row 1, the gone link, can still be checked.
		View downloaded = list.getAdapter().getView(0, null, list);
		assertEquals(R.drawable.flashdownload, shadowOf(((ImageView) downloaded.findViewById(R.id.iconFile))
				.getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, downloaded.findViewById(R.id.checkb1).getVisibility());
		assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.checkb1).getVisibility());
		downloaded.findViewById(R.id.TextView02).performClick();
		Intent play = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(Uri.fromFile(new File(record[0])), play.getData());
		assertEquals("video/x-flv", play.getType());
	}

	@Test
	public void nothingCheckedConvertsNothing() throws Exception {
		FlashSelector selector = openSelector(site + "/v/movie.swf");
		ListView list = selector.findViewById(R.id.LVFiles);
		// This click unchecks the only link, so Save must toast and leave the flash info table
		// empty.
		list.getAdapter().getView(0, null, list).findViewById(R.id.checkb1).performClick();
		selector.findViewById(R.id.BtnSave).performClick();
		assertEquals("No File Selected", ShadowToast.getTextOfLatestToast());
		Cursor c = new DataProvider(app).getFlashInfo();
		assertEquals(0, c.getCount());
		c.close();
	}

	@Test
	public void downloadsPageListsAndOpensDownloads() throws Exception {
		// Uses the downloader directly, without the conversion service; the row is then found by
		// the last argument as flashurl.
		new FlashDownloader(app).onDownloadStartNoStream(site + "/page.html", "clip.swf", site + "/v/movie.swf",
				"http://origin/clip.swf");
		TestSupport.waitFor(() -> download("http://origin/clip.swf") != null
				&& download("http://origin/clip.swf")[0] != null, 30);

		FlashDownloadPage page = Robolectric.buildActivity(FlashDownloadPage.class).setup().get();
		ListView list = page.getListView();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("clip.swf - Complete", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
		shadowOf(list).performItemClick(0);
		Intent play = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(Uri.fromFile(new File(download("http://origin/clip.swf")[0])), play.getData());
		// Matches the Content-Type the local server sends for .swf paths.
		assertEquals("application/x-shockwave-flash", play.getType());
	}

	@Test
	public void theListUploadIsTriedThreeTimes() throws Exception {
		final int[] calls = new int[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// Answers "0_busy" until the third request, which gets "1_success": calls 1 and 2 are
			// busy and call 3 succeeds, so uploadXml returns true after three tries.
			byte[] body = (++calls[0] == 3 ? "1_success" : "0_busy").getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		Method upload = ProcessUrls.class.getDeclaredMethod("uploadXml", String[].class);
		upload.setAccessible(true);
		// Passed as one String[] argument; the cast to Object in invoke keeps the array from being
		// spread into varargs.
		String[] request = { "http://127.0.0.1:" + server.getAddress().getPort() + "/", "m", "<flashfiles></flashfiles>" };
		assertEquals(true, upload.invoke(new ProcessUrls(app, "m"), (Object) request));
		assertEquals(3, calls[0]);
		// The next three calls are then 4, 5 and 6, all busy, so the upload stops after three
		// tries and returns false with the counter at 6.
		calls[0] = 3;
		assertEquals(false, upload.invoke(new ProcessUrls(app, "m"), (Object) request));
		assertEquals(6, calls[0]);
		server.stop(0);
	}

	@Test
	public void sendAckPostsTheFlashId() throws Exception {
		DataProvider db = new DataProvider(app);
		db.insertFlashInfo("http://p/", "http://p/one.swf", "one.swf");
		db.insertFlashInfo("http://p/", "http://p/two.swf", "two.swf");
		new SendAck(app, "http://p/two.swf").run();
		assertTrue(standIn.toString(), standIn.contains("ackdownloadflash.php mid=" + Utility.getDeviceId(app)
				+ " flashid=2 unknown"));
	}

	@Test
	public void statusXmlParsing() {
		String[][] rows = Utility.parseXml("<flashs><flash><flashid>4</flashid><flashurl>http://s/v.flv</flashurl>"
				+ "<flashsize>12</flashsize><status>2</status></flash><flash><flashid>5</flashid><status>3</status>"
				+ "</flash></flashs>");
		assertArrayEquals(new String[] { "4", "http://s/v.flv", "12", "2" }, rows[0]);
		// Missing elements come back as empty strings, so each flash keeps four fields.
		assertArrayEquals(new String[] { "5", "", "", "3" }, rows[1]);
		// No flash element, or text that is not XML, yields null.
		assertNull(Utility.parseXml("<flashs></flashs>"));
		assertNull(Utility.parseXml("Error"));
		assertFalse(Utility.parseXml("<flashs><flash><flashid/></flash></flashs>")[0][0].length() > 0);
	}
}
