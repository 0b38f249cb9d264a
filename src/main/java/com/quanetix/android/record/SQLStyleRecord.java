/*
 * Builds a displayable HTML page for one record from a read-only SQLite content database. The
 * constructor looks up the row by code, unmasks and inflates its compressed data, and wraps it
 * with a generated head of styles and local scripts. It also rewrites links and, for type 2 rows,
 * injects an exam button script that carries per-session progress. All loading happens in the
 * constructor, which sets loadResult; getHTML, the append methods and getHeadings only read or
 * edit the cached content, head and heading fields. That state is also carried across parceling by
 * writeToParcel and the Parcel constructor.
 */
package com.quanetix.android.record;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.exams.Exam;
import com.quanetix.android.exams.ExamProgressDB;
import com.quanetix.android.utility.DeCompressor;
import com.quanetix.android.utility.SQLStyleJS;
import com.quanetix.android.utility.StringFilter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.json.JSONException;
import org.json.JSONObject;

public class SQLStyleRecord extends Record {
	
	/**
	 * Prefix the constructor adds in front of each href whose target does not start with '#'.
	 */
	public static final String HREF_PREPEND = "ubandroidlink";
	
	/**
	 * Generated <head> element from generateHead, kept apart from content so getHead can return it
	 * alone.
	 */
	private String head;
	private String content;
	/**
	 * Heading list as a '|'-separated string; only read when jheads is null.
	 */
	private String headings;
	/**
	 * Heading tree as JSON text; getHeadings prefers it over headings.
	 */
	private String jheads;
	/**
	 * Row type from the ct table; 2 makes the constructor look up an exam. It starts at 1, so a
	 * row that was never read skips that step.
	 */
	private int type;
	/**
	 * Id from the ts table for type 2 rows; stays -1 otherwise.
	 */
	private int examId = -1;
	
	/**
	 * Rules for xlink headers and lists; generateHead adds them inside the inline <style> only
	 * when a style string is given.
	 */
	private static final String XLINK_CSS = ".xlink-header{\n" + 
			"color: #444 !important;\n" + 
			"background-color: #FFCF77 !important;\n" + 
			"border-top: 1px dotted #62798f !important; \n" + 
			"border-bottom: 1px dotted #62798f !important;\n" + 
			"font-size: 18px !important;\n" + 
			"font-weight: bold !important;\n" + 
			"line-height: 30px !important;\n" + 
			"margin: 15px 0 0 0 !important;\n" + 
			"width: 100% !important;\n" + 
			"}\n" + 
			".xlink-list {\n" + 
			"list-style: none !important;\n" + 
			"margin: 0 !important;\n" + 
			"padding: 0 !important;\n" + 
			"} \n" + 
			".xlink-list li {\n" + 
			"height: auto !important;\n" + 
			"line-height: 20px !important;\n" + 
			"padding: 8px 0 !important;\n" + 
			"position:relative !important;\n" + 
			"margin: 0 !important;\n" + 
			"border-bottom: 1px dotted #62798f !important;\n" + 
			"}\n" + 
			".xlink-list li img {\n" + 
			"display: inline-block !important;\n" + 
			"margin: 0 10px 0 10px !important;\n" + 
			"padding: 0 !important;\n" + 
			"position: absolute !important;\n" + 
			"top: 10px !important;\n" + 
			"left: 1px !important;\n" + 
			"}\n" + 
			".xlink-list li a {\n" + 
			"display: inline-block !important;\n" + 
			"line-height: 20px !important;\n" + 
			"margin: 0 0 0 40px !important;\n" + 
			"padding: 0 !important;\n" + 
			"}";

	public static final String AN_JS_INCLUDES = "<script src='file:///android_asset/an-js.js' type='text/javascript'></script>";
	public static final String HIGHLIGHT_JS_SRC = "highlight.js";
	public static final String HIGHLIGHT_JS_INCLUDES = "<script src='file:///android_asset/" + HIGHLIGHT_JS_SRC + "' type='text/javascript'></script>";

    /**
     * Does all loading. mask is XORed over the start of the stored blob before inflation, and
     * note, when non-empty, is put into the page body. A null or empty mask marks a failure at
     * once without opening the database.
     */
    public SQLStyleRecord(Context ctx, int code, ContentCategory category, String style, byte[] mask, String note, boolean makeFree) {
    	super(code, category, null);
    	if (mask == null || mask.length == 0) {
			Log.e("jjj", "SQLStyleRecord load failure, mask is null or 0 length, id: " + code);
    		loadResult = LoadResult.load_failure;
    		return;
    	}
    	type = 1;
		SQLiteDatabase dbHandle = null;
		Cursor cur = null;
		try {
			dbHandle = SQLiteDatabase.openDatabase(category.getSQLStyleDBPath(ctx),null,SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			// code is an int, so the quoted filter holds only digits, e.g. name='123'.
			String query = "name='" + code + "'";
			cur = dbHandle.query("ct", new String[]{"*"}, query, null, null, null, null);
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				byte[] cmp = cur.getBlob(cur.getColumnIndexOrThrow("data"));
				// Only the overlap is unmasked: a 4-byte mask over a 10-byte blob changes bytes 0
				// to 3 and leaves 4 to 9 as stored.
				for (int rr=0; rr<Math.min(mask.length,cmp.length); rr++) {
					cmp[rr] = (byte) (cmp[rr] ^ mask[rr]);
				}
				title = cur.getString(cur.getColumnIndexOrThrow("title"));
				type = cur.getInt(cur.getColumnIndexOrThrow("type"));
				content = decompBlob(cmp);
				StringBuilder headsrc= new StringBuilder();
				// The style string is passed as generateHead's cData and the page body as its head
				// parameter; headsrc gets the body back once its script tags have moved into the
				// head.
				head = generateHead(ctx, style, content, headsrc);
				content = headsrc.toString();
				// Each href whose first character isn't '#' gets the prefix, and the captured
				// character is put back, so href="p2.html" becomes href="ubandroidlink:p2.html"
				// while href="#s1" stays as it is.
				content = content.replaceAll("href=\"([^#])", "href=\"" + HREF_PREPEND + ":$1");
				// jheads is read first; the plain heading blob is only read when jheads inflates
				// to null, as it does for a null or empty blob.
				jheads = decompBlob(cur.getBlob(cur.getColumnIndexOrThrow("jheads")));
				if (jheads == null) {
					headings = decompBlob(cur.getBlob(cur.getColumnIndexOrThrow("heading")));
				}
				content = RecordPage.loadInlineImages(ctx, content);
				content = RecordPage.loadInlineVideos(ctx, content);
				
				if (note != null && note.length() > 0) {
					// The note goes just after the '>' that closes the first <body tag, so that
					// tag's attributes stay intact; with no <body tag the note is not added.
					int bIndex=content.indexOf("<body");
					if (bIndex != -1) {
						int closeIndex = content.indexOf(">", bIndex+1);
						content = content.substring(0, closeIndex+1) + note + content.substring(closeIndex+1);
					}
				}
				
				// The head comes before the body, so jQuery and the other scripts it includes are
				// loaded before the script injected at the end of the body below.
				content = "<html>" + head + content + "</html>";
				loadResult = LoadResult.load_success;
			} else {
				Log.e("jjj", "SQLStyleRecord load failure, no ct found, id: " + code);
				loadResult = LoadResult.load_failure;
			}
		} catch (android.database.sqlite.SQLiteException e) {
			Log.e("jjj", "SQLStyleRecord(): " + e);
			loadResult = LoadResult.load_failure;
		}
		// The first cursor is closed here because cur is reused for the exam query.
		if (cur != null) cur.close();
		Log.i("jjj", "SQLStyleRecord type: " + type);
		try {
			// A second open is tried when the first one failed; an exception from it is caught
			// below and also marks the load as failed.
			if (dbHandle==null) dbHandle = SQLiteDatabase.openDatabase(category.getSQLStyleDBPath(ctx),null,SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			// type keeps its initial 1 unless a ct row was read with type 2, so only those rows
			// reach the exam lookup.
			if (dbHandle != null && type == 2) {
				//get exam ID
	    		cur = dbHandle.query("ts", new String[]{"*"}, "about_code=" + code, null, null, null, null);
	    		if (cur.getCount() > 0) {
					cur.moveToFirst();
					String answers="";
					examId = cur.getInt(cur.getColumnIndexOrThrow("id"));
					int version=cur.getInt(cur.getColumnIndexOrThrow("version"));
					Exam exam = category.getExam(ctx, examId);
					ExamProgressDB pdb = ExamProgressDB.getDB(ctx);
					String utid = exam.getUTID();
					// Each open session of this exam adds one entry; a session's total falls back
					// to the exam's own question count when the stored one is 0 or less.
					for (String sessionID : pdb.getOpenSessionsForExam(utid)) {
						int examSessionID = pdb.getExamSession(utid, sessionID, false);
						int eachAnswerCount=pdb.getNumQuestions(utid, examSessionID, sessionID);
						if (eachAnswerCount <= 0) eachAnswerCount = exam.getNumQuestions();
						int answerCount = pdb.getNumQuestionsAnswered(exam.getUTID(), examSessionID, sessionID);
						float percent = 0; //percent answered
						// Example: 5 of 20 answered gives 25, which adds ,<sessionID>:"<value>%"
						// with the value from Exam.formatInt; sessions at 0 percent add nothing.
						if (eachAnswerCount != 0) percent = ((float)answerCount * 100f) / (float)eachAnswerCount;
						answers += percent == 0 ? "" : "," + sessionID + ":\"" + Exam.formatInt(percent) + "%\"";
					}
					// Produces a script such as
					// Guess.buttonInfo({id:7,catcode:3,version:2,s1:"<pct>%"}); each entry in
					// answers already begins with its own comma.
					String buttonCmd = "$(document).ready(function(){\n\tGuess.buttonInfo({id:" + examId + ",catcode:" + getCatCode() + ",version:" + version + answers + "});})";
					// Matches only the exact text </body></html>, which the wrapping above yields
					// when the body HTML ends with </body>; otherwise content is unchanged.
					content = content.replace("</body></html>", "<script>" + buttonCmd + "</script></body></html>");
	    		}
			}
			if (cur != null) cur.close();
		} catch (android.database.sqlite.SQLiteException e) {
			Log.e("jjj", "SQLStyleRecord(): " + e);
			loadResult = LoadResult.load_failure;
		}
		// The handle is closed once both query steps are done, whether or not either failed.
		if (dbHandle != null) dbHandle.close();
	}
	
	/**
	 * Returns the <head> element: an inline <style> built from cData plus a body margin and the
	 * xlink rules, or a link to the bundled stylesheet when cData is null or empty, followed by
	 * the fixed script includes. When headsrc is non-null, self-closing script tags in head are
	 * removed and replaced by head includes of local copies, and the edited text is appended to
	 * headsrc.
	 */
	private static String generateHead(Context ctx, String cData, String head, StringBuilder headsrc) {
		String cstyle="";
		if (cData != null && cData.length() > 0) {
			cstyle+="<style>" + cData;
			cstyle += "body{margin-top:1em;}\n";
			cstyle += XLINK_CSS;
			cstyle += "</style>";
		}
		else cstyle += "<link REL=StyleSheet href=\"file:///android_asset/rec_style.css\" type=\"text/css\">";
		String notes="<script src='file:///android_asset/notes.js' type='text/javascript'></script><script src='file:///android_asset/notes_an.js' type='text/javascript'></script>";
		String jquery = "<script src='file:///android_asset/jquery-3.4.1.min.js' type='text/javascript'></script>";
		String highlight = HIGHLIGHT_JS_INCLUDES;
		String anJs = AN_JS_INCLUDES;
		String sectionIndexScript = "<script src='file:///android_asset/sections_index.js' type='text/javascript'></script>";
		String headContent = cstyle + notes + jquery + highlight + anJs + sectionIndexScript;
		if (headsrc != null) {
			// pull external script references out of the body and include them from local files in the head instead
			if (head.matches("(?s).*<script src=['\"][^'\"]*['\"]/>.*")) {
				// Splitting on the opening text leaves element 0 as the text before the first tag,
				// so both loops start at 1.
				String[] dAr = head.split("<script src=['\"]");
				head = head.replaceAll("<script src=['\"][^'\"]*['\"]/>", "");
				for (int rr=1; rr<dAr.length; rr++) {
					//get everything up to the single or double quote used in the src declaration
					dAr[rr] = dAr[rr].replaceAll("(?s)['\"].*", "");
				}
				// Example: <script src="lib/a.js"/> gives the piece lib/a.js"/>..., trimmed above
				// to lib/a.js. Each URL goes to SQLStyleJS.processJSUrl, and only a result with
				// more than two parts yields a local include, built from parts 1 and 2.
				for (int rr=1; rr<dAr.length; rr++) {
					String[] bAr = SQLStyleJS.processJSUrl(dAr[rr]);
					if (bAr.length > 2) {
						SQLStyleJS jsource = new SQLStyleJS(ctx, bAr[1], bAr[2]);
						// One include per usable URL is appended after the fixed scripts.
						headContent = headContent.replaceAll("</head>", "") + "<script type='text/javascript' src='file://" + jsource.getFilePath() + "'> </script>";
					}					
				}
			}

			// Receives the body with its self-closing script tags removed, or unchanged when it
			// had none.
			headsrc.append(head);
		}
		return "<head>" + headContent + "</head>";
	}
	
	public String getHead() {
		return head;
	}
	
	/**
	 * Inflates zlib data into a UTF-8 string; null or empty input returns null. On a format error
	 * or truncated input the loop stops, and whatever was inflated so far is still decoded and
	 * returned.
	 */
	private String decompBlob(byte[] data) {
		String page=null;
		if (data != null && data.length > 0) {
			Inflater inflater = new Inflater();
			inflater.setInput(data, 0, data.length);
			// The compressed length is only a starting capacity; the stream grows as output is
			// written.
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length);
			byte[] buf = new byte[1024];
			while (!inflater.finished()) {
				try {
					int res = inflater.inflate(buf);
					// stop on truncated input instead of spinning forever
					if (res == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
					outputStream.write(buf, 0, res);
				} catch (DataFormatException e) {
					break;
				}
			}
			try {
				outputStream.close();
				byte[] output = outputStream.toByteArray();
				page = new String(output, 0, output.length, "UTF-8");
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		return page;
	}
	
	@Override
	public String getUrl() {
		// Built from the record id, e.g. ap:123.
		return "ap:" + id;
	}
	
	@Override
	public LoadResult processHTML(Context cContext) {
		// Reports success because the constructor has already built the HTML.
		return LoadResult.load_success;

	}

	/**
	 * Inserts htmlCode just before the last </head>; returns false and changes nothing when
	 * content is null or has no such tag.
	 */
	public boolean appendToHTMLHead(String htmlCode) {
		if (content == null) return false;
		int bodyend = content.lastIndexOf("</head>");
		if (bodyend != -1) {
			content = content.substring(0, bodyend) + htmlCode + content.substring(bodyend);
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public boolean appendToHTMLBody(String htmlCode) {
		if (content == null) return false;
		int bodyend = content.lastIndexOf("</body>");
		if (bodyend != -1) {
			content = content.substring(0, bodyend) + htmlCode + content.substring(bodyend);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String getHTML() {
		return content;
	}
	
	@Override
	public int getCatCode() {
		// -1 when no category is set.
		return category != null ? category.getCatCode() : -1;
	}
	/**
	 * Returns the title read from the ct row.
	 */
	public String getAbbr() {
		return title;
	}
	
	public String getTOC(Context ctx) {
		return "<html><body>sql style TOC</body></html>";
	}
	
	/**
	 * Returns an empty section when neither heading field is set or the JSON fails to parse.
	 */
	public IndexRecordSection getHeadings() {
		IndexRecordSection ret = new IndexRecordSection();
		if (jheads != null) {
			try {
				ret = new IndexRecordSection(new JSONObject(jheads));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (headings != null) {
			String[] split = StringFilter.getStringArray(headings, "|");
			// Empty pieces are skipped but i still advances, so each section's id is its position
			// in the stored list: pieces A, empty, B give A the id 0 and B the id 2.
			for (int i = 0, length = split.length; i < length; i++) {
				if (split[i].length() > 0) {
					ret.add(new IndexRecordSection(split[i], "" + i));
				}
			}
		}
		return ret;
	}
	
	public int getType() { return type; }
	public int getExamId() { return examId; }
	
	public IndexRecordSection getJSONHeadings() {
		try {
			return new IndexRecordSection(new JSONObject(
					  new String("{\"h\": [" + 
						  	"{  \"t\": null," + 
						  	"  \"p\": \"0\"" + 
						  	"}," + 
						  	"{  \"t\": \"EXACERBATION OF CHRONIC DISEASE\"," + 
						  	"  \"p\": \"1\"" + 
						  	"}," + 
						  	"{  \"t\": \"BAROTRAUMA DURING FLIGHT\"," + 
						  	"  \"p\": \"2\"," + 
						  	"  \"h\": [" + 
						  	"    {" + 
						  	"      \"t\": \"sub 2.1\"," + 
						  	"      \"p\": \"2.1\"" + 
						  	"    }," + 
						  	"    {" + 
						  	"       \"t\": \"sub 2.2\"," + 
						  	"      \"p\": \"2.2\"" + 
						  	"    }" + 
						  	"  ]" + 
						  	"}" + 
						  	"]}")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public String getPage(String params, String uid, int testType, DeCompressor dc) {
		return null;
	}
	
	/**
	 * Rebuilds records through the Parcel constructor.
	 */
	public static final Parcelable.Creator<SQLStyleRecord> CREATOR = new Parcelable.Creator<SQLStyleRecord>() {
		public SQLStyleRecord createFromParcel(Parcel in) {
		    return new SQLStyleRecord(in);
		}
		
		public SQLStyleRecord[] newArray(int size) {
		    return new SQLStyleRecord[size];
		}
	};
		
	/**
	 * Reads the fields in the same order writeToParcel writes them, after the superclass fields;
	 * changing one order without the other misreads every later field.
	 */
	public SQLStyleRecord(Parcel in) {
	    super(in);
	    headings = in.readString();
	    jheads = in.readString();
	    content = in.readString();
	    head = in.readString();
	    type = in.readInt();
	    examId = in.readInt();
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeString(headings);
		out.writeString(jheads);
		out.writeString(content);
		out.writeString(head);
		out.writeInt(type);
		out.writeInt(examId);
	}

}
