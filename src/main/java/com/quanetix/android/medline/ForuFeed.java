/*
 * Holds one feed entry's fields in a map keyed by the FIELD_ constants. The map is filled either
 * from a JSON object by init or from a Parcel, and is written back to a Parcel in the same fixed
 * order. Id, type and updated count are stored as Integer and the other fields as String. getInt
 * and getString check the stored type and fall back to -1 or null.
 */
package com.quanetix.android.medline;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ForuFeed implements Parcelable {

	// foru feed (array of journals) hash field keys
	public static final String FIELD_ID = "id";
	public static final String FIELD_TYPE = "type";
	public static final String FIELD_NAME = "name";
	public static final String FIELD_DESCRIPTION = "description";
	public static final String FIELD_UPDATED_COUNT = "updatedcount";
	public static final String FIELD_LAST_RETRIEVED = "last_retrieved";
	public static final String FIELD_JRNL_CODE = "jrnlcode";
	public static final String FIELD_JRNL_COLOR = "jrnlcolor";
	public static final String FIELD_JRNL_TEXT_COLOR = "jrnltextcolor";
	
	/**
	 * A key is absent until init or the Parcel constructor puts it, so lookups must allow for
	 * missing keys.
	 */
	private HashMap<String, Object> fields = new HashMap<String, Object>();
	
	public ForuFeed() {
	}
	
	/**
	 * Reads must follow writeToParcel's order exactly, with ints in the id, type and updated-count
	 * slots; reordering either side shifts every later field.
	 */
	protected ForuFeed(Parcel source) {
		this.fields.put(FIELD_ID, source.readInt());
		this.fields.put(FIELD_TYPE, source.readInt());
		this.fields.put(FIELD_NAME, source.readString());
		this.fields.put(FIELD_DESCRIPTION, source.readString());
		this.fields.put(FIELD_UPDATED_COUNT, source.readInt());
		this.fields.put(FIELD_LAST_RETRIEVED, source.readString());
		this.fields.put(FIELD_JRNL_CODE, source.readString());
		this.fields.put(FIELD_JRNL_COLOR, source.readString());
		this.fields.put(FIELD_JRNL_TEXT_COLOR, source.readString());
	}

	/**
	 * Copies only the keys present in the JSON. A JSONException stops the copy at the failing key,
	 * so earlier fields are kept and later ones stay absent, and the error is logged rather than
	 * thrown. For example, a non-numeric "type" keeps id but leaves name and every later field
	 * unset.
	 */
	protected void init(JSONObject fj) {
		try {
			if (fj.has(FIELD_ID)) this.fields.put(FIELD_ID, fj.getInt(FIELD_ID));
			if (fj.has(FIELD_TYPE)) this.fields.put(FIELD_TYPE, fj.getInt(FIELD_TYPE));
			if (fj.has(FIELD_NAME)) this.fields.put(FIELD_NAME, fj.getString(FIELD_NAME));
			if (fj.has(FIELD_DESCRIPTION)) this.fields.put(FIELD_DESCRIPTION, fj.getString(FIELD_DESCRIPTION));
			if (fj.has(FIELD_UPDATED_COUNT)) this.fields.put(FIELD_UPDATED_COUNT, fj.getInt(FIELD_UPDATED_COUNT));
			if (fj.has(FIELD_LAST_RETRIEVED)) this.fields.put(FIELD_LAST_RETRIEVED, fj.getString(FIELD_LAST_RETRIEVED));
			if (fj.has(FIELD_JRNL_CODE)) this.fields.put(FIELD_JRNL_CODE, fj.getString(FIELD_JRNL_CODE));
			if (fj.has(FIELD_JRNL_COLOR)) this.fields.put(FIELD_JRNL_COLOR, fj.getString(FIELD_JRNL_COLOR));
			if (fj.has(FIELD_JRNL_TEXT_COLOR)) this.fields.put(FIELD_JRNL_TEXT_COLOR, fj.getString(FIELD_JRNL_TEXT_COLOR));
		} catch (JSONException e) {
			if (this.fields.containsKey(FIELD_ID)) {
				Log.e("jjj", "ForuFeed(JSONObject): could not create ForuFeed id: "+this.fields.get(FIELD_ID));
			} else {
				Log.e("jjj", "ForuFeed(JSONObject): could not create ForuFeed, id unavailable");
			}
		}
	}	
	
	

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A missing int field is written as -1 by getInt, so after a round trip a missing id
		// becomes a stored -1.
		dest.writeInt(getInt(FIELD_ID));
		dest.writeInt(getInt(FIELD_TYPE));
		// A missing string writes null, which the Parcel constructor reads back as null, so the
		// key becomes present with a null value.
		dest.writeString((String)this.fields.get(FIELD_NAME));
		dest.writeString((String)this.fields.get(FIELD_DESCRIPTION));
		dest.writeInt(getInt(FIELD_UPDATED_COUNT));
		dest.writeString((String)this.fields.get(FIELD_LAST_RETRIEVED));
		dest.writeString((String)this.fields.get(FIELD_JRNL_CODE));
		dest.writeString((String)this.fields.get(FIELD_JRNL_COLOR));
		dest.writeString((String)this.fields.get(FIELD_JRNL_TEXT_COLOR));
	}
	
    public static final Parcelable.Creator<ForuFeed> CREATOR = new Parcelable.Creator<ForuFeed>() {
	    public ForuFeed createFromParcel(Parcel in) {
	        return new ForuFeed(in);
	    }
	
	    public ForuFeed[] newArray(int size) {
	        return new ForuFeed[size];
	    }
	};
	
	/**
	 * Returns -1 when the key is missing or holds a non-Integer, which cannot be told apart from a
	 * stored -1.
	 */
	public int getInt(String key) {
		if (this.fields.containsKey(key)) {
			Object value = this.fields.get(key);
			if (value instanceof Integer) {
				return (Integer)value;
			}
		}
		return -1;
	}	
	
	/**
	 * Only replaces an existing key; a key never put by init or the Parcel constructor is left
	 * unset without any error.
	 */
	public void setInt(String key, int value) {
		if (this.fields.containsKey(key)) {
			this.fields.put(key, value);
		}
	}
	
	public String getString(String key) {
		if (this.fields.containsKey(key)) {
			Object value = this.fields.get(key);
			if (value instanceof String) {
				return (String)value;
			}
		}
		return null;
	}
	
}
