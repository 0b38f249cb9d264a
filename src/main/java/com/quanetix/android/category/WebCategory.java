/*
 * Represents a category backed by a resource record. The record's extra text holds a display name
 * and, after the first caret, an optional link with a customer placeholder. The category is
 * clickable only when that link is non-empty. It parcels the resource id and link after the
 * superclass fields.
 */
package com.quanetix.android.category;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;

public class WebCategory extends Category {
    private int resId;
    private String url;

    public WebCategory(Context context, int resId, String customerParam) {
        this.resId = resId;
        ResourceDB resDB = ResourceDB.getResourceDB(context);
        // resId must match a record, because rec is used without a null check.
        ResourceRec rec = resDB.getResourceByID(context, resId);

        String extraRRValue = rec.getExtra();
        int firstAt = extraRRValue.indexOf('^');
        String name = (firstAt == -1) ? extraRRValue : extraRRValue.substring(0, firstAt);
        // E.g. "Guide^site?u=%id%" with customerParam "42" gives name "Guide" and url "site?u=42".
        url = (firstAt == -1) ? null : extraRRValue.substring(firstAt + 1);
        if (url != null) {
            url = url.replace("%id%", customerParam);
        }

        setName(name);
    }

    /**
     * Leaves url null, so this instance is not clickable.
     */
    public WebCategory(String displayName) {
        setName(displayName);
    }

    public int getResId() {
        return resId;
    }

    public String getUrl() {
        return url;
    }

    public boolean getIsClickable() {
        return url != null && url.length() > 0;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(android.os.Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(resId);
        dest.writeString(url);
    }

    public WebCategory(Parcel in) {
        super(in);
        resId = in.readInt();
        url = in.readString();
    }

    public static final Parcelable.Creator<WebCategory> CREATOR = new Parcelable.Creator<WebCategory>() {
        public WebCategory createFromParcel(Parcel in) {
            return new WebCategory(in);
        }

        public WebCategory[] newArray(int size) {
            return new WebCategory[size];
        }
    };
}
