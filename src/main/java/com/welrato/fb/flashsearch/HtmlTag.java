/*
 * Holds one parsed HTML tag: its name, inner content, whether it ends with a trailing slash, and
 * its attributes keyed by name. getAttributes hands out the live Hashtable, which rejects null
 * keys and values, and setAttributes replaces it outright.
 */
package com.welrato.fb.flashsearch;

import java.util.Hashtable;

public class HtmlTag {

	private String Name = null;
	private String content = null;
	private boolean trailingSlash = false;
	private Hashtable<String,String> attributes = new Hashtable<String, String>();
	
	
	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean getTrailingSlash() {
		return trailingSlash;
	}

	public void setTrailingSlash(boolean trailingSlash) {
		this.trailingSlash = trailingSlash;
	}

	public Hashtable<String,String> getAttributes() {
		return attributes;
	}

	public void setAttributes(Hashtable<String,String> attributes) {
		this.attributes = attributes;
	}
}
