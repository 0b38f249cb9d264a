/*
 * Defines a content category type with a fixed category code constant. It can be built from a
 * Context, from explicit field values, or from a Parcel through its CREATOR.
 */
package com.quanetix.android.category;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public class DrugInteractionsCategory extends ContentCategory {
    public static final int CATCODE = 602;

    /**
     * Ignores the context and runs only the implicit no-argument superclass constructor, so no
     * name or code is set here.
     */
    public DrugInteractionsCategory(Context context) {
    }

    public DrugInteractionsCategory(String name, int version, int catCode, int metaId) {
        super(name, version, catCode, metaId);
    }

    public DrugInteractionsCategory(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<ContentCategory> CREATOR = new Parcelable.Creator<ContentCategory>() {
        public ContentCategory createFromParcel(Parcel in) {
            return new DrugInteractionsCategory(in);
        }

        public ContentCategory[] newArray(int size) {
            return new DrugInteractionsCategory[size];
        }
    };
}
