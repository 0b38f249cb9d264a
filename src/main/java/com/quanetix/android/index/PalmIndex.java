package com.quanetix.android.index;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.category.CategorySearchItem;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.exams.ExamProg;
import com.quanetix.android.glimpse.Stemmer;
import com.quanetix.android.resource.DrugInteraction;
import com.quanetix.android.resource.InteractionFile;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.DeCompressor;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.StringFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

/** An index read from "IND" resources: a bucketed, alphabetized list of
    entries. Sub-indices are linked to their parent index. */

public class PalmIndex implements Index {
    
    /** How many demo items are allowed to be viewed */
    public static final int DEMO_CONTENT=28;

    // Index info
    private int numberOfBuckets;	
    private int bucketSize;		
    private int lastBucketSize;
    private int[] bucketOffsets;    
    private int[] bucketFiles;
    private ABOff[] abOffsets;

    private int offset, fullsize,catcode=0;
    private int type, fileNumber;
    private String name,catName;
    private int rootFileNumber;
    private int current=0;
    /**
     * -1 means no other file has been loaded yet.
     */
    private int otherFileNumber=-1; // file number of the other index resource
    private ResourceRec resource=null; // root
    private ResourceRec otherResource=null; // branch
    private int cachedBucketNumber;
    private int level=0;
    private int curPosition=0;
    private int tempOffset;
    
    private Vector<Object> entries=new Vector();
    private Context context;
    
    // Index navigation
    private PalmIndex parent=null;
    private PalmIndex child=null;
    
    // Access locks
    private boolean locked=false;
    /** if we are at a lower level than the default upper levels */
    private boolean lockedRoot=false;
    
    // Drug interactions, possibly
    private InteractionFile interactionFile=null;
    
    // Was it OK to build this index?
    private boolean ok=true;
    
    /**
     Constructor that creates a sublevel of the parent's palm index
     based on the specified indexentry (from the parent).  
     */
    private PalmIndex(Context ctx, PalmIndex parent, IndexEntry entry) {
        this.context=ctx;
        this.catcode=parent.getCatcode();
        this.level=parent.getLevel()+1;
        this.parent=parent;
        this.catName=parent.getCatName();
        fileNumber=entry.getFile();
        rootFileNumber=fileNumber;
        name=entry.getName();
        this.type=entry.getType();
        offset=entry.getOffset();
        // tempOffset keeps this index's offset in its root file so realGetItem can restore it
        // after paging to another file.
        tempOffset=offset;
        init();
    }

    /** 
     Constructor that creates a root-level index based a resource extra
     field, a category name, and the number of the index resource.
     @param ctx application context
     @param cn category full name
     @param cc category code
     @param num index number as given in the Category Info resource
     */
    public PalmIndex(Context ctx, String cn, int cc, int num) {
        this.context=ctx;
        ResourceDB resourceDB=ResourceDB.getResourceDB(ctx);
        ResourceRec resource=resourceDB.getResourceByExtra(ctx, cn, "IND");
        
        // If this category has no index, return immediately
        if (resource==null) {
            ok=false;
            return;
        }
        
        // Run through the indices to find the correct one
        byte[] record=resource.getBlob();
        int index=0;
        int position=2;
        // Each tab record is type, file number, 2-byte offset, and then a zero-terminated name.
        int numtabs=record[position];
        int[] offsets=new int[numtabs];
        int[] fileNumbers=new int[numtabs];
        this.catcode=cc;
        while (index<numtabs) {
            byte theType=record[position+1];
            byte theFileNumber=record[position+2];
            // offset keeps the value of the tab last read, so init below uses the tab numbered
            // num.
            offset=PalmHelper.getShort(record[3+position],record[4+position]);
            fileNumbers[index]=(int)theFileNumber;
            offsets[index]=offset;
            String theName="";
            do {
                position++;
                byte theLetter=record[position+4];
                if (theLetter==0) break;
                theName=theName+((char)theLetter);
            } while (true); //when broken, position+4 will be at end of name
            if (index==num) {
                this.catName=cn;
                this.name=theName;
                this.type=(int)theType;
                this.fileNumber=(int)theFileNumber;
                rootFileNumber=this.fileNumber;
                tempOffset=offset;
                init();
                return;
            }
            index++;
            // position now sits on the name's terminator, so position+1 is the next tab's type
            // byte.
            position+=4;
        }
    }
    
    /** Constructor for a tab index whose type, file number and offset
        are already known. */
    private PalmIndex(Context ctx, String cn, String name,
        int theType, int theFileNumber, int theOffset, int cc) 
    {
        context=ctx;
        catcode=cc;
        catName=cn;
        this.name=name;
        type=theType;
        fileNumber=theFileNumber;
        rootFileNumber=theFileNumber;
        offset=theOffset;
        tempOffset=offset;
        init();
    }
    
    /** The code associated with the category this index is coming from.
        @return category catcode */
    private int getCatcode() {
        return catcode;
    }

    /** Creates (and returns) a PalmIndex which is a subtree of the
        current index based on the specified entry. */
    public Index getSubIndex(IndexEntry entry, int pos) {
        current=pos;
        // Each call replaces the previous child and records pos as the current position.
        child=new PalmIndex(this.context, this, entry);
        if (isLocked()) {
            // A child stays unlocked only when this index is an unlocked-root top level and pos is
            // at most both size/10 and DEMO_CONTENT. Example: with size 200, positions 0 to 20
            // stay open, and with size 500 only 0 to 28 do.
            if (hasParent() || lockedRoot || pos>(getSize()/10) || pos>DEMO_CONTENT) {
                child.setLocked(true);
            }
        }
        return child;
    }

    /** Common initialization */
    private void init() {
        // Any value above 255 marks no bucket as cached, so the first getItem decompresses.
        cachedBucketNumber=99999;
        int pos=offset;
        String theName=catName;
        // File 0 is stored under the bare category name and file n under the name plus n, for
        // example "X" and "X2".
        if (fileNumber>0)
            theName=catName+fileNumber;
        ResourceDB rdb=ResourceDB.getResourceDB(context);
        ResourceRec r=rdb.getResourceByExtra(context, theName, "IND");
        resource=r;
        byte[] b=r.getBlob();
        // Header is three unsigned bytes: bucket count, bucket size, last bucket size. Then come
        // five bytes per bucket: two key letters, file number, and a 2-byte offset.
        numberOfBuckets=b[pos]&0xff;
        bucketFiles=new int[numberOfBuckets];
        bucketOffsets=new int[numberOfBuckets];
        abOffsets=new ABOff[numberOfBuckets];
        bucketSize = b[1+pos]&0xff;
        lastBucketSize = b[2+pos]&0xff;
        pos+=2;
        for(int i=0;i<numberOfBuckets;i++) {
            abOffsets[i]=new ABOff();
            abOffsets[i].first = (char) b[pos+1];
            abOffsets[i].second = (char) b[pos+2];
            bucketFiles[i] = (int) b[pos+3];
            bucketOffsets[i] = (int) PalmHelper.getShort(b[4+pos],b[5+pos]);
            pos+=5;
        }
        if (isInteraction())
            interactionFile=new InteractionFile(context, catName);
        // Example: 4 buckets of 32 with a last bucket of 10 gives 3*32+10 = 106 entries.
        fullsize=((numberOfBuckets-1)*bucketSize)+lastBucketSize;
    }

    /** Returns true if the index was successfully built, false otherwise. */
    public boolean isOK() {
        return ok;
    }
        
    /** Returns the number of entries in the index. */
    public int getSize() {
        return fullsize;
    }

    /* Fills the list with a section for each letter found in the index and
       returns them as "name,position," pairs */
    public String getSectionData(ArrayList<IndexSection> tmpSections) {
        String sectionData="";
        int count=0;
        int searchFrom=0;
        String[] lets={"a","b","c","d","e",
            "f","g","h","i","j",
            "k","l","m","n","o",
            "p","q","r","s","t",
            "u","v","w","x","y",
        "z"};
        for(int k=0;k<lets.length;k++) {
            String s=lets[k];
            int n=Math.min(2,s.length());
            s=s.substring(0,n);
            int i=searchFrom;
            // Letters are tried in ascending order, so each scan resumes from the previous
            // letter's bucket instead of from zero.
            for (i=searchFrom;i<numberOfBuckets;i++) {
                if (s.compareToIgnoreCase(""+abOffsets[i].first+abOffsets[i].second)<=0)
                    break;
            }
            searchFrom=i;
            if (searchFrom>0) searchFrom--;//go back one to ensure find of all within character
            // Only letters with at least one entry get a section, giving data such as "a,0,b,14,".
            int sect=findEntryInBucket(lets[k],searchFrom*bucketSize);
            if (sect!=-1) {
                IndexSection sectObj=new IndexSection(lets[k],sect);
                tmpSections.add(count,sectObj); 
                sectionData+=sectObj.name+","+sect+",";
                count++;
            }
        }
        return sectionData; 
    }
    
    
    /** Finds the first occurrence in the index of the given search string.
        The search function assumes that the index is ordered alphabetically.
        @param s the string to search for
        @return the starting location for items in this index which match the
            param string, or -1 if there are no items in the index a which
            match the param string.  
      @param exact unused */
    public int findEntry(String s, boolean exact) {
        int slen=s.length();
        // An empty search string matches from the first entry.
        if (slen==0)
            return 0;
        int i=0;
        int n=Math.min(2,s.length());
        String prefix=s.substring(0,n);
        for (i=0;i<numberOfBuckets;i++) {
            if (prefix.compareToIgnoreCase(""+abOffsets[i].first+abOffsets[i].second)<=0) {
                break;
            }
        }
        // Matches for the prefix can start in the bucket before the first one whose key sorts at
        // or after it. When no key does, i equals numberOfBuckets and this lands on the last
        // bucket.
        if (i>0)
            i--; //back up one to be sure that we get them all
        return findEntryInBucket(s,i*bucketSize);
    }
        
    /** Unimplemented method placeholder. */
    public IndexEntry getEntryFromCode(int c) {
        return new IndexEntry("can't get index entry from code in "+
            "PalmIndex");
    }
        
    /**
        Finds the first occurrence in the given index of the desired
        item, assuming the tab is alphabetical.  The found item must
        begin with the desired item.
    */
    public int findEntryInBucket(String param, int from) {
        IndexEntry nxt;
        int slen=param.length();
        for (;
                from<fullsize;
                from++) {
            nxt=getItem(null,null,from);
            if (nxt==null)
                return -1;
            int nlen=nxt.getName().length();
            // This equals param's length, capped at the name's length. A name shorter than param
            // is compared whole, so "asp" against "aspirin" sorts before it and the scan goes on.
            int mlen=Math.min(slen,param.length());
            if (mlen>nlen) {
                mlen=nlen;
            }
            int x=param.compareToIgnoreCase(nxt.getName().substring(0,mlen));
            if (x==0) //true if leading substring
                return from;
            if (x<0) { //past desired segment of index
                from = -1;
                break;
            }
        }
        // from equals fullsize only when the scan ran off the end without a match.
        return from!=fullsize ? from : -1;
    }
    
    /**
        Returns the entry at the specified location. The context and
        category are not used.
    */
    public IndexEntry getItem(Context ctx, ContentCategory cat, int num) {
        return realGetItem(num);
    }
    
    public static int getTabs(Context ctx,String catName,int cc,
        Vector<IndexNode> nodes, Vector<Index> indices) {
        ResourceDB rdb=ResourceDB.getResourceDB(ctx);
        ResourceRec r=rdb.getResourceByExtra(ctx, catName, "IND");
        if (r==null)
            return 0;
        byte[] b=r.getBlob();
        int count=0;
        int p=2;
        int num=b[p]; 
        int[] offsets=new int[num];
        int[] files=new int[num];
        while (count<num) {
            int type=b[p+1];
            int theFileNumber=b[p+2];
            int offset=PalmHelper.getShort(b[3+p],b[4+p]);
            files[count]=theFileNumber;
            offsets[count]=offset;
            String theName="";
            do {
                p++;
                int theLetter=b[p+4];
                if (theLetter==0) break;
                theName=theName+((char)theLetter);
            } while (true);
            IndexNode tab=new IndexNode(theName,null);
            nodes.add(tab);
            // The tab name is read back from nodes at index count, so nodes is expected to be
            // empty on entry.
            indices.add(
                new PalmIndex(ctx, catName, nodes.elementAt(count).getName(),
                type,theFileNumber,offset, cc));
            count++;
            p+=4;
        }
        return count;
    }
    
    // based on the position, switch to the index resource holding its
    // bucket if needed, decompress the bucket and return the entry
    private IndexEntry realGetItem(int position) {
        // Example: with bucketSize 32, position 70 is bucket 2, entry 6.
        int bucketnum=position/bucketSize;
        int bucketOffset=position-(bucketnum*bucketSize);
        int fileNumber2=(int)bucketFiles[bucketnum];
        if (fileNumber2!=fileNumber) {
            if (fileNumber2!=otherFileNumber) {
                otherFileNumber=fileNumber2;
                String tmp=catName;
                if (otherFileNumber>0)
                    tmp=catName+otherFileNumber; 
                Log.i("ub","otherR tmp: "+tmp);
                otherResource=ResourceDB.getResourceDB(context).getResourceByExtra(context, tmp, "IND"); 
                if (otherResource==null) {
                    Log.e("ub","Missing portion of index:"+tmp); 
                }
            }
            // After the lookup above, the bucket's file is always the other one, so the two
            // resources swap. The file just left stays cached as the other one, and paging back to
            // it needs no new lookup.
            if (bucketFiles[bucketnum]==otherFileNumber) { //swap
                ResourceRec tmp=resource;
                resource=otherResource;
                otherResource=tmp;
                int tmpFileNum=otherFileNumber;
                otherFileNumber=fileNumber;
                fileNumber=tmpFileNum;
                // Bucket offsets are relative to the start of a non-root file. Only the root file
                // holds this index at a nonzero offset, which is restored from tempOffset.
                offset=0;
                if (fileNumber==rootFileNumber) {
                    offset=tempOffset;
                    }
            }
            // Any value above 255 can never equal a bucket number, because the bucket count is
            // read from one unsigned byte. This forces the cached entries, which came from the
            // previous file, to be reloaded.
            cachedBucketNumber=9999;
        }
        IndexEntry nxt=null;
        if (bucketnum!=cachedBucketNumber) {
            clearCache();
            cachedBucketNumber=bucketnum;
            byte[] b=resource.getBlob();
            // Each bucket starts with a table of 4-byte entry records, one per entry, followed by
            // its compressed names. "to" skips that table, so a full bucket of 32 entries at
            // offset 100 has its names at 228, and the j-th decompressed name pairs with the
            // record at from+4*j.
            int from=bucketOffsets[bucketnum]+offset;
            int to=from+4*(bucketnum==(numberOfBuckets-1)?
                lastBucketSize:bucketSize);
            DeCompressor decomp=DeCompressor.getDecompressor(context, b, to, true);
            String buf=decomp.decompress(context, b, to, bucketSize);
            String[] entryNames=StringFilter.getStringArray(buf,"|");
            for (int j=0;j<entryNames.length;j++) {
                IndexEntry entry=new IndexEntry(b,(j*4)+from,entryNames[j],catcode);
                entries.add(entry);
            }
        }
        // Returns null when the decompressed names are fewer than the requested slot.
        if (bucketOffset>=0 && bucketOffset<entries.size()) {
            nxt=(IndexEntry)entries.elementAt(bucketOffset);
            // Cached entries are shared between calls, so level and expanded state are reset on
            // every fetch.
            nxt.setLevel(level);
            nxt.setExpanded(false);
        } 
        return nxt;
    }
    
    /** Clears the cache of this index. */
    public void clearCache() {
        entries.clear();
    }
    
    /** Returns true if this index contains interactions, false otherwise. */
    public boolean isInteraction() {
        return ((type&IndexEntry.INDEX_INTERACTION)!=0);
    }
    
    /** Runs the interactions on the given set of elements and returns
        a vector containing the interactions of these elements */
    public Vector<DrugInteraction> runInteractions(HashSet<IndexEntry> set) {
        // interactionFile is only created for interaction indices, so other indices return null.
        if (isInteraction() && interactionFile!=null)
            return interactionFile.checkInteractions(set);
        return null;
    }
    
    /** Returns true if the elements in the index are sorted alphabetically. */
    public boolean isAlphabetical() {
        return (type&IndexEntry.INDEX_NONALPHA)==0;
    }
    
    /** Returns the name of this index. */
    public String getName() {
        return name;
    }
    
    /** Returns true if this index has a parent index, false if not. */
    public boolean hasParent() {
        return parent!=null;
    }
    
    /** Returns the parent index of this index. */
    public PalmIndex getParent() {
        return parent;
    }
    
    /** Returns the cat name of the tab parent. */
    private String getCatName() {
        return catName;
    }
    
    /** True if index access is locked */
    private boolean isLocked() {
        return locked;
    }
    
    /** Set whether access is locked or not */
    private void setLocked(boolean value) {
        locked=value;
    }
    
    /** Returns the level of this tab in the tab hierarchy */
    public int getLevel() {
        return level;
    }
    
    /** Sets the current position */
    public void setCurPosition(int x) {
        curPosition=x;
    }
    
    /** Get the current depth position of the index */
    public int getCurPosition() {
        return curPosition;
    }
    
    /** fill a pos array out from this node to root */
    public void fillPositionArray(int[] poss) {
        // poss needs at least level+1 slots. Each ancestor writes its own slot on the way up to
        // the root.
        poss[getLevel()]=getCurPosition();
        if (hasParent())
            parent.fillPositionArray(poss);
    }

    /** Get the current position in the index */
    public int getCurrent() {
        return current;
    }
    
    /** Mark the root as being locked */
    void setLockedRoot() {
        lockedRoot=true;
    }
    
    /** Set the level of the index */
    void setLevel(int level) {
        this.level=level;
    }

    /** Finds all occurrences in the index of the given search string.
        @param ctx application context
      @param res list to which a new result list is added
      @param s the string to search for
      @param max the maximum number of entries to find
      @param first whether only the first match is searched for
      @return the number of entries found, or -1 if first is set and
        the first entry found matches the search string exactly */
    public int findEntries(Context ctx,
        ArrayList<ArrayList<IndexEntry>> res, String s, int max, boolean first) {
        int slen=s.length();
        if (slen==0)
            return 0;
        int i=0;
        int n=Math.min(2,s.length());
        String prefix=s.substring(0,n);
        for (;i<numberOfBuckets;i++) {
            if (prefix.compareToIgnoreCase(""+abOffsets[i].first+abOffsets[i].second)<=0) {
                break;
            }
        }
        if (i>0)
            i--; //back up one to be sure that we get them all
        ArrayList<IndexEntry> tmp=new ArrayList<IndexEntry>();
        // A result list is added even when nothing matches.
        res.add(tmp);
        // With first set, at most one entry is collected.
        int total=findEntries(tmp, s, i*bucketSize, first?1:max);
        // The comparison is exact and case-sensitive. The -1 tells callers a full match was found
        // and no other index needs searching.
        if (first && tmp.size()>0 && tmp.get(0).getName().equals(s))
            return -1; //already found, don't query anyone else
        return total;
    } 

    private int findEntries(ArrayList<IndexEntry> res, String param, int from, int max) {
        IndexEntry nxt;
        int slen=param.length();
        int found=0;
        for (;
                from<fullsize && found<max;
                from++) {
            nxt=getItem(null,null,from);
            int nlen=nxt.getName().length();
            int mlen=Math.min(slen,param.length());
            if (mlen>nlen) {
                mlen=nlen;
            }
            int x=param.compareToIgnoreCase(nxt.getName().substring(0,mlen));
            if (x==0) { //true if leading substring
                // Sub-index entries match but are neither collected nor counted against max.
                if (!nxt.isSubindex()) {
                    found++;
                    CategorySearchItem.addToResultSet(res,nxt,null);
                }
            } else {
                if (x<0) { //past desired segment of index
                    break;
                }
            }
        }
        return found;
    }
    
  /** Looks up the given string in this index after stripping trailing
        non-alphanumeric characters; if nothing is found, the stemmed
        string is tried.
        @param param a string representing the entry to be found.
        @return the IndexEntry found in this index, null otherwise */
    public IndexEntry glimpse(String param) {
        if (param==null) {
            return null;
        }
        // Trailing punctuation is stripped, so "aspirin.)" is looked up as "aspirin".
        while (param.length()>0 && !Character.isLetterOrDigit(param.charAt(param.length()-1))) {
            param=param.substring(0, param.length()-1);
        }
        if (param.length()==0)
            return null;
        Log.i("ub",catName+" glimpsing for entry: "+param);
        int pos=findEntry(param, true);
        if (pos==-1) {
            // Tried only when no entry starts with the unstemmed text. The entry returned is the
            // first one starting with the text, not necessarily an exact match.
            String tmp=new Stemmer(param).toString();
            pos=findEntry(tmp, false);
        }
        IndexEntry elem=null;
        if (pos!=-1)
            elem=getItem(null,null,pos);
        return elem;
    }
    
    /** Not implemented in this class - do nothing */
    public void loadStyleMap(Context ctx, ContentCategory category, boolean force)
    {        
    }

    /** Not implemented in this class - do nothing */
    public String getIndexStyleValue(String objType, IndexStyleKey key)
    {        
        return "";
    }

    /** Not implemented in this class - do nothing */
    public boolean getIndexStyleBoolean(String objType, IndexStyleKey key)
    {        
        return false;
    }

    /** Not implemented in this class - do nothing */
    public String getImageName()
    {        
        return null;
    }
    
    /** Not implemented in this class - do nothing */
    public int getCatCode()
    {        
        // Always -1. The real category code, which is passed on to sub-indices, comes from the
        // private getCatcode.
        return -1;
    }    
    
    /** Not implemented in this class - do nothing */
    public HashMap<Integer,ExamProg> getExamProgMap(Context ctx, 
            ContentCategory category, boolean force)
    {        
        return null;
    }

}
