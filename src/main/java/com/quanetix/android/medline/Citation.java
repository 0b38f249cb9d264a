package com.quanetix.android.medline;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.quanetix.android.MedlineCitationActivity;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.SavableContract;

import java.text.ParseException;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Citation object
 * 
 * Fields: 
 * 
 * pmid, pos (position), title, authors, source, abstract, pubtype (publication type) conclusion, pmcid, 
 * fulltext json string, pdf url
 * 
 *
 */
public class Citation extends MedlineDBSavable implements Parcelable {
	private boolean loadMore = false;  // is this a place-holder citation to link to the next search.cgi page?
	private String searchStringForList = null; // for display in a list if provided
	
	public static final String CIT_URL_PREFIX = 	"searchdb://medline";	// prefix for citation-list searchdb:// urls
	public static final String RESULTS_URL_PREFIX = "searchdb://";
	public static final String CIT_URL_MATCHER =	CIT_URL_PREFIX + ".*";
	public static final String CIT_VIEW_URL_PREFIX = "viewcit://";			// special UB internal use citation url
	public static final String CIT_API_NAME = "ncapi";
	public static final String GR_URL_PREFIX = "viewdb://grapherence"; // Grapherence entry view url
	public static final String PMID_URL_PREFIX = "pmid://";
	public static final String CIT_URL_OPEN = "web://opurl"; 
	
	private static final String DB_PARAM_DELIM_CHAR = "^";
	
	public enum FieldName {
		PMID, POS, AUTHORS, TITLE, SOURCE, ABSTRACT, FULLTEXT, PUBTYPE, CONCLUSION, PMCID, PDF,
		
		// UB-specific
		UPDATED, SEEN, TWTRM,	// updated, marks whether this citation was recently updated from the last search of this search string
		titlebackground, titleforeground, jrnlcode, jrnlcolor, jrnltextcolor // journal properties
	}
	
	private HashMap<FieldName, String> fieldValues = new HashMap<FieldName, String>();
	private String anchor = "";

	public Citation(int pmid, String title) {
		this.fieldValues.put(FieldName.PMID, "" + pmid);
		this.fieldValues.put(FieldName.TITLE, title);
	}
	
	public Citation(String pmid, String title) {
		this.fieldValues.put(FieldName.PMID, pmid);
		this.fieldValues.put(FieldName.TITLE, title);
	}
	
	/**
	 * JSON keys must match FieldName names exactly, so journal keys are lowercase like jrnlcode
	 * while core keys are uppercase like PMID. A key whose value cannot be read is skipped without
	 * affecting the others.
	 */
	public Citation(JSONObject json) {
		for (FieldName name : FieldName.values()) {
			try {
				String key = name.toString();
				if (json.has(key)) {
					String value = json.getString(key);
					this.fieldValues.put(name, value);
				}
			} catch (JSONException e) {
			}
		}
		// some deep citations use "code" for the PMID
		if ( ! this.fieldValues.containsKey( FieldName.PMID ) // don't have pmid
				&& json.has( "code" ) ) {
			try {
				this.fieldValues.put( FieldName.PMID, json.getString( "code" ));
			} catch ( JSONException ex ) {
			}
		}
	} 
	
	/**
	 * create a node that carries a search string for display in a list
	 * @param searchString
	 * @param loadMoreNode unused
	 */
	public Citation(String searchString, boolean loadMoreNode) {
		this.searchStringForList = searchString;
	}
	
	/**
	 * check if a given url is a medline citation url (ab url for viewing ab)
	 * @param url
	 * @return
	 */
	public static boolean isCitationUrl(String url) {
		return (url.startsWith( CIT_VIEW_URL_PREFIX )
				|| url.startsWith( PMID_URL_PREFIX )
				|| url.contains( "/ncapi/" )
				|| url.contains( "/capi/" ));
	}
	
	/**
	 * if true, is this a "load more" node to call the search.cgi to get more citations
	 * @return
	 */
	public boolean isLoadMoreNode() {
		return loadMore;
	}
	
	public boolean isSearchStringNode() {
		return this.searchStringForList != null;
	}
	
	public String getSearchStringForList() {
		return searchStringForList;
	}
	
	/**
	 * Reads the string produced by getParamsString. With zero or one '^' it takes the two-token
	 * form, e.g. "12345^Some title" gives PMID 12345 and that title. With no '^' at all only one
	 * token exists, so nothing is stored. The date comes from the caller, not the string.
	 */
	public Citation(String params, long updated) {
		if (params.indexOf(DB_PARAM_DELIM_CHAR) == params.lastIndexOf(DB_PARAM_DELIM_CHAR)) {
			// backwards compatible. only two params
			StringTokenizer st = new StringTokenizer(params, DB_PARAM_DELIM_CHAR);
			if (st.countTokens() >= 2) {
				this.fieldValues.put(FieldName.PMID, st.nextToken());
				this.fieldValues.put(FieldName.TITLE, st.nextToken());
			}
		} else {
			parseParamString(params);
		}
		this.date = updated;
	}
	
	/**
	 * Tokens map by position onto FieldName declaration order (PMID, POS, AUTHORS, ...).
	 * Reordering or inserting enum constants changes how stored strings are read. Tokens beyond
	 * the enum size are dropped.
	 */
	private void parseParamString(String params) {
		StringTokenizer st = new StringTokenizer(params, DB_PARAM_DELIM_CHAR);
		int pos = 0;
		int maxLen = FieldName.values().length;
		while (st.hasMoreTokens() && pos < maxLen) {
			this.fieldValues.put(FieldName.values()[pos], st.nextToken());
			pos++;
		}
	}
	
	/**
	 * Load-more placeholder: no fields are set, so getPMID and getTitle return null.
	 */
	public Citation() { 
		this.loadMore = true;
	}
	
	/**
	 * Must read in exactly the order writeToParcel writes: every FieldName in declaration order,
	 * then date, then anchor. Every key ends up present, holding null where nothing was set.
	 */
	public Citation(Parcel source) {
		for (FieldName name : FieldName.values()) {
			fieldValues.put(name, source.readString());
		}
		this.date = source.readLong();
		this.anchor = source.readString();
	}
	
	public Citation(String citationUrl) throws ParseException {
		boolean valid = false;
		String pmid = null;
		
		if (citationUrl.matches(CIT_URL_MATCHER) || citationUrl.startsWith(CIT_VIEW_URL_PREFIX) || citationUrl.startsWith(PMID_URL_PREFIX)) {
			// handle searchdb-style url	
			Uri uri = Uri.parse(citationUrl);
			String query = uri.getQuery();
			StringTokenizer st = new StringTokenizer(query == null ? "" : query, "&");
			while (st.hasMoreTokens()) {
				String param = st.nextToken();
				StringTokenizer pt = new StringTokenizer(param, "=");
				if (pt.countTokens() == 2) {
					String key = pt.nextToken();
					if (key.equalsIgnoreCase("id") || key.equalsIgnoreCase("pmid")) {
						this.fieldValues.put(FieldName.PMID, pt.nextToken());
						valid = true;
					} else if (key.equalsIgnoreCase(FieldName.TITLE.name())) {
						this.fieldValues.put(FieldName.TITLE, pt.nextToken());
						valid = true;
					} 
				}
			}
		} 

		if (! valid) {
			// last portion of url path should be pmid -- handle file-url style
			// i.e. searchdb://medline/12345...
			int pos = citationUrl.lastIndexOf('/') + 1;
			if (pos != -1) {
				pmid = citationUrl.substring(pos);
				
				this.fieldValues.put(FieldName.PMID, pmid);
				valid = true;
			}
		}
		if ( ! valid) {
			throw new ParseException("could not construct Citation from url: "+citationUrl, 0);
		}
	}

	public boolean hasFullText() {
		return this.fieldValues.get(FieldName.FULLTEXT) != null;
	}
	
	public boolean hasPDF() {
		return this.fieldValues.get(FieldName.PDF) != null;		
	}
	
	/**
	 * FULLTEXT holds a JSON array string. Only element 0 is used, and an empty or malformed array
	 * raises JSONException.
	 */
	public FullText getFirstFullText() throws JSONException {
		String ftJson = this.fieldValues.get(FieldName.FULLTEXT);
		if (ftJson != null) {
			JSONArray json = new JSONArray(ftJson);
			return new FullText(json.getJSONObject(0));
		} else {
			return null;
		}
	}
	
	public String getPubType() {
		return this.fieldValues.get(FieldName.PUBTYPE);
	}
	
	public boolean isFavorited(Context context) {
		return FavoritesDB.getInstance(context).containsSavable(this);
	}
	
	/**
	 * Only the exact string "true" counts as seen. A missing or null value reads as false.
	 */
	public boolean getSeen() {
		Log.i("ub-medl", "getSeen(), seen: "+(this.fieldValues.containsKey(FieldName.SEEN) && "true".equals(this.fieldValues.get(FieldName.SEEN)) ? "true" : false ) + ", cit: "+this.getTitle());

		if (this.fieldValues.containsKey(FieldName.SEEN)) {
			return "true".equals(this.fieldValues.get(FieldName.SEEN));
		} else {
			return false;
		}
	}
	
	public void setSeen() {
		this.fieldValues.put(FieldName.SEEN, "true");		
	}

	public String getPMID() {
		return this.fieldValues.get(FieldName.PMID);
	}
	
	/**
	 * Returns -1 when the PMID is missing or not a whole number, since Integer.parseInt throws
	 * NumberFormatException for null too.
	 */
	public int getPMIDInt() {
		// get PMID as an int
		int pmid = -1;
		try {
			pmid = Integer.parseInt( getPMID() );
		} catch ( NumberFormatException ex ) {
			// no int, no problem, just return a -1
		}
		return pmid;
	}
	
	
	/**
	 * get position; this is citation's index number in the current Category search
	 * @return
	 */
	public String getPos() {
		return this.fieldValues.get(FieldName.POS); 
	}
	
	/**
	 * get authors
	 * @return
	 */
	public String getAuthors() {
		return this.fieldValues.get(FieldName.AUTHORS);
	}
	
	public String getTitle() {
		return this.fieldValues.get(FieldName.TITLE);
	}

	public String getSource() {
		return this.fieldValues.get(FieldName.SOURCE);
	}
	
	public boolean hasAbstract() {
		return getAbstract() != null;
	}
	
	public String getAbstract() {
		return this.fieldValues.get(FieldName.ABSTRACT);
	}
	
	/**
	 * return the conclusions str if there is one. if not return abstract
	 * @return
	 */
	public String getAbstractOrConclusion() {
		// CONCLUSION wins over ABSTRACT when present. "conclusions" is tested before "conclusion"
		// because the shorter word is a prefix of the longer and would leave a stray "s". Example:
		// "Conclusions - Rates fell" becomes "CONCLUSIONS: Rates fell".
		String abs = this.fieldValues.get(FieldName.CONCLUSION);
		
		if( abs!=null ) {
			
			// shorten/reformat "CONCLUSIONS: 
			if( abs.toLowerCase().startsWith( "conclusions" ) )
				abs = abs.substring( new String( "conclusions" ).length() );
			else if( abs.toLowerCase().startsWith( "conclusion" ) )
				abs = abs.substring( new String("conclusion").length() );
			
			// trim any left-over dashes or spaces (ex: "conclusions - asdf...")
			while( abs.length() > 0 && !Character.isLetterOrDigit( abs.charAt(0) ) )
				abs = abs.substring( 1 );
			
			abs = "CONCLUSIONS: " + abs; // make it bolder, shorter
			
		} else {
			abs = this.fieldValues.get(FieldName.ABSTRACT);
		}
		
		return abs;
	}
	
	public void setAnchor( String anchor ) {
		this.anchor = anchor;
	}
	
	public String getAnchor() {
		return this.anchor;
	}
	
	public static final Parcelable.Creator<Citation> CREATOR = new Parcelable.Creator<Citation>() {
		public Citation createFromParcel(Parcel in) {
			return new Citation(in);
		}
		
		public Citation[] newArray(int size) {
			return new Citation[size];
		}
	};
	
	@Override
	public SavableContract.SavableType getSavableType() {
		return SavableContract.SavableType.citation;
	}
	
	@Override
	public SavableContract.SavableTypeCode getSavableTypeCode() {
		return SavableContract.SavableTypeCode.MLU;
	}

	@Override
	public String getKeyString() {
		// The key is type code, category code and PMID joined by hyphens, e.g.
		// "MLU-<CATCODE>-12345". getViewKey reuses it.
		return String.format("%s-%d-%s", getSavableTypeCode().name(), MedlineCitationActivity.CATCODE, getPMID());
	}

	@Override
	public String getParamsString() {
		// Stores only PMID and TITLE, which the single-delimiter branch of Citation(String, long)
		// reads back. Other fields are not kept in this string.
		return this.fieldValues.get(FieldName.PMID)+DB_PARAM_DELIM_CHAR+this.fieldValues.get(FieldName.TITLE);
	}

	@Override
	public String getDisplayString() {
		String title = this.fieldValues.get(FieldName.TITLE);
		// Falls back to "PMID: 12345" when the title is null or empty.
		if (title == null || title.length() == 0) {
			title = "PMID: "+this.fieldValues.get(FieldName.PMID);
		}
		return title;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes null for unset fields so the reader can take one string per FieldName without checks.
	 * Keep this order in step with Citation(Parcel).
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		for (FieldName name : FieldName.values()) {
			dest.writeString(this.fieldValues.get(name));
		}
		dest.writeLong(date);
		dest.writeString(anchor);
	}
	
	public boolean isTagged(Context context) {
		return FavoritesDB.getInstance(context).getIsTagged( this );
		
	}

	@Override
	public int getFormPage() {
		return -1;
	}
	
	@Override
	public String getViewKey() {
		return getKeyString();
	}
	
	
	public String getTitleBGColor() {
		return this.fieldValues.get(FieldName.titlebackground);
	}
	
	public String getTitleFGColor() {
		return this.fieldValues.get(FieldName.titleforeground);
	}
	
	public String getJournalCode() {
		return this.fieldValues.get(FieldName.jrnlcode);
	}
	
	public String getJournalBGColor() {
		return this.fieldValues.get(FieldName.jrnlcolor);
	}
	
	public String getJournalFGColor() {
		return this.fieldValues.get(FieldName.jrnltextcolor);
	}
	
	public String toString() {
		return "title:["+getTitle()+"]"
				+" ,pmid:["+this.getPMID()+"]";
	}
	
}
