package com.welrato.fb.uid;

import android.net.Uri;

/**
 * The app's download store, served by DownloadProvider. Both URIs read the same records.
 */
public final class Downloads {
	public static final String AUTHORITY = "com.welrato.fb.uid.downloads";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/download");

	// Values of the status column.
	public static final int STATUS_PENDING = 190;
	public static final int STATUS_SUCCESS = 200;
	public static final int STATUS_FAILED = 400;

	public static final class Impl {
		public static final Uri CONTENT_URI_FLASH = Uri.parse("content://" + AUTHORITY + "/flash");
	}
}
