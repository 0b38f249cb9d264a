/*
 * Holds one resource's header fields (id, type, version, extra) plus its blob bytes and where the
 * blob sits in a file or database. Records are built from a pipe-separated header string, from raw
 * record bytes whose header comes before the blob, from another record, or by ResourceDB from
 * table columns. setBlob stores the bytes and decrypts them for ids in a fixed range, while
 * getRecord and toString write the header back in the same id|type|version|extra form.
 */
package com.quanetix.android.resource;

import android.content.Context;

import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.DanFish;
import com.quanetix.android.utility.PalmHelper;

import java.util.StringTokenizer;

public class ResourceRec
{
	private String rid; // resource id
	private String type;
	private String version;
	private String extra;
	private int posinfile; // position in file
	private boolean cached;
	private byte []blob; // blob data
    private int blobSize;

	private int filepos; // position in file of blob data
	private String dbname; // name of db

	public ResourceRec()
	{
		extra = ""; cached = false; blob = null;
	}

	public ResourceRec(ResourceRec r)
	{
		extra = ""; cached = false; blob = null;

        this.blobSize = r.getBlobSize();

        if (r.getBlob() != null)
        {
    		// Copies blobSize bytes, so the source record's blob must be at least that long.
    		this.blob = new byte[blobSize];
    		System.arraycopy(r.getBlob(), 0, blob, 0, blobSize);
        }
        else
            this.blob = null;

		this.rid = r.getRID();
		this.blobSize = getBlobSize();
		this.type = r.getType();
		this.version = r.getVer();
		this.extra = r.getExtra();
		this.filepos = r.getFilePos();
		this.posinfile = r.getPosInFile();
		this.dbname = r.getDBName();
	}

	public ResourceRec(byte[] zptr_b, int size_available, int file_pos, int pos_in_file,
                        boolean read_blob, String db_name)
	{
		extra = ""; blob = null;
		this.dbname = db_name;

		cached = false;
		this.posinfile = pos_in_file;
		this.filepos = file_pos;

        String s0 = PalmHelper.getString(zptr_b, 0);
        StringTokenizer st = new StringTokenizer(s0, "|");
        rid = st.nextToken();
        type = st.nextToken();
        version = st.nextToken();
       	extra = st.hasMoreTokens() ? st.nextToken() : "";

        // The four field lengths plus four bytes make the header, e.g. 7, TXT, 1, a gives
        // 1+3+1+1+4 = 10; with size_available 30 the blob is 20 bytes and filepos moves 10 ahead.
        int header_size = rid.length() + type.length() + version.length() + extra.length() + 4;
        this.blobSize = size_available - header_size;

		this.filepos += header_size; // file pos should now point to blob data which follows header

		if (read_blob)
		{
			this.blob = new byte[blobSize];
			System.arraycopy(zptr_b, header_size, blob, 0, blobSize);
		}
	}

	public ResourceRec(byte[] palmrec)
	{
		extra = ""; cached = false; blob = null;
		// Header is read from at most the first 255 bytes; blob, size and positions are left
		// unset.
		String s = PalmHelper.getString(palmrec, 0, 255);
        StringTokenizer st = new StringTokenizer(s, "|");
        rid = st.nextToken();
        type = st.nextToken();
        version = st.nextToken();
       	extra = st.hasMoreTokens() ? st.nextToken() : "";
	}

	public ResourceRec(String str)
	{
		extra = ""; cached = false; blob = null;
        
        // Only id, type and version are parsed; any fourth token is ignored and extra stays empty.
        StringTokenizer st = new StringTokenizer(str, "|");
        rid = st.nextToken();
        type = st.nextToken();
        version = st.nextToken();
	}

    // this constructor is used by ResourceDB
    public ResourceRec(String rid, String type, String version, String extra,
                        String db_name, int file_pos, int blob_size)
    {
        cached = false; blob = null;

        this.rid = rid;
        this.type = type;
        this.version = version;
        this.extra = extra;
        this.dbname = db_name;

        this.filepos = file_pos;
        this.blobSize = blob_size;
    }

	public int getFilePos() { return filepos; }

    public void setBlob(Context context, byte[] blob, String customerKey)
    {
        this.blobSize = blob.length;

        // check if resource blob is to be decrypted by checking if id is in special range
        int id = getIDasInt();
        
        // Ids strictly between 20000 and 30000 are run through decit into a new array, using the
        // device id and customer key; other ids keep the bytes as given.
        if (id > 20000 && id < 30000)
        {
            byte []in_b = blob;
            blob = new byte[blobSize]; // set blob var to new array for decrypting

            // decrypt
            String md5 = UBActivity.getDeviceID(context);
            DanFish d = new DanFish();
            customerKey.toLowerCase();
            d.decit(blobSize, in_b, blob, md5, customerKey);
        }

        // The stored blob is always a new array, so later writes to the caller's array do not
        // change this record.
        this.blob = new byte[blobSize];
    	System.arraycopy(blob, 0, this.blob, 0, blobSize);
    }

	public byte[] getBlob() { return blob; }

	/**
	 * Returns null instead of throwing when no blob is loaded; trim also strips trailing zero
	 * bytes and other control characters.
	 */
	public String getBlobAsString()
	{
		try
		{ return new String(blob).trim(); }
		catch (NullPointerException e)
		{ return null; }
	}

	/**
	 * Parses the leading run of digit bytes, e.g. "42abc" gives 42; a blob with no leading digit
	 * makes parseInt throw NumberFormatException.
	 */
	public int getBlobAsInt()
	{
		int x = 0;

		for ( ;x < blob.length; x++)
			if (!Character.isDigit((char)blob[x]))
				break;

		return Integer.parseInt(new String(blob, 0, x));
	}

	public int getPosInFile()
	{
		return posinfile;
	}

	public boolean isCached()
	{
		return cached;
	}

	public void setCached()
	{
		cached = true;
	}

	public int getHeaderSize()
	{
		// One extra byte per field, e.g. 7, TXT, 1, a gives 2+4+2+2 = 10.
		return rid.length()+1+type.length()+1+version.length()+1+extra.length()+1;
	}

    public int getBlobSize()
    {
        return blobSize;
    }

    public String getDBName()
    {
        return dbname;
    }

	public String getExtra()
    {
        return extra;
    }

	public String getType()
    {
        return type;
    }

	public String getRID() // id returns as a string
    {
        return rid;
    }

	public int getIDasInt() // id returns as an int
    {
        return Integer.parseInt(rid);
    }

	public String getVer()
    {
        return version;
    }

	/**
	 * to_b must hold all four fields, their separators and the zero byte written after extra; the
	 * return value is the four lengths plus 3.
	 */
	public int getRecord(byte[] to_b)
	{ // returns pos following content
		int size = rid.length()+type.length()+version.length()+extra.length()+3;
		int pos = PalmHelper.putString(rid, to_b, 0, (byte)'|');
		pos = PalmHelper.putString(type, to_b, pos, (byte)'|');
		pos = PalmHelper.putString(version, to_b, pos, (byte)'|');
		to_b[1+PalmHelper.putString(extra, to_b, pos, (byte)'|')] = 0;
		return size;
	}

	public String toString()
	{
		return rid+"|"+type+"|"+version+"|"+extra;
	}
}
