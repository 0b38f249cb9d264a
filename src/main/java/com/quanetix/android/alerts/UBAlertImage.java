/*
 * Holds an alert image record's fields (alert id, image path and image data) in a map keyed by its
 * own Field enum, set through the map constructor.
 */
package com.quanetix.android.alerts;

import android.database.Cursor;
import android.graphics.Bitmap;

import java.util.HashMap;

public class UBAlertImage {
	public enum Field {
		alert_id,
		image_path,
		image_data;
	}
	
	private HashMap <Field, Object> fieldMap;
	public UBAlertImage (Cursor c) {
		
	}
	
	public UBAlertImage (HashMap <Field, Object> fieldMap) {
		this.fieldMap = fieldMap;
	}
	
	public static HashMap <Field, Object> createFieldMap (
			int alertId, String path, Bitmap bitmap
	) {
		return null;
	}
}
