package com.quanetix.android.index;

/** A section of an index list: its label and the position of its first entry. */
public class IndexSection {
    /**
     * The fields are public and mutable, so whoever builds the sections may change them in place.
     */
    public String name;
    public int position;

    public IndexSection(String name, int position) {
        this.name = name;
        this.position = position;
    }

    // shown by the list's fast-scroll overlay (IndexListModel.getSections)
    @Override
    public String toString() {
        return name;
    }
}
