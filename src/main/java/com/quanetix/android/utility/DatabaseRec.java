/*
 * Holds one database record: its bytes, full size, offset in the file, position in the file,
 * attributes, a code used for the index, and a sort string. The byte constructors and
 * setRecordBytes copy the array they are given. compareTo orders records by their sort strings for
 * DatabaseRecComparator.
 */
package com.quanetix.android.utility;

public class DatabaseRec {
    private static final byte DELETED = 1;
    private byte attributes;
    private byte[] filerec;
    private int code;
    private int recordOffset;
    private int recordSize;
    private String sort;
    private int posInFile;

    /**
     * Copies the first size bytes; a size larger than the array throws IndexOutOfBoundsException.
     */
    public DatabaseRec(byte[] bytesRec, int size) {
        recordSize = size;
        filerec = new byte[size];
        System.arraycopy( bytesRec, 0, filerec, 0, size );
        code = 0;
    }

    public DatabaseRec(byte[] bytesRec ) {
        recordSize = bytesRec.length;
        filerec = new byte[bytesRec.length];
        System.arraycopy( bytesRec, 0, filerec, 0, bytesRec.length );
        code = 0;
    }

    public DatabaseRec() {
        filerec = null;
        code = 0;
    }

    public void setAttributes( byte attrs ) {
        attributes = attrs;
    }

    /**
     * Bit 0 of the attributes marks a deleted record, which is the byte deleteNthItem writes.
     */
    public boolean isDeleted() {
        return ( ( attributes & DELETED ) == DELETED );
    }

    public byte[] getRecordBytes() {
        return filerec;
    }

    public int getOffset() {
        return recordOffset;
    }

    public int getSize() {
        return recordSize;
    }

    public void setSize( int size )   {
        recordSize = size;
    }

    public void setPosInFile(int posInFile)  {
        this.posInFile=posInFile;
    }

    public int getPosInFile() {
        return posInFile;
    }

    void setRecordBytes( byte[] byteRec ) {
        recordSize = byteRec.length;
        filerec = new byte[byteRec.length];
        System.arraycopy( byteRec, 0, filerec, 0, byteRec.length );
    }

    public void setOffset( int offset ) {
        recordOffset = offset;
    }

    public String getSortString() {
        return sort;
    }

    public int getCode() {
        return code;
    }

    public void setCode( int code1 ) {
        code = code1;
    }

    public void setSortString( String record ) {
        sort = record;
    }

    /**
     * Compares the sort strings one character at a time as signed bytes, with a shorter string
     * that is a prefix of the other sorting first. Both strings must be non-null.
     */
    public int compareTo( DatabaseRec second ) {
        int len1, len2, minLen, i;
        byte char1, char2;

        len1 = sort.length();
        len2 = second.getSortString().length();
        minLen = Math.min( len1, len2 );

        for( i = 0; i < minLen; i++ ) {
            char1 = (byte) sort.charAt( i );
            char2 =  (byte) second.getSortString().charAt( i );
            // Characters 33 to 47 are moved down by 20 to 13 to 27, so these punctuation marks
            // sort before space and digits; '-' (45) becomes 25.
            if( (  char1 > 32 ) && (  char1 < 48 ) )
                char1 = (byte)(char1 - 20);
            if( ( char2 > 32 ) && (  char2 < 48 ) )
                char2 = (byte)(char2 - 20);
            if( (char1) < (char2) ) {
                return -1;
            }
            else if( (char1) > (char2) ) {
                return 1;
            }
        }
        if( len1 < len2 ) {
            return -1;
        }
        else if( len1 > len2 ) {
            return 1;
        }
        return 0;
    }
}
