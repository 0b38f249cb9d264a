package com.quanetix.android.category;

import android.content.Context;

import com.quanetix.android.index.Index;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.index.IndexManager;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;

import java.util.ArrayList;
import java.util.HashSet;

public class CategorySearchItem {
   private int searchIndex = 0;
   private String catname;
   private int catCode;
   private String creatorId;
   private Index pi = null;
   private boolean init = false;

   private final int MAX_HITS_PER = 20;

   public CategorySearchItem(Context context, String cat, int catCode, String creatorId) {
      catname = cat;
      this.catCode = catCode;
      this.creatorId = creatorId;

      // a QIS resource may override the search index, given after the first comma
      ResourceRec rec = ResourceDB.getResourceDB(context).getResourceByExtra(context, catname, "QIS");
      // With a blob like "abc, 5" the search index becomes 5. With no comma or a non-numeric tail
      // it stays 0.
      if (rec != null) {
         String blobStr = rec.getBlobAsString();
         int pos = blobStr.indexOf(',');
         if (pos != -1) {
            String str = blobStr.substring(pos + 1).trim();
            try {
               searchIndex = Integer.parseInt(str);
            }
            catch (NumberFormatException e) {
               // keep the default search index
            }
         }
      }
      pi = IndexManager.getSearchableIndex(context, catname, catCode, searchIndex, creatorId);
      // init is set even when no index was found, so a null index is never looked up again.
      init = true;
   }

   public boolean isSeachable() {
      return (init && (pi != null));
   }

   public int search(Context context, ArrayList<ArrayList<IndexEntry>> results, String term, boolean exact) {
      if (init && (pi == null)) {
         // it's a bust
         return 0;
      }

      // we delay instantiation since it can be costly for larger indexes
      if (pi == null) {
         pi = IndexManager.getSearchableIndex(context, catname, catCode, searchIndex, creatorId);
         init = true;
      }

      // MAX_HITS_PER (20) is passed as the hit limit for this category.
      return pi != null ? pi.findEntries(context, results, term, MAX_HITS_PER, exact) : 0;
   }


   public String getCatName() {
      return catname;
   }

   public int getCatCode() {
      return catCode;
   }

   public Index getIndex() {
      return pi;
   }

   // prevents duplicate results.
   public static boolean addToResultSet(ArrayList<IndexEntry> results, IndexEntry entry, HashSet<String> dupSet) {
      // A null dupSet turns off de-duplication, and every entry is added.
      if (dupSet == null) {
         //allow it to be added to results
         results.add(entry);
         return true;
      }
      else {
         // The same name and id on different pages give different keys, so both are kept.
         String dupKey = entry.getName() + ":" + entry.getId() + ":" + entry.getPage();
         if (!dupSet.contains(dupKey)) {
            dupSet.add(dupKey);
            //allow it to be added to results.
            results.add(entry);
            return true;
         }
         else {
            //it's a dup, skip completely.
            return false;
         }
      }
   }
}
