/*
 * Reads and writes record databases stored as ".pdb" files under a directory: a 78-byte header
 * handled by DatabaseHdrType, a table of 8-byte record entries, a 2-byte gap, then the record
 * bytes. The full constructor loads every record into the records list as DatabaseRec objects.
 * Callers edit that list with add, deleteRec or removeAll and save it with writeToFile, which can
 * sort it, recomputes every offset and rewrites the whole file. The records list and numRecords
 * are shared state that must stay in step, because writing and indexing loop by numRecords. When a
 * database name starts with "z_", a companion "i_" file holding the record codes is written after
 * each successful write and removed with it on delete.
 */
package com.quanetix.android.utility;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;

public class DatabaseFile {
    /**
     * False once the file was empty, a record entry pointed outside the file, the data ended
     * early, or any exception occurred while loading.
     */
    private boolean databaseok;
    private String creatorId;
    /**
     * Name stored in the file header; writeToFile puts it into the new header.
     */
    private String dhtname;
    /**
     * File name with ':' and '/' replaced by 'a' and ".pdb" appended; deleteDatabase, writeToFile
     * and renameDB build paths from it.
     */
    private String dbname;
    private String fullName;

    /**
     * Holds DatabaseRec objects; numRecords counts them and must match its size, because
     * writeToFile and writeIndex index the list by numRecords.
     */
    private ArrayList<Object> records;
    private int numRecords = 0;
    public String path;

    /**
     * When true, writeToFile sorts the records by their sort strings before writing.
     */
    private boolean sortit;
    private String packageName;

    /**
     * Reads no file and leaves the names unset, so open must be called before the methods that
     * build paths from them.
     */
    public DatabaseFile(String localPath, String creatorID) {
        databaseok = true;
        records = new ArrayList<>();
        this.path = localPath;
        this.creatorId = creatorID;
    }

    /**
     * Loads the whole file at "/" + localPath + "/" + mangled name + ".pdb"; for example name
     * "z_a:b" and path "data" give "/data/z_aab.pdb". A truncate of 0 keeps each record whole, and
     * a positive value keeps only that many leading bytes of each record.
     */
    public DatabaseFile(String name, String localPath, String creatorID, boolean sort, int truncate, String ownerCode) {
        databaseok = true;
        records = new ArrayList<>();
        this.path = localPath;
        this.creatorId = creatorID;
        this.sortit = sort;
        dhtname = name;
        dbname = dhtname;
        fullName = File.separator + localPath;
        this.packageName = ownerCode;

        // ':' and '/' cannot appear in a single file name, so each becomes 'a'.
        dbname = dbname.replace(':', 'a');
        dbname = dbname.replace('/', 'a');

        if (!(fullName.endsWith("/"))) {
            fullName += "/";
        }
        fullName += dbname;
        if (!fullName.endsWith(".pdb"))       {
            fullName += ".pdb";
        }
        if (!dbname.endsWith(".pdb")) {
            dbname += ".pdb";
        }

        DataInputStream dis = null;
        databaseok = true;

        try {
            File f = new File(fullName);
            FileInputStream fis = new FileInputStream(fullName);
            long size = f.length();

            if (size > 0) {
                DatabaseHdrType dhth = new DatabaseHdrType();
                dis = new DataInputStream(new BufferedInputStream(fis, 64000));
                dis.mark((int) size);       //mark covers the whole file ;

                // After a header that fails to parse, the given name is kept and numRecords stays
                // 0, so no records are loaded.
                if (dhth.read(dis)) {
                    numRecords = dhth.getNumRecords();
                    this.dhtname = dhth.getName();
                }
                else {
                    this.dhtname = name;
                }
            }
            else {
                // An empty or missing file leaves dis null, which skips both loops below.
                databaseok = false;
            }
            // record list: offset, attributes and three unused bytes per entry
            for (int i = 0; i < numRecords && dis != null; i++) {
                int offset = dis.readInt(); //offset
                byte attributes = dis.readByte();
                dis.readByte();
                dis.readByte();
                dis.readByte();
                DatabaseRec DRec = new DatabaseRec();

                DRec.setOffset(offset);
                DRec.setPosInFile(i);
                DRec.setAttributes(attributes);
                records.add(DRec);
            }

            // Record bytes are read in one forward pass: reset returns to the mark at the start of
            // the file, the stream skips to the first record, and each later record begins where
            // the one before it ends.
            if (databaseok && dis != null) {
                for (int i = 0; i < numRecords; i++) {
                    DatabaseRec DRec = (DatabaseRec) records.get(i);
                    int offset, recSize;

                    if (i == 0) {
                        dis.reset();
                        dis.skipBytes(DRec.getOffset());
                    }
                    // A record's size is the next entry's offset minus its own; the last record
                    // runs to the end of the file, so offsets 100, 140 and a 200-byte file give
                    // sizes 40 and 60.
                    if (i < (numRecords - 1)) {
                        recSize = (((DatabaseRec) records.get(i + 1)).getOffset() - DRec.getOffset());
                    }
                    else {
                        recSize = (int) size - DRec.getOffset();
                    }
                    // Rejects entries that are negative, out of order or run past the end of the
                    // file, and stops loading at the first bad one.
                    if (DRec.getOffset() < 0 || recSize < 0 || (long) DRec.getOffset() + recSize > size) {
                        Log.e("ub", "invalid record offset");
                        databaseok = false;
                        break;
                    }
                    byte[] filerec;

                    // With truncate 40 and a 100-byte record, 40 bytes are kept and the other 60
                    // are skipped below, so the stream still lands on the next record.
                    if (truncate == 0) {
                        filerec = new byte[recSize];
                    }else {
                        filerec = new byte[Math.min(truncate, recSize)];
                    }

                    int i1 = dis.read(filerec);

                    if (truncate != 0) {
                        dis.skipBytes(recSize - filerec.length);
                    }

                    if (i1 != filerec.length) {
                        Log.e("ub", "unexpected end of file");
                        databaseok = false;
                        break;
                    }
                    // setRecordBytes sets the size to the kept length, so setSize must follow it
                    // to keep the full size on disk, which the size checks and later offsets
                    // depend on.
                    DRec.setRecordBytes(filerec);
                    DRec.setSize(recSize);
                }
            }

            if (dis != null) {
                dis.close();
            }
            fis.close();
        }
        catch (Exception e) {
            Log.e("ub", e.getMessage() + " (1)");
            databaseok = false;

            try {
                if (dis != null) {
                    dis.close();
                }
            }
            catch (IOException e1) {
            }
        }
    }

    public String getPath() {
        return path;
    }

    /**
     * Builds the same mangled path as the full constructor and returns true only when that file
     * has a non-zero length; File.length gives 0 for a missing file.
     */
    public static boolean checkDatabaseFile(String path, String dbname) {
        String fullname = File.separator + path;
        dbname = dbname.replace(':', 'a');
        dbname = dbname.replace('/', 'a');

        if (!(fullname.endsWith("/"))) {
            fullname += "/";
        }
        fullname += dbname;
        if (!fullname.endsWith(".pdb"))       {
            fullname += ".pdb";
        }
        if (!dbname.endsWith(".pdb")) {
            dbname += ".pdb";
        }

        File f = new File(fullname);
        long fileSize = 0;

        try {
            fileSize = f.length();
        }catch (Exception e) {
        }

        return (!(fileSize == 0));
    }

    /**
     * Reads only the header to set numRecords and loads no records, so the records list keeps what
     * it held before.
     */
    public void open(String database, String creator, boolean sort, boolean addExtension) {
        creatorId = creator;
        dbname = database;
        sortit = sort;
        numRecords = 0;
        DataInputStream dis = null;
        fullName = File.separator + this.path;
        databaseok = true;

        if (fullName.length() > 0 && !fullName.endsWith("" + File.separatorChar)) {
            fullName += File.separatorChar;
        }
        dbname = dbname.replace(':', 'a');
        dbname = dbname.replace('/', 'a');
        fullName += dbname;

        // When addExtension is false, the file is opened under the bare name, while dbname still
        // gets ".pdb" for the later writes and deletes.
        if (addExtension) {
            fullName += ".pdb";
        }
        if (!dbname.endsWith(".pdb")) {
            dbname += ".pdb";
        }

        try {
            FileInputStream fis = new FileInputStream(new File(fullName));

            dis = new DataInputStream(new BufferedInputStream(fis, 64000));

            // An empty file, or a header that fails to parse, leaves numRecords at 0.
            if (dis.available() > 0) {
                DatabaseHdrType dhth = new DatabaseHdrType();

                dis.mark(64000);             //64K buffer ;

                if (dhth.read(dis))
                    numRecords = dhth.getNumRecords();
            }
            dis.close();
        }
        catch (Exception e) {
            Log.e("ub", e.getMessage() + " (2)");
            try {
                if (dis != null) {
                    dis.close();
                }
            }
            catch (IOException e1) {
            }
        }
    }

    public boolean isOK() {
        return databaseok;
    }

    /**
     * index is a position in the records list; an index outside it throws
     * IndexOutOfBoundsException.
     */
    public DatabaseRec get(int index) {
        return (DatabaseRec) records.get(index);
    }

    /**
     * Each change to the list adjusts numRecords by the same amount, so the count written to the
     * header matches the records written.
     */
    public void add(DatabaseRec rec) {
        records.add(rec);
        numRecords++;
    }

    public void deleteRec(int index) {
        records.remove(index);
        numRecords--;
    }

    public void removeAll() {
        records.clear();
        numRecords = 0;
    }
    public static void deleteDB(String path, String creator, String dbname) {
        deleteDB(path, creator, dbname, false);
    }

    /**
     * Unlike the constructor, this applies no ':' or '/' replacement. With fullname true, "items"
     * and creator "abcd" give "items_abcd.pdb".
     */
    public static void deleteDB(String path, String creator, String dbname, boolean fullname) {
        String name = dbname;
        String namPath = File.separator + path;
        if (namPath.length() > 0 && !namPath.endsWith("" + File.separatorChar)) {
            namPath += File.separatorChar;
        }

        if (fullname)
            name = dbname + "_" + creator;

        if (!name.endsWith(".pdb")) {
            name += ".pdb";
        }

        File fd = new File(namPath + name);

        if (fd.exists()) {
            boolean b = fd.delete();
            if (!b){
                Log.e("ub", "Failed to delete '" + name + "' (1)");
            }
        }

        // A "z_" database has an "i_" index file with the same suffix, for example "z_items.pdb"
        // and "i_items.pdb"; that name does not start with "z_", so the recursion stops after one
        // level.
        if (name.startsWith("z_")) {
            String ndxname="i_"+name.substring(2, name.length());
            deleteDB(path, creator, ndxname);
        }
    }

    /**
     * Deletes the file named by dbname, which already carries ".pdb", and then the "i_" index
     * through deleteDB using the stored creator.
     */
    public void deleteDatabase() {
        String name = dbname;
        String namPath = File.separator + path;
        if (namPath.length() > 0 && !namPath.endsWith("" + File.separatorChar)) {
            namPath += File.separatorChar;
        }
        namPath += name;

        File fd = new File(namPath);

        if (fd.exists()) {
            boolean b = fd.delete();
            if (!b){
                Log.e("ub", "Failed to delete '" + name + "' (2)");
            }
        }

        if (name.startsWith("z_")) {
            String ndxname="i_"+name.substring(2, name.length());
            deleteDB(path, creatorId, ndxname);
        }
    }

    /**
     * Opens "<dbname>_<creator>.pdb" with the name mangled as elsewhere, skips offset bytes and
     * reads as many bytes as fit into dataSize. It returns false only when an IOException occurs;
     * a short read or an empty file still returns true.
     */
    public static boolean readFromFile(String path, String creator, String dbname, int offset, byte[] dataSize, int iLength) {
        FileInputStream fis = null;
        DataInputStream dis = null;
        String namPath = File.separator + path;
        if (namPath.length() > 0 && !namPath.endsWith("" + File.separatorChar)) {
            namPath += File.separatorChar;
        }
        dbname = dbname.replace(':', 'a');
        dbname = dbname.replace('/', 'a');
        String fullName = dbname + "_" + creator;

        if (!fullName.endsWith(".pdb")) {
            fullName += ".pdb";
        }
        try {
            fis = new FileInputStream(new File(namPath + fullName));
            dis = new DataInputStream(new BufferedInputStream(fis, 64000));

            // An empty file leaves dataSize as it was.
            if (dis.available() > 0) {
                dis.skipBytes(offset);
                dis.read(dataSize);
            }
            fis.close();
            dis.close();
        }
        catch (IOException e) {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (dis != null) {
                    dis.close();
                }
            }
            catch (Exception e1) {
            }
            return false;
        }
        return true;
    }

    /**
     * Reads a single record at index offset straight from disk without loading the rest; it
     * returns null when the index is at or past numRecords, the entry is invalid or the data ends
     * early. numRecords must already be set by a constructor or open.
     */
    public DatabaseRec readNthItem(int offset) {
        DatabaseRec rec = new DatabaseRec();
        DataInputStream dataInputStream = null;
        try {
            File f = new File(fullName);
            FileInputStream fileInputStream;

            if (!dbname.endsWith(".pdb")) {
                dbname += ".pdb";
            }
            fileInputStream = new FileInputStream(new File(File.separator + path + dbname));
            dataInputStream = new java.io.DataInputStream(new java.io.BufferedInputStream(fileInputStream, 64000));

            if (dataInputStream.available() > 0) {
                long size = f.length();

                dataInputStream.mark((int) size);

                //skip the record header
                int skip = 78; //header size
                // Index 2, for example, skips 78 + 16 = 94 bytes to reach the third entry.
                dataInputStream.skipBytes(skip + (offset * 8)); // 8 bytes per record entry

                int recSize;
                boolean valid = true;
                if (offset < numRecords) {
                    rec.setOffset(dataInputStream.readInt());
                    rec.setPosInFile(offset);

                    // Reads the attributes and padding as one int to reach the next entry's
                    // offset, because the size is the next offset minus this one.
                    if (offset < (numRecords - 1)) {
                        dataInputStream.readInt();
                        int next = dataInputStream.readInt();
                        recSize = next - rec.getOffset();
                    }
                    else {
                        recSize = (int) size - rec.getOffset();
                    }
                }
                else {
                    recSize = 0;
                    valid = false;
                }
                // Same bounds rule as the constructor: the record must start at or after 0 and end
                // within the file.
                if (rec.getOffset() < 0 || recSize < 0 || (long) rec.getOffset() + recSize > size) {
                    Log.e("ub", "invalid record offset");
                    recSize = 0;
                    valid = false;
                }
                // The stream was marked at byte 0, so reset and skip place it at the record's
                // absolute offset.
                if (valid) {
                    dataInputStream.reset();
                    dataInputStream.skipBytes(rec.getOffset());
                    byte[] filerec = new byte[recSize];
                    int i = dataInputStream.read(filerec);
                    if (i == recSize) {
                        DatabaseRec DRec = new DatabaseRec(filerec, recSize);
                        DRec.setOffset(rec.getOffset());
                        DRec.setPosInFile(rec.getPosInFile());
                        dataInputStream.close();
                        return DRec;
                    }else {
                        dataInputStream.close();
                    }
                }
            }
            else{
                Log.i("ub", "Unable to open database.");
            }
            fileInputStream.close();
            dataInputStream.close();
        }
        catch (IOException e) {
            Log.e("ub", e.getMessage() + " (4)");
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
            }
            catch (Exception e1) {
            }
        }
        return null;
    }

    /**
     * Marks the record at index offset as deleted by writing 1 into its attributes byte; for
     * example index 3 writes at 82 + 24 = 106. Records loaded earlier keep their old attributes,
     * and the next writeToFile writes zero attributes. Returns true whenever the file is writable,
     * even when it is empty and nothing was written.
     */
    public boolean deleteNthItem(int offset) {
        boolean ok = false;
        RandomAccessFile ram = null;
        try {
            File f = new File(fullName);
            if (f.canWrite()) {
                long size = f.length();
                ram = new RandomAccessFile(f,"rw");
                if (size > 0) {
                    int skip = 82; //attributes byte of the first record entry
                    byte[] del = {1};
                    ram.seek(skip + (offset * 8)); // 8 bytes per record entry
                    ram.write(del, 0, 1);
                    ram.close();
                }
                ok = true;
            }
        }
        catch (IOException e) {
            try {
                if (ram != null) {
                    ram.close();
                }
            }
            catch (Exception e1) {
            }
        }
        return ok;
    }

    /**
     * Writes the companion "i_" file holding one record: the record count followed by each
     * record's code. Two records give 3 ints, or 12 bytes.
     */
    private void writeIndex() {
        int db[] = new int[ numRecords + 1];
        db[0] = numRecords;
        for (int i = 0; i < numRecords; i++) {
            db[i + 1] = ((DatabaseRec) records.get( i )).getCode();
        }
        // big-endian ints: record count followed by each record's code
        byte[] bytes = new byte[db.length * 4];
        for (int i = 0; i < db.length; i++) {
            bytes[i * 4] = (byte) (db[i] >> 24 & 0xff);
            bytes[i * 4 + 1] = (byte) (db[i] >> 16 & 0xff);
            bytes[i * 4 + 2] = (byte) (db[i] >> 8 & 0xff);
            bytes[i * 4 + 3] = (byte) (db[i] & 0xff);
        }
        DatabaseRec indexRec = new DatabaseRec(bytes, db.length * 4);
        // Takes off the first two characters, so "z_items.pdb" becomes "i_items.pdb".
        String ndxname = "i_" + dbname.substring(2, dbname.length());
        // The constructor loads any existing index file; removeAll then clears its records, so
        // writeToFile replaces the file with just the new one.
        DatabaseFile indexFile = new DatabaseFile(ndxname, path, creatorId, false, 0, packageName);
        indexFile.removeAll();
        indexFile.add(indexRec);
        indexFile.writeToFile();
    }

    byte[] getRecordBytes(int index)   {
        return ((DatabaseRec) records.get(index)).getRecordBytes();
    }

    /**
     * Every record must have a sort string set, because compareTo calls length on it and a null
     * one throws NullPointerException.
     */
    public void sort() {
        Object list[] = records.toArray();
        Arrays.sort(list, new DatabaseRecComparator());
        records.clear();
        for (int i = 0; i < list.length; i++) {
            records.add(list[i]);
        }
    }

    public boolean writeToFile() {
        return writeToFile("");
    }

    /**
     * Rebuilds the whole file from the records list and writes it under writeAs, or under dbname
     * when writeAs is empty. Offsets come from each record's getSize while the bytes written come
     * from getRecordBytes.
     */
    public boolean writeToFile(String writeAs) {
        DatabaseHdrType head = new DatabaseHdrType();
        DataOutputStream dos;
        FileOutputStream fos;
        String nam;
        int start;
        int extraSpace;

        if (sortit) {
            sort();
        }

        head.setNumRecords(numRecords);
        head.setCreator(PalmHelper.getInt(creatorId));
        head.setName(dhtname);

        // The old file is deleted first, so a failure below leaves no earlier copy.
        if (writeAs.length() > 0 ) {
            deleteDB(path, creatorId, writeAs);
        }
        else {
            deleteDB(path, creatorId, dbname);
        }
        // The first record starts after the 78-byte header, 8 bytes per entry and the 2-byte gap:
        // two records give 80 + 16 = 96.
        start = 80 + (numRecords * 8);
        long size = 0;
        for (long i = 0; i < numRecords; i++) {
            size += (((DatabaseRec) records.get((int) i)).getSize());
        }
        size += start;

        extraSpace = (int) (size % 16); //diff to next 15 nibble boundary

        nam = writeAs.length() > 0 ? writeAs : dbname;
        if (!nam.endsWith(".pdb")) {
            nam += ".pdb";
        }

        dos = null;
        try {
            String namPath = File.separator + path;
            fos=null;
            // The first open fails when the directory does not exist yet; it is created and the
            // file opened a second time.
            try {
                fos = new FileOutputStream(namPath + nam);
                dos = new DataOutputStream(fos);
            }
            catch (IOException e) {
                new File(namPath).mkdirs();
                File tmpFile = new File(namPath + nam);
                tmpFile.createNewFile();
                fos = new FileOutputStream(tmpFile);
                dos = new DataOutputStream(fos);
            }

            // Each entry gets the running offset; records of 10 and 20 bytes after a 96-byte start
            // get 96 and 106.
            int len = start;
            head.writeHeader(dos);

            for (int i = 0; i < numRecords; i++) {
                dos.writeInt(len);
                dos.writeByte(0);
                dos.writeByte(0);
                dos.writeByte(0);
                dos.writeByte(0);
                len += (((DatabaseRec) records.get(i)).getSize());
            }
            dos.writeShort(0); //two-byte gap after the record list
            for (int i = 0; i < numRecords; i++)   {
                dos.write(((DatabaseRec) records.get(i)).getRecordBytes());
            }
            dos.flush();
            dos.close();
            fos.close();

        }
        catch (IOException e) {
            Log.e("ub", e.getMessage() + " (5)");
            try {
                if (dos != null) {
                    dos.flush();
                    dos.close();
                }
            }
            catch (IOException e1) {
            }
            deleteDatabase(); //incomplete write to file may have occurred

            return false;
        }

        // The index is rewritten only after the main file has been written successfully.
        if (dbname.startsWith("z_")) {
            writeIndex();
        }
        return true;
    }

    public int getNumberOfRecords() {
        return numRecords;
    }

    /**
     * The result of renameTo is ignored, so a failed rename goes unnoticed, and dbname keeps the
     * old name.
     */
    public void renameDB(String newDBName) {
        String namPath = File.separator + path;

        String oldName = dbname;
        if (!oldName.endsWith(".pdb")) {
            oldName += ".pdb";
        }

        if (!newDBName.endsWith(".pdb")) {
            newDBName += ".pdb";
        }

        File fdOriginal = new File(namPath+oldName);
        File fdRenamed = new File(namPath+newDBName);
        fdOriginal.renameTo(fdRenamed);

    }
}
