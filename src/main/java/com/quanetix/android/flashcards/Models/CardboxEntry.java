package com.quanetix.android.flashcards.Models;

/**
 * One row of the cardboxes table: where a flashcard of a deck sits in the Leitner card box
 */

public class CardboxEntry {

    private int deckId;
    private int flashcardId;
    private int compartment;
    private int position;

    /**
     * Deck and flashcard never change after construction; only compartment and position can be
     * set.
     */
    public CardboxEntry(int deckId, int flashcardId, int compartment, int position){
        this.deckId = deckId;
        this.flashcardId = flashcardId;
        this.compartment = compartment;
        this.position = position;
    }

    public int getDeckId() {
        return deckId;
    }

    public int getFlashcardId() {
        return flashcardId;
    }

    public int getCompartment() {
        return compartment;
    }

    public void setCompartment(int compartment) {
        this.compartment = compartment;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
