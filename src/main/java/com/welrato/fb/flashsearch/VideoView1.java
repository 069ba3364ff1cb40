package com.welrato.fb.flashsearch;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.welrato.fb.uid.R;

/**
 * Sample code that plays flv video
 * on VideoView
 */
public class VideoView1 extends Activity {

	private VideoView mVideoView;
	private String path = "";

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.videoview);
		setTitle("ScudWeb");
		mVideoView = (VideoView) findViewById(R.id.surface_view);

		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		// Anchoring makes the controls appear over the video view rather than over the whole
		// window.
		MediaController mediaController = new MediaController(this);
		mediaController.setAnchorView(mVideoView);
		path = this.getIntent().getExtras().getString("flashUrl");

		// Only an empty extra stops here. Any other value is handed to the player as given.
		if ("".equals(path)) {
			// Tell the user to provide a media file URL.
			Toast.makeText(this, "Please provide the path", Toast.LENGTH_LONG)
					.show();
			return;
		}

		mVideoView.setVideoPath(path);

		// The controller is attached before start, so the controls can be shown as soon as
		// playback begins.
		mVideoView.setMediaController(mediaController);

		mVideoView.requestFocus();

		mVideoView.start();

	}

}
