/*
 * Models a sections index as a content category that carries the adapter listing its sections. It
 * also provides a script tag for the bundled sections_index.js asset.
 */
package com.quanetix.android.category;

import android.content.Context;

import com.quanetix.android.R;
import com.quanetix.android.model.SectionsIndexAdapter;

public class SectionsIndexCategory extends ContentCategory {
    public static final String SECTIONS_INDEX_JS_INCLUDES = "<script src='file:///android_asset/sections_index.js' type='text/javascript'></script>";
    private SectionsIndexAdapter adapter;

    public SectionsIndexCategory(Context context, SectionsIndexAdapter adapter) {
        setName(context.getString(R.string.sections_category_title));
        this.adapter = adapter;
    }

    /**
     * Leaves the adapter null, so getAdapter returns null.
     */
    public SectionsIndexCategory(String displayName) {
        setName(displayName);
    }

    public SectionsIndexAdapter getAdapter() {
        return adapter;
    }
}
