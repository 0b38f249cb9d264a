/*
 * Models the favorites list as a content category. Its name comes from a string resource or from a
 * caller-supplied display name, and the CREATOR lets Android rebuild it from a Parcel as this
 * exact type.
 */
package com.quanetix.android.category;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.R;

public class FavoritesCategory extends ContentCategory {
    /**
     * Takes the localized default favorites title.
     */
    public FavoritesCategory(Context context) {
        setName(context.getString(R.string.favorites_default));
    }

    public FavoritesCategory(String displayName) {
        setName(displayName);
    }

    public FavoritesCategory(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<FavoritesCategory> CREATOR = new Parcelable.Creator<FavoritesCategory>() {
        public FavoritesCategory createFromParcel(Parcel in) {
            return new FavoritesCategory(in);
        }

        public FavoritesCategory[] newArray(int size) {
            return new FavoritesCategory[size];
        }
    };
}
