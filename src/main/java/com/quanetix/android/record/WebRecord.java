/*
 * Represents an external web page as a record holding only a URL, category and title, with no HTML
 * of its own and nothing to write.
 */
package com.quanetix.android.record;

import android.content.Context;

import com.quanetix.android.category.ContentCategory;

public class WebRecord extends Record {

	private String url;
	
	public WebRecord(String url, ContentCategory category, String title){
		super(0, category, title);
		this.url=url;
	}
	@Override
	public String getUrl() { return url; }
	
	@Override
	public String getHTML() {
		return null;
	}
	@Override
	public LoadResult processHTML(Context cContext) {
		return null;
	}
	@Override
	public int getCatCode() {
		return category != null ? category.getCatCode() : -1;
	}
	/**
	 * Two web records match only when their URLs are equal; any other Record type never matches.
	 */
	@Override
	public boolean isSameAs(Record record) {
		return (record instanceof WebRecord && url.equals(record.getUrl()));
	}

	@Override
	public void writeHTML(Context cContext) {
		//do nothing
	}
	
}
