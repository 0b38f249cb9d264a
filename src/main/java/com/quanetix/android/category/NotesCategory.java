/*
 * Models the notes list as a content category named from a string resource or a given display
 * name.
 */
package com.quanetix.android.category;

import android.content.Context;

import com.quanetix.android.R;

public class NotesCategory extends ContentCategory {

    public NotesCategory(Context context) {
        setName(context.getString(R.string.notes_category_title));
    }

    public NotesCategory(String displayName) {
        setName(displayName);
    }
}
