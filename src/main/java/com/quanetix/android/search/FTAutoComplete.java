package com.quanetix.android.search;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.category.ContentCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

/**
 * Word completion for the full-text search box: the last word typed is completed with the terms of the
 * channels' "docs" full-text index (read through an fts4aux table) that start with it, ranked by the
 * number of documents holding them, summed over the channels.
 */
public class FTAutoComplete {

	private static final int MAX_SUGGESTIONS = 20;

	public ArrayList<SuggestedWord> getSuggestions(Activity activity, ArrayList<ContentCategory> catList, String searchText) {
		// the words before the last one stay as typed
		int lastSpace = searchText.lastIndexOf(' ');
		// With no space, lastSpace is -1, so before is "" and the whole text is the prefix. For
		// "heart fa", before is "heart " and the prefix is "fa".
		String before = searchText.substring(0, lastSpace + 1);
		// The prefix is lowercased to match the index terms; Locale.US keeps the folding the same
		// on every device language, so "I" stays "i".
		String prefix = searchText.substring(lastSpace + 1).toLowerCase(Locale.US);

		HashMap<String, SuggestedWord> words = new HashMap<String, SuggestedWord>();
		for (ContentCategory cat : catList) {
			String dbPath = cat.getSQLStyleDBPath(activity);
			if (dbPath != null)
				addTerms(dbPath, prefix, words);
		}

		ArrayList<SuggestedWord> results = new ArrayList<SuggestedWord>();
		for (SuggestedWord sw : words.values()) {
			SuggestedWord full = new SuggestedWord(before + sw.getWord());
			full.addRank(sw.getRank());
			results.add(full);
		}
		Collections.sort(results);
		if (results.size() > MAX_SUGGESTIONS)
			results.subList(MAX_SUGGESTIONS, results.size()).clear();
		return results;
	}

	// adds the terms of one channel's index that start with prefix, ranked by their document count
	private void addTerms(String dbPath, String prefix, HashMap<String, SuggestedWord> words) {
		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			database = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
			// a temp table, so a read-only database will do; it goes away with the connection
			database.execSQL("CREATE VIRTUAL TABLE temp.docs_terms USING fts4aux(main, docs)");
			cursor = database.rawQuery("SELECT term, documents FROM temp.docs_terms WHERE col = '*' AND term >= ? AND term < ? "
					+ "ORDER BY documents DESC LIMIT " + MAX_SUGGESTIONS,
					new String[] {prefix, prefix + Character.MAX_VALUE});
			while (cursor.moveToNext()) {
				String term = cursor.getString(0);
				SuggestedWord sw = words.get(term);
				if (sw == null) {
					sw = new SuggestedWord(term);
					words.put(term, sw);
				}
				sw.addRank(cursor.getInt(1));
			}
		} catch (SQLiteException e) {
			Log.e("fts", "FTAutoComplete: " + dbPath + ": " + e);
		} finally {
			if (cursor != null)
				cursor.close();
			if (database != null)
				database.close();
		}
	}
}
