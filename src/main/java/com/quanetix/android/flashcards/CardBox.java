package com.quanetix.android.flashcards;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.flashcards.Models.CardboxEntry;
import com.quanetix.android.flashcards.Models.CardboxModel;
import com.quanetix.android.flashcards.Models.Deck;
import com.quanetix.android.flashcards.Models.FlashCard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide singleton that keeps only the application context, so no Activity is held beyond
 * its life.
 */
public class CardBox {

	private Context context;
	
	private static CardBox sInstance;

	public static synchronized CardBox getInstance(Context context) {
		if (sInstance == null)
			sInstance = new CardBox(context.getApplicationContext());
		return sInstance;
	}

	private CardBox(Context context) {
		this.context = context;
	}

	public void resetCardbox(int deckId) {
		GraspDatabaseHelper dbHelper = GraspDatabaseHelper.getInstance(context);
		dbHelper.resetDeckCardbox(deckId);
	}

	/**
	 * Calculates and return the progress of a cardbox, based on the size of the
	 * cards in each compartment as well as the number of compartments the deck
	 * has. More cards in the later compartments = more progress, and vise-versa.
	 */
	public double getProgress(Deck deck) {
		GraspDatabaseHelper dbHelper = GraspDatabaseHelper.getInstance(context);
		CardboxModel cardbox = dbHelper.getCardbox(deck.getId());

		// Each card scores its compartment index, so the maximum is cards × (compartments − 1).
		// For example, with 10 cards in 3 compartments, 4 cards in compartment 1 and 6 in
		// compartment 2 score 16 of 20, which is 80%. One compartment or an empty deck yields 0.
		int progressFactor = deck.getNumCompartments();
		int totalSpots = deck.getNumFlashCards() * (progressFactor - 1);
		int userTotal = 0;

		for (int i = 0; i < progressFactor; i++) {
			int size = cardbox.getSizeForCompartment(i);
			// TODO: come up with a different grading scale?
			userTotal += size * i;
		}

		return totalSpots == 0 ? 0 : (userTotal / ((double) totalSpots)) * 100;
	}

	/**
	 * Moves the previously shown card (only when its id is > 0), then presents the head card of
	 * the first compartment that reached its ideal size. When that compartment is the last one,
	 * the deck is finished.
	 */
	public FlashCard presentCard(Deck deck, int lastFlashCardId,
			boolean advanceCard) {
		GraspDatabaseHelper dbHelper = GraspDatabaseHelper.getInstance(context);

		int deckId = deck.getId();
		int numCompartments = deck.getNumCompartments();
		int numFlashCards = deck.getNumFlashCards();
		CardboxModel cardbox = dbHelper.getCardbox(deckId);

		Log.i("ub", "flashCardId: " + lastFlashCardId);
		// cbe[c][0] is read as the position of the card to present, and cbe[c][1] as the position
		// new entries are appended after.
		final int[] idealCompartmentSizes = calculateCompartmentSizes(
				numFlashCards, numCompartments);

		// Figure out which case we fall under into
		// Case 1: Move card forward
		// Case 2: Move card back
		// Case 3: Do nothing (user is coming back to the app or for the first
		// time)
		int[][] cbe = dbHelper.getCardBoxInfo(deckId, numCompartments);

		if (lastFlashCardId > 0) {
			moveFlashCard(deckId, lastFlashCardId, cbe, advanceCard);

			// The move changed sizes and positions, so both views are reloaded before choosing a
			// card.
			cardbox = dbHelper.getCardbox(deckId);
			cbe = dbHelper.getCardBoxInfo(deckId, numCompartments);
		}

		FlashCard flashCard = null;
		final int fullCompartment = getFullCompartment(idealCompartmentSizes,
				cardbox);
		if (fullCompartment > -1) {
			if (fullCompartment == numCompartments - 1) { // means done!
				flashCard = FlashCard.getLastCard();
			} else {
				flashCard = getCardAtPosition(deckId, fullCompartment,
						cbe[fullCompartment][0]);
			}
		}

		// means that we went to a state in which we are missing a card.
		if (flashCard == null) {
			// Tops up compartment 0 with cards that have no cardbox entry yet, then chooses again.
			fillCompartmentFromDeck(deckId, 0, cbe[0][1],
					cardbox.getSizeForCompartment(0),
					idealCompartmentSizes[0]);

			cardbox = dbHelper.getCardbox(deckId);
			cbe = dbHelper.getCardBoxInfo(deckId, numCompartments);

			final int fc = getFullCompartment(idealCompartmentSizes, cardbox);
			if (fc > -1)
				flashCard = getCardAtPosition(deckId, fc, cbe[fc][0]);
			else {
				// If no compartment reaches its ideal size, the first non-empty one is used. If
				// all are empty, compartment 0 is tried, and the result can be null.
				int compartmentWithCard = 0;
				for (int i = 0; i < numCompartments; i++) {
					if (cardbox.getSizeForCompartment(i) > 0) {
						compartmentWithCard = i;
						break;
					}
				}
				flashCard = getCardAtPosition(deckId, compartmentWithCard, cbe[compartmentWithCard][0]);
			}
		}

		deck.setProgress(CardBox.getInstance(context).getProgress(deck));
		return flashCard;
	}

	/**
	 * Adds at most idealSize − compartmentSize unboxed cards, in the deck map's iteration order,
	 * at consecutive positions. For example, ideal 4, size 1 and last position 7 add three cards
	 * at 8, 9 and 10. A negative gap adds none.
	 */
	private void fillCompartmentFromDeck(int deckId, int compartment,
			int lastPosition, int compartmentSize, int idealSize) {
		int missingCount = idealSize - compartmentSize;
		int position = lastPosition + 1;
		int count = 0;

		GraspDatabaseHelper dbHelper = GraspDatabaseHelper.getInstance(context);
		Deck deck = dbHelper.getDeck(deckId);
		Map<Integer, FlashCard> flashCards = deck.getFlashCards();

		for (Map.Entry<Integer, FlashCard> flashCardEntry : flashCards
				.entrySet()) {
			FlashCard f = flashCardEntry.getValue();
			if (count < missingCount
					&& dbHelper.getCardboxEntry(deckId, f.getId()) == null) {
				dbHelper.addOrUpdateCardboxEntry(new CardboxEntry(deckId, f
						.getId(), compartment, position));
				position++;
				count++;
			}
		}
	}

	/**
	 * Returns the lowest compartment whose size reaches its ideal, or -1 if none does.
	 */
	public int getFullCompartment(int[] compartmentSizes, CardboxModel cardbox) {
		for (int i = 0; i < compartmentSizes.length; i++) {
			final int s = compartmentSizes[i];
			if (cardbox.getSizeForCompartment(i) >= s)
				return i;
		}

		return -1;
	}

	private FlashCard getCardAtPosition(int deckId, int compartment,
			int position) {
		CardboxEntry cbe = GraspDatabaseHelper.getInstance(context)
				.getCardboxEntryByPosition(deckId, compartment, position);
		return cbe != null ? GraspDatabaseHelper.getInstance(context)
				.getFlashcard(deckId, cbe.getFlashcardId()) : null;
	}

	private void moveFlashCard(int deckId, int flashCardId, int[][] cbe,
			boolean advanceCard) {
		GraspDatabaseHelper dbHelper = GraspDatabaseHelper.getInstance(context);
		CardboxEntry cardboxEntry = dbHelper
				.getCardboxEntry(deckId, flashCardId);
		if (cardboxEntry == null)
			return;

		int compartment = 0;
		int position = 0;

		int currentCompartment = cardboxEntry.getCompartment();
		// Advancing moves the card one compartment forward, capped at the last one. A wrong answer
		// sends it back to compartment 0. A card with no entry is left untouched.
		if (advanceCard) { // card moved forward
			if (currentCompartment == cbe.length - 1) { // card already at most
														// forward compartment
				compartment = cbe.length - 1;
				position = cbe[cbe.length - 1][1];
			} else {
				compartment = currentCompartment + 1;
				compartment = Math.min(compartment, cbe.length - 1);
				position = cbe[compartment][1];
			}
		} else { // card moved back to first compartment
			compartment = 0;
			position = cbe[0][1];
		}

		// Places the card one past the last position, at the end of its target compartment.
		position++;

		cardboxEntry.setCompartment(compartment);
		cardboxEntry.setPosition(position);
		dbHelper.addOrUpdateCardboxEntry(cardboxEntry);
	}

	/**
	 * Calculates the ideal sizes for each compartment size for a given
	 * flashCardCount and compartmentCount. The last compartment holds all
	 * cards and each earlier compartment holds half of the next one (at least
	 * one card). If there are fewer cards than compartments, every
	 * compartment gets the full card count.
	 * 
	 * @param flashCardCount
	 *            the total number of cards between all compartments.
	 * @param compartmentCount
	 *            the total number of compartments expected
	 * @return an int array with the ideal size of each compartment
	 */
	public int[] calculateCompartmentSizes(int flashCardCount,
			int compartmentCount) {
		// Default or special cases
		int[] sizes = new int[compartmentCount];
		if (flashCardCount < compartmentCount) {
			for (int i = 0; i < compartmentCount; i++)
				sizes[i] = flashCardCount;
		} else {
			// Halving uses integer division, so Math.round changes nothing. For example, 10 cards
			// in 3 compartments collect 10, 5, 2, and the reversed result is [2, 5, 10].
			// Compartment count 0 gives an empty array.
			final ArrayList<String> holder = new ArrayList<String>();
			int n = compartmentCount;
			while (n > 0) {
				holder.add("" + flashCardCount);
				flashCardCount = Math
						.max(Math.round(flashCardCount / 2), 1);
				n--;
			}

			int j = 0;
			for (int i = compartmentCount - 1; i >= 0; i--) {
				final String value = holder.get(j);
				sizes[i] = Integer.parseInt(value);
				j++;
			}
		}

		return sizes;
	}

	public void cleanCardboxes() {
		// This will need to go through each cardbox which has an entry and make
		// sure that it still has a matching deck and card entry. If the deck is
		// gone, reset its cardbox; if a card is gone, remove its entry.
		GraspDatabaseHelper dbHelper = GraspDatabaseHelper.getInstance(context);
		List<Deck> decks = dbHelper.getAllDecks();

		Map<Integer, Deck> deckIdMap = new HashMap<Integer, Deck>();
		for (Deck d : decks)
			deckIdMap.put(d.getId(), d);

		List<Integer> cardboxDeckIds = GraspDatabaseHelper.getInstance(context)
				.getAllCardboxDeckIds();
		for (int cardboxDeckId : cardboxDeckIds) {
			// check to see if any deck has the id
			if (!deckIdMap.containsKey(cardboxDeckId)) { // delete all cardboxes
															// from the deck.
				CardBox.getInstance(context).resetCardbox(cardboxDeckId);
			} else {
				// Move all cards at a position > than deck.getNumCompartments -
				// 1
				final Deck deck = deckIdMap.get(cardboxDeckId);
				// Correct the position of the cards in cases they are greater
				// than the last compartment which does not exist anymore.
				GraspDatabaseHelper
						.getInstance(context)
						.moveCardboxPositionsToLastIfGreater(cardboxDeckId,
								deck.getNumCompartments() - 1);

				// OK, go through each cardbox entry and make sure that the card
				// for it exists. If it doesn't, then remove it.

				Map<Integer, FlashCard> flashCards = deck.getFlashCards();
				CardboxModel cardbox = GraspDatabaseHelper.getInstance(context)
						.getCardbox(cardboxDeckId);
				for (int cardId : cardbox.getCardIds())
					if (!flashCards.containsKey(cardId))
						GraspDatabaseHelper.getInstance(context)
								.removeCardboxCard(cardboxDeckId, cardId);
			}
		}
	}
}
