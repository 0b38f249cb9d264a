package com.quanetix.android.sync;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.utility.DeCompressor;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.StringFilter;

/**
 * A single parsed Citation record.  The title, keep-reading information
 * page contents are extracted during instantiation.  The full records may
 * also be decompressed at this time.
 */
public class CitationRecord {

	public static final String BODY_TEXT = "<body leftMargin='5' topMargin='2' rightMargin='5'><table cellpadding=8 bgcolor=\"e0e0e0\" width=\"100%\"><tr><td>$TITLE$</td></tr></table><br>$PAGE$</body>";
	public static final String BODY_TEXT_NO_TITLE = "<body leftMargin='5' topMargin='2' rightMargin='5'>$PAGE$</body>";
	public static final String ENDING = "</html>";
	
	private static final String MORE_ONLINE = "More Online";
	
	public static final String TOCRECCSS = "<html>"
					+ "<head>"
					+ "<meta http-equiv=\"Content-type\" content=\"text/html; charset=utf-8\"/>"
					+ "<style type=\"text/css\">"
					+ "body{font-family:Helvetica;padding:0;margin:0;}"
					+ "h4{margin:0;padding:0;}"
					+ ".page-heading{padding:0.25em;background-color:DarkSlateGrey;color:White;text-shadow: 0px -1px 0px Black;}"
					+ ".page-content{padding:0.5em;}"
					+ ".hang{text-indent:-0.8em; margin-left:-1.5em;list-style-type:none;}"
					+ ".rescontent{text-indent:-0.8em;margin-left:-1.5em;margin-top:-0.1em;margin-bottom:-0.1em;list-style-type:none;}"
					+ "ul li table{text-indent:0;}"
					+ "</style>"
					+ "</head>"
					;
	
	private byte[] compressedRec = null;
	private byte[] compressedBody = null;
	private int recSize = 0;
	private int bodySize = 0;
	private boolean decompressed = false;
	
	private String title, keep, headings;
	private boolean hasAbstract, fulltext;
	private String ui;
	private boolean hastable;
	
	
	/**
	 * Constructor
	 * @param context the current app context
	 * @param data raw data, starting with the record header
	 * @param len length of record
	 * @param decomp decompressor to use on the record (or null if none)
	 */
	public CitationRecord(Context context, byte[] data, int len, DeCompressor decomp) {
		recSize = PalmHelper.getInt(data[4], data[5], data[6], data[7]);
		decompressed = false;
		if (recSize >= 0 && recSize <= len && len <= data.length) {
			compressedRec = new byte[recSize];
			System.arraycopy(data, 0, compressedRec, 0, recSize);
			bodySize = len - recSize;
			compressedBody = new byte[bodySize];
			System.arraycopy(data, recSize, compressedBody, 0, bodySize);
			if (decomp != null) {
				decompress(context, decomp);
			}
		} else {
			Log.e("ub", recSize + " recSize <= size " + len);
			compressedRec = null;
			compressedBody = null;
		}
	}//constructor
	
	
	/**
	 * primarly used for getting strings out of the data JIDs
	 * @param data the raw record, copied as a whole
	 */
	CitationRecord(byte[] data) {
		compressedRec = new byte[data.length];
		recSize = data.length;
		System.arraycopy(data, 0, compressedRec, 0, data.length);
	}//Constructor
	
	
	/**
	 * Constructor
	 * @param data raw data
	 * @param start index to start parsing from
	 * @param len length of record
	 * @param parseRec whether the record needs parsing
	 */
	public CitationRecord(byte[] data, int start, int len, boolean parseRec) {
		if (!parseRec) {	
			recSize = len;
			// pad the record to a multiple of 4 bytes
			int mod = (len % 4); //how much is over
			int unused = 4-mod;
			recSize = len + Math.abs(unused);

			compressedRec = new byte[recSize];
			compressedBody = null;
			//padding happens naturally as the array is initialized with zeros
			System.arraycopy(data, start, compressedRec, 0, len);

		} else {
			
			recSize = PalmHelper.getInt(
					data[4 + start],
					data[5 + start],
					data[6 + start],
					data[7 + start]);

			if(recSize >= 0 && recSize <= len && len >= 0 && start + len <= data.length){

				compressedRec = new byte[recSize];                                                                             
				System.arraycopy(data, start, compressedRec, 0, recSize);
				bodySize = len - recSize;
				compressedBody = new byte[bodySize];
				System.arraycopy(data, start + recSize, compressedBody, 0, bodySize);
			}else{
				Log.e("ub", recSize + " recSize <= size " + len);
				compressedRec = null;
				compressedBody = null;
			}
		}
		
		return;
	}//constructor
	
	
	/**
	 * Constructor for when data to be parsed later
	 */
	public CitationRecord() {
		return;
	}//constructor
	
	
	/* Methods to get simple (i.e. non-parsed www/journal) data out of record. */
	public String getTitle() { return title; }
	public String getKeepText() { return keep; }
	public String getUI() { return ui; }
	public boolean hasAbstract() { return hasAbstract; }
	public boolean hasFulltext() { return fulltext; }
	public boolean hasTable() { return hastable; }
	
	public String getHeadings() { return headings; }
	
	public int getRecSize() { return (recSize+bodySize); }
	
	public com.quanetix.android.utility.DeCompressor.DecompressResult decompressOnce(Context context, DeCompressor decomp) {
		if(!decompressed)
			return decompress(context, decomp);
		else
			return DeCompressor.DecompressResult.SUCCESS;
	}
	
	/**
	 * Decompresses the record header and pulls out the flags, ID, title,
	 * keep-reading text and headings
	 * @param decomp the decompressor object to use
	 * @return a DecompressResult describing the result of the decompression
	 */
	public com.quanetix.android.utility.DeCompressor.DecompressResult decompress(Context context, DeCompressor decomp) {

		// the header text starts right after the page count and the page offset table
		int start = (PalmHelper.getInt(
						compressedRec[ 0], compressedRec[ 1],
						compressedRec[ 2], compressedRec[ 3])*4) + 4;
		// record will be IHML|ID|Heading|Keep Reading Text:|Headings Text
		String recs = decomp.decompress(context, compressedRec, start, 5);
		
		if (recs.startsWith("$Error$")) {
			Log.e("ub", "Decompressor error: " + decomp.getError());
			return decomp.getError();
		}
		
		/* \n are replaced with | so that we know one parsed space from another. */
		recs = recs.replace( '\n', '|' );
		String[] cite = StringFilter.getStringArray(recs, "|");
		
		String ipage = cite[ 0 ];
		
		hasAbstract = false;
		fulltext = false;
		
		if(ipage.length() > 0){
			if(ipage.startsWith("A")){ 
				hasAbstract = true;
			}
			else{ 
				hasAbstract = false;
			}
		}
		
		if(ipage.length()>1){
			if(ipage.startsWith("F", 1)){ 
				fulltext = true;
			}
		}

		ui = cite.length > 1 ? cite[ 1 ] : "";
		title = cite.length > 2 ? cite[ 2 ] : "";
		
		// a very short title is taken to mean there is no abstract
		if( title.length() < 5 ) hasAbstract = false;
		
		keep = MORE_ONLINE;
		if( cite.length >= 4 ) {
			String ktext = cite[3];
			if( ktext.length() > 2 )
				keep = ktext;
			if( cite.length > 4 ) {
				headings = cite[4];
				
				// All clear.  Got all of the data.
				decompressed = true;
				return DeCompressor.DecompressResult.SUCCESS;
			}
		}

		return DeCompressor.DecompressResult.NOT_ENOUGH_PIPES;
	}


	/**
	 * Returns the ith raw page.
	 * @param context the current app context
	 * @param jid the ID of the journal
	 * @param myPageTemplate the page template to use (BODY_TEXT,
	 * 								BODY_TEXT_NO_TITLE, or "" for the bare page)
	 * @param pnum the page number to parse and render
	 * @param decomp decompressor object to decompress the contents with
	 * @param title the title to put in the template
	 * @return the requested page inside the template
	 */
	public String getPage(Context context, String jid, String myPageTemplate, int pnum, DeCompressor decomp, String title) {
		hastable = false;
		int pos = 4 * pnum; //each entry in page is grouped by 4 bytes
		pos += 4; // skip the page count
		// get the byte position of the page
		pos = PalmHelper.getInt(
						compressedRec[ pos+0 ],
						compressedRec[ pos+1 ],
						compressedRec[ pos+2 ],
						compressedRec[ pos+3 ] ) - recSize;
		String val = decomp.decompress(context, compressedBody, pos, 6); // deCompress
		

		val = fixLess(val);
		val = removePalm(val);

		val = val.replace("\n", "<br>");
		val = decomp.convertSpecial(val);
		if (val.indexOf("<table")!= -1) {
			this.hastable = true;
		}

		if (val.indexOf("<t>")!= -1) val = fixHang(val);

		// Replace the record's own tags with HTML equivalents
		val = val.replace("<s>", "<sub>");
		val = val.replace("<I>", "<b><i>");
		val = val.replace("</I>", "</i></b>");
		val = val.replace("</s>", "</sub>");
		val = val.replace("<S>", "<sup>");
		val = val.replace("</S>", "</sup>");
		val = val.replace("<a l=\"app:", "<a href=\"app1:");
		val = val.replace("<a l=\"", "<a href=\"app:");
		val = val.replace("<col c=", "<font color=");
		val = val.replace("</col>", "</font>");

		//fill template
		if(myPageTemplate != ""){
			val = myPageTemplate.replace("$PAGE$", "<div class=\"page-content\">"+val+"</div>");
			val = val.replace("$TITLE$", title);
			val = val.replace("$ID$", this.ui);
			val = val.replace("$JID$",jid);
		}

		return val;
	}//getPage
	
	
	/**
	 * Returns all of the pages in this journal (coded for TOC.)
	 * @param context the app context object
	 * @param jid the journal id
	 * @param pages array of each page's heading
	 * @param decomp decompressor to use to decompress the pages
	 * @param additional unused
	 * @param noCSS whether to leave out the title bar
	 * @return the html string of each page inside html/headers
	 */
	public String getAllPages(Context context, String jid, String[] pages, 
			DeCompressor decomp, Object additional, boolean noCSS) {
		StringBuffer piece = new StringBuffer(2048);

		for (int i = 0; i < pages.length; i++) {
			piece.append("<div class=\"page\">");
			piece.append("<table id=\"page");
			piece.append(i);
			piece.append("\" cellpadding=7 bgcolor=\"334D74\" width=\"100%\"><tr><td><h4><font color=\"white\" size=\"4\">");
			piece.append(pages[ i ]);
			piece.append("</font></h4></td></tr></table>");

			piece.append("<div class=\"page-content\">");
			piece.append("<a name=\"page"); //for jump-to-a-page links
			piece.append(i);
			piece.append("\"></a>");
			piece.append(getPage(context, jid, "", i, decomp, ""));
			piece.append("</div>"); // wrap up page-content div
			piece.append("</div>"); // wrap up page div
		}

		String rtn = TOCRECCSS + (noCSS ? BODY_TEXT_NO_TITLE : BODY_TEXT) + ENDING;

		rtn = rtn.replace("$PAGE$", piece);
		rtn = rtn.replace("$TITLE$", title);
		rtn = rtn.replace("$ID$", this.ui);
		rtn = rtn.replace("$JID$",jid);

		return rtn;
	}//getAllPages


	/**
	 * Turns each <t> line into a list item: lines starting with a bullet,
	 * a dash or a short entity get class="hang", the rest class="rescontent".
	 */
	private String fixHang(String val) {
		int tagLength = 3;
		int length = val.length();
		int i = val.indexOf("<t>");
		int j = 0;
		StringBuffer sb = new StringBuffer(val.length());

		while (i != -1) {
			sb.append(val.substring(j, i));
			// if we can't go past tbegin, the tend is the end.
			if (i + tagLength + 2 < length) {
				j = i + tagLength;
				if (val.charAt(j) == '&') {
					int k = val.indexOf(';', j);
					if (k > i + 7 + tagLength || k == -1) {
						sb.append("<ul><li class=\"rescontent\">");
					} else {
						sb.append("<ul><li class=\"hang\">");
						sb.append(val.substring(j, k));
						j = k;
					}
				} else if ((val.charAt(j) == '\u2022') || (val.charAt(j) == '\u2013')) { // apparently it has a special bullet
					sb.append("<ul><li class=\"hang\">");
					sb.append(val.substring(j, j+1));
					j = j+1;
				} else if (val.charAt(j) == '<'){
					//images in tables
					if (val.indexOf("<img src=", j) == j) {
						int end = val.indexOf("/>", j);
						sb.append("<ul><li class=\"rescontent\">");
						sb.append(val.substring(j, end + 2));
						j = end + 3;
					} else {
						sb.append("<ul><li class=\"rescontent\">");
					}
				} else {
					sb.append("<ul><li class=\"rescontent\">"); //rescontent
				}

				i = val.indexOf("<t>", j);
			} else {
				j = i;
				break;
			}
		}//while

		sb.append(val.substring(j));

		val = sb.toString();
		val = val.replace("</t>", "</li></ul>");

		return val;
	}


	/**
	 * Drops the closing </palm> tags and the <ppc> markers.
	 * @param inStr The input page text.
	 */
	private String removePalm(String inStr) {
		int k = 0;
		int i = inStr.indexOf("<palm>");
		StringBuffer sb = new StringBuffer(inStr.length());

		while (i != -1) {
			sb.append(inStr.substring(k, i));
			k = inStr.indexOf("</palm>", i);
			sb.append(inStr.substring(i, k));
			k = k + 7;

			i = inStr.indexOf("<palm>", k);
		}
		sb.append(inStr.substring(k));
		String retStr = sb.toString();
		retStr = retStr.replace("<ppc>", "");
		retStr = retStr.replace("</ppc>", "");
		return retStr;
	}//removePalm


	/**
	 * Escapes every '<' that isn't closed by a '>' before the next '<', or that is
	 * followed by a character below 'A' other than '/', so that text such as
	 * <1234> or a < b isn't parsed as a tag.
	 */
	private String fixLess(String inStr) {
		StringBuffer sb = new StringBuffer(inStr);
	
		int beginDex = sb.indexOf("<");

		while (beginDex != -1) {
			int endDex = sb.indexOf(">", beginDex +1);
			int endDex2 = sb.indexOf("<", beginDex +1);
			if (endDex != -1 && (endDex2 == -1 || endDex2 >= endDex)) {
				if (sb.charAt(beginDex + 1) >= 'A' || sb.charAt(beginDex + 1) == '/') {
					beginDex = sb.indexOf("<", endDex);	
				} else {
					sb.setCharAt(beginDex, '&');
					sb.insert(beginDex + 1, "lt;");
					beginDex = sb.indexOf("<", beginDex + 1);
				}
			} else {
				sb.setCharAt(beginDex, '&');
				sb.insert(beginDex + 1, "lt;");
				beginDex = sb.indexOf("<", beginDex + 1);
			}
		}

		String retStr = sb.toString();
		return retStr;
	}//fixLess


	/**Writes the record to a block of data*/
	public int toRawRecord(byte[] data, int start){
		if(start + compressedRec.length > data.length){
			String message =	"max:"+data.length
							+ " start:" +start
							+ " compressedLn:"+compressedRec.length;
			throw new ArrayIndexOutOfBoundsException(message);
		}
		System.arraycopy(compressedRec, 0, data, start, compressedRec.length);

		return start += compressedRec.length;
	}
	
	
	/**
	 * returns the raw compressed record
	 */
	public byte[] toRawRecord(){
		if(compressedRec == null)
			Log.e("ub", "PROBLEM WITH NULL COMPRESSED REC");
		return compressedRec;
	}
}//class
