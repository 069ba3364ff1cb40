/*
 * Robolectric tests for the video screen and the mail helper. VideoView1 is launched with a
 * flashUrl extra, and its surface_view is checked for the path it was given and for its playback
 * state. SendMail is checked for the chooser intent it starts and for deleting a file.
 */
package com.welrato.fb.flashsearch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.VideoView;

import com.welrato.fb.uid.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoAndMailTest {

	/**
	 * Starts VideoView1 with url in the flashUrl extra and returns its VideoView, so the shadow
	 * can show what the view was told to play.
	 */
	private VideoView play(String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoView1.class).putExtra("flashUrl", url);
		return Robolectric.buildActivity(VideoView1.class, intent).setup().get().findViewById(R.id.surface_view);
	}

	@Test
	public void videoScreenPlaysItsUrlAndAsksForAMissingOne() {
		VideoView video = play("http://127.0.0.1/v/movie.flv");
		assertEquals("http://127.0.0.1/v/movie.flv", shadowOf(video).getVideoPath());
		// The video must also have been started, not only given its path.
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

		// An empty url must produce a toast and leave the path unset instead of trying to play it.
		video = play("");
		assertEquals("Please provide the path", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(video).getVideoPath());
	}

	@Test
	public void mailCarriesTheFileAndDeleteReportsIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A real temporary file lets the test check the stream uri and the deletion against the
		// file system.
		File file = File.createTempFile("page", ".html");
		SendMail mail = new SendMail(activity);
		// The empty fourth argument is passed unchanged; only the recipient, subject, text and
		// attachment are asserted.
		mail.email(activity, "reader@example.org", "", "A page", "See attached", file.getPath());
		// The mail is wrapped in a chooser, and the send intent travels in its EXTRA_INTENT.
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// ACTION_SEND_MULTIPLE carries the attachment as a list of file uris under EXTRA_STREAM.
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertArrayEquals(new String[] { "reader@example.org" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("A page", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("See attached", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Arrays.asList(Uri.fromFile(file)), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

		// deleteFile gives true when it removes the file and false once nothing is left to remove.
		assertTrue(mail.deleteFile(file.getPath()));
		assertFalse(file.exists());
		assertFalse(mail.deleteFile(file.getPath()));
	}
}
