/*
 * Models a journal as a content category named by the caller, optionally passing a resource id as
 * the category code. It supplies its own database file setup.
 */
package com.quanetix.android.category;

import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.utility.DatabaseFile;

public class JournalCategory extends ContentCategory {
    public JournalCategory(String displayName, int resId) {
        // resId fills the catCode slot, and version and meta id are both zero.
        super(displayName, 0, resId, 0);
    }

    public JournalCategory(String displayName) {
        setName(displayName);
    }

    public JournalCategory(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<JournalCategory> CREATOR = new Parcelable.Creator<JournalCategory>() {
        public JournalCategory createFromParcel(Parcel in) {
            return new JournalCategory(in);
        }

        public JournalCategory[] newArray(int size) {
            return new JournalCategory[size];
        }
    };

    protected DatabaseFile initializeDBFile(String baseUrl, String creatorId, String customerKey) {
        // The file name comes from getDBNAME using this category's name and the base URL.
        return new DatabaseFile(getDBNAME(name, baseUrl), creatorId, baseUrl, false, 0, customerKey);
    }
}
