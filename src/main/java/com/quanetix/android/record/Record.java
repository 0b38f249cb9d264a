/*
 * Abstract base for the app's content records. Static helpers read zero-terminated text fields
 * from a record's binary blob and pick a concrete subclass from a parsed URL. Title and category
 * load lazily: getters call initialize only while loadResult is still not_loaded, and a
 * load_failure makes them return null. The Savable methods turn the record's URL into a key
 * string, a three-column delete filter and ContentValues for saving, and the Parcelable methods
 * write and read the same fields in the same order.
 */
package com.quanetix.android.record;

import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.utility.DatabaseRec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Abstract class for different types of records **/
public abstract class Record implements Parcelable, Savable{
	/**
	 * not_loaded lets the getters call initialize; load_failure makes getCategory and getTitle
	 * return null even if a value was set before.
	 */
	public enum LoadResult {
		not_loaded, load_failure, load_success
	}
	public enum RecordType{
		index, journal, journalarticle	
	}
	public int id;       			// journal code or index id
	public static final String ENCODING = "utf-8";
	public static final String MIME_TYPE = "text/html";
	public static final String DEFAULT_CSS_LINK = "<link REL=StyleSheet href=\"file:///android_asset/rec_style.css\" type=\"text/css\">";
	protected ContentCategory category = null;
	protected String title = null;
	protected LoadResult loadResult = LoadResult.not_loaded;
	protected SQLStyleRecord sqlStyleRec = null;
	protected long time = 0;
	protected String curUrl = "";
	private String anchor = "";
	
	//used for purposes only if we need to keep persisted a "find in page" search string.
	protected String searchString = null;

	// abstract methods that have to be implemented in each subclass
	public abstract String getUrl();
	// return an html document from the data
	public abstract String getHTML();
	// process the html built from the url
	public abstract LoadResult processHTML(Context context);
	public abstract int getCatCode();
	
	/**
	 * The blob has an 8-byte header followed by zero-terminated title, abbreviation, issue and
	 * message strings. A null builder means that string is skipped instead of copied. If
	 * parsedOffsets is given, slot 1 gets the number at the end of the issue and slot 0 gets a
	 * position just before the html that follows the message.
	 */
	public static void parseRecordData(byte binData[], StringBuilder title, StringBuilder abbr, StringBuilder issue, StringBuilder message, int parsedOffsets[]) {
		// The issue number is read from this builder, so one is needed even when the caller passes
		// none; it is local and the caller never sees it.
		if (parsedOffsets != null && issue == null)
			issue = new StringBuilder();
		int offset = 8; // skip header
		offset = parseStringInData(binData, offset, title);
		offset = parseStringInData(binData, offset, abbr);
		offset = parseStringInData(binData, offset, issue);
		offset = parseStringInData(binData, offset, message);
		if (parsedOffsets != null) {
			String numStr;
			boolean gotNum = false;
			int digits = 3;
			// read the number at the end of the issue, trying 3 digits down to 0
			do {
				try {
					numStr = issue.substring(issue.length()-digits, issue.length());
					parsedOffsets[1] = Integer.parseInt(numStr);
					if (numStr != null )
						gotNum = true;
				} catch (StringIndexOutOfBoundsException sioobe) {
					Log.e("ub", "Record.parseRecordData sioobe: " + sioobe +
							" issueSB: " + issue.toString());
				} catch (NumberFormatException nfe) {
					Log.e("ub", "Record.parseRecordData nfe: " + nfe +
							" issueSB: " + issue.toString());
				}
			} while (!gotNum && --digits >= 0);
			// No trailing number was found, so the issue number falls back to 1.
			if (!gotNum ) {
				parsedOffsets[1] = 1;
			}
			//'offset' points to index html in binData (with length = binData.length - offset)
			parsedOffsets[0] = offset-1;	// html string is 1 byte zero-filled
		}
	}

	/**
	 * Each byte is cast straight to a char with no charset decoding. Example: bytes 'A','B',0
	 * starting at offset 8 append "AB" and return 11, the index after the zero. A string with no
	 * terminating zero runs past the array end and throws.
	 */
	private static int parseStringInData(byte binData[], int offset, StringBuilder sb) {
		if (sb == null) {
			while (binData[offset++] != 0);
		} else {
			for (byte b = binData[offset]; b != 0; b = binData[offset]) {
				sb.append((char) b);
				++offset;
			}
		}
		return offset + 1; // be sure to skip trailing zero
	}

	/**
	 * A journal database for the code means a journal; a toc above zero selects a single article
	 * within it. Every other code becomes an index record.
	 */
	public static RecordType getRecordType(Context context, int code, int toc) {
		if (Journal.dbExists(context, code)) {
			if (toc > 0) {
				return RecordType.journalarticle;
			} else {
				return RecordType.journal;
			}
		}
		return RecordType.index;
	}
	
	/**
	 * A null url gives null; otherwise the record is stamped with the current time.
	 */
	public static Record createRecord(Context context, String url, ContentCategory category, String title) {
		if (url != null) {
			RecordUrl rurl = new RecordUrl(url);
			RecordType rt = getRecordType(context, rurl.getCode(), rurl.getToc());
			return createRecord(rt, rurl, category, title, System.currentTimeMillis());
		}
		return null;
	}
	
	public static Record createRecord(Context context, String url, ContentCategory category, String title, long time) {
		if (url != null) {
			RecordUrl rurl = new RecordUrl(url);
			RecordType rt = getRecordType(context, rurl.getCode(), rurl.getToc());
			return createRecord(rt, rurl, category, title, time);
		}
		return null;
	}
	
	public static Record createRecord(RecordType rt, RecordUrl rurl, ContentCategory category, String title, long time) {
		switch (rt) {
			case journal:
				return new Journal(rurl.getCode(), category, title, time);
			case journalarticle:
				return new JournalArticle(rurl.getCode(), rurl.getToc(), category, title, time);
			case index:
				return new IndexRecord(rurl, category, title, time);
		}
		return null;
	}

	
	

	// initialize all data
	protected byte [] initialize(Context context) {
		// Looks up the category by record id, passing the current category's name when one is set.
		// SQL-style categories build a SQLStyleRecord and return null even on success. Other
		// categories return the raw record bytes, with only the title parsed from them. Any
		// missing category or record ends as load_failure.
		CategoriesDB categoriesDB = CategoriesDB.getCategoriesDB(context);
		category = categoriesDB.find(context, id, category == null ? null : category.getName());
		if (category != null) {
			if (category.getIsSQLStyle(context)) {
				Log.i("jjj", "Record sqlite cat");
				// The last argument is the inverse of the activity's tab mode.
				sqlStyleRec = new SQLStyleRecord(context, id, category, category.getProperty(context, "css"),
					category.getMask(), null, !UBActivity.getTabMode());
				title = sqlStyleRec.title;
				loadResult = sqlStyleRec.loadResult;
				return null;
			} else {
				DatabaseRec rec = category.getDBRec(context, id);
				if (rec!=null) {
					Log.i("jjj", "Record rec!=null");
					byte[] binData = rec.getRecordBytes();
					StringBuilder tempTitle = new StringBuilder();
					parseRecordData(binData, tempTitle, null, null, null, null);
					title = tempTitle.toString();
					loadResult = LoadResult.load_success;
					return binData;
				} else {
					Log.i("jjj", "Record rec is null");
				}
			}
		} else {
			Log.i("ub", "cat is null");
		}
		loadResult = LoadResult.load_failure;
		return null;
	}
	
	
	// ------ methods for generic information about a record -------
	public Category getCategory(Context context) {
		// initialize runs only while nothing has been attempted, so a failed load is not retried
		// on later calls.
		if (category == null && loadResult == LoadResult.not_loaded) {
			initialize(context);
		}
		if (loadResult == LoadResult.load_failure) {
			return null;	
		} else {
			return category;
		}
	}
	
	public String getTitle(Context context) {
		if (title == null && loadResult == LoadResult.not_loaded) {
			initialize(context);
		}
		if (loadResult == LoadResult.load_failure) {
			return null;	
		} else {
			return title;
		}
	}
	
	// make it optional to add stuff to the Record by a subclass.
	public boolean appendToHTMLBody(String htmlToAppend) {
		// Only SQL-style records accept appended HTML; every other record reports false.
		if (sqlStyleRec != null)
			return sqlStyleRec.appendToHTMLBody(htmlToAppend);
		return false;
	}
	// return whether a record was successfully loaded
	public boolean successfullyLoaded() {
		return loadResult == LoadResult.load_success;
	}
	
	/**
	 * Only ids are compared, so records from different categories with the same id count as the
	 * same; a null argument throws.
	 */
	public boolean isSameAs(Record rec) {
		return rec.id == id;
	}
	
	@Override
	public long getTime() {
		return time;
	}

	@Override
	public void setTime(long time) {
		this.time = time;
	}

	@Override
	public String toString() {
		// The title is cut to at most 15 characters to keep the text short.
		return id + ":" + (title==null ? "" : title.substring(0, Math.min(title.length(), 15))) + " - " + category;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	//Parcelable implementation
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here must match the Record(Parcel) constructor. time, curUrl, loadResult and
		// sqlStyleRec are not written, so they come back as their defaults.
		dest.writeInt(id);
		dest.writeParcelable(category, flags);
		dest.writeString(title);
		dest.writeString(anchor);
		dest.writeString(searchString);
	}
	
	public Record(int id, ContentCategory category) {
		this.id = id;
		this.category = category;
	}
	
	public Record(int id, ContentCategory category, String title) {
		this.id = id;
		this.category = category;
		this.title = title;
	}
	
	public Record(int id, ContentCategory category, String title, long time) {
		this.id = id;
		this.category = category;
		this.title = title;
		this.time = time;
	}
	
	public Record(Parcel src) {
		id = src.readInt();
		category = (ContentCategory) src.readParcelable(Category.class.getClassLoader());
		title = src.readString();
		anchor = src.readString();
		searchString = src.readString();
	}
	
	//for use with keeping the current search string
	public Record(String searchString) {
		// id stays 0 and category null; this form only carries the find-in-page string.
		this.searchString = searchString;
	}
	
	public String getCurUrl() {
		return curUrl;
	}

	public void setCurUrl(String curUrl) {
		//make sure the url has an anchor
		if(curUrl.contains("#"))
			this.curUrl = curUrl;
		else {
			// Adds an anchor built from the text after the last hyphen: "doc-12" becomes
			// "doc-12#page12". With no hyphen, lastIndexOf gives -1, so the whole URL is repeated:
			// "doc" becomes "doc#pagedoc".
			this.curUrl = curUrl + "#page" + curUrl.substring(curUrl.lastIndexOf("-") + 1);
		}
	}

	public void setAnchor(String anchor) {
		this.anchor = anchor;
	}
	public String getAnchor(){
		return anchor;
	}
	
	public String getSearchString() {
		return searchString;
	}

	public void setSearchString(String searchString) {
		this.searchString = searchString;
	}

	/**
	 * May trigger a load. Non-SQL-style records report type 1.
	 */
	public int getType(Context context) {
		if(loadResult==LoadResult.not_loaded)
			initialize(context);
		if(sqlStyleRec!=null)
			return sqlStyleRec.getType();
		return 1;
	}

	/**
	 * Non-SQL-style records have no exam and report -1.
	 */
	public int getExamId(Context context) {
		if(loadResult==LoadResult.not_loaded)
			initialize(context);
		if(sqlStyleRec!=null)
			return sqlStyleRec.getExamId();
		return -1;
	}
	
	public int getId(){
		return id;
	}
	
	public boolean isTagged(Context context) {
		return FavoritesDB.getInstance(context).getIsTagged(this);
	}
	
	@Override
	public String getKeyString() {
		// Example: type code FTD, category 5 and URL code 123 give "FTD-5-123". Records differing
		// only in toc or page share the same key.
		return String.format("%s-%s-%s", getSavableTypeCode().name(),
				getCatCode(), new RecordUrl(getUrl()).getCode());
	}
	
	//uses the given category code instead of getCatCode()
	public String getKeyString(int catCode) {
		return String.format("%s-%s-%s", getSavableTypeCode().name(),
				catCode, new RecordUrl(getUrl()).getCode());
	}

	@Override
	public String getRemoveWhereClause() {
		// The three placeholders are filled by getRemoveWhereArgs in the same order: code, toc,
		// page.
		return String.format("%s = ? AND %s = ? AND %s = ?", "code", "toc", "page");
	}

	@Override
	public String[] getRemoveWhereArgs() {
		RecordUrl rurl = new RecordUrl(getUrl());
		int code = rurl.getCode();
		int toc = rurl.getToc();
		String page = rurl.getSection();
		return new String[]{String.valueOf(code), String.valueOf(toc), page};
	}
	
	//for records we always get the ContentValues here
	//the ContentValues are used when Adding the item to the database
	@Override
	public ContentValues getAddContentValues(Context context, boolean requireLoadSuccess) {
		
		// With requireLoadSuccess false, values are built even for records that never loaded, and
		// title may then be null.
		if(!requireLoadSuccess || successfullyLoaded()){
			//do some checks to see if the favorite is allowed
			int catCode = getCatCode();

			//a category may lock one record from being added
			String oneLockedProperty = ContentCategory.getProperty(context, catCode, "onelocked");
			// A category's onelocked property holds one record id that may not be saved; a
			// non-numeric value throws NumberFormatException.
			if(oneLockedProperty!=null){ 
				int chapter = Integer.parseInt(oneLockedProperty);
				if(getId() == chapter) {
					return null;
				}
			}
			
			RecordUrl rurl = new RecordUrl(getUrl());
			int code = rurl.getCode();
			int toc = rurl.getToc();
			String page = rurl.getSection();

			catCode = getCatCode();
			// This may run initialize, and it returns null after a failed load.
			String title = getTitle(context);
			long time = getTime();
	
			String keyString = getKeyString();
			
			ContentValues values = new ContentValues();
			values.put("key_string", keyString);
	        values.put("time", time);
	        values.put("code", code);
	        values.put("toc", toc);
	        values.put("page", page);
	        values.put("title", title);
	        values.put("catcode", catCode);
	        values.put("type", SavableContract.SavableType.record.name());
	        return values;
		}
		return null;
	}
	
	//for records we always get the ContentValues here
	//the ContentValues are used when Adding the item to the database
	public ContentValues getAddContentValues(Context context, boolean requireLoadSuccess, int catCode) {
		// Only the key and category columns are replaced; the other columns still come from
		// getCatCode-based values.
		ContentValues values = getAddContentValues(context, requireLoadSuccess);
		if(values != null) {
			//reset these values in case the catCode is wrong
			values.put("key_string", getKeyString(catCode));
	        values.put("catcode", catCode);
		}
		return values;
	}

	//Savable implementation
	@Override
	public SavableContract.SavableType getSavableType() {
		return SavableContract.SavableType.record;
	}
	
	@Override
	public SavableContract.SavableTypeCode getSavableTypeCode() {
		return SavableContract.SavableTypeCode.FTD;
	}
	
	public void writeHTML(Context context) {
		// The same content.html file in the data directory is overwritten on each call. getBytes
		// uses the platform default charset rather than ENCODING, and IO errors are only printed.
		String fileName = UBActivity.getDataDir(context) + "content.html";
		File file = new File(fileName);
		try {
			file.createNewFile();
			
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(getHTML().getBytes());
			fos.close();
			
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
