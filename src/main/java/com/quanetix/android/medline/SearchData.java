/*
 * Holds one MEDLINE search as a map of parameter names to values, which can be saved to the
 * database, parceled, and turned into a request URL. Every constructor fills the map, then derives
 * the key string and the saved-type code from it: "st" equal to exactly "C" marks a clinical save,
 * and anything else a classic one. Key strings, display text and URLs all walk the keys in sorted
 * order, so the same parameters give the same key whatever order they were added in.
 */
package com.quanetix.android.medline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;

import com.quanetix.android.record.SavableContract;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class SearchData extends MedlineDBSavable implements Parcelable{
	private HashMap<String, String> params = new HashMap<String, String>();
	/**
	 * Computed once in each constructor; later setValue or clearSearchData calls leave it
	 * unchanged.
	 */
	private String searchParams; //string representation of all params used to identify individual saves
	private String rawDBParams = null; //raw params string as passed in from the DB
	private String title =null;  //for user-defined save names
	private SpannableString spellingDisplayString = null; //which portion of what we tell the user should be underlined
	private int formPage;
	private final String URL_PARAMS_DELIM = "&";
	private SavableContract.SavableTypeCode savableTypeCode; 
	private boolean dontEncode=false;
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them. The type code is not in the
	 * parcel, so it is derived again from "st".
	 */
	public SearchData(Parcel parcel){
		super();
		int keysLength = parcel.readInt();
		String[] keys = new String[keysLength];
		parcel.readStringArray(keys);
		String[] vals = new String[keysLength];
		parcel.readStringArray(vals);
		for(int i=0; i<keysLength; i++)
			params.put(keys[i], vals[i]);
		searchParams = parcel.readString();
		rawDBParams = parcel.readString();
		title = parcel.readString();
		formPage=parcel.readInt();
		date = parcel.readLong();
		dontEncode = parcel.readInt()==1?true:false;
		savableTypeCode = (params.containsKey("st") && params.get("st").equals("C")) ? SavableContract.SavableTypeCode.MLC : SavableContract.SavableTypeCode.MLS;
	}
	/**
	 * For a query string taken from a URL: no form page (-1), no raw DB string, and values sent
	 * raw by getURL unless they contain a space.
	 */
	public SearchData(String urlQueryParams) throws ParseException{
		super();
		parseQuery(urlQueryParams);
		date=System.currentTimeMillis();
		formPage=-1;
		searchParams=getParamsString();
		this.savableTypeCode = (params.containsKey("st") && params.get("st").equals("C")) ? SavableContract.SavableTypeCode.MLC : SavableContract.SavableTypeCode.MLS;
		this.dontEncode=true; //don't do encoding.
	}
	/**
	 * For a database row: keeps the raw stored string and the saved date, page and title;
	 * dontEncode stays false, so getURL encodes every value.
	 */
	public SearchData(String urlQueryParams, long date, int formPage, String title) throws ParseException{
		super();
		rawDBParams = urlQueryParams;
		parseQuery(urlQueryParams);
		this.date=date;
		this.formPage=formPage;
		searchParams=getParamsString();
		this.title=title;
		this.savableTypeCode = (params.containsKey("st") && params.get("st").equals("C")) ? SavableContract.SavableTypeCode.MLC : SavableContract.SavableTypeCode.MLS;
	}
	
	/**
	 * Blank or null names are skipped but the index still advances, so values stay aligned.
	 * Example: names {"keywords","","st"} with values {"flu","x","C"} gives keywords=flu, st=C.
	 * Null values make every value "".
	 */
	public SearchData(String params[], String vals[], int formPage) throws IllegalArgumentException{
		super();
		if(params==null) throw new IllegalArgumentException("SearchData() cannot accept null params array");
		else if(vals!=null && params.length!=vals.length) throw new IllegalArgumentException("SearchData() number of values doesn't match the number of params");
		int paramsIndex=0;
		for(String param: params){
			if(param!=null && param.length()>0)
				this.params.put(param, vals==null?"":vals[paramsIndex]);
			paramsIndex++;
		}
		this.date=System.currentTimeMillis();
		this.formPage=formPage;
		searchParams=getParamsString();
		this.savableTypeCode = (this.params.containsKey("st") && this.params.get("st").equals("C")) ? SavableContract.SavableTypeCode.MLC : SavableContract.SavableTypeCode.MLS;
	}
	
	/**
	 * Splits on '&', then on '='. Empty pieces between '&'s are ignored, but "a=" or "a=b=c"
	 * throws because it doesn't give exactly two tokens. Values are stored as given, without
	 * decoding, and a repeated name keeps its last value.
	 */
	private void parseQuery(String query) throws ParseException{
		String paramVal[];
		StringTokenizer paramsStringTokenizer = new StringTokenizer(query, URL_PARAMS_DELIM);
		while(paramsStringTokenizer.hasMoreTokens()){
			String keyvalToken = paramsStringTokenizer.nextToken();
			StringTokenizer keyvalStringTokenizer = new StringTokenizer(keyvalToken, "=");
			if(keyvalStringTokenizer.countTokens()!=2)
				throw new ParseException("SearchData.parseQuery(): could not determine parameter/value pair, query: "+query+", delimiters: "+URL_PARAMS_DELIM, 0);
			paramVal = new String[]{keyvalStringTokenizer.nextToken(), keyvalStringTokenizer.nextToken()};
			params.put(paramVal[0], paramVal[1]);
		}
	}
	
	public MedlSearchFrag.SearchType getMedlineSearchType(){
		MedlSearchFrag.SearchType st=MedlSearchFrag.SearchType.classic;
		if(this.params==null || this.params.size()==0 || !this.params.containsKey("st"))
			return st;
		// Unlike the type code, this accepts "c" as well as "C".
		return 		(	this.params.get("st").equalsIgnoreCase("C") ?
				MedlSearchFrag.SearchType.clinical : MedlSearchFrag.SearchType.classic
			);
	}
	
	public String getURL(String serverURL, String key){
		// Adds "ck=<key>" first, then "&name=value" for each non-empty value in sorted order.
		StringBuilder url = new StringBuilder( serverURL + "modmapi" + "?");
		url.append(key!=null?("ck="+key):"");
		for( String param: getParamKeys() ){
			boolean hasSpace;
			String value = params.get( param );
			if( value != null && value.length() > 0 ){
				hasSpace=value.contains(" ");
				// Encodes unless dontEncode is set and the value has no space. For example, "heart
				// attack" becomes "heart+attack" even for URL-built searches.
				url.append( "&" + param + "=" + ((!dontEncode |  hasSpace)?encode( value ):value) );
			}
		}
		return url.toString();
	}
	
	private String getUrlParams(){
		return getUrlParams(null); 
	}
	
	/**
	 * Joins non-empty pairs in sorted order. Example: {st=C, keywords=flu, author=""} gives
	 * "keywords=flu&st=C". The override replaces the keywords value only if that key is already in
	 * the map, and an empty result gives the literal "no search parameters".
	 */
	private String getUrlParams(String keywords){
		StringBuilder ret = new StringBuilder();
		for( String param: getParamKeys() ){
			String value = params.get( param );
			if(keywords!=null && param.equals("keywords")){ value=keywords; }
			if( value != null && value.length() > 0 )
				ret.append( param + "=" + value + URL_PARAMS_DELIM );
		}
		return ret.length()==0 ?
					"no search parameters"
						:
					ret.toString().substring( 0, ret.length() - URL_PARAMS_DELIM.length() );		
	}
	
	private SortedSet<String> getParamKeys(){
		// A sorted copy, so callers can also write to the map while iterating.
		SortedSet<String> keys=new TreeSet<>(params.keySet());
		return keys;
	}
	
	public String getValue( String param ){
		return params.get(param);
	}
	
	public void setValue( String param, String val){
		params.put(param, val);
	}

	/**
	 * Any key counts, including "st", so a map holding only st=C reports data.
	 */
	public boolean hasSearchData(){
		for(String val:params.values() )
			if( val != null && val.length() > 0 )
				return true;
		return false;
	}
	
	/**
	 * Keeps every key but blanks its value, so getUrlParams then yields "no search parameters".
	 */
	public void clearSearchData(){
		Set<String> keys=getParamKeys();
		for(String k:keys )
			params.put(k,"");
	}

	/**
	 * 
	 * @return  any of the following if present
	 * 			1) subject..if clinical
	 * 			2) keywords
	 * 			3) author
	 */
	public String getParamValue(){		
		// May still return null when neither the first choice nor author is present.
		String ret=null;
		if(this.getSavableTypeCode()==SavableContract.SavableTypeCode.MLC)
			ret = getParamValue("subject");
		else
			ret = getParamValue("keywords");
		if(ret==null || ret.isEmpty())
			ret = getParamValue("author");
		return ret;
	}
	
	@Override
	public SavableContract.SavableType getSavableType(){
		return SavableContract.SavableType.search;		
	}
	
	@Override
	public SavableContract.SavableTypeCode getSavableTypeCode(){
		return this.savableTypeCode;		
	}
	
	
	@Override
	public String getKeyString(){ return searchParams; }
	
	public void setTitle(String title){ this.title=title; }
	public String getParamValue( String param ){
		return params.containsKey(param) ? params.get(param) : null;
	}
	@Override
	public String getParamsString(){ return getUrlParams(null); }
	
	public String getParamsString(String q){ return getUrlParams(q); }	
	/**
	 * Only a null title falls back to the parameters here, while getDisplayString also treats an
	 * empty title as missing.
	 */
	@Override
	public String getViewKey(){ return title==null ? getUrlParams() : title; }
	
	@Override
	public int getFormPage(){ return formPage; }
	
	@Override
	public String getDisplayString(){ return title==null||title.length()==0 ? getUrlParams() : title; }

	/**
	 * Underlines from the first match of the original query to the end. Example: "Showing results
	 * for flu" with "flu" underlines 20..23. With no match, the text is kept without an underline.
	 * This string is not parceled.
	 */
	public void setSpellingString(String spellingFormatString, String originalQuery){
		if(spellingFormatString==null){ spellingDisplayString=null; return; }
		int underlineStart=spellingFormatString.indexOf(originalQuery);
		spellingDisplayString = new SpannableString(spellingFormatString);
		if(underlineStart!=-1){
			spellingDisplayString.setSpan(new UnderlineSpan(), underlineStart, spellingFormatString.length(), 0);
		}
	}
	
	public SpannableString getSpellingDisplayString(){ return spellingDisplayString; }

	/**
	 * On failure the input is returned unchanged.
	 */
	private static String encode(String s) {
		try{
			return URLEncoder.encode(s, "UTF-8");
			// use java.net.encode, not android.net.
		}catch(UnsupportedEncodingException uee){}
		catch(NullPointerException npe){}
		return s;
	}

	/**
	 * Malformed escapes such as "%zz" throw IllegalArgumentException, so the input comes back as
	 * is.
	 */
	public static String decode(String s){
		try{
			return URLDecoder.decode(s, "UTF-8");
		}catch(UnsupportedEncodingException uee){}
		catch(IllegalArgumentException iae){}
		catch(NullPointerException npe){}
		return s;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Keys and values are filled in the same sorted pass so their indexes pair up. Any change
		// to the write order must be matched in the Parcel constructor.
		int i=0;
		Set<String> keys = getParamKeys();
		String[] paramsArr = new String[keys.size()];
		String[] valuesArr = new String[keys.size()];
		for(String key:keys){
			paramsArr[i]=key;
			valuesArr[i++]=params.get(key);
		}
		parcel.writeInt(paramsArr.length);
		parcel.writeStringArray(paramsArr);
		parcel.writeStringArray(valuesArr);
		parcel.writeString(searchParams);
		parcel.writeString(rawDBParams);
		parcel.writeString(title);
		parcel.writeInt(formPage);
		parcel.writeLong(this.date);
		parcel.writeInt(dontEncode?1:0);
	}
	public static final Parcelable.Creator<SearchData> CREATOR =
		    new Parcelable.Creator<SearchData>() {
		        @Override
		        public SearchData createFromParcel(Parcel in) {
		            return new SearchData(in);
		        }
		        @Override
		        public SearchData[] newArray(int size) {
		            return new SearchData[size];
		        }
		    };
}
