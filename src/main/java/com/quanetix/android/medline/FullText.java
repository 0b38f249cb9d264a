/*
 * Holds the "TYPE" and "LINK" strings from a full-text JSON object. Each field is read by its enum
 * name; a missing key, or a null object, leaves that field out, so its getter returns null.
 */
package com.quanetix.android.medline;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FullText {
    private enum FieldName {
        TYPE,
        LINK
    }

    private HashMap<FieldName, String> fieldValues = new HashMap<>();

    public FullText(JSONObject jsonObj) {
      if (jsonObj == null) {
        return;
      }

      for(FieldName fieldName : FieldName.values()) {
          try {
              fieldValues.put(fieldName, jsonObj.getString(fieldName.toString()));
          } catch(JSONException e) {
          }
      }
    }

    public String getType() {
        return fieldValues.get(FieldName.TYPE);
    }

    public String getLink() {
        return fieldValues.get(FieldName.LINK);
    }
}
