/*
 * Holds the deck subscription changes from a sync response: one list of subscriptions and one of
 * unsubscriptions, filled by Gson from the "subscriptions" and "unsubscriptions" keys. Each entry
 * carries keys, flags and an optional Deck. Its gsonPostProcess hook copies the entry's created
 * flag onto that Deck, so the Deck records whether it was created by the current user.
 */
package com.quanetix.android.flashcards.SyncDataModels;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.quanetix.android.flashcards.Models.Deck;
import com.quanetix.android.utility.GsonPostProcessable;

import java.util.List;

public class GraspDecksSyncSubsDataModel {

    @Override
    public String toString() {
        return "GraspDecksSyncSubsDataModel{" +
                "subsList=" + subsList +
                ", unsubsList=" + unsubsList +
                '}';
    }

    /**
     * Both lists start as null and stay null when their key is missing from the JSON, so callers
     * of either getter must check for null.
     */
    @SerializedName("subscriptions")
    List<UserDeckSubscription> subsList = null;
    @SerializedName("unsubscriptions")
    List<UserDeckSubscription> unsubsList = null;

    public List<UserDeckSubscription> getSubsList() {
        return subsList;
    }

    public List<UserDeckSubscription> getUnsubsList() {
        return unsubsList;
    }

    public static class UserDeckSubscription implements GsonPostProcessable {

        @Expose
        private int deckId;

        public int getDeckId() {
            return deckId;
        }

        @Override
        public String toString() {
            return "UserDeckSubscription{" +
                    "customerKey='" + customerKey + '\'' +
                    ", deckKey='" + deckKey + '\'' +
                    ", subbed=" + subbed +
                    ", deck=" + deck +
                    '}';
        }

        @Expose
        private boolean created;

        @Expose
        private String customerKey;

        @Expose
        private String deckKey;

        @Expose
        private boolean subbed;

        @Expose
        private boolean activeUserLikes;

        public boolean isCreated() {
            return created;
        }

        public String getCustomerKey() {
            return customerKey;
        }

        public String getDeckKey() {
            return deckKey;
        }

        public boolean isSubbed() {
            return subbed;
        }

        public boolean activeUserLikes() {
            return activeUserLikes;
        }

        @Expose
        private Deck deck;

        public Deck getDeck() {
            return deck;
        }

        @Override
        public void gsonPostProcess() {
            // The deck is optional in each entry. When present, its created-by-me flag comes from
            // this entry's created field, so read that flag on the Deck only after this hook has
            // run.
            if (deck != null) {
                deck.setCreatedByMe(created);
            }
        }
    }
}
