package com.welrato.fb.flashsearch;

import java.util.Hashtable;

/**
 * Plain holder for one parsed tag. getAttributes returns the live table, so edits to it change the
 * tag itself.
 */
public class HtmlTag {

	private String Name = null;
	private String content1 = null;
	private boolean TrailinSlash = false;
	private Hashtable<String,String> attributes = new Hashtable<String, String>();
	
	
	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public String getContent1() {
		return content1;
	}

	public void setContetn1(String content) {
		this.content1 = content;
	}

	public boolean getTrailingSlash() {
		return TrailinSlash;
	}

	public void setTrailingSlash(boolean trailingSlash) {
		TrailinSlash = trailingSlash;
	}

	public Hashtable<String,String> getAttributes() {
		return attributes;
	}

	public void setAttributes(Hashtable<String,String> atributes) {
		this.attributes = atributes;
	}
}
