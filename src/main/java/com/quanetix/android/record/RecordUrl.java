package com.quanetix.android.record;

/**
 * Record address of the form "code-toc-section", e.g. "12-3-4.2". Missing parts default to toc 0
 * and section "0".
 */
public class RecordUrl {
	private int code;
	private int toc;
	private String section;
	
	public RecordUrl(String urlString) {
		init(urlString);
	}
	
	/**
	 * A negative code does not round-trip: "-5" splits into "" and "5", giving code -1 and section
	 * "5".
	 */
	public RecordUrl(int code) {
		init(code + "");
	}
	
	public RecordUrl(int code, int toc) {
		init(code + "-" + toc);
	}
	
	public RecordUrl(int code, String section) {
		init(code + "-" + section);
	}
	
	public RecordUrl(int code, int toc, String section) {
		init(code + "-" + toc + "-" + section);
	}
	
	/**
	 * A prefix such as "ap:" is dropped before splitting.
	 */
	private void init(String url) {
		//strip leading letters and colons
		while (url.length() > 0 && (Character.isLetter(url.charAt(0)) || url.charAt(0) == ':')) {
			url = url.substring(1);
		}
		code = 0;
		toc = 0;
		section = "0";
		
		// Limit 3 keeps any further '-' inside the section. Two parts mean code and section, so
		// "12-4.2" has toc 0.
		String[] items = url.trim().split("-", 3);
		if (items.length == 1) {
			// A code that is not a number becomes -1, and a bad toc becomes 0.
			code = getIntOrFail(items[0]);
			toc = 0;
			section = "0";
		} else if (items.length == 2) {
			code = getIntOrFail(items[0]);
			toc = 0;
			section = items[1];
		} else if (items.length > 2) {
			code = getIntOrFail(items[0]);
			toc = getIntOrFail(items[1], 0);
			section = items[2];
		}
	}
	
	private int getIntOrFail(String num) {
		return getIntOrFail(num, -1);
	}
	
	private int getIntOrFail(String num, int def) {
		try {
			return Integer.parseInt(num);
		} catch (NumberFormatException e) {
			return def;
		}
	}
	
	public int getCode() {
		return code;
	}
	
	public int getToc() {
		return toc;
	}
	
	public String getSection() {
		return section;
	}
	
	/**
	 * Uses only the part before the first '.'. "4.2" gives 4, and non-numeric gives 0.
	 */
	public int getSectionAsInt() {
		int period = section.indexOf('.');
		if (period != -1) {
			return getIntOrFail(section.substring(0, period), 0);
		} else {
			return getIntOrFail(section, 0);
		}
	}
	
	/**
	 * Always three parts, so new RecordUrl(12) gives "12-0-0".
	 */
	public String getUrlString() {
		return code + "-" + toc + "-" + section;
	}
	
	@Override
	public String toString() {
		return getUrlString();
	}
	
	/**
	 * Append page number as a hash anchor
	 * pass in -1 for page if you want to use section
	 */
	public static String appendSectionHash(String url, String html, int page) {
		// An existing #page anchor is kept when page is negative and replaced otherwise.
		// ("r#page3", html, 5) gives "r#page5".
		if (url.contains("#page")) {
			if (page < 0) {
				return url;
			} else {
				url = url.substring(0, url.indexOf("#page"));
			}
		}
		
		if (page >= 0) {
			return url + "#page" + page;
		} else {
			return url + "#" + getPageMarker(url, html);
		}
	}
	
	/**
	 * Returns the page marker for the current url
	 * @param forPage if not null returned section marker is checked in this string
	 *   if it returns a marker that does not exist in the page it will return 
	 *   next level section
	 */
	public static String getPageMarker(String url, String forPage) {
		String pageSection = "page" + new RecordUrl(url).getSection();
		//decomposed periods and return smaller section if not on page
		if (forPage != null) {
			// Drops the last ".n" until id="pageX" appears in forPage. Section "4.2.1" with only
			// id="page4.2" gives "page4.2". When nothing matches, the top-level marker is returned
			// anyway.
			while (forPage.contains("id=\"" + pageSection) == false) {
				int period = pageSection.lastIndexOf('.');
				if (period == -1) {
					break;
				}
				pageSection = pageSection.substring(0, period);
			}
		}
		
		return pageSection;
	}
	
	//returns the text after the last #, or the whole string if there is none
	public static String getAnchorFromURL(String code) {
		if (code.contains("#")) {
			return code.substring(code.lastIndexOf("#") + 1);
		} else {
			return code;
		}
	}
	
	public static String getRecordCodeFromURL(String code) {
		if (code.contains("#")) {
			return code.substring(0, code.lastIndexOf("#"));
		} else {
			return code;
		}
	}
}
