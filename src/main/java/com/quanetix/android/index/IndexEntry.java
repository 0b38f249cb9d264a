/*
 * Models one entry of an index as a named link, either to a page by id and page number or to a
 * sub-index by file and offset. Entries are built from a packed four-byte record, from explicit
 * fields, or from a name alone. UI state such as level, expansion, list position and header flags
 * is set later through setters. toComp builds the key that orders entries and getUrl builds the
 * link string.
 */
package com.quanetix.android.index;

import com.quanetix.android.utility.PalmHelper;

public class IndexEntry implements Comparable<IndexEntry> {
    private String name;
    private int id;
    /**
     * Set only for sub-index links, where it keeps the raw first record byte. For page links it
     * stays 0.
     */
    private byte type;
    private int offset;
    private int file;
    /**
     * Bit flags for the first byte of a packed record. Only PAGELINK (bit 0) and INDEXLINK (bit 7)
     * are tested by the byte-array constructor.
     */
    public static byte PAGELINK = (byte)1;
    public static byte INDEXLINK = (byte)-128;
    public static byte INDEX_TREE = (byte)16;
    public static byte INDEX_NONALPHA = (byte)64;
    public static byte INDEX_INTERACTION = (byte)32;
    public static String INDEX_STYLE_PROP_PREFIX = "indexstyles";
    private int page;
    private boolean isalpha = false;
    private int level = 0;
    private boolean subindex;
    private boolean expanded = false;
    private int toc = 0;
    /**
     * Stays -1 until setIndexPosition is called.
     */
    private int indexPosition = -1;
    private boolean isSignificanceHeader = false;
    private boolean isSelectedDrugsHeader = false;
    private boolean isInteractionsHeader = false;
    private boolean isInteraction = false;
    private int catcode = 0;
    private String imgName = null;
    private String parentName = null;
    private String anchor = null;
    private String searchString = null;
    private String styleId = null;
    private int catindType = 1;

    public IndexEntry(String entryName) {
        this.name = entryName;
    }

    /**
     * Decodes the four bytes from bb[offset] to bb[offset+3], so the array must hold at least
     * offset+4 bytes. The first byte picks the layout, and PAGELINK is tested first, so a byte
     * with both bits set is read as a page link.
     */
    public IndexEntry(byte[] bb, int offset, String bname, int catcode) {
        this.catcode = catcode;
        this.name = bname;
        byte typ = bb[offset];
        byte pg;
        if ((PAGELINK & typ) != 0) {
            // Page link: the page is the upper seven bits of the type byte, so type 0x05 gives
            // page 2, and the range is 0..127 even for negative bytes. The id comes from the next
            // three bytes with a zero top byte.
            pg = typ;
            this.page = (pg & 0xfe) >> 1;
            this.id = PalmHelper.getInt((byte)0, bb[offset + 1], bb[offset + 2], bb[offset + 3]);
            this.subindex = false;
        } else if ((INDEXLINK & typ) != 0) {
            this.type = typ;
            this.subindex = true;
            this.file = bb[offset + 1];
            this.offset = PalmHelper.getShort(bb[offset + 2], bb[offset + 3]);
        } else {
            // Neither bit set: all four bytes, type byte included, form the id, and the page is 0.
            this.page = 0;
            this.id = PalmHelper.getInt(typ, bb[offset + 1], bb[offset + 2], bb[offset + 3]);
            this.subindex = false;
        }

    }

    public IndexEntry(String iname, int tagnum, int pgnum, int catCode, boolean subindex, boolean isalphabet, String imageName, String parentName, String anchor, int catindType, String styleId) {
        this.isalpha = isalphabet;
        this.subindex = subindex;
        this.name = iname;
        this.id = tagnum;
        this.page = pgnum;
        this.catcode = catCode;
        this.imgName = imageName;
        this.parentName = parentName;
        this.anchor = anchor;
        this.catindType = catindType;
        // Empty and null style ids both become null, so callers only need to test getStyleId for
        // null.
        this.styleId = (styleId != null && !styleId.isEmpty()) ? styleId : null;
    }
    public IndexEntry(String iname, int tagnum, int pgnum, int catCode, String imageName) {
        // Passing "" here leaves styleId null. The entry is a non-alphabetical page link with
        // catindType 1.
        this(iname, tagnum, pgnum, catCode, false, false, imageName, null, null, 1, "");
    }

    public boolean isAlpha() {
        return this.isalpha;
    }

    public String toString() {
        return this.name;
    }

    /**
     * Debug text: a sub-index named "Drugs" with offset 10 and file 2 gives "+Drugs offset:10
     * file:2".
     */
    public String getInfo() {
        String ret = (this.subindex ? "+" : "") + this.name;
        if (!this.subindex) {
            ret = ret + " code:" + this.id + " page:" + this.page;
        } else {
            ret = ret + " offset:" + this.offset + " file:" + this.file;
        }

        return ret;
    }

    public String getName() {
        return this.name;
    }

    public boolean isSubindex() {
        return this.subindex;
    }

    public int getId() {
        return this.id;
    }

    public void setLevel(int lev) {
        this.level = lev;
    }

    public int getLevel() {
        return this.level;
    }

    public byte getType() {
        return this.type;
    }

    public int getOffset() {
        return this.offset;
    }

    public int getFile() {
        return this.file;
    }

    public void setName(String name) {
        this.name = name;
    }

    void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public int getToc() {
        return this.toc;
    }

    public int getPage() {
        return this.page;
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    public void setIndexPosition(int pos) {
        this.indexPosition = pos;
    }

    public int getIndexPosition() {
        return this.indexPosition;
    }

    public void setIsSignificanceHeader(boolean isSignificance) {
        this.isSignificanceHeader = isSignificance;
    }

    public void setIsSelectedDrugsHeader(boolean isSelected) {
        this.isSelectedDrugsHeader = isSelected;
    }

    public void setIsInteractionsHeader(boolean isInteract) {
        this.isInteractionsHeader = isInteract;
    }

    public boolean getIsSignificanceHeader() {
        return this.isSignificanceHeader;
    }

    public boolean getIsSelectedDrugsHeader() {
        return this.isSelectedDrugsHeader;
    }

    public boolean getIsInteractionsHeader() {
        return this.isInteractionsHeader;
    }

    public void setIsInteraction(boolean isInteraction) {
        this.isInteraction = isInteraction;
    }

    public boolean getIsInteraction() {
        return this.isInteraction;
    }

    /**
     * Name lowercased, three spaces, catcode, then id and page (or offset and file) joined with no
     * separator. Name "Aspirin", catcode 5, id 12, page 3 gives "aspirin   5 123".
     */
    public String toComp() {
        String entry = this.name.toLowerCase() + "   " + this.catcode;
        if (!this.subindex) {
            entry = entry + " " + this.id + this.page;
        } else {
            entry = entry + " " + this.offset + this.file;
        }

        return entry;
    }

    /**
     * A toc of -1 is written as 0. Id 42, toc 0, page 3 and anchor "dose" give "42-0-3#dose".
     * Without an anchor the result is "42-0-3".
     */
    public String getUrl() {
        int toc = this.getToc();
        String anchor = this.getAnchor();
        if (toc == -1) {
            toc = 0;
        }

        return anchor != null ? this.getId() + "-" + toc + "-" + this.getPage() + "#" + anchor : this.getId() + "-" + toc + "-" + this.getPage();
    }

    /**
     * Orders by the toComp string, so names compare case-insensitively first. The numbers that
     * follow compare as text, which puts catcode 10 before 9.
     */
    public int compareTo(IndexEntry ent) {
        return this.toComp().compareTo(ent.toComp());
    }

    public int getCatCode() {
        return this.catcode;
    }

    public boolean hasImageName() {
        return this.imgName != null && this.imgName.length() > 0;
    }

    /**
     * Falls back to the id in decimal, so id 42 with no image name gives "42".
     */
    public String getImageName() {
        if (!this.hasImageName()) {
            return "" + this.getId();
        } else {
            return this.imgName;
        }
    }

    public String getParentName() {
        return this.parentName;
    }

    public String getAnchor() {
        return this.anchor;
    }

    public String getSearchString() {
        return this.searchString;
    }

    public void setSearchString(String str) {
        this.searchString = str;
    }

    public int getCatindType() {
        return this.catindType;
    }

    public String getStyleId() {
        return this.styleId;
    }
}
