/*
 * Declares what an index of entries offers its callers: positional access to IndexEntry items,
 * lookup by title or by code, multi-hit search into a caller-supplied list of lists, navigation to
 * parent and sub-indexes, and a current-position cursor that can be read and set. It also covers
 * interaction checks run over a set of found entries, exam-programme maps, and style values read
 * from a per-index style map, which is loaded by loadStyleMap and queried through IndexStyleKey.
 */
package com.quanetix.android.index;

import android.content.Context;

import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.exams.ExamProg;
import com.quanetix.android.resource.DrugInteraction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

public interface Index {
	IndexEntry getItem(Context context, ContentCategory category, int pos);
	boolean isAlphabetical();
	int getCatCode();
	Index getParent();
	boolean hasParent();
	int getCurPosition();
	void setCurPosition(int pos);
	String getName();
	String getImageName();
	int getSize();
	int getCurrent();
	
	int findEntry(String title, boolean exact);
	
	/**
	 * Fills the supplied entries list rather than returning hits; maxHits and exact are passed
	 * through to whatever the implementation does with them.
	 */
	int findEntries(Context context, ArrayList<ArrayList<IndexEntry>> entries,
			String key, int maxHits, boolean exact);
	IndexEntry getEntryFromCode(int num);
	Index getSubIndex(IndexEntry pe, int num);
	String getSectionData(ArrayList<IndexSection> sec);
	HashMap<Integer, ExamProg> getExamProgMap(Context context, ContentCategory category, boolean force);
	Vector<DrugInteraction> runInteractions(HashSet<IndexEntry> found_set);
	IndexEntry glimpse(String key);
	boolean isInteraction();
	void loadStyleMap(Context context, ContentCategory cat, boolean force);
	String getIndexStyleValue(String styles, IndexStyleKey key);
	boolean getIndexStyleBoolean(String styles, IndexStyleKey key);

	/**
	 * Names the style properties that getIndexStyleValue and getIndexStyleBoolean look up within a
	 * styles string.
	 */
	static enum IndexStyleKey {
		bgi, fg, bg, bold, italic
	}
}
