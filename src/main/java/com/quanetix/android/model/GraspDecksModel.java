/*
 * Supplies list rows for flashcard decks, where position 0 is a category banner and each later
 * position p shows the deck whose id sits at deckOrder index p-1, looked up in deckMap. init loads
 * decks from the database into both collections, sorts the ids by sortOrder and carries the
 * selected deck over by id. Because of the banner row, curSelectedItem and getItem positions are
 * one higher than deckOrder indexes. getView then draws either the banner or a deck row,
 * highlighting the selected position.
 */
package com.quanetix.android.model;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.flashcards.DeckOld;
import com.quanetix.android.flashcards.GraspDatabaseHelper;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;

public class GraspDecksModel extends ListModel {

	Activity activity;
	/**
	 * The plain values sort title and creator A to Z and progress highest first; each _asc value
	 * reverses its comparison, for example Z to A for deck_title_asc.
	 */
	public enum SortOrderType { deck_title, creator, progress, deck_title_asc, creator_asc, progress_asc };
	SortOrderType sortOrder;
	GraspCategory cat;
	/**
	 * List position of the highlighted row, counting the banner as 0; -1 means nothing is
	 * selected.
	 */
	int curSelectedItem;
	
	private final static int GRAY_TEXT_COLOR = Color.rgb(84, 84, 84);
	private final static int BLUE_TEXT_COLOR = Color.rgb(0, 102, 192);
	
	/**
	 * Keyed by deck id; deckOrder holds the same ids in display order, and both are refilled
	 * together by init.
	 */
	HashMap<Integer, DeckOld> deckMap = new HashMap<Integer, DeckOld>();
	Vector<Integer> deckOrder = new Vector<Integer>();
	
	public GraspDecksModel(Activity activity, GraspCategory cat, SortOrderType sortOrder){
		super();
		this.activity = activity;
		this.cat = cat;
		this.sortOrder = sortOrder;
		
		init();		
	}
	
	/**
	 * Reloads and sorts the decks, keeping the current selection if that deck is still present.
	 */
	public void init() {
		// The selection is saved as a deck id before clearing, since re-sorting can move the deck
		// to another position; the -1 skips the banner row.
		int selectedDeckId = -1;
		if(curSelectedItem > 0 && deckOrder.size() > 0) {
			selectedDeckId = deckOrder.get(curSelectedItem-1); 
		}
		deckMap.clear();
		deckOrder.clear();
		curSelectedItem = -1;
		
		DeckOld.getAllDecksFromDB(activity, cat, deckMap, deckOrder); 
		
		Collections.sort(deckOrder, new Comparator<Integer>() {

			@Override
			public int compare(Integer lhs, Integer rhs) {
				DeckOld leftDeck = deckMap.get(lhs);
				DeckOld rightDeck = deckMap.get(rhs);
				// An id with no deck in the map compares equal to everything.
				if(leftDeck == null || rightDeck == null) return 0;

				switch(sortOrder){
				case deck_title_asc:
					return rightDeck.getName().compareToIgnoreCase(leftDeck.getName());
				case deck_title:
					return leftDeck.getName().compareToIgnoreCase(rightDeck.getName());
				case creator_asc:
					return rightDeck.getCreator().compareToIgnoreCase(leftDeck.getCreator());
				case creator:
					// Decks created by the user sort before all others, and creators are compared
					// alphabetically only within each group.
					if(leftDeck.getCreatedByMe() && rightDeck.getCreatedByMe() == false){
						return -1;
					}else if(leftDeck.getCreatedByMe() ==false && rightDeck.getCreatedByMe()){
						return 1;
					}else{
						return leftDeck.getCreator().compareToIgnoreCase(rightDeck.getCreator());
					}
				case progress:
					float pa = rightDeck.getProgress();
					float pb = leftDeck.getProgress();
					// The scaled difference is truncated toward zero, so progress values 0.504 and
					// 0.5 give (int) 0.4 = 0 and compare equal.
					return (int) (pa*100.0F - pb*100.0F);
				case progress_asc:
					float pc = rightDeck.getProgress();
					float pd = leftDeck.getProgress();
					return (int) (pd*100.0F - pc*100.0F);
				}
				return 0;
			}
		});
	   
		if(selectedDeckId != -1){
			// Counting starts at 1 for the banner offset, so an id at deckOrder index 2 becomes
			// position 3; if the id is gone, curSelectedItem stays -1.
			int count = 1;
			for(Integer curDeckId : deckOrder){
				if(curDeckId == selectedDeckId){
					curSelectedItem = count;
					return;
				}
				++count;
			}
		}
	}

	public void setSortOrder(SortOrderType sOrder){
		this.sortOrder = sOrder;
		// Only the field and the stored value change here; the list is re-sorted the next time
		// init runs.
		GraspDatabaseHelper.getInstance(activity).storeCurSortOrder(activity, sOrder);
	}
	
	public SortOrderType getSortOrder(){ return sortOrder; }
	
	public static String getSortOrderText(SortOrderType sortOrder) {
		switch(sortOrder){
		case deck_title:
		case deck_title_asc:
			return "Title";
		case creator:
		case creator_asc:
			return "Creator";
		case progress:
		case progress_asc:
			return "% Complete";
		}
		
		return "";
	}
	
	public int getNumDecks() { return deckMap.size();}
	
	/**
	 * Takes a deckOrder index with no banner offset, unlike getItem.
	 */
	public DeckOld getDeck(int pos) { return deckMap.get(deckOrder.elementAt(pos)); }
	
	public void updateDeck(int deckId) {
		// The deck is replaced in place without re-sorting deckOrder, so its row keeps its
		// position.
		deckMap.put(deckId, DeckOld.getDeckFromDB(activity, cat, deckId));
		notifyDataSetChanged();
	}
	
	public void setCurSelectedItem(int  i) { curSelectedItem = i; }
	public int getCurSelectedItem() { return curSelectedItem; }
	
	public static int getNumSortModes() { return 3; }
	
	@Override
	public boolean areAllItemsEnabled() { return false; }

	@Override
	public boolean isEnabled(int pos) { return pos > 0; }
	
	@Override
	public int getCount() { return deckMap.size() + 1;	}

	@Override
	public Object getItem(int pos) { 
		if(pos == 0) return "catbanner";
		return deckMap.get(deckOrder.elementAt(pos-1));
	}

	@Override
	public long getItemId(int pos) { return pos; }

	@Override
	public View getView(int pos, View cv, ViewGroup parent) {
		View v = cv;
		
		v = getRelativeLayout(activity, v, R.layout.grasp_deck_list_item_rl);		

		RelativeLayout listItemRL = (RelativeLayout) v.findViewById(R.id.list_item_rl);
		LinearLayout bannerLL = (LinearLayout) v.findViewById(R.id.banner_ll);
		FrameLayout bannerFL = IndexNodeModel.getBanner(bannerLL);
		
		if(pos == 0){ // catbanner
			listItemRL.setVisibility(View.GONE);
			
			// In landscape the banner is hidden too, leaving row 0 with no visible content.
			if(UBActivity.isLandscape(activity)){
				bannerLL.setVisibility(View.GONE);
			}else{
				bannerLL.setVisibility(View.VISIBLE);
				cat.setBanner(activity, bannerFL);
			}

			return v;
		}

		listItemRL.setVisibility(View.VISIBLE); 
		bannerLL.setVisibility(View.GONE);
		TextView titleTV = (TextView) listItemRL.findViewById(R.id.deck_title_tv);
		TextView creatorTV = (TextView) listItemRL.findViewById(R.id.deck_creator_tv);
		TextView progressTV = (TextView) listItemRL.findViewById(R.id.deck_progress_tv);

		DeckOld deck = (DeckOld) getItem(pos); 
		titleTV.setText(deck.getName());
		creatorTV.setText(deck.getCreator());
		progressTV.setText(deck.getProgress() + "%");

		listItemRL.setBackgroundResource(pos == curSelectedItem ? R.drawable.list_selector_selected_grad : R.drawable.list_selector_normal_grad);
		// The selected row uses white text; otherwise the creator is blue for the user's own decks
		// and gray for others.
		creatorTV.setTextColor(pos == curSelectedItem ? Color.WHITE : deck.getCreatedByMe() ? BLUE_TEXT_COLOR : GRAY_TEXT_COLOR);
		progressTV.setTextColor(pos == curSelectedItem ? Color.WHITE : GRAY_TEXT_COLOR);
		
		return v; 
	}

}
