/*
 * Wraps one index node as a clickable category that remembers its parent category and the node's
 * position. It takes its code and name from the parent. It parcels the parent and node as nested
 * Parcelables after the superclass fields, and reads them back in that order using their classes'
 * loaders.
 */
package com.quanetix.android.category;

import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.index.IndexNode;

public class IndexNodeCategory extends ContentCategory {
    private ContentCategory parentCat;
    private IndexNode indexNode;
    private int indexNodePosition;

    public boolean getIsClickable() {
        return true;
    }

    public IndexNodeCategory(ContentCategory parentCat, IndexNode indexNode, int indexNodePosition) {
        this.parentCat = parentCat;
        this.indexNode = indexNode;
        this.indexNodePosition = indexNodePosition;
        // Code and name are copied once, so later changes to the parent are not reflected.
        // parentCat must be non-null.
        catCode = parentCat.catCode;
        setName(parentCat.getName());
    }

    public String getIndexNodeName() {
        // Returns placeholder text instead of failing when no node is held, such as after a null
        // node was parceled.
        return (indexNode == null) ? "null index node" : indexNode.getName();
    }

    public ContentCategory getParentCat() {
        return parentCat;
    }

    public IndexNode getIndexNode() {
        return indexNode;
    }

    public int getIndexNodePosition() {
        return indexNodePosition;
    }

    public void writeToParcel(android.os.Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(parentCat, flags);
        dest.writeParcelable(indexNode, flags);
        dest.writeInt(indexNodePosition);
    }

    public int describeContents() {
        return 0;
    }

    public IndexNodeCategory(Parcel in) {
        super(in);
        parentCat = in.readParcelable(ContentCategory.class.getClassLoader());
        indexNode = in.readParcelable(IndexNode.class.getClassLoader());
        indexNodePosition = in.readInt();
    }

    public static final Parcelable.Creator<IndexNodeCategory> CREATOR = new Parcelable.Creator<IndexNodeCategory>() {
        public IndexNodeCategory createFromParcel(Parcel in) {
            return new IndexNodeCategory(in);
        }

        public IndexNodeCategory[] newArray(int size) {
            return new IndexNodeCategory[size];
        }
    };
}
