package com.quanetix.android.index;

import android.os.Parcel;
import android.os.Parcelable;

/** A top-level tab of a channel's index; with a record code (> 0) it opens that record instead of a sub-index. */
public class IndexNode implements Parcelable {
    private String name;
    private int code;
    private String styleId;

    /**
     * Code 0: the tab opens a sub-index.
     */
    public IndexNode(String name, String styleId) {
        this(name, 0, styleId);
    }

    public IndexNode(String name, int code, String styleId) {
        this.name = name;
        this.code = code;
        this.styleId = styleId;
    }

    public String getName() {
        return name;
    }

    public int getCode() {
        return code;
    }

    public String getStyleId() {
        return styleId;
    }

    /**
     * Zero and negative codes both mean a sub-index.
     */
    public boolean isRecord() {
        return code > 0;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Written in the order the Parcel constructor reads them (name, code, styleId). Change both
     * together.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(code);
        dest.writeString(styleId);
    }

    public IndexNode(Parcel in) {
        name = in.readString();
        code = in.readInt();
        styleId = in.readString();
    }

    public static final Parcelable.Creator<IndexNode> CREATOR = new Parcelable.Creator<IndexNode>() {
        public IndexNode createFromParcel(Parcel in) {
            return new IndexNode(in);
        }

        public IndexNode[] newArray(int size) {
            return new IndexNode[size];
        }
    };
}
