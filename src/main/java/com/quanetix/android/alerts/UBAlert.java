/*
 * Models one alert as a map from the Field enum to boxed values, and moves those values between
 * database cursor rows, Parcels and ContentValues. The Field names double as column names, so the
 * cursor constructor, getContentValues and getTableCreateStr all rely on the same set of names.
 * The Parcel constructor must read values in exactly the order writeToParcel writes them. The
 * extra field packs several optional values into one string joined by EXTRA_DELIM, and the extra
 * getters pull them out by position.
 */
package com.quanetix.android.alerts;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.R;
import com.quanetix.android.category.CategoriesDB;

import java.util.ArrayList;
import java.util.HashMap;

public class UBAlert implements Parcelable{
	/**
	 * Sentinel for an unset id or type; getWhereTypeName leaves out any condition whose value
	 * equals it.
	 */
	public static final int EXTRA_BLANK_INT = -1;
	/**
	 * Placeholder stored in an extra slot that the extra getters turn into null.
	 */
	public static final String EXTRA_BLANK = "NO_VAL";
	public static final String EXTRA_DELIM = "^^^";
	/**
	 * Escaped form of EXTRA_DELIM, needed because String.split takes a regex and an unescaped ^
	 * would act as an anchor.
	 */
	public static final String EXTRA_DELIM_FOR_SPLITTING = "\\^\\^\\^";
	
	/**
	 * Stored type integers are ordinals of this enum, so reordering or inserting constants changes
	 * the meaning of existing rows; product is ordinal 7.
	 */
	public enum AlertType {
		none,
		urgent_doc,
		doc,
		standard,
		skills_prog,
		external_web,
		sync,
		product
	}
	
	public enum Field {
		id,
		type,
		path,
		title,
		sub_title,
		description,
		bg_color,
		image_path,
		can_dismiss,
		catcode,
		extra
	}
	/**
	 * id, type and catcode hold Integer, can_dismiss holds Boolean and the rest hold String; the
	 * getters cast to these types, so setField with another type fails only later, on a cast.
	 */
	private HashMap <Field, Object> fieldMap;
	private boolean isAppBanner = false;
	public static final String TAG = "Ub_Alerts";
	/**
	 * can_dismiss is stored as text, and any value other than exactly "true" reads as false.
	 */
	public UBAlert (Cursor c) {
		
		this.fieldMap = UBAlert.createFieldMap(
			c.getInt (c.getColumnIndex(Field.id.name())), 
			c.getInt (c.getColumnIndex(Field.type.name())), 
			c.getString (c.getColumnIndex(Field.path.name())), 
			c.getString (c.getColumnIndex(Field.title.name())), 
			c.getString (c.getColumnIndex(Field.sub_title.name())), 
			c.getString (c.getColumnIndex(Field.description.name())),
			c.getString (c.getColumnIndex(Field.bg_color.name())),
			c.getString (c.getColumnIndex(Field.image_path.name())),
			c.getString (c.getColumnIndex(Field.can_dismiss.name())).equals("true") ? true : false,
			c.getInt (c.getColumnIndex(Field.catcode.name())),
			c.getString(c.getColumnIndex(Field.extra.name()))
		);
	}
	
	/**
	 * The map is kept as given, so it must already hold every Field key with the value types the
	 * getters cast to.
	 */
	public UBAlert (HashMap <Field, Object> fieldMap) {
		this.fieldMap = fieldMap;
	}
	
	public UBAlert () {
		//create an app banner (just an empty alert)
		isAppBanner = true;
		// Uses -1 for the numeric fields and empty strings elsewhere, so the banner produces no
		// where clause and hasImage returns false.
		fieldMap = createFieldMap (-1, -1, "", "", "", "", "", "", false, -1, "");
	}
	
	/**
	 * The boolean arrives as the string written by writeToParcel, which is why it is compared with
	 * "true".
	 */
	protected UBAlert (Parcel in) {
		this.fieldMap = UBAlert.createFieldMap (
				in.readInt(), 
				in.readInt(), 
				in.readString(), 
				in.readString(), 
				in.readString(), 
				in.readString(), 
				in.readString(),
				in.readString(),
				(in.readString().equals("true") ? true : false),
				in.readInt(),
				in.readString()
		);
	}
	/**
	 * Write order here defines the Parcel layout, so any change must be mirrored in the Parcel
	 * constructor.
	 */
	public void writeToParcel (Parcel dest, int flags) {
		dest.writeInt((Integer) getField (Field.id));
		dest.writeInt((Integer) getField (Field.type));
		dest.writeString((String) getField (Field.path));
		dest.writeString ((String) getField(Field.title));
		dest.writeString ((String) getField(Field.sub_title));
		dest.writeString((String) getField(Field.description));
		dest.writeString((String) getField(Field.bg_color));
		dest.writeString((String) getField(Field.image_path));
		dest.writeString((((Boolean) getField(Field.can_dismiss)) ? "true" : "false"));
		dest.writeInt((Integer) getField(Field.catcode));
		dest.writeString ((String) getField(Field.extra));
	}
	public int describeContents () {
		return 0;
	}
	
	public static final Parcelable.Creator<UBAlert> CREATOR = new Parcelable.Creator<UBAlert>() {
		public UBAlert createFromParcel (Parcel in) {
			return new UBAlert(in);
		}
		
		public UBAlert[] newArray (int size) {
			return new UBAlert[size];
		}
	};
	
	/**
	 * The int and boolean arguments are autoboxed into Integer and Boolean values, matching the
	 * casts made by the getters.
	 */
	public static HashMap <Field, Object> createFieldMap (
			int id, int type, String path, String title, String subtitle, String description, String bgColor, String imagePath, boolean canDismiss, int catcode, String extra
	) {
		HashMap <Field, Object> fieldMap = new HashMap<Field, Object>();
		fieldMap.put(Field.id, id);
		fieldMap.put(Field.type, type);
		fieldMap.put(Field.path, path);
		fieldMap.put(Field.title, title);
		fieldMap.put(Field.sub_title, subtitle);
		fieldMap.put(Field.description, description);
		fieldMap.put(Field.bg_color, bgColor);
		fieldMap.put(Field.image_path, imagePath);
		fieldMap.put(Field.can_dismiss, canDismiss);
		fieldMap.put(Field.catcode, catcode);
		fieldMap.put(Field.extra, extra);
		return fieldMap;
	}
	
	public void setField (Field fieldName, Object value) {
		fieldMap.put (fieldName, value);
	}
	
	public Object getField (Field fieldName) {
		return fieldMap.get(fieldName);
	}
	
	/**
	 * can_dismiss is written as the text "true" or "false", so the cursor constructor can read it
	 * back.
	 */
	public ContentValues getContentValues() {
		ContentValues v = new ContentValues();
		v.put(Field.id.name(), (int) (Integer) getField(Field.id));
		v.put(Field.type.name(), (int) (Integer) getField(Field.type));
		v.put(Field.path.name(), (String) getField(Field.path));
		v.put(Field.title.name(), (String) getField(Field.title));
		v.put(Field.sub_title.name(), (String) getField(Field.sub_title));
		v.put(Field.description.name(), (String) getField(Field.description));
		v.put(Field.bg_color.name(), (String) getField(Field.bg_color));
		v.put(Field.image_path.name(), (String) getField (Field.image_path));
		v.put(Field.can_dismiss.name(), (((Boolean) getField(Field.can_dismiss)) ? "true" : "false"));
		v.put(Field.catcode.name(), (int) ((Integer) getField(Field.catcode)));
		v.put(Field.extra.name(), (String) getField(Field.extra));
		return v;
	}
	
	public boolean getIsAppBanner() {
		return this.isAppBanner;
	}
	
	public boolean hasImage() {
		String path = (String) getField (Field.image_path);
		return ((path != null && path.length() > 0));
	}
	
	/**
	 * A stored 7 gives product, while -1 or any value past the last constant gives none instead of
	 * throwing.
	 */
	public AlertType getType () {
		int typeInt = (Integer) getField (Field.type);
		AlertType[] types = AlertType.values();
		if (typeInt >= 0 && typeInt < types.length) {
			return types [typeInt];
		} else {
			return AlertType.none;
		}
	}
	
	/**
	 * Example: id 5 and type -1 give "id=5"; both -1 give an empty string, which a caller would
	 * treat as no filter.
	 */
	public static String getWhereTypeName(int id, int type) {
		String typeWhere = "";
		if (id != UBAlert.EXTRA_BLANK_INT && type != UBAlert.EXTRA_BLANK_INT) {
			typeWhere = String.format("%s=%d AND %s=%d", Field.id.name(), id, Field.type.name(), type);
		} else if (id != UBAlert.EXTRA_BLANK_INT) {
			typeWhere = String.format("%s=%d", Field.id.name(), id);
		} else if (type != UBAlert.EXTRA_BLANK_INT) {
			typeWhere = String.format("%s=%d", Field.type.name(), type);
		}
		return typeWhere;
	}
	
	public String getWhereTypeName() {
		return UBAlert.getWhereTypeName ((Integer) getField(Field.id), (Integer) getField(Field.type));
	}
	
	/**
	 * The extra layout is: slot 0 published flag, 1 doc title, 2 campaign, 3 data, 7 foreground.
	 * For example, "true^^^NO_VAL^^^spring" gives published true, a null title and the campaign
	 * "spring".
	 */
	public boolean getIsPublished() {
		String extras = (String) getField(Field.extra);
		boolean isPublished = false;
		if (extras != null && !extras.isEmpty()) {
			String [] extrasArr = extras.split(UBAlert.EXTRA_DELIM_FOR_SPLITTING);
			if (extrasArr.length > 0) {
				isPublished = extrasArr[0].equalsIgnoreCase("true");
			}
		}
		return isPublished;
	}
	
	/**
	 * Missing slots and EXTRA_BLANK both yield null; split drops trailing empty strings, so an
	 * empty last slot also counts as missing.
	 */
	public String getOptDocTitle() {
		String extras = (String) getField(Field.extra);
		String optDocTitle = null;
		if (extras != null && !extras.isEmpty()) {
			String [] extrasArr = extras.split(UBAlert.EXTRA_DELIM_FOR_SPLITTING);
			if (extrasArr.length > 1) {
				optDocTitle = extrasArr[1];
			}
		}
		if (optDocTitle != null && optDocTitle.equals(UBAlert.EXTRA_BLANK)) {
			return null;
		} else {
			return optDocTitle;
		}
	}
	
	public String getCampaign() {
		String extras = (String) getField(Field.extra);
		String campaign = null;
		if (extras != null && !extras.isEmpty()) {
			String [] extrasArr = extras.split(UBAlert.EXTRA_DELIM_FOR_SPLITTING);
			if (extrasArr.length > 2) {
				campaign = extrasArr[2];
			}
		}
		if (campaign != null && campaign.equals(UBAlert.EXTRA_BLANK)) {
			return null;
		} else {
			return campaign;
		}
	}
	
	public String getData() {
		String extras = (String) getField(Field.extra);
		String optData = null;
		if (extras != null && !extras.isEmpty()) {
			String [] extrasArr = extras.split(UBAlert.EXTRA_DELIM_FOR_SPLITTING);
			if (extrasArr.length > 3) {
				optData = extrasArr[3];
			}
		}
		
		if (optData != null && optData.equals(UBAlert.EXTRA_BLANK)) {
			return null;
		} else {
			return optData;
		}
	}
	
	/**
	 * Reads slot 7; slots 4 to 6 are not read by any method here.
	 */
	public String getForeground() {
		String extras = (String) getField(Field.extra);
		String optData = null;
		if (extras != null && !extras.isEmpty()) {
			String [] extrasArr = extras.split(UBAlert.EXTRA_DELIM_FOR_SPLITTING);
			if (extrasArr.length > 7) {
				optData = extrasArr[7];
			}
		}
		
		if (optData != null && optData.equals(UBAlert.EXTRA_BLANK)) {
			return null;
		} else {
			return optData;
		}
	}
	/**
	 * Returns an id indicator: the catcode if positive, the type ordinal for product alerts,
	 * otherwise -1. The display name goes into the builder only when it is non-null. Example:
	 * catcode 12 with no category name and appendAlertText true appends "12" plus a space and the
	 * alerts string, then returns 12.
	 */
	public int getAlertTypeDescription (Activity contextActivity, StringBuilder displayNameBuilder, boolean appendAlertText) {
		int catcode = (Integer) this.getField(UBAlert.Field.catcode);
		int type = (Integer) this.getField(UBAlert.Field.type);
		String typeName = null;
		//check if the catcode has a corresponding category name in the db, if not then just display the catcode integer
		if (catcode > 0) {
			typeName = CategoriesDB.getCategoriesDB(contextActivity).getCatName(catcode);
			if (displayNameBuilder != null) {
				if (typeName != null) {
					displayNameBuilder.append(typeName + (appendAlertText ? " " + contextActivity.getString(R.string.alerts) : ""));
				} else {
					displayNameBuilder.append(catcode + (appendAlertText ? " " + contextActivity.getString(R.string.alerts) : ""));
				}
			}
		} else if (type == AlertType.product.ordinal()) {
			if (displayNameBuilder != null) {
				displayNameBuilder.append(contextActivity.getString(R.string.product_alerts));
			}
			//since a catcode is not available, return the type as the id indicator
			catcode = type;
		} else {
			catcode = -1;
		}
		return catcode; 
	}

	/**
	 * Matches on either the type ordinal or the catcode, so an optID of 7 selects product alerts
	 * and also any alert whose catcode is 7. The input list is only read, not changed.
	 */
	public static ArrayList<UBAlert> getAlertsToRemove (ArrayList<UBAlert> alertList, int optID) {
		ArrayList <UBAlert> alertsToRemove = new ArrayList<UBAlert>(); 
		for (UBAlert a : alertList) {
			AlertType type = a.getType();
			int catcode = (Integer) a.getField(Field.catcode);
			if (optID == type.ordinal() || optID == catcode) {
				alertsToRemove.add(a);
			}
		}
		return alertsToRemove;
	}
	
	@Override
	public String toString() {
		String ret = "";
		// App banners have no meaningful fields, so only a fixed label is printed for them.
		if (isAppBanner) {
			ret = "<UBAlert: app banner>";
		} else {
			boolean dismiss = (Boolean) getField(Field.can_dismiss);
			String dismissStr = (dismiss ? "true" : "false");
			ret = String.format("%s",
					"<UBAlert: id: " + getField(Field.id) +
					" type: " + getField(Field.type) +
					" path: " + getField(Field.path) +
					" title: " + getField(Field.title) +
					" subTitle: " + getField(Field.sub_title) +
					" description: " + getField(Field.description) +
					" backgroundColor: " + getField(Field.bg_color) +
					" imagePath: " + getField(Field.image_path) +
					" canBeDismissed: " + dismissStr +
					" catcode: " + getField(Field.catcode) +
					" extra: " + getField(Field.extra) + ">"
			);
		}
		return ret;
	}
	
	/**
	 * Returns only the column list, without the CREATE TABLE wrapper, and in Field order, with
	 * can_dismiss as TEXT to match the "true"/"false" strings.
	 */
	public static String getTableCreateStr() {
		return String.format(
				"%s INTEGER," +
				"%s INTEGER, " +
				"%s TEXT, " +
				"%s TEXT, " +
				"%s TEXT, " +
				"%s TEXT, " +
				"%s TEXT, " +
				"%s TEXT, " +
				"%s TEXT, " +
				"%s INTEGER, " +
				"%s TEXT" ,
				Field.id.name(),
				Field.type.name(),
				Field.path.name(),
				Field.title.name(),
				Field.sub_title.name(),
				Field.description.name(),
				Field.bg_color.name(),
				Field.image_path.name(), 
				Field.can_dismiss.name(),
				Field.catcode.name(),
				Field.extra.name()
		);
	}
}
