/*
 * Plain holder for one database record's id, version, type, extra, date, size and optional byte
 * data, with a version comparison and a file name derived from extra.
 */
package com.quanetix.android.sync;

public class SQLiteRec
{
 	private String id, type, version, extra, date;
	private int size;
	private byte[] blob;

	/**
	 * Version comes second and type third, unlike the field order; the blob stays null until
	 * setData.
	 */
	public SQLiteRec(String id, String version, String type, String extra, String date, int size)
  	{
   		this.id = id;
		this.type = type;
		this.version = version;
		this.extra = extra;
		this.date = date;
		this.size = size;
	}

	/**
	 * Compares only the part after the first hyphen of each version, so "3-12" matches "7-12" and
	 * also "12"; the match is exact string equality.
	 */
	public boolean isTheSameVersion(SQLiteRec compareToObject)
	{
		String thisver = version;
   		if (thisver.contains("-"))
			thisver = thisver.substring(thisver.indexOf('-') + 1);
		String compVer = compareToObject.getVersion();
   		if (compVer.contains("-"))
			compVer = compVer.substring(compVer.indexOf('-') + 1);
		return (thisver.compareTo(compVer) == 0);
	}
	
	public void setID(String id)
	{
		this.id = id;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	public void setExtra(String extra)
	{
		this.extra = extra;
	}

	public void setDate(String date)
	{
		this.date = date;
	}

	public void setSize(int size)
	{
		this.size = size;
	}
	
	public void setData(byte[] data)
	{
		this.blob = data;
	}

	public String getID()
	{
		return id;
	}

	public String getType()
	{
		return type;
	}

	public String getVersion()
	{
		return version;
	}

	public String getExtra()
	{
		return extra;
	}

	public String getDate()
	{
		return date;
	}

	public int getSize()
	{
		return size;
	}

	public byte[] getData()
	{
		return blob;
	}

	/**
	 * Appends .db to extra; a null extra gives "null.db".
	 */
	public String getDBName()
	{
		return extra + ".db";
	}
	
}
