package com.quanetix.android.sync;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.utility.DatabaseFile;
import com.quanetix.android.utility.DatabaseRec;
import com.quanetix.android.utility.DeCompressor;
import com.quanetix.android.utility.PalmHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * JournalDB contains the a DatabaseFile (or more properly, an array of records) of
 * CitationRecords representing a single issue of a journal. 
 */
public class JournalDB 
{
	/**
	 * Written as the first 4 bytes of the raw record (see init and toRawRecord).
	 */
	private int journalID; 
	private int flags; // 4 bytes 
	private String name; 
	private String message;
	private String issueAbbr; 
	private String issue;
	private String category;
	private int size;
	private String dataDir;
	
	private CitationRecord oneRec;
	
	
	private final int READAMOUNT = 1024;
	
	/**
	 * False when loading the records failed.
	 * Call okLoad, getSize, or getIssue to check before adding
	 * or using.
	 *  
	 */
	private boolean okload;
	
	/**
	 * initially null.  When read in from the internet these are
	 * the CitationRecord objects for a single issue of a journal.
	 * The order of the records within this ArrayList is the reverse
	 * order of the corresponding records in the on-device database
	 * file.
	 */
	private ArrayList<CitationRecord> records = null;
	/**
	 * Upper bound for one downloaded record's size and the size of the scratch buffer in
	 * toRawRecord.
	 */
	public static final int KMAXRECORDSIZE = 66000; 
	
	/**
	 * Marks the journal as deleted during a sync.
	 */
	private boolean deleted = false;
	
	/**
	 * when a journal info is loaded up, use this one
	 * @param parDataDir
	 * @param name
	 * @param issueAbbr
	 * @param journalID
	 * @param message
	 * @param date the issue
	 * @param category
	 * @param flags
	 * @param version
	 */
	public JournalDB(String parDataDir, String name, String issueAbbr, String journalID, String message, String date, String category, String flags, String version)
	{
		this.okload = true;
		this.name = name;
		this.message = message;
		this.issueAbbr = issueAbbr;
		this.issue = date;
		this.category = category; 
		// A non-numeric journalID throws NumberFormatException here, while a bad flags value only
		// logs and falls back to 0.
		if (journalID!=null)
			this.journalID = Integer.parseInt(journalID);
		else
			this.journalID = 0;
		if (flags!=null){
			try {
				this.flags = Integer.parseInt(flags);
			}catch (NumberFormatException e){
				this.flags = 0;
				Log.e("ub", "bad flag:"+flags );
			}
		}else{
			this.flags = 0;
		}
		this.dataDir = parDataDir;		
	}
	
	/**
	 * Create a JournalDB object from a byte buffer. By default only the
	 * first record is kept in memory.
	 * @param journal a byte buffer storing a Journal Record
	 */
	public JournalDB(byte[] journal, String dataDir, String version)
	{
		this.okload = true;
		init(journal, dataDir, version, true);
	}
	
	/**
	 * Create a JournalDB object from a byte buffer. Depending upon the value
	 * of onlyFirst the first record is kept in memory.
	 * @param journal a byte buffer storing a Journal Record
	 */
	public JournalDB(byte[] journal, String dataDir, String version, boolean onlyFirst)
	{
		this.okload = true;
		init(journal, dataDir, version, onlyFirst);
	}
	
	/** 
	 * init
	 * @param journal a byte buffer storing a Journal Record
	 */
	private void init(byte[] journal, String dataDir, String version, boolean onlyFirst)
	{
		// Raw layout: 4-byte journal ID, 4-byte flags, then four zero-terminated strings (name,
		// issueAbbr, issue, message), then optionally one citation record. A string with no
		// terminating 0 runs past the end and throws.
		int offset = 0;
		int journal_len = journal.length;
		this.journalID = PalmHelper.getInt(journal[offset++],journal[offset++],journal[offset++],journal[offset++]);
		this.flags = PalmHelper.syncHHToHostDWord(journal, offset);
		offset += 4;
		this.name = "";
		String messageStr = "";
		while (journal[offset] != 0)
			this.name += (char)journal[offset++];
		offset++;
		this.issueAbbr = "";
		while (journal[offset] != 0)
			 this.issueAbbr += (char)journal[offset++];
		this.issueAbbr = this.issueAbbr.trim();
		offset++;
		this.issue = "";
		while (journal[offset] != 0)
			 this.issue += (char)journal[offset++];
		this.issue = this.issue.trim();
		offset++;
		// the fourth string is kept as the message
		while (journal[offset] != 0)
			 messageStr += (char)journal[offset++];
		this.message = messageStr;
		offset++;
		// The last three characters of issue are parsed as a number, e.g. "...001" gives 1. An
		// issue shorter than 3 characters, or a non-numeric ending, throws.
		String yearString =  this.issue.substring(this.issue.length()-3, this.issue.length());
		int year = Integer.parseInt(yearString);
		// Only then are the trailing bytes kept as the single in-memory record.
		if (onlyFirst && year == 1) { 
			int rec_len = journal_len;
			rec_len -= offset;
			// Trailing bytes must be 10..64000 long. Otherwise the issue string becomes "BAD" so
			// callers checking getIssue can reject it.
			if (rec_len>9 && rec_len < 64001)
				this.oneRec = new CitationRecord(journal, offset, rec_len, true);
			else{
				this.oneRec = null;
				issue = "BAD";
			}
		}else {
			this.oneRec = null;
		}
		this.dataDir = dataDir;
	}
	
	public boolean hasOneRecord(){
		return this.oneRec != null;
	}

	/**
	 * Loops because read may return fewer than 4 bytes. Returns the byte count (1-4), or -1 when
	 * the stream ended before any byte.
	 */
	private static int readDword(InputStream stream, byte[] buffer) throws IOException {
		int total = 0;
		while (total < 4) {
			int count = stream.read(buffer, total, 4 - total);
			if (count < 0)
				break;
			total += count;
		}
		return total > 0 ? total : -1;
	}

	/**
	 * Loads a Journal File from the internet (from a specified base 
	 * URL)
	 * @param syncStatus
	 * @param urlBase the base URL
	 * @param palmId 
	 * @return true if the issue was loaded
	 */
	public boolean load(SyncStatus syncStatus, String urlBase, String palmId)
	{
		URL url = null;
		try {
			// Produces urlBase + "cogniq/update/data/<journalID>/<issue>.edm?id=<palmId>", so
			// urlBase must end with "/".
			StringBuffer urlStr = new StringBuffer(urlBase);
			urlStr.append("cogniq");
			urlStr.append("/update/data/" + journalID);
			urlStr.append("/");
			urlStr.append(this.issue);
			urlStr.append(".edm?id=");
			urlStr.append(palmId);
			Log.i("sync", "Downloading " + urlStr);
			try {
				url = new URL(urlStr.toString());
				HttpURLConnection urlc = (HttpURLConnection)url.openConnection();
				urlc.setUseCaches(false);
				int responseCode = -1;
				InputStream stream = null;
				try {
					responseCode = urlc.getResponseCode();
					if (responseCode == 200) {
						stream = urlc.getInputStream();
						byte[] dwordBuffer = new byte[4];
						records = new ArrayList<CitationRecord>();
						// Stream format: record count dword, then for each record a size dword
						// followed by that many bytes.
						readDword(stream, dwordBuffer);
						int nrec = PalmHelper.syncHHToHostDWord(dwordBuffer, 0);
						int read = readDword(stream, dwordBuffer);
						int rec_size = PalmHelper.syncHHToHostDWord(dwordBuffer, 0);
						// No size dword after the count means the stream holds no records; the
						// loop is skipped.
						if(read<=0){
							okload = false;
						}
						int n=1;
						while (read > 0 && n<=nrec) {
							n++;
							
							// Sizes outside 0..KMAXRECORDSIZE stop the load; records already read
							// stay in the list.
							if (rec_size > KMAXRECORDSIZE) {
								okload = false;
								break;
							}
							if (rec_size < 0 ) {
								okload = false;
								break;
							}

							byte[] rec = new byte[rec_size];
							// the actual bytes downloaded can be less than 
							// the rec_size parameter for no reason at all.
							// if that happens, keep track and read the rest
							// in on the next round
							int rec_index = 0;
							// Reads at most READAMOUNT (1024) bytes per call, e.g. a 2500-byte
							// record takes at least 3 reads. A stream ending mid-record throws,
							// and okload becomes false.
							while (rec_index < rec_size) {
								int toread = rec_size - rec_index;
								if(toread > READAMOUNT)
									toread = READAMOUNT;
								int count = stream.read(rec, rec_index, toread);
								if (count < 0)
									throw new IOException("unexpected end of stream");
								rec_index += count;
							}
							CitationRecord record = new CitationRecord(rec);
							// Prepending reverses the download order; write iterates backwards to
							// restore it.
							records.add(0, record);
							read = readDword(stream, dwordBuffer);
							// Stops once nrec records are read, even if more bytes follow.
							if(read==0 || n>nrec){
								break;
							}else{
								rec_size = PalmHelper.syncHHToHostDWord(dwordBuffer, 0);
							}
						}
						stream.close();
					}
					else {
						Log.e("ubsync", "JournalDB.load(): " + urlStr + " " +
								responseCode);
						okload = false;
					}
				} catch (IOException e) {
					okload = false;
					if (stream != null)
						try { stream.close(); }
						catch (Exception e2) {}
					Log.e("ubsync", "JournalDB.load(): " + e);
				}
			} catch (MalformedURLException e) {
				okload = false;
				Log.e("ubsync", "JournalDB.load(): " + e);
			}
		} catch (Exception ex) {
			Log.e("ubsync", "JournalDB.load(): " + ex);
			return false;
		}
		return okload;
	}
	
	/**
	 * load from records packed into bytes.
	 * @param records
	 * @return true if the records were loaded
	 */
	public boolean loadFromBytes(byte[] records)
	{
		// Unlike load, okload is reset first, so an earlier failure does not carry over.
		this.okload = true;
		InputStream stream = null;
		try {
			stream = new ByteArrayInputStream(records);
				byte[] dwordBuffer = new byte[4];
				this.records = new ArrayList<CitationRecord>();
				// Same count/size/bytes format as load, read from memory instead of the network.
				stream.read(dwordBuffer, 0, 4);
				int nrec = PalmHelper.syncHHToHostDWord(dwordBuffer, 0);
				int read = stream.read(dwordBuffer, 0, 4);
				int rec_size = PalmHelper.syncHHToHostDWord(dwordBuffer, 0);
				if(read<=0){
					Log.e("ub", "problem content:"+this.getName());
					okload = false;
				}
				int n=1;
				while (read > 0 && n<=nrec) {
					n++;
					
					if (rec_size > KMAXRECORDSIZE) {
						Log.e("ub", "value: " + rec_size + " greater than 66000");
						okload = false;
						break;
					}
					if (rec_size < 0 ) {
						Log.e("ub", "value: " + rec_size + " < than 0");
						okload = false;
						break;
					}

					byte[] rec = new byte[rec_size];
					// the actual bytes read can be less than 
					// the rec_size parameter.
					// if that happens, keep track and read the rest
					// in on the next round
					int rec_index = 0;
					while (rec_index < rec_size) {
						int toread = rec_size - rec_index;
						if(toread > READAMOUNT)
							toread = READAMOUNT;
						int count = stream.read(rec, rec_index, toread);
						if (count < 0)
							throw new IOException("unexpected end of stream");
						rec_index += count;
					}
					CitationRecord record = new CitationRecord(rec);
					this.records.add(0, record);
					read = stream.read(dwordBuffer, 0, 4);
					if(read==0 || n>nrec){
						break;
					}else{
						rec_size = PalmHelper.syncHHToHostDWord(dwordBuffer, 0);
					}
				}
				stream.close();
		} catch (IOException e) {
			Log.e("ub", "Data Problem Loading :" + e.getMessage());
			okload = false;
			if (stream != null)
				try { stream.close(); }
				catch (Exception e2) {}
		}
		return this.okload;
	}
	
	/**
	 * Used to get a JournalDB serialized as raw bytes
	 * @return
	 */
	public byte[] toRawRecord()
	{
		// Scratch buffer; the fields plus an embedded record must fit in KMAXRECORDSIZE bytes or
		// indexing throws. The result is trimmed to the bytes used.
		byte[] journal = new byte[KMAXRECORDSIZE]; 
		int index = 0;
		PalmHelper.syncHostToHHDWord(journal, index, journalID);
		index += 4;
		PalmHelper.syncHostToHHDWord(journal, index, flags);
		index += 4;
		// Each char keeps only its low 8 bits, mirroring the byte-per-char decoding in init.
		for (int pos = 0; pos<name.length(); pos++){
			journal[index++] = (byte)name.charAt(pos);
		}
		journal[index++] = 0;
		for (int pos = 0; pos<issueAbbr.length(); pos++){
			journal[index++] = (byte)issueAbbr.charAt(pos);
		}
		journal[index++] = 0;
		for (int pos = 0; pos<issue.length(); pos++){
			journal[index++] = (byte)issue.charAt(pos);
		}
		journal[index++] = 0;
		for (int pos = 0; pos<message.length(); pos++){
			journal[index++] = (byte)message.charAt(pos);
		}
		journal[index++] = 0;
		
		// A record is embedded only when exactly one exists, taken from records if loaded,
		// otherwise oneRec.
		if(this.getSize()==1){ 
			CitationRecord tmp = records != null ? records.get(0) : oneRec;
			index = tmp.toRawRecord(journal, index);
		}
		byte[] result = new byte[index]; 
		System.arraycopy(journal, 0, result, 0, index);
		return result;
	}
	
	/**
	 * write is used to save the records in this Journal to the end of a 
	 * DatabaseFile
	 */
	public boolean write(DatabaseFile df)
	{
		// Nothing downloaded counts as success; no records are written.
		if (records == null)
			return true;
		Log.i("sync", name + " (" + journalID + ") writing " + records.size() + " recs");
		
		// Walks from the end because load prepends, so records are appended in download order.
		for (int index = records.size(); index > 0; index--) {
			CitationRecord rec = records.get(index - 1);
			df.add(new DatabaseRec(rec.toRawRecord()));
		}
		return true;
	}
	
	public void setDeleted(boolean deleted){
		this.deleted = deleted;
	}
	
	public boolean wasDeleted(){
		return this.deleted;
	}
	
	public boolean okLoad()
	{
		return okload;
	}
	
	public String getCategory(){
		return this.category;
	}
	
	
	/**
	 * Releases memory
	 */
	public void clear() {
		this.records = null;
	}
	
	public String getIDasString(){
		return ""+this.journalID; 
	}
	
	public String getName() {
		return this.name;
	}

	/**
	 * getIssue return the issue string
	 * @return
	 */
	public String getIssue() 
	{
		return this.issue;
	}
	
	public int getJournalID()
	{
		return this.journalID;
	}
	
	public int getSize()
	{	
		// Downloaded records take precedence over the single record kept from the raw buffer.
		if(records!=null){
			return records.size();
		}else{
			if(this.oneRec != null)
				return 1;
			else
				return 0;
		}
	}
	
	public CitationRecord getRecord(Context context, int recordNum, DeCompressor deComp, String creatorId, String dbEncryptionKey)
	{
		// With a single in-memory record, recordNum is ignored, and null is returned if
		// decompression fails.
		if(oneRec!=null){
			if(oneRec.decompressOnce(context, deComp)==DeCompressor.DecompressResult.SUCCESS){
				return oneRec;
			}else{
				return null;
			}
		}
		else{
			// Otherwise the journal's database file is opened on every call.
			String dbname = getDBName(""+this.journalID, creatorId);
			DatabaseFile tocs = new DatabaseFile(dbname, dataDir, creatorId, false, 0, dbEncryptionKey);
			DatabaseRec databaseRec = tocs.get(recordNum);
			return new CitationRecord(context, databaseRec.getRecordBytes(), databaseRec.getSize(), deComp);
		}
	}
	
	/**
	 * getHtmlDisplay returns a String of HTML content for a JournalDB
	 * file (which is a TOC for one issue of a particular Journal).
	 * 
	 * @param backLink appended after the rows
	 * @param creatorId
	 * @param oddRowTemplate
	 * @param evenRowTemplate
	 * 
	 * @return a String of HTML representing the content of the a single issue of a journal.
	 */
	public String getHtmlDisplay(Context context, DeCompressor deComp, String  errorOutput, String backLink, 
				String oddRowTemplate, String noAbstractTemplate, String hasAbstractTemplate, String encFullText, String evenRowTemplate, String creatorId, String dbEncryptionKey)
	{
		StringBuffer html = new StringBuffer(errorOutput);
		String jid = "" + this.getJournalID();
		String dbname = JournalDB.getDBName(jid, creatorId);
		DatabaseFile tocs = new DatabaseFile(dbname, dataDir, creatorId, false, 0, dbEncryptionKey);
		// size doubles as a 1-based row counter; after the loop it equals the row count plus 1,
		// which getNumTOCs relies on.
		size=1;
		for (int n = 0; n!= tocs.getNumberOfRecords(); n++) {
			DatabaseRec databaseRec = tocs.get(n);
			CitationRecord rec = new CitationRecord(context, databaseRec.getRecordBytes(), databaseRec.getSize(), deComp);
			// Row 1 uses oddRowTemplate, row 2 evenRowTemplate, and so on.
			String html_row = (size+1) % 2 == 0 ? oddRowTemplate : evenRowTemplate;
			String recnum = size + "";
			String template = html_row;
			if(rec.hasAbstract()){
				template = template.replace("$NOAB$","");
				template = template.replace("$HASAB$",hasAbstractTemplate);
			}else{	
				template = template.replace("$HASAB$","");
				template = template.replace("$NOAB$",noAbstractTemplate);
			}
			if(rec.hasFulltext()){
				template = template.replace("$FT$",encFullText);
			}else{
				template = template.replace("$FT$","");
			}
			template  = template.replace("$RECNUM$",recnum);
			template  = template.replace("$TITLE$",rec.getTitle());
			template  = template.replace("$UI$",rec.getUI());
			
			html.append(template);
			size++;
		}
		html.append(backLink);
		String html_str = html.toString();
		// Applied to the whole page, so errorOutput, rows and backLink may all use these
		// placeholders.
		html_str = html_str.replace("$JID$", "" + this.getJournalID());
		html_str = html_str.replace("$JN$", "" + this.getName());
		html_str = html_str.replace("$JA$", "" + this.getAbbr());				
		return html_str;
	}
	
	public String getAbbr(){
		// Abbreviations of 0 or 1 characters fall back to the name, or "" when name is null.
		if(issueAbbr.length()>1) return this.issueAbbr;
		if(name==null){
			return "";
		}else{
			return this.name;
		}
	}

	

	public int getNumTOCs()
	{
		// Meaningful only after getHtmlDisplay has set size; before that it returns -1.
		return this.size - 1;
	}

	public static String getDBName(String id, String creatorId){
		// e.g. id "42", creatorId "abc" gives "J42_abc".
		return "J" + id + "_" + creatorId;
	}
	
	public boolean dbExists(String creatorId){
		String id = this.journalID+"";
		String dbname = getDBName(id, creatorId);
		return DatabaseFile.checkDatabaseFile(this.dataDir, dbname);
	}
}
