/*
 * Holds one category's journals keyed by ID string and keeps the category's database file and each
 * journal's own database in step with that set. Callers fill the set through addJournal, can ask
 * updateCheck whether the stored file differs, and then call update, which rewrites the category
 * file with one record per loaded journal and recreates each journal's "J<id>_<creatorId>"
 * database. removeAll and deleteDBFile delete stored data, and clean drops the in-memory set.
 */
package com.quanetix.android.sync;

import android.util.Log;

import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.utility.DatabaseFile;
import com.quanetix.android.utility.DatabaseRec;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class SyncCat 
{
	public static final String CAT_PREFIX = "z_";
	public static final String INDEX_PREFIX = "i_";

	ResourceBundle m_rb = null;
	private String dataDir;
	
	// used for table of contents code
	private String m_catName;
	private int m_version = 0;
	private int catCode = 0;
	private int m_metaid = 0;
	
	private int syncStatus;

	/**
	 * Journals keyed by getIDasString; a second journal with the same ID replaces the first. clean
	 * sets this to null.
	 */
	private Hashtable<String, JournalDB> m_contents = new Hashtable<String, JournalDB>();

	private String identifier;
	
	private DatabaseFile m_dbf = null; 
	
	private String creatorId;
	
	private String packageName;
	
	public SyncCat(String catName, String pkg, String dataDir, String creatorId) 
	{
		this.dataDir = dataDir;
		this.m_catName = catName;
		this.creatorId = creatorId;
		this.packageName = pkg;
	}
	
	/**
	 * identifier joins code and version with '^', e.g. catCode 42 and version 3 give "42^3"; the
	 * shorter constructor leaves it null.
	 */
	public SyncCat(String catName, int version, int catCode, int metaid, String pkg, String dataDir, String creatorId) 
	{
		this.dataDir = dataDir;
		this.catCode = catCode;
		this.m_metaid = metaid;
		this.m_catName = catName;
		this.m_version = version;
		this.creatorId = creatorId;
		this.packageName = pkg;
		identifier = catCode +"^"+ version; 
	}

	public void clean()
	{
		if (m_contents != null) {
			m_contents.clear();
			m_contents = null;
		}
		m_dbf = null;
	}
	
	public String getName()
	{
		return m_catName;
	}
	
	/**
	 * Truncates the name to its first 24 characters, then adds the prefix and the creator suffix;
	 * "Cardiology" with creator "u1" gives "z_Cardiology_u1".
	 */
	public static String getDBNAME(String catName, String creatorId)
	{
		String n = catName;
		if(n.length() > 24)
		{
			n = catName.substring(0, 24);
		}
		n = CAT_PREFIX + n;
		return n + "_" + creatorId;
	}
	
	public int getCatCode()
	{
		return catCode;
	}
	
	public int getMetaID()
	{
		return m_metaid;
	}
	
	public String getIdentifier()
	{
		return identifier;
	}
	
	/**
	 * Does the check only when m_metaid is 0; otherwise it returns false. It reports a send is
	 * needed when the version differs, the stored journal count differs, a stored journal is
	 * absent from the set or has a different issue, or a journal's database is missing.
	 */
	public boolean updateCheck(int ver)
	{
		boolean needToSend = false;
		
		if(m_metaid == 0)
		{
			DatabaseFile dbf = new DatabaseFile(dataDir, creatorId);
			String dbName = getDBNAME(m_catName, creatorId);
			dbf.open(dbName, creatorId, true, true);
			int s = dbf.getNumberOfRecords(); // number of journals
			if(m_version != ver)
					needToSend = true;
			else if(m_contents.size() != s)
				needToSend = true;

			// journals whose stored issue differs get their database deleted
			Vector<JournalDB> remove = new Vector<JournalDB>();
			for(int i = 0; i < s; i++)
			{
				DatabaseRec dr = dbf.readNthItem(i);
				if(dr != null)
				{
					JournalDB jdb = new JournalDB(dr.getRecordBytes(), dataDir, creatorId, false); 
					JournalDB oldjdb = m_contents.get(jdb.getIDasString());
					if(oldjdb == null || !oldjdb.getIssue().equals(jdb.getIssue()))
					{
						needToSend = true;
						remove.add(jdb);
					}
					if(!jdb.dbExists(creatorId))
						needToSend = true;
				}
			}
			for(JournalDB del : remove)
			{
				// Journal databases are removed only after the scan, using the name
				// JournalDB.getDBName gives for each changed journal.
				DatabaseFile.deleteDB(dataDir, creatorId, JournalDB.getDBName(del.getIDasString(), creatorId));
			}
			
		}
		Log.i("sync", "Category: " + m_catName + " " + (needToSend ? "will update" : "will not update") );
		return needToSend;
	}
	
	/**
	 * Replaces the stored creatorId with the argument, then empties the category file before
	 * writing. A failed load is reported, but a journal is still written whenever okLoad is true.
	 */
	public boolean update(String creatorId, SyncStatus status, String url, String customerKey)
	{
		
		this.creatorId = creatorId;
		String dbName = getDBNAME(m_catName, creatorId);
		
		// create the file if not there
		m_dbf = new DatabaseFile(dbName, dataDir, creatorId, true, 0, packageName);
		m_dbf.removeAll();
		
		// now add each individual journal
		Set<String> keys = m_contents.keySet();
		Log.i("sync", m_catName + ", num journals to write: " + keys.size());
		
		for(Iterator<String> i = keys.iterator(); i.hasNext();)
		{
			String key = i.next();
			JournalDB journal = m_contents.get(key);
			boolean loaded = journal.load(status, url, customerKey);
			if(!loaded && status != null)
			{
				status.reportError("journal error");
			}
			if(journal.okLoad())
			{
				DatabaseRec dbRec = new DatabaseRec(journal.toRawRecord());
				String name = journal.getName();

				dbRec.setSortString(name);
				dbRec.setCode(journal.getJournalID());
				m_dbf.add(dbRec);

				// Any existing journal database is deleted first so each write starts from an
				// empty file.
				String dbn = "J" + journal.getIDasString() + "_" + creatorId;
				DatabaseFile.deleteDB(dataDir, creatorId, dbn);

				DatabaseFile tmpdb = new DatabaseFile(dbn, dataDir, creatorId, false, 0, packageName);

				boolean ok = journal.write(tmpdb);
				if (!ok) {
					// A failed journal write returns before the category file is written.
					return false;
				}

				tmpdb.writeToFile();
			}
		}
		
		// The category file is written last, so its result is the method's result when every
		// journal write succeeded.
		boolean success = m_dbf.writeToFile();
		return success;
	}
	
	public boolean databaseFileIsOK()
	{
		return DatabaseFile.checkDatabaseFile(dataDir, getDBNAME(m_catName, creatorId));
	}
	
	public static void deleteDBFile(String dataDir, String creatorId, String catName)
	{
		String dbName = getDBNAME(catName, creatorId);
		
		DatabaseFile.deleteDB(dataDir, creatorId, dbName);
	}
	
	/**
	 * Deletes the category file, and first each journal database it lists when that list is short;
	 * always returns true.
	 */
	public boolean removeAll()
	{
		DatabaseFile dbf = new DatabaseFile(dataDir, creatorId);
		String dbName = getDBNAME(m_catName, creatorId);
		dbf.open(dbName, creatorId, true, true);
		int s = dbf.getNumberOfRecords(); // number of journals
		if(s < 100) // journal databases are only deleted for fewer than 100 records
		{
			DatabaseFile dbfOfJ = new DatabaseFile(dbName, dataDir, creatorId, true, 0, packageName);
			for(int i = 0; i < s; i++)
			{
				DatabaseRec dbr = dbfOfJ.get(i);
				JournalDB jdb = new JournalDB(dbr.getRecordBytes(), dataDir, creatorId); 
				String dbn2 = "J" + jdb.getIDasString() + "_" + creatorId;
				DatabaseFile.deleteDB(dataDir, creatorId, dbn2);
			}
		}
		dbf.deleteDatabase();
		return true;
	}
	
	public void addJournal(JournalDB jdb)
	{
		m_contents.put(jdb.getIDasString(), jdb);
	}
	
	public int getVersion()
	{
		return m_version;
	}
	
	public String toString()
	{
		return m_catName;
	}
}
