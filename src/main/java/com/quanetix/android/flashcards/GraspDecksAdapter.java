/*
 * Backs a RecyclerView list of decks that are held in a map keyed by deck id. init() builds a list
 * of the ids that pass the current FilterType, sorts it with deckComparator by sortOrder, and
 * tells the view the data changed. Each screen position is an index into that id list, which is
 * then looked up in the map. View holders fill each row from that lookup and forward title, study
 * and unsubscribe clicks to the IGraspDeckInteract callback. The id list only matches the map
 * after init() runs, which happens through the constructor, setDecks, setFilter and removeDeck.
 */
package com.quanetix.android.flashcards;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.flashcards.Models.Deck;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GraspDecksAdapter extends RecyclerView.Adapter<GraspDecksAdapter.DeckViewHolder> {

    private Activity activity;
    private IGraspDeckInteract deckInteract;

    /**
     * Receives row actions; the ids passed to onStudyClick and onDeckInfoClick come from
     * Deck.getId() of the row's deck.
     */
    public interface IGraspDeckInteract
    {
        public void onStudyClick(int deckId);
        public void onUnsubscribeClick(Deck deck);
        public void onDeckInfoClick(int id);
        public void onEditClick(String deckKey);
    }
    /**
     * mDecks holds every deck, while sortedDeckIds holds only the filtered ids in display order,
     * so row i shows mDecks.get(sortedDeckIds.get(i)).
     */
    private Map<Integer, Deck> mDecks = new HashMap<>();
    private List<Integer> sortedDeckIds = new ArrayList<>();

    /**
     * Defaults to ascending title order and the ALL filter, so the first init() shows every deck A
     * to Z.
     */
    private SortOrderType sortOrder = SortOrderType.DECK_TITLE_ASC;
    private FilterType filter = FilterType.ALL;
    /**
     * The plain and _ASC constants share a label, so the label alone does not tell their direction
     * apart; the comparator decides the direction.
     */
    public enum SortOrderType
    {
        DECK_TITLE("Deck Title"),
        CREATOR("Creator"),
        PROGRESS("Progress"),
        DECK_TITLE_ASC("Deck Title"),
        CREATOR_ASC("Creator"),
        PROGRESS_ASC("Progress"); //lowest to highest

        private String text;
        SortOrderType(String text)
        {
            this.text = text;
        }
    }

    /**
     * toString returns the label, so a list adapter that renders these constants with toString
     * shows that text.
     */
    public enum FilterType
    {
        ALL("All decks"),
        OWNED("Decks created by me"),
        SUBSCRIBED("Deck subscriptions");

        private String text;
        FilterType(String text)
        {
            this.text = text;
        }

        @Override
        public String toString()
        {
            return text;
        }
    }

    /**
     * Compares deck ids by looking each one up in mDecks; if either id has no deck, the two count
     * as equal.
     */
    Comparator<Integer> deckComparator = new Comparator<Integer>() {
        @Override
        public int compare(Integer o1, Integer o2) {
            Deck d1 = mDecks.get(o1);
            Deck d2 = mDecks.get(o2);

            if(d1 == null || d2 == null) return 0;

            switch (sortOrder)
            {
                // DECK_TITLE sorts titles Z to A and DECK_TITLE_ASC sorts them A to Z, both
                // trimmed and case-insensitive.
                case DECK_TITLE:
                    return d2.getName().trim().compareToIgnoreCase(d1.getName().trim());

                case DECK_TITLE_ASC:
                    return d1.getName().trim().compareToIgnoreCase(d2.getName().trim());

                case CREATOR:
                    // When exactly one deck is mine, that deck sorts first; when both or neither
                    // are mine, the creator names decide, A to Z.
                    if(!(d1.getCreatedByMe() && d2.getCreatedByMe())) //unless both are created by me, decks created by me come first
                    {
                        if(d1.getCreatedByMe())
                            return -1;
                        else if(d2.getCreatedByMe())
                            return 1;
                    }
                    return d1.getCreator().compareToIgnoreCase(d2.getCreator());

                case CREATOR_ASC:
                    // Swaps the operands, so creator names sort Z to A, and the rule that puts my
                    // decks first is not applied.
                    return d2.getCreator().compareToIgnoreCase(d1.getCreator());
                case PROGRESS:
                    // Progress is scaled by 100 and the difference is truncated to int, so gaps
                    // under one point compare equal; for example, 0.305 against 0.30 gives
                    // (int)0.5, which is 0.
                    return (int)(d2.getProgress()*100 - d1.getProgress()*100);
                case PROGRESS_ASC:
                    return (int)(d1.getProgress()*100 - d2.getProgress()*100);

            }
            return 0;
        }
    };

    // Provide a reference to the type of views that you are using
    // (custom ViewHolder)
    public class DeckViewHolder extends RecyclerView.ViewHolder {
        private ViewGroup vg;
        private TextView titleTextView;
        private Button studyButton;
        private ImageView ownedImageView;
        private Button unsubscribeButton;

        /**
         * The position captured at bind time; the click listeners read it at click time, so they
         * act on whatever id is at that index then.
         */
        private int pos;

        public DeckViewHolder(ViewGroup v) {
            super(v);
            vg = v;

            titleTextView = vg.findViewById(R.id.title_tv);
            studyButton = vg.findViewById(R.id.study_button);
            ownedImageView = vg.findViewById(R.id.img_owned);
            unsubscribeButton = vg.findViewById(R.id.unsubscribe_behind_button);
        }

        /**
         * Requires pos to be below getItemCount(); every field is read through sortedDeckIds and
         * mDecks, so a stale pos would show or act on a different deck.
         */
        public void setPosAndText(int pos){
            this.pos = pos;

            TextView tvTitle = vg.findViewById(R.id.title_tv);
            tvTitle.setText(mDecks.get(sortedDeckIds.get(this.pos)).getName().trim());
            tvTitle.setPaintFlags(tvTitle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);    //underline the title
            TextView tvCreator = vg.findViewById(R.id.creator_tv);
            TextView tvDate = vg.findViewById(R.id.updated_tv);
            tvCreator.setText(mDecks.get(sortedDeckIds.get(this.pos)).getCreator().trim());
            tvDate.setText(String.format("(%s)", mDecks.get(sortedDeckIds.get(this.pos)).getFormattedDate().trim()));
            TextView tvDescription = vg.findViewById(R.id.deck_description_tv);
            Deck deck;
            tvDescription.setText(mDecks.get(sortedDeckIds.get(this.pos)).getDescription().trim());
            // Every row except the last gets the divider tag.
            if (pos < getItemCount() - 1)
            {
                itemView.setTag(R.id.line_item_divider, true);
            }

            deck = mDecks.get(sortedDeckIds.get(this.pos));

            // A deck with zero flash cards gets a disabled study button with the inactive
            // background and text colour; any other deck gets the dark background with white text.
            studyButton.setEnabled(deck.getNumFlashCards() != 0);
            if(deck.getNumFlashCards() == 0)
            {
                studyButton.setBackgroundResource(R.drawable.btn_rounded_grasp_inactive);
                studyButton.setTextColor(activity.getResources().getColor(R.color.grasp_inactive_fg, activity.getTheme()));
            }
            else
            {
                studyButton.setBackgroundResource(R.drawable.btn_rounded_grasp_dark);
                studyButton.setTextColor(Color.WHITE);
            }

            ownedImageView.setVisibility(deck.isCreatedByMe() ? View.VISIBLE : View.GONE);

            titleTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //go to deck info page
                    deckInteract.onDeckInfoClick(mDecks.get(sortedDeckIds.get(pos)).getId());
                }
            });

            studyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deckInteract.onStudyClick(mDecks.get(sortedDeckIds.get(pos)).getId());
                }
            });

            // Unsubscribing first asks for confirmation; the Handler given as the option's handler
            // calls onUnsubscribeClick for the deck at pos when it receives a message.
            unsubscribeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UBActivity.showMessageDialogCancelAndOption(activity, activity.getString(R.string.grasp_confirm_unsubscribe), activity.getString(R.string.grasp_confirm_unsubscribe_confirm), null, new Handler(new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message message) {
                                    deckInteract.onUnsubscribeClick(mDecks.get(sortedDeckIds.get(pos)));
                                    return false;
                                }
                            }), null);
                }
            });

        }
    }

    // Provides a suitable constructor (depends on the kind of dataset)
    public GraspDecksAdapter(Map<Integer, Deck> decks, Activity activity, IGraspDeckInteract deckInteract) {
        // Keeps a reference to the caller's map rather than a copy, so removeDeck also removes
        // entries from the caller's map.
        mDecks = decks;
        this.activity = activity;
        this.deckInteract = deckInteract;
        init();
    }

    /**
     * Swaps in a new deck map and rebuilds the filtered, sorted id list so that positions match
     * the new data.
     */
    public void setDecks(Map<Integer, Deck> decks)
    {
        mDecks = decks;
        init();
    }

    /**
     * HashMap iteration order is arbitrary, so the sort is what fixes the display order; for
     * example, with OWNED and three decks of which two are mine, two ids remain and are then
     * sorted by title.
     */
    public void init()   //setup the order of the list
    {
        List<Integer> result = new ArrayList<>();
        for (Map.Entry<Integer, Deck> pair : mDecks.entrySet())
        {
            switch (filter)
            {
                case ALL:
                    result.add(pair.getKey());
                    break;
                case OWNED:
                    if(pair.getValue().getCreatedByMe())
                        result.add(pair.getKey());
                    break;
                case SUBSCRIBED:
                    if(!pair.getValue().getCreatedByMe())
                        result.add(pair.getKey());
                    break;
            }
        }

        // Refills the same list object instead of replacing it, so every reader of sortedDeckIds
        // keeps seeing the current order.
        sortedDeckIds.clear();
        sortedDeckIds.addAll(result);


        Collections.sort(sortedDeckIds, deckComparator);
        // Reports a full change, which triggers any registered AdapterDataObserver.onChanged.
        this.notifyDataSetChanged();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public DeckViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        ViewGroup v = (ViewGroup) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.grasp_deck_recycler_list_item_rl, parent, false);
        DeckViewHolder vh = new DeckViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(DeckViewHolder holder, int position) {
        holder.setPosAndText(position);

    }

    public SortOrderType getSortOrder()
    {
        return this.sortOrder;
    }

    /**
     * Changing the filter rebuilds the visible id list straight away.
     */
    public void setFilter(FilterType filter) {
        this.filter = filter;
        init();
    }

    public FilterType getFilter()
    {
        return filter;
    }

    public void removeDeckAtPosition(int pos){
        removeDeck(mDecks.get(sortedDeckIds.get(pos)));
    }

    /**
     * Removes the deck from the map even when it is filtered out; only a visible deck triggers the
     * row-removal notices and a full rebuild through init().
     */
    public void removeDeck(Deck d){
        mDecks.remove(d.getId());
        if(sortedDeckIds.contains(d.getId())) {
            int pos = sortedDeckIds.indexOf(d.getId());
            sortedDeckIds.remove(pos);
            notifyItemRemoved(pos);
            notifyItemRangeRemoved(pos, 1);
            init();
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Counts only the decks that pass the filter, not the whole map.
        return sortedDeckIds.size();
    }
}
