/*
 * Turns an entry of the form "<prefix>:<type>?k=v&k=v" into an XML-like element named after the
 * type, with one child per property. It then prefixes that element with a timestamp, the counter
 * and the user, separated by '|', and escapes the result for a URL query.
 */
package com.quanetix.android.sync;

import java.util.StringTokenizer;

public class KeepRec {
	private String rec = "";
	
	public KeepRec(String entryName, int recCounter, String u, String recordDbID){

		// entryName must contain '?' and every property must contain '='. Otherwise indexOf
		// returns -1 and substring throws.
		int pos = entryName.indexOf('?');
		String entryComet = entryName.substring(0, pos);
		String entryProperties = entryName.substring(pos + 1);
		
		String edmType = entryComet.substring(entryComet.indexOf(':') + 1);
		entryName = "<" + edmType + " id=\"" + recordDbID + "\">";
		StringTokenizer entriesTokens = new StringTokenizer(entryProperties, "&");
		String val = "";
		String tag = "";
		while (entriesTokens.hasMoreTokens()) {
			val = entriesTokens.nextToken();
			pos = val.indexOf('=');
			tag = val.substring(0, pos);
			val = val.substring(pos + 1);
			// The "message" property is dropped, and '&' and '<' in the other values are escaped.
			// For example "x:note?title=a<b&message=hi" with id "7" gives <note
			// id="7"><title>a&lt;b</title></note>.
			if (tag.compareTo("message") != 0)
				entryName = entryName + "<" + tag + ">" + val.replace("&", "&amp;").replace("<", "&lt;") + "</" + tag + ">";
		}
		entryName = entryName + "</" + edmType + ">";
		// '|' is turned into a space because '|' separates the fields here and the records in the
		// send URL.
		entryName = entryName.replace("|", " ");
		
		// The fields are the current time in milliseconds, the counter, u, the literal "l", and
		// the element.
		rec = System.currentTimeMillis() + "|" + recCounter + "|" + u + "|l|" + entryName;
		
		// url encode these characters
		rec = rec.replace("%", "%25");
		// The "%" replacement just above runs before these, so the '%' signs they add are not
		// escaped a second time.
		rec = rec.replace("&", "%26");
		rec = rec.replace("#", "%23");
		rec = rec.replace("*", "%2a");
		rec = rec.replace("$", "%24");
		rec = rec.replace(" ", "+");
		rec = rec.replace("\n", "%0a");
		rec = rec.replace("\r", "%0d");
	}
	
	public String getRec() {
		return rec;
	}
}
