package com.welrato.fb.uid;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a URL into scheme, user info, host, port and path. The path keeps any query and
 * fragment. A missing scheme is taken as http, a missing port is -1 and a missing path is "/".
 */
public class WebAddress {
	private static final Pattern ADDRESS = Pattern
			.compile("^(?:([a-zA-Z][a-zA-Z0-9+.-]*)://)?(?:([^@/?#]*)@)?([^:/?#]*)(?::(\\d+))?(.*)$");

	public String mScheme;
	public String mAuthInfo;
	public String mHost;
	public int mPort;
	public String mPath;

	public WebAddress(String address) {
		Matcher m = ADDRESS.matcher(address.trim());
		m.matches();
		mScheme = m.group(1) == null ? "http" : m.group(1).toLowerCase();
		mAuthInfo = m.group(2);
		mHost = m.group(3);
		mPort = m.group(4) == null ? -1 : Integer.parseInt(m.group(4));
		mPath = m.group(5).startsWith("/") ? m.group(5) : "/" + m.group(5);
	}
}
