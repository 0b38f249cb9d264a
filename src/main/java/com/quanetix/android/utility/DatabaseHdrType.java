/*
 * Holds the fixed database header and moves it to and from data streams: a zero-padded 32-byte
 * name, two 16-bit fields, ten 32-bit fields and a 16-bit record count, 78 bytes in all.
 * DatabaseFile uses read when loading and writeHeader when saving, and takes the name and record
 * count from it.
 */
package com.quanetix.android.utility;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DatabaseHdrType {
    public static final int DB_NAMELEN = 32;
    /**
     * Scratch buffer that read fills with the raw name bytes.
     */
    byte[] bname = new byte[ DB_NAMELEN ];
    String m_name;
    int attributes;
    int version;
    int creationDate = -1333255251;
    int modificationDate = -1333255251;
    int lastBackupDate = -1333255251;
    int modificationNumber;
    int appInfoID;
    int sortInfoID;
    int type = 1920298826;
    int creator;
    int uniqueIDSeed;
    int nextRecordListID;
    int numRecords = 0;

    public DatabaseHdrType() {
        m_name = "";
        nextRecordListID = 0;
    }

    /**
     * Each character of the name is cast to one byte and the rest is padded with zeros, so "abc"
     * is written as three bytes followed by 29 zeros; names longer than 32 characters are cut off.
     */
    public void writeHeader(DataOutputStream dos) throws IOException {
        for( int i = 0; i < DB_NAMELEN; i++ ) {
            if( i < m_name.length() ) {
                dos.writeByte( (byte) m_name.charAt( i ) );
            }
            else
                dos.writeByte( (byte) 0 );
        }
        dos.writeShort( (short) attributes );
        dos.writeShort( version );

        writeInt( dos, creationDate );
        writeInt( dos, modificationDate );
        writeInt( dos, lastBackupDate );
        writeInt( dos, modificationNumber );
        writeInt( dos, appInfoID );
        writeInt( dos, sortInfoID );
        writeInt( dos, type );
        writeInt( dos, creator );
        writeInt( dos, uniqueIDSeed );
        writeInt( dos, nextRecordListID );
        // Written big-endian with writeShort, which matches the readUnsignedShort in read.
        dos.writeShort( (short) numRecords );
    }

    /**
     * Returns false on any IOException, including a stream that ends before all 78 bytes; fields
     * already read keep their new values.
     */
    public boolean read( DataInputStream dis ) {
        try {
            dis.readFully( bname );
            int len = 0;
            while( len < DB_NAMELEN && bname[ len ] != 0 ) len++;
            m_name = new String( bname, 0, len );

            attributes = dis.readUnsignedShort();
            version = dis.readUnsignedShort();
            creationDate = dis.readInt();
            modificationDate = dis.readInt();
            lastBackupDate = dis.readInt();
            modificationNumber = dis.readInt();
            appInfoID = dis.readInt();
            sortInfoID = dis.readInt();
            type = dis.readInt();
            creator = dis.readInt();
            uniqueIDSeed = dis.readInt();
            nextRecordListID = dis.readInt();
            numRecords = dis.readUnsignedShort();
        }
        catch( IOException e ) {
            return false;
        }
        return true;
    }

    // writes the int with its byte order reversed
    public void writeInt( DataOutputStream dos, int val ) throws IOException {
        // For example 0x01020304 becomes 0x04030201, so the bytes go out as 04 03 02 01.
        val = ((val & 255)<<24) + (((val>>8) & 255)<<16) + (((val>>16) & 255)<<8) + ((val>>24) & 255);
        dos.writeInt( val );
    }

    public String getName() {
        return m_name;
    }

    public void setName( String nam ) {
        m_name = nam;
    }

    public void setCreator( int creat ) {
        creator = creat;
    }

    public void setNumRecords( int numRecs ) {
        numRecords = numRecs;
    }

    public int getNumRecords() {
        return numRecords;
    }

}
