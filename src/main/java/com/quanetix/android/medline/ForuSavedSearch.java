/*
 * Saved-search feed whose fields come from its JSON object via init.
 */
package com.quanetix.android.medline;

import org.json.JSONObject;

public class ForuSavedSearch extends ForuFeed {
    public ForuSavedSearch(JSONObject jsonObj) {
          init(jsonObj);
    }
}
