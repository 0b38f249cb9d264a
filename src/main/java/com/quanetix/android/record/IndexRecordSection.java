/*
 * Builds a tree of index sections from JSON or a Parcel, and flattens it into a depth-ordered list
 * that gives each entry a level. Each section has a title, a page and optional hex color codes.
 * The JSON constructor finds the top array and hands it to process, which recurses into each
 * child's "h" array. flatten then walks the tree depth first, copying each titled node. A node's
 * child list stays null until process, the Parcel constructor or initSections creates it, and add
 * does nothing before that.
 */
package com.quanetix.android.record;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.quanetix.android.utility.SectionLevelStyle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexRecordSection implements Parcelable {
	private static String TAG = "IndexRecordSection";
	public String title=null;
    public String page=null;
    public String bc=null, fc=null, lc=null, hc=null;
    public int level=0;
    private ArrayList<IndexRecordSection> sections=null;
    
    public IndexRecordSection() { }
    public IndexRecordSection(String t, String p) {
    	title = t;
    	page = p;
    }
    
    /**
     * The top-level array is read from "h" directly or, when "h" holds an object, from that
     * object's own "h". If neither exists, the error is logged and process(null) leaves sections
     * null.
     */
    public IndexRecordSection(JSONObject jSection) {
    	if ( jSection!=null ) {
    		JSONArray sec = jSection.optJSONArray("h");
    		if (sec==null)
        		try {
					sec = jSection.getJSONObject("h").optJSONArray("h");
				} catch (JSONException e) {
					Log.e(TAG, "IndexRecordSection.jSON-> "+e.getMessage());
				}
        	process(sec);
    	}
    }
    
    // Parcelable methods
    
    public IndexRecordSection(Parcel in) {
    	title = in.readString();
    	page = in.readString();
    	// The read order must match writeToParcel: title, page, children, then bc, fc, hc, lc.
    	// Colors that were null when written come back as empty strings.
    	Parcelable tmp[] = in.readParcelableArray(IndexRecordSection.class.getClassLoader());
    	if (tmp!=null) {
    		sections = new ArrayList<IndexRecordSection>();
    		for(Parcelable p:tmp)
    			sections.add((IndexRecordSection)p);
    	}
    	bc = in.readString();
    	fc = in.readString();
    	hc = in.readString();
    	lc = in.readString();
    }
    
	/**
	 * Fills this node's sections from the array and returns that list, so each child builds its
	 * subtree by calling process on itself. A child without an "h" array keeps null. On a JSON
	 * error, the entries built so far stay in the list.
	 */
	private ArrayList<IndexRecordSection> process(JSONArray jSection) {
		if ( jSection!=null ) {
			try {
				sections = new ArrayList<IndexRecordSection>();
				int l = jSection.length();
				JSONObject tmp;
				for(int i=0; i<l; i++) {
					tmp = jSection.getJSONObject(i);
					IndexRecordSection trs = new IndexRecordSection();
					trs.title = tmp.optString("t");
					trs.page = tmp.optString("p");
					trs.sections = trs.process(tmp.optJSONArray("h"));
					String c_bc = tmp.optString("bc");
					String c_fc = tmp.optString("fc");
					String c_lc = tmp.optString("lc");
					String c_hc = tmp.optString("hc");
					// bc and fc are kept only as a pair, when both pass the hex check; hc and lc
					// are checked on their own.
					if (SectionLevelStyle.isHex(c_bc) && SectionLevelStyle.isHex(c_fc)) {
						trs.bc = c_bc;
						trs.fc = c_fc;
					}
					if (SectionLevelStyle.isHex(c_hc))
						trs.hc = c_hc;
					if (SectionLevelStyle.isHex(c_lc))
						trs.lc = c_lc; 
					sections.add(trs);
				}
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
	    	}
		}
		return sections;
	}
	
	public ArrayList<IndexRecordSection> flatten() {
		return flatten(-1);
	}
	
	/**
	 * Walks the tree in preorder, so a node comes before its descendants. The root starts at layer
	 * -1, so its children get level 0 and its grandchildren level 1. The list holds copies, not
	 * the nodes themselves.
	 */
	private ArrayList<IndexRecordSection> flatten(int layer) {
		ArrayList<IndexRecordSection> flattenedTOC = new ArrayList<IndexRecordSection>();
		
		// Nodes with an empty title or the literal text "null" are left out, but their children
		// are still listed.
		if ( title!=null && title.length()>0 && !title.equals("null") ) {
    		IndexRecordSection tmp = new IndexRecordSection();
    		tmp.title = title;
    		tmp.page = page;
    		tmp.level = layer;
    		tmp.bc = bc;
    		tmp.fc = fc;
    		tmp.hc = hc;
    		tmp.lc = lc;
    		flattenedTOC.add(tmp);
    	}
		
		if ( sections!=null )
			for(IndexRecordSection sec: sections)
			  flattenedTOC.addAll(sec.flatten(layer+1));
		
		return flattenedTOC;
	}
  
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel out, int i) {
		out.writeString(title);
		out.writeString(page);
		// An empty array is written when there are no children, so the reader gets an array back
		// and builds an empty list rather than null.
		IndexRecordSection[] tmp = new IndexRecordSection[0];
		if (sections!=null) {
			tmp = new IndexRecordSection[sections.size()];
			for(int j=0; j<tmp.length; j++) tmp[j] = sections.get(j); 
		}
		out.writeParcelableArray(tmp, 0);
		out.writeString(bc==null?"":bc);
		out.writeString(fc==null?"":fc);
		out.writeString(hc==null?"":hc);
		out.writeString(lc==null?"":lc);
	}
	
	public static final Parcelable.Creator<IndexRecordSection> CREATOR = new Parcelable.Creator<IndexRecordSection>() {
    	public IndexRecordSection createFromParcel(Parcel in) {
    		return new IndexRecordSection(in);
    	}
    	
    	public IndexRecordSection[] newArray(int size) {
    		return new IndexRecordSection[size];
    	}
	};
	
	public void initSections() {
		sections = new ArrayList<IndexRecordSection>();
	}
  
	/**
	 * Ignored unless initSections has been called or children were already loaded.
	 */
	public void add(IndexRecordSection r) {
		if ( sections!=null )
			sections.add(r);
	}
  
	public int getNumSections() {
		return sections==null?0:sections.size();
	}
  
	public IndexRecordSection getSection(int i) {
		return sections==null?null:sections.get(i);
	}  
}
