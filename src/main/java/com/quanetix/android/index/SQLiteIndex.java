/*
 * Serves a tree-shaped category index stored in an SQLite file, where each catind row points to
 * its parent through parent_id and children are ordered by a 1-based sort_index. Each instance
 * stands for one node (myrowid) and answers position, size, search and lookup queries about that
 * node's children. Every query opens the database read-only, reads, and closes it in finally; an
 * SQLiteException is logged and a default value is returned. Rows become IndexEntry objects
 * through constructIndexEntryFromDB, which getItem also uses to fill a small read-ahead cache
 * keyed by 0-based position. Rows with code 0 are subindices, opened through getSubIndex as child
 * instances linked back to this one.
 */
package com.quanetix.android.index;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quanetix.android.category.CategorySearchItem;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.exams.Exam;
import com.quanetix.android.exams.ExamProg;
import com.quanetix.android.exams.ExamProgressDB;
import com.quanetix.android.glimpse.Stemmer;
import com.quanetix.android.resource.DrugInteraction;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Vector;

//Tree-structured index
public class SQLiteIndex implements Index {

    /**
     * name stays null for the root instance built by the two-argument constructor.
     */
    private String name,dbName,imgName;
    /**
     * rowid of the catind row whose children this index lists; the root keeps -1, so its children
     * are the parent_id=-1 rows that getTabs treats as top-level tabs.
     */
    private int myrowid = -1;
    private SQLiteIndex parent;
    /**
     * current holds the page of the last entry opened through getSubIndex; size -1 means the child
     * count has not been read yet.
     */
    private int current = 0, size = -1;
    private int catcode;
    private boolean isalpha = true;
    /**
     * Built lazily by getExamProgMap and kept until a forced reload.
     */
    private HashMap<Integer, ExamProg> examProgHashMap = null;
    /**
     * Index key to (style key name to value), parsed from the category's indexstyles JSON
     * property.
     */
    private Map<String,Map<String,String>> indexStylesMap = null;

    /**
     * Number of rows getItem reads ahead in one query, so scrolling through nearby positions costs
     * one database hit per window.
     */
    private static final int CACHE_SIZE = 20; // max entries to load in one db hit

    //simple cache
    private SparseArray<IndexEntry> cache = new SparseArray<IndexEntry>();
    /**
     * The cache maps a 0-based child position to its entry and holds one read-ahead window at a
     * time; clearing it makes the next getItem query the database again.
     */
    public void clearCache(){
        cache.clear();
    }

    /**
     * Root constructor: no name, no image, no parent, and myrowid left at -1.
     */
    public SQLiteIndex(String dbName, int catcode) {
        this.dbName = dbName;
        this.catcode = catcode;
        imgName = null;
        parent = null;
    }

    /**
     * Child constructor; parent is what getParent and hasParent report, so a chain of these leads
     * back to a tab.
     */
    public SQLiteIndex(String dbName, int myrowid, int catcode, final String name, boolean isalpha, String imgName, SQLiteIndex parent) {
        this.isalpha = isalpha;
        this.dbName = dbName;
        this.myrowid = myrowid;
        this.name = name;
        this.catcode = catcode;
        this.parent = parent;
        this.imgName = imgName;
    }

    @Override
    //returns the position of the matching entry, or -1 if the term isn't found
    public int findEntry(String arg, boolean strict) {
        int result = -1;
        SQLiteDatabase db = null;
        try{
            db = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            if(db != null){
                // Non-strict search appends % to make a prefix match, e.g. "asth" becomes "asth%";
                // both modes use LIKE, so SQLite ignores ASCII letter case, and % or _ inside arg
                // still act as wildcards.
                String[] whereArgs = new String[] {""+myrowid, arg + (strict?"":"%")};
                String query = "SELECT * from catind where parent_id =? and text like ? limit 1";

                Cursor c = db.rawQuery(query, whereArgs);
                // Only the first row SQLite returns is used, because of the limit 1.
                if(c.getCount() == 1){
                    c.moveToFirst();
                    result = c.getInt(c.getColumnIndex("sort_index")) - 1;
                }
                c.close();
            }
        } catch (SQLiteException e) {
            //lets not crash the program just because we crashed the db
            Log.i("ub",e.getMessage());
        } finally {
            if(db!=null) db.close();
        }
        return result;
    }

    @Override
    public IndexEntry getEntryFromCode(int codenum) {
        IndexEntry rVal = new IndexEntry("null entry");
        SQLiteDatabase db = null;
        try{
            db = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            if(db != null){
                String query = "SELECT * from catind where code =?";
                String whereArgs[] = new String[]{""+codenum};
                Cursor c = db.rawQuery(query, whereArgs);
                if(c.getCount()>0){
                    c.moveToFirst();
                    // readahead is false, so this lookup leaves the position cache untouched.
                    rVal = constructIndexEntryFromDB(c,false);
                }
                c.close();
            }
        } catch (SQLiteException e) {
            //lets not crash the program just because we crashed the db
            Log.i("ub",e.getMessage());
        } finally {
            if(db!=null) db.close();
        }
        return rVal;
    }

    @Override
    public IndexEntry glimpse(String theword) {
        if(theword == null || theword.length() == 0)
            return null;
        // Trailing punctuation is stripped first, e.g. "asthma?!" becomes "asthma"; a word made
        // only of such characters returns null.
        char last = theword.charAt(theword.length()-1);
        while(!Character.isLetterOrDigit(last) && theword.length() > 0){
            theword = theword.substring(0, theword.length()-1);
            if(theword.length() == 0) return null;
            last = theword.charAt(theword.length()-1);
        }

        Log.i("ub",dbName+" glimpsing for entry: "+theword);

        // An exact match is tried first; only if it fails is the stemmed word used as a prefix.
        int match_i = findEntry(theword,true);
        boolean isstem = false;
        if(match_i == -1){

            Stemmer stem = new Stemmer(theword);
            match_i = findEntry(stem.toString(),false);
            isstem = true;
        }
        IndexEntry item = null;
        // getItem does not use its context or category arguments, so nulls are passed here.
        if(match_i != -1)
            item = getItem(null,null,match_i);
        // When the exact match lands on a subindex, the stemmed prefix search is tried as well;
        // its first hit replaces the item only if one is found, otherwise the subindex is kept.
        if(item != null && item.isSubindex() && !isstem){
            Stemmer stem = new Stemmer(theword);
            match_i = findEntry(stem.toString(),false);
            if(match_i != -1)
                item = getItem(null,null,match_i);
        }
        return item;
    }

    @Override
    public int findEntries(Context context, ArrayList<ArrayList<IndexEntry> > results, String arg, int sizelimit, boolean strict) {

        if(arg.length() == 0)
            return 0;

        //if strict - first looks for an entry with the exact phrase, otherwise falls back to the normal search
        if(strict){
            SQLiteDatabase db = null;

            try{
                db = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                if(db == null)
                    return 0;
                ArrayList<IndexEntry> entries = new ArrayList<IndexEntry>();
                // This list is added before the query runs, so when strict mode finds nothing,
                // results ends up with an empty first group followed by the three search groups.
                results.add(entries);
                // Searches the whole table; code != 0 leaves out subindices, and = compares text
                // exactly, including case.
                int total = addEntriesToList(entries,null,db,"SELECT * from catind where code != 0 and text=? LIMIT 1",new String[]{arg},0,sizelimit);
                if(total > 0)
                    return -1;
            }catch(SQLiteException e){
                //Note: we never restore the state of results
                //if something wrong happens... we'll make a best effort attempt
                Log.i("ub",e.getLocalizedMessage());
            } finally {
                if(db!=null) db.close();
            }
        }

        //store matches in a hashset for easy comparison
        HashSet<String> set = new HashSet<String>();

        Log.i("ub",dbName);
        // The same set is passed to all three passes below, and total is carried from one pass
        // into the next.
        int total = 0;
        SQLiteDatabase db = null;
        try{
            db = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            if(db != null){
                // Three groups, filled in order: text starting with arg, a later word starting
                // with arg, and arg anywhere in the text.
                results.add(new ArrayList<IndexEntry>());
                results.add(new ArrayList<IndexEntry>());
                results.add(new ArrayList<IndexEntry>());

                // The self-join fetches each match's parent text as parent_name; as an inner join,
                // it drops rows whose parent_id matches no rowid, such as the parent_id=-1 tab
                // rows.
                String query = "SELECT a.*,b.text AS parent_name " +
                        "FROM catind a,catind b " +
                        "WHERE a.text LIKE ? " +
                        "AND a.parent_id=b.rowid " +
                        "order by text" ;
                // The placeholder gives one pattern per group; for arg "flu" they are "flu%", "%
                // flu%" and "%flu%". A row matching an earlier pattern also matches the later
                // ones.
                String pattern = "$PREENTRY$"+arg+"%";

                total = addEntriesToList(results.get(0),set,db,query,new String[]{pattern.replace("$PREENTRY$","")},total,sizelimit);
                // Later passes run only while the shared limit has not been reached.
                if(total < sizelimit){
                    total = addEntriesToList(results.get(1),set,db,query,new String[]{pattern.replace("$PREENTRY$","% ")},total,sizelimit);
                    if(total < sizelimit){
                        total = addEntriesToList(results.get(2),set,db,query,new String[]{pattern.replace("$PREENTRY$","%")},total,sizelimit);
                    }
                }
            }
        } catch (SQLiteException e) {
            //lets not crash the program just because we crashed the db
            Log.i("ub",e.getLocalizedMessage());
        } finally {
            if(db!=null) db.close();
        }

        return total;
    }

    //uses the sqlcursor to add entries to the arraylist, all entries up to the max
    private int addEntriesToList(ArrayList<IndexEntry> entries, HashSet<String> set, SQLiteDatabase db, String query, String[] queryArgs, int total, int sizelimit) {
        Cursor c = db.rawQuery(query, queryArgs);
        while(c.moveToNext() && total < sizelimit){
            //get auxiliary data for entry
            IndexEntry entry = constructIndexEntryFromDB(c, false);
            if(CategorySearchItem.addToResultSet(entries, entry, set))
                total++;
        }
        c.close();
        return total;
    }

    @Override
    public int getCurrent() {
        return current;
    }

    @Override
    public IndexEntry getItem(Context context, ContentCategory cat, int index) {
        // On a miss, the whole cache is replaced by a window of up to CACHE_SIZE children starting
        // at the requested position.
        IndexEntry toReturn = cache.get(index);
        if(toReturn==null){
            cache.clear();
            SQLiteDatabase db = null;
            try{
                db = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                if(db != null){

                    String query = "SELECT * from catind where parent_id = ? and sort_index >= ? limit " + CACHE_SIZE;
                    // Positions are 0-based and sort_index is 1-based, so index 45 asks for
                    // sort_index 46 and above.
                    String whereArgs[] = new String[]{""+myrowid,""+(index+1)};
                    Cursor c = db.rawQuery(query, whereArgs);
                    while(c.moveToNext()){
                        //read ahead the requested entry and the ones after it into the cache
                        constructIndexEntryFromDB(c, true);
                    }
                    c.close();
                }
            } catch (SQLiteException e) {
                //lets not crash the program just because we crashed the db
                Log.i("ub",e.getMessage());
            } finally {
                if(db!=null) db.close();
            }
        }
        // Null when index is past the last child or when the query failed.
        toReturn = cache.get(index);
        return toReturn;
    }

    private IndexEntry constructIndexEntryFromDB(Cursor c, boolean readahead) {
        // Columns read with getColumnIndex must exist in every query that reaches here; the
        // optional ones below use getColumnIndexOrThrow, and their defaults stay in place when the
        // column is absent.
        int id = c.getInt(c.getColumnIndex("rowid"));
        int code = c.getInt(c.getColumnIndex("code"));
        int page = c.getInt(c.getColumnIndex("page"));
        int sort_index = c.getInt(c.getColumnIndex("sort_index")) - 1;
        boolean alphabetical = c.getInt(c.getColumnIndex("order_alpha")) == 1;
        String name = c.getString(c.getColumnIndex("text"));
        if(name.equals("hypertension"))
            name = "hypertension";
        String imgName = "";

        try{
            imgName = c.getString(c.getColumnIndexOrThrow("image"));
        }catch(IllegalArgumentException e){
            //doesn't have image entry
        }
        String correctLabel = null;
        // An empty value in column a is turned into null.
        try {correctLabel = c.getString(c.getColumnIndexOrThrow("a")).equals("") ? null : c.getString(c.getColumnIndexOrThrow("a"));} catch(IllegalArgumentException e){}
        int type = 1;
        try {type = c.getInt(c.getColumnIndexOrThrow("type"));} catch(IllegalArgumentException e){}
        String parentName = null;
        try { parentName = c.getString(c.getColumnIndexOrThrow("parent_name"));} catch(IllegalArgumentException e){}
        int parentId = 0;
        try {parentId = c.getInt(c.getColumnIndexOrThrow("parent_id"));} catch(IllegalArgumentException e){}
        // The parent label is dropped when it repeats the entry's own text or when parent_id is 1
        // or less; only the search join supplies parent_name at all.
        if(parentName != null && (parentName.equals(name) || parentId <= 1)){
            parentName = null; // ignore top level parents, if not root
        }

        String styleId = null;
        try {
            styleId = c.getString(c.getColumnIndexOrThrow("style_id"));
        }catch(IllegalArgumentException e){}

        // Code 0 marks a subindex: its id slot gets the rowid, so getSubIndex can use it as the
        // child's myrowid, and its page slot gets the 0-based position. For example, rowid 12,
        // code 0 and sort_index 3 give id 12 and page 2.
        IndexEntry toReturn = new IndexEntry(name, code == 0 ? id : code, code == 0 ? sort_index : page, catcode, code == 0, alphabetical, imgName, parentName, correctLabel, type, styleId);
        // Only getItem asks for read-ahead, so search and code lookups do not disturb the position
        // cache.
        if(readahead){
            cache.put(sort_index, toReturn);
        }
        return toReturn;
    }

    @Override
    public HashMap<Integer, ExamProg> getExamProgMap(Context context, ContentCategory contentCategory, boolean force) {
        if(!contentCategory.getIsExamsCat(context)){
            return null; // not an exam category
        } else {
            if(force) examProgHashMap = null;
            if(examProgHashMap==null) {
                // The map is stored before the query, so a failure leaves an empty or partial map
                // cached until the next forced call.
                examProgHashMap = new HashMap<>();
                // collect prog report info from ExamProgressDB
                SQLiteDatabase db = null;
                Cursor c = null;
                try {
                    db = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                    c = db.query("ts", new String[]{"*"}, null, null, null, null, null);
                    if (c.getCount() > 0) {
                        while (c.moveToNext()) {
                            int exam_id = c.getInt(c.getColumnIndexOrThrow("id"));
                            Exam examEntry = contentCategory.getExam(context, exam_id);
                            ExamProgressDB examProgressDB = ExamProgressDB.getDB(context);
                            int studyId = examProgressDB.getExamSession(examEntry.getUTID(),"study", false);
                            int testId = examProgressDB.getExamSession(examEntry.getUTID(),"test", false);
                            int numStudiedQuestions = examProgressDB.getNumQuestionsAnswered(examEntry.getUTID(),studyId,"study");
                            int numTestedQuestions = examProgressDB.getNumQuestionsAnswered(examEntry.getUTID(),testId,"test");
                            int numQuestions = examEntry.getNumQuestions();
                            // Percentages of the exam's question count, e.g. 30 of 120 answered
                            // gives 25.0; an exam with no questions gets 0 instead of dividing by
                            // zero.
                            float studyProg = numQuestions == 0 ? 0 : numStudiedQuestions * 100.0f / numQuestions;
                            float testProg = numQuestions == 0 ? 0 : numTestedQuestions * 100.0f / numQuestions;
                            ExamProg exp = new ExamProg(studyProg, testProg);
                            examProgHashMap.put(exam_id, exp);
                        }
                    }
                } catch (SQLiteException e) {
                    //lets not crash the program just because we crashed the db
                    Log.i("ub", e.getMessage());
                } finally {
                    if (c != null) c.close();
                    if (db != null) db.close();
                }
            }
        }
        return examProgHashMap;
    }

    @Override
    public void loadStyleMap(Context context, ContentCategory contentCategory, boolean force) {
        if(force) indexStylesMap = null;
        if(indexStylesMap==null) {
            indexStylesMap = new HashMap<>();
            String indexStylesJson = contentCategory.getProperty(context,"indexstyles");
            Type mapType = new TypeToken<Map<String, Map<String, String>>>(){}.getType();
            if(indexStylesJson!=null && !indexStylesJson.isEmpty()) {
                try {
                    indexStylesMap = new Gson().fromJson(indexStylesJson, mapType);
                } catch(Exception ex) {
                    Log.e("ub-sqliteindex", "SQLiteIndex.loadStyleMap(), bad json: "+indexStylesJson);
                }
            }
        }
    }

    @Override
    public String getIndexStyleValue(String indexKey, IndexStyleKey styleKey) {
        // Returns "" when the styles were never loaded, or when the index key or the style key is
        // missing.
        Map<String,String> styles = indexStylesMap==null ? null : indexStylesMap.get(indexKey);
        return styles==null ? "" : styles.getOrDefault(styleKey.name(),"");
    }

    @Override
    public boolean getIndexStyleBoolean(String indexKey, IndexStyleKey styleKey) {
        Map<String,String> styles = indexStylesMap==null ? null : indexStylesMap.get(indexKey);
        // True only when the stored value equals "true", ignoring case.
        return styles!=null && styles.getOrDefault(styleKey.name(),"").equalsIgnoreCase("true");
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Index getParent() {
        return parent;
    }

    @Override
    public int getSize() {
        if(size == -1){
            SQLiteDatabase db = null;
            try{
                db = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                if(db != null){
                    String query = "SELECT count(*) as size from catind where parent_id = ?";
                    String whereArgs[] = new String[]{""+myrowid};
                    Cursor c = db.rawQuery(query, whereArgs);
                    if(c.getCount() == 1){
                        c.moveToFirst();
                        size = c.getInt(c.getColumnIndex("size"));
                    }
                    c.close();
                }
            } catch (SQLiteException e) {
                //lets not crash the program just because we crashed the db
                Log.i("ub",e.getMessage());
            } finally {
                if(db!=null) db.close();
            }
        }

        return size;
    }

    @Override
    public Index getSubIndex(IndexEntry entry, int index) {
        current = entry.getPage();
        return new SQLiteIndex(dbName, entry.getId(), catcode, entry.getName(), entry.isAlpha(), entry.getImageName(), this);
    }

    @Override
    public boolean hasParent() {
        return parent != null;
    }

    /**
     * Appends one IndexNode and one matching SQLiteIndex per parent_id=-1 row, so the same
     * position in nodes and subindices refers to the same tab; returns how many were added.
     */
    public static int getTabs(String thisdb, int catcode, final Vector<IndexNode> nodes, Vector<Index> subindices){
        int rval = 0;
        SQLiteDatabase db = null;
        try{
            db = SQLiteDatabase.openDatabase(thisdb, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            if(db!=null){
                String rawquery = "SELECT * from catind where parent_id=-1";
                String noArgs[] = new String[]{};
                Cursor c = db.rawQuery(rawquery, noArgs);
                while(c.moveToNext()){
                    int id = c.getInt(c.getColumnIndex("rowid"));
                    String name = c.getString(c.getColumnIndex("text"));
                    int code = c.getInt(c.getColumnIndex("code"));
                    boolean alphabetical = c.getInt(c.getColumnIndex("order_alpha")) == 1;
                    String imgName;
                    try{
                        imgName = c.getString(c.getColumnIndexOrThrow("image"));
                    }catch(IllegalArgumentException e){
                        imgName = null;
                    }

                    String styleId;
                    try {
                        styleId = c.getString(c.getColumnIndexOrThrow("style_id"));
                    }catch(IllegalArgumentException e){
                        styleId = null;
                    }

                    // Tabs get a null parent, so each one is the top of its own chain.
                    SQLiteIndex subidx = new SQLiteIndex(thisdb,id, catcode, name, alphabetical, imgName, null);
                    subindices.add(subidx);
                    rval++;
                    // A node built with a code is used only when the tab row has a positive code.
                    if(code>0)
                        nodes.add(new IndexNode(name,code,styleId));
                    else
                        nodes.add(new IndexNode(name,styleId));
                }
                c.close();
            }
        }catch(SQLiteException sqle){
            Log.i("ub",sqle.getMessage());
        }finally{
            if(db != null) db.close();
        }
        return rval;
    }

    /**
     * Builds tabs from table id instead of catind, using drugid both as the node code and as the
     * child's myrowid, so each tab lists the catind rows whose parent_id equals that drugid.
     */
    public static int getInteractionTabs(String thisdb, int catcode, final Vector<IndexNode> nodes, Vector<Index> subindices){
        int rval = 0;
        SQLiteDatabase db = null;
        try{
            db = SQLiteDatabase.openDatabase(thisdb, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            if(db!=null){
                String rawquery = "SELECT * from id";
                String noArgs[] = new String[]{};
                Cursor c = db.rawQuery(rawquery, noArgs);
                while(c.moveToNext()){
                    int id = c.getInt(c.getColumnIndex("drugid"));
                    String name = c.getString(c.getColumnIndex("name"));
                    int code = c.getInt(c.getColumnIndex("drugid"));
                    boolean alphabetical = true;

                    SQLiteIndex subidx = new SQLiteIndex(thisdb, id, catcode, name, alphabetical, null, null);
                    subindices.add(subidx);
                    rval++;
                    if(code>0)
                        nodes.add(new IndexNode(name,code,null));
                    else
                        nodes.add(new IndexNode(name,null));
                }
                c.close();
            }
        }catch(SQLiteException sqle){
            Log.i("ub",sqle.getMessage());
        }finally{
            if(db != null) db.close();
        }
        return rval;
    }

    @Override
    public String getSectionData(ArrayList<IndexSection> secdata) {
        String sectionData = "";

        SQLiteDatabase db = null;

        int sectionindex = 0;
        try{
            db = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            String rawquery = "SELECT sort_index, label FROM sections WHERE parent_id="+myrowid;
            String noArgs[] = new String[]{};
            Cursor c = db.rawQuery(rawquery, noArgs);
            while(c.moveToNext()){
                // sort_index is 1-based; the section start is stored as the 0-based position used
                // by getItem.
                int start = c.getInt(c.getColumnIndex("sort_index"))-1;
                IndexSection sectiondata = new IndexSection(c.getString(c.getColumnIndex("label")),start);
                // Inserts at positions counted from 0, so any items already in secdata end up
                // after the new sections.
                secdata.add(sectionindex, sectiondata);
                sectionData += sectiondata.name+","+start+",";
                sectionindex++;
            }
            c.close();
        }catch(SQLiteException sqle){
            Log.i("ub",sqle.getMessage());
        }finally{
            if(db != null) db.close();
        }
        return sectionData;
    }

    @Override
    public String getImageName() {
        return imgName;
    }

    @Override
    public int getCatCode() {
        return catcode;
    }

    @Override
    public boolean isAlphabetical() {
        return isalpha;
    }

    /**
     * Stores nothing; getCurPosition always returns 0, unlike getCurrent, which reports the page
     * recorded by getSubIndex.
     */
    @Override
    public void setCurPosition(int arg) {
        Log.i("ub","WHY AM I HERE?");
    }

    @Override
    public int getCurPosition() {
        return 0;
    }

    /**
     * This index never handles drug interactions, so runInteractions returns null and callers must
     * allow for that.
     */
    @Override
    public boolean isInteraction() {
        return false;
    }

    @Override
    public Vector<DrugInteraction> runInteractions(HashSet<IndexEntry> target) {
        return null;
    }
}
