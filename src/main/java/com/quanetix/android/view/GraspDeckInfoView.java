/*
 * Builds a black RelativeLayout showing one flash card deck's title, creator, card count,
 * description, completion percentage and card box state. The constructor inflates the layout,
 * fills the fixed text fields and wires the reset button to a confirmation dialog. updateCardboxUI
 * draws the progress parts and runs again after a reset. The card box part has one deck image for
 * cards not yet in any compartment, followed by one image and count per compartment. Each image is
 * chosen by setImageView from a percentage band and a five-image set picked by card count.
 */
package com.quanetix.android.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.flashcards.CardBox;
import com.quanetix.android.flashcards.Deck;

/**
 * Shows a flash card deck's details and card box progress. If resetDeckHandler is not null, it gets an empty
 * message after the deck has been reset.
 */
public class GraspDeckInfoView extends RelativeLayout {

    public GraspDeckInfoView(final UBActivity activity, final GraspCategory cat, final Deck deck, final Handler resetDeckHandler) {
        super(activity);
        final CardBox cardBox = new CardBox(activity, cat);
        // Captured once because the reset dialog reloads the deck by this id instead of reusing
        // the deck object.
        final int deckId = deck.getID();

        setBackgroundColor(Color.BLACK);
        LayoutInflater inflater = activity.getLayoutInflater();
        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.grasp_deck_info_rl, null);
        // The inflated layout must be added as a child before the findViewById calls below, since
        // they search this view's own subtree.
        this.addView(rl, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        TextView tv = (TextView) findViewById(R.id.deck_title_tv);
        tv.setText(deck.getName());

        tv = (TextView) findViewById(R.id.deck_creator_tv);
        tv.setText(deck.getCreator());

        tv = (TextView) findViewById(R.id.deck_cards_tv);
        tv.setText(deck.getNumFlashCards() + " " + activity.getString(R.string.cards));

        tv = (TextView) findViewById(R.id.deck_description_tv);
        tv.setText(deck.getDescription());

        Button button = (Button) findViewById(R.id.reset_b);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(R.string.reset_deck_verfication_message);
                builder.setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Resets the card box, then reloads the deck so the redraw uses values
                        // read after the reset rather than the constructor's deck. The handler is
                        // told only after the UI has been updated.
                        cardBox.resetCardbox(deckId);
                        updateCardboxUI(activity, cardBox, Deck.getDeckFromDB(activity, cat, deckId));
                        if (resetDeckHandler != null) {
                            resetDeckHandler.sendEmptyMessage(0);
                        }
                        dialog.dismiss();
                    }

                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }

        });

        // First draw, using the deck passed in; later draws come from the reset dialog.
        updateCardboxUI(activity, cardBox, deck);

    }

    private void updateCardboxUI(UBActivity activity, CardBox cardBox, Deck deck) {
        //set progress
        float progress = deck.getProgress();
        TextView tv = (TextView) findViewById(R.id.deck_progress_tv);
        tv.setText(progress + activity.getString(R.string.percent_complete));

        int deckId = deck.getID();
        // Only info[0], the compartment count, is used. It bounds both loops below and the lookups
        // into the card count and size arrays.
        int[] info = cardBox.getDeckInfo(deckId);
        int numCompartments = info[0];
        int[] numCardsInCompartments = cardBox.getCardBoxStats(activity, deckId, numCompartments);
        int sumCards = deck.getNumFlashCards();
        // Target size of each compartment for the deck's total card count. A compartment holding
        // more cards than its size uses its own count as the maximum below.
        int[] compSizes = cardBox.calculateCompartmentSizes(sumCards, numCompartments);

        //set deck img
        int sumCardsFound = 0;
        // Total cards placed in compartments; the rest of the deck is the pile shown by the deck
        // image.
        for (int i = 0; i < numCompartments; i++) {
            sumCardsFound += numCardsInCompartments[i];
        }

        LayoutInflater inflater = activity.getLayoutInflater();
        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.grasp_cardbox_ll, null);
        ImageView iv = (ImageView) ll.findViewById(R.id.iv);
        int[] imgIDs = getDeckImageIDs(sumCards);
        // The division is done on ints before becoming a float, so 7 cards with 2 found gives 500
        // / 7 = 71 and Math.round gets a whole number. 20 cards with 5 found gives 75, which falls
        // in the 50–75 band.
        float valuePct = (sumCards == 0? 0 : ((sumCards - sumCardsFound) * 100) / sumCards);//we return full deck image if no cards found
        setImageView(Math.round(valuePct), iv, imgIDs[0], imgIDs[1], imgIDs[2], imgIDs[3], imgIDs[4]);

        LinearLayout cardBoxComp = (LinearLayout) findViewById(R.id.card_box_comp_ll);
        // Cleared first because this method runs again after a reset; without this, the new images
        // would be appended after the old ones.
        cardBoxComp.removeAllViews();
        cardBoxComp.addView(ll);

        for (int i = 0; i < numCompartments; i++) {
            ll = (LinearLayout) inflater.inflate(R.layout.grasp_cardbox_ll, null);
            int numCards = numCardsInCompartments[i];
            // Uses the larger of the stored count and the target size, so the fill never passes
            // 100%. For example, 3 cards in a compartment of 10 show 30% and "3/10", while 12
            // cards show 100% and "12/12".
            int maxCards = numCards > compSizes[i]? numCards : compSizes[i];
            //set comp img
            iv = (ImageView) ll.findViewById(R.id.iv);
            imgIDs = getCompartmentImageIDs(maxCards);
            setImageView(numCards * 100 / maxCards, iv, imgIDs[0], imgIDs[1], imgIDs[2], imgIDs[3], imgIDs[4]);
            //set comp 10/10 text or 0/10 text
            tv = (TextView) ll.findViewById(R.id.tv);
            tv.setText(numCards + "/" + maxCards);
            cardBoxComp.addView(ll);
        }

        // if pct == 0 then none of the cards have been viewed so we disable the reset button
        Button button = (Button) findViewById(R.id.reset_b);
        // The progress is truncated to an int, so a deck at 0.5% counts as 0 and the button is
        // enabled only if some card has reached a compartment.
        button.setEnabled((int) Double.parseDouble(progress + "") > 0   || sumCardsFound > 0);

    }

    /**
     * Chooses one of five drawables by band: (0,25], (25,50], (50,75] and above 75 map to the
     * second through fifth arguments, and 0 or negative values get the first.
     */
    private void setImageView(int valuePct, ImageView iv, int zeroDrawableID, int twentyDrawableID, int fiftyDrawableID, int seventyDrawableID, int oneHundredDrawableID) {
        if (valuePct > 0 && valuePct <= 25) {
            iv.setImageDrawable(getResources().getDrawable(twentyDrawableID));
        } else if (valuePct > 25 && valuePct <= 50) {
            iv.setImageDrawable(getResources().getDrawable(fiftyDrawableID));
        } else if (valuePct > 50 && valuePct <= 75) {
            iv.setImageDrawable(getResources().getDrawable(seventyDrawableID));
        } else if (valuePct > 75) {
            iv.setImageDrawable(getResources().getDrawable(oneHundredDrawableID));
        } else {//valuePct is 0
            iv.setImageDrawable(getResources().getDrawable(zeroDrawableID));
        }
    }

    /**
     * Smaller compartments use fewer distinct fill images. With at most 2 cards every non-zero
     * fill shows deck_comp_025; up to 5 cards tops out at deck_comp_050, up to 8 at deck_comp_075,
     * and only larger compartments reach deck_comp_100.
     */
    private int[] getCompartmentImageIDs(int numCards) {
        int[] imgIDs = new int[5];
        if (numCards <= 2) {
            imgIDs[0] = R.drawable.deck_comp_000;
            imgIDs[1] = R.drawable.deck_comp_025;
            imgIDs[2] = R.drawable.deck_comp_025;
            imgIDs[3] = R.drawable.deck_comp_025;
            imgIDs[4] = R.drawable.deck_comp_025;
        } else if (numCards <= 5) {
            imgIDs[0] = R.drawable.deck_comp_000;
            imgIDs[1] = R.drawable.deck_comp_025;
            imgIDs[2] = R.drawable.deck_comp_025;
            imgIDs[3] = R.drawable.deck_comp_050;
            imgIDs[4] = R.drawable.deck_comp_050;
        } else if (numCards <= 8) {
            imgIDs[0] = R.drawable.deck_comp_000;
            imgIDs[1] = R.drawable.deck_comp_025;
            imgIDs[2] = R.drawable.deck_comp_025;
            imgIDs[3] = R.drawable.deck_comp_050;
            imgIDs[4] = R.drawable.deck_comp_075;
        } else {
            imgIDs[0] = R.drawable.deck_comp_000;
            imgIDs[1] = R.drawable.deck_comp_025;
            imgIDs[2] = R.drawable.deck_comp_050;
            imgIDs[3] = R.drawable.deck_comp_075;
            imgIDs[4] = R.drawable.deck_comp_100;
        }
        return imgIDs;
    }

    /**
     * Same scheme for the deck image, with thresholds of 5, 10 and 15 cards; for example, a
     * 12-card deck at 80% shows deck_075.
     */
    private int[] getDeckImageIDs(int sumCards) {
        int[] imgIDs = new int[5];
        if (sumCards <= 5) {
            imgIDs[0] = R.drawable.deck_000;
            imgIDs[1] = R.drawable.deck_025;
            imgIDs[2] = R.drawable.deck_025;
            imgIDs[3] = R.drawable.deck_025;
            imgIDs[4] = R.drawable.deck_025;
        } else if (sumCards <= 10) {
            imgIDs[0] = R.drawable.deck_000;
            imgIDs[1] = R.drawable.deck_025;
            imgIDs[2] = R.drawable.deck_025;
            imgIDs[3] = R.drawable.deck_050;
            imgIDs[4] = R.drawable.deck_050;
        } else if (sumCards <= 15) {
            imgIDs[0] = R.drawable.deck_000;
            imgIDs[1] = R.drawable.deck_025;
            imgIDs[2] = R.drawable.deck_025;
            imgIDs[3] = R.drawable.deck_050;
            imgIDs[4] = R.drawable.deck_075;
        } else {
            imgIDs[0] = R.drawable.deck_000;
            imgIDs[1] = R.drawable.deck_025;
            imgIDs[2] = R.drawable.deck_050;
            imgIDs[3] = R.drawable.deck_075;
            imgIDs[4] = R.drawable.deck_100;
        }
        return imgIDs;
    }

}
