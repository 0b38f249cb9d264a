/*
 * Groups a deck's card box entries by compartment number. Callers can then count the cards in a
 * compartment or collect every card id. Entries go in only through addEntry, which files them into
 * per-compartment lists; the other methods only read those lists.
 */
package com.quanetix.android.flashcards.Models;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CardboxModel {
    int deckId;
    private Map<Integer, List<CardboxEntry>> cardboxes;

    public CardboxModel(int deckId){
        this.deckId = deckId;
        this.cardboxes = new HashMap<>();
    }

    public void addEntry(CardboxEntry entry){
        // The first entry for a compartment creates its list, and later entries are appended, so
        // duplicates are kept.
        if(!cardboxes.containsKey(entry.getCompartment())){
            cardboxes.put(entry.getCompartment(), new ArrayList<CardboxEntry>());
        }
        List<CardboxEntry> entryList = cardboxes.get(entry.getCompartment());
        entryList.add(entry);
    }

    private Map<Integer, List<CardboxEntry>> getCardboxes(){
        return this.cardboxes;
    }

    /**
     * Ids come out grouped by compartment in HashMap order, not sorted, and a card stored twice
     * appears twice.
     */
    public List<Integer> getCardIds(){
        List<Integer> ids = new ArrayList<>();
        Collection<List<CardboxEntry>> allCompartments = this.getCardboxes().values();
        for(List<CardboxEntry> compartment : allCompartments )
        {
            for(CardboxEntry entry: compartment)
            {
                ids.add(entry.getFlashcardId());
            }
        }
        return ids;
    }

    /**
     * A compartment with no entries reports 0 rather than failing.
     */
    public int getSizeForCompartment(int compartment){
        int size = 0;
        if(cardboxes.containsKey(compartment)){
            size = cardboxes.get(compartment).size();
        }
        return size;
    }
}
