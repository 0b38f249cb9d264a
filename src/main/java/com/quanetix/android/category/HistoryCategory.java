/*
 * Models the history list as a content category. Its name comes from a string resource or a given
 * display name, and a CREATOR lets Android rebuild it from a Parcel as this type.
 */
package com.quanetix.android.category;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.R;

public class HistoryCategory extends ContentCategory {
    /**
     * Uses the localized history title.
     */
    public HistoryCategory(Context context) {
        setName(context.getString(R.string.history));
    }

    public HistoryCategory(String displayName) {
        setName(displayName);
    }

    public HistoryCategory(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<HistoryCategory> CREATOR = new Parcelable.Creator<HistoryCategory>() {
        public HistoryCategory createFromParcel(Parcel in) {
            return new HistoryCategory(in);
        }

        public HistoryCategory[] newArray(int size) {
            return new HistoryCategory[size];
        }
    };
}
