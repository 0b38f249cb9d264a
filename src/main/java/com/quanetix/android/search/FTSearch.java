package com.quanetix.android.search;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Runs one FTS MATCH query per category database and merges the ranked results.
 */
public class FTSearch {

	//search sqlite database and return a collection of search results
	public ArrayList<SearchResult> multiSearch(Context context, ArrayList<ContentCategory> catList, String searchTerm){
		int i = 0;

		// A null term is searched as an empty string.
		if (searchTerm == null)
			searchTerm = "";
		
		//count quotes in the search string
		int quotes = 0;
		for(i = 0; i < searchTerm.length(); i++){
			if(searchTerm.charAt(i) == '\"')
				quotes++;
		}
		//if the number of quotes is odd then remove all quotes to prevent searching errors
		if( (quotes % 2) != 0 )
			searchTerm = searchTerm.replaceAll("\"", "");
		
		// The listed punctuation becomes spaces, so it splits words instead of reaching the MATCH
		// query syntax.
		searchTerm = searchTerm.replaceAll("[-,.?+=!@#$%^]", " ");
		
		ArrayList<SearchResult> msr = new ArrayList<SearchResult>();
		
		for(i = 0; i < catList.size(); i++){
			msr.addAll(search( context, catList.get(i), searchTerm));
		}

		// Each category is ranked with its own document count and average, then all results are
		// merged in descending rank. The sort is stable, so ties keep category order.
		Collections.sort(msr);
		
		return msr;
	}
	
	@SuppressWarnings("TryFinallyCanBeTryWithResources")
	private ArrayList<SearchResult> search(Context context, ContentCategory cat, String searchTerm){
		
		SQLiteDatabase database = null;
		Cursor cursor = null;
		ArrayList<SearchResult> results = new ArrayList<SearchResult>();
		//docid, snippet, matchinfo, title 
		
		double avgWordCount = 0; //(double) total word count of all docs in query, to be divided by the doc count
		// Starts at 1 so the average division below has a nonzero divisor if the count query
		// yields nothing.
		double docCount = 1;  //number of documents in the search query
		
		//allow limit fts to title only searching...
		String limitfts = CategoriesDB.getCategoriesDB(context).getCategory(context, cat.getCatCode()).getProperty(context, "limitedfts");

		try {
			
			//get the database reference
			database = SQLiteDatabase.openDatabase(cat.getSQLStyleDBPath(context), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
			
			// There is no catch here: a failure goes to the outer catch, and the cursor is closed
			// either way.
			try{
				//get the total number of documents
				cursor = database.query("docs", new String[]{"count(title) AS numTitles"}, null, null, null, null, null);
			}finally{
				if(cursor != null){
					if(cursor.getCount() > 0){
						if(cursor.moveToFirst())
							docCount = cursor.getInt(cursor.getColumnIndex("numTitles"));						
					}
					cursor.close();
					cursor = null;
				}
			}

			try {
				if (limitfts != null && limitfts.equalsIgnoreCase("true")){
					cursor = database.query("docs", new String[] {"docid","matchinfo(docs,\"pcx\") AS matchinfo", "title", "wordcount"}, 
							"docs MATCH ?",
							new String[] {searchTerm}, null, null, null);
				}else{
					// The snippet uses empty start, end and ellipsis markers, column 0, and up to
					// 6 tokens.
					cursor = database.query("docs", new String[] {"docid", "snippet(docs, '', '', '', 0,6) AS snippet", "matchinfo(docs,\"pcx\") AS matchinfo", "title", "wordcount"}, 
							"docs MATCH ?",
							new String[] {searchTerm}, null, null, null);
				}
				if(cursor != null && cursor.getCount() > 0 ){

					//calculate average word count for each document in the search
					if(cursor.moveToFirst()){
						do{
							avgWordCount = avgWordCount + Integer.parseInt(cursor.getString(cursor.getColumnIndex("wordcount")));
						}while(cursor.moveToNext());
					}
					
					// The sum covers only matching rows but is divided by the count of all titles.
					// For example, 3 matches of 100 words in a 50-title table give 6.
					avgWordCount = ( avgWordCount / docCount );
					
					if(cursor.moveToFirst()){
						do{
							//get columns
							int docId = cursor.getInt(cursor.getColumnIndex("docid"));
							byte[] tmp = cursor.getBlob(cursor.getColumnIndex("matchinfo"));
							int wordCount = Integer.parseInt(cursor.getString(cursor.getColumnIndex("wordcount")));
							String title = cursor.getString(cursor.getColumnIndex("title"));
							String snippet;
							
							//limit the string to the title only
							if(limitfts != null && limitfts.equalsIgnoreCase("true")){
								snippet = title;
							}else{
								snippet = cursor.getString(cursor.getColumnIndex("snippet"));
							}
							
							results.add(new SearchResult( cat.getCatCode(), docId, convertToIntArray(tmp), snippet, title, wordCount));
							
						}while(cursor.moveToNext());
					}
				}else{
					Log.e("fts", "No Results Found for search string: " + searchTerm);
				}
			}catch(SQLiteException e){
				Log.e("fts", "Error: searching sqlite fts " + e);
			}

		}catch(SQLiteException e){
			Log.e("fts", "Error: searching sqlite fts " + e);

		}finally{
			
			// This finally runs after errors too, so results gathered before a failure are still
			// ranked and sorted. An empty list passes through unchanged.
			if(cursor != null)
				cursor.close();
			
			if(database != null)
				database.close();

			//rank the results with the best match ranker
			new BMSearchRanker(avgWordCount, docCount).rankList(results);
			
			//sort by rank
			Collections.sort(results);
			
		}
		
		return results;
		
	}
	
	
    private int[] convertToIntArray(byte[] input)
    {
        // Four bytes per int, little-endian. For example, a 40-byte blob gives 10 ints, and
        // trailing bytes short of four are dropped.
        int[] ret = new int[input.length/(Integer.SIZE/Byte.SIZE)];
        IntBuffer intBuf = ByteBuffer.wrap(input).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
        intBuf.get(ret);
        return ret;
    }

    /**
     * Declared void, so this is an ordinary method, not a constructor; the class keeps its default
     * constructor.
     */
    public void FTSearch(){
		
	}

}
