/*
 * Holds one flashcard deck: its identity, text, compartment count, owner, social counters, course
 * link and a map of cards keyed by id. Gson fills the @Expose fields from JSON. The Parcelable
 * methods write and read every field, including the locally computed progress, so a deck can be
 * passed between Android components. setProgress keeps the progress number and its display string
 * in step, and equality and hashing both rest on id plus deckKey.
 */
package com.quanetix.android.flashcards.Models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Deck class is responsible for holding all the required deck information.
 */

public class Deck implements Parcelable {

    /**
     * Pattern for progressString, with up to two fraction digits and none forced, so 72.456 shows
     * as "72.46" and 50.0 as "50".
     */
    public static final String PROGRESS_FORMAT = "#.##";

    @Expose
    private int id;
    @Expose
    private String deckKey;
    @Expose
    private String name;
    @Expose
    private String description;
    @Expose
    private int numCompartments;
    @Expose
    private String date;
    @Expose
    private long time;
    /**
     * Filled from the JSON key "screenName"; getCreator substitutes a placeholder when it is null.
     */
    @Expose
    @SerializedName("screenName")
    private String deckCreator;
    @Expose
    private boolean createdByMe;
    @Expose
    private Map<Integer, FlashCard> flashCards;
    @Expose
    private boolean publicDeck = false;
    @Expose
    private int subs = 0;
    @Expose
    private int likes = 0;
    /**
     * Read from the JSON key "activeUserLikes".
     */
    @Expose
    @SerializedName("activeUserLikes")
    private boolean userLikes = false;
    @Expose
    private int courseId;
    @Expose
    private String courseName;

    private double progress = 0;

    private String progressString = "";

    /**
     * Pairs each visibility value with its display label.
     */
    public enum DECK_VISIBILITY {
        PUBLIC("Public"),
        PRIVATE("Private");

        private String stringValue;

        DECK_VISIBILITY(String stringVal) {
            this.stringValue = stringVal;
        }

        public String getStringValue() {
            return this.stringValue;
        }
    }

    /**
     * Copies every argument directly; progress stays 0 and progressString empty until setProgress
     * is called.
     */
    public Deck(int id, String deckKey, String name, String description, int numCompartments, String date,
                long time, String deckCreator, boolean createdByMe, int subs, int likes, boolean publicDeck,
                boolean userLikes, int courseId, String courseName) {
        this.id = id;
        this.deckKey = deckKey;
        this.name = name;
        this.description = description;
        this.numCompartments = numCompartments;
        this.date = date;
        this.time = time;
        this.deckCreator = deckCreator;
        this.createdByMe = createdByMe;
        // Starts with an empty card map; cards are supplied later through setFlashCards.
        this.flashCards = new HashMap<>();
        this.subs = subs;
        this.likes = likes;
        this.publicDeck = publicDeck;
        this.userLikes = userLikes;
        this.courseId = courseId;
        this.courseName = courseName;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, with time after the card map
     * and progress before the course fields. Changing one side without the other misreads every
     * later field.
     */
    public Deck(Parcel in) {
        this.id = in.readInt();
        this.deckKey = in.readString();
        this.name = in.readString();
        this.description = in.readString();
        this.numCompartments = in.readInt();
        this.date = in.readString();
        this.deckCreator = in.readString();
        this.createdByMe = (in.readInt() == 1);
        this.flashCards = new HashMap<>();
        // Fills the new map in place, loading FlashCard values with that class's loader.
        in.readMap(flashCards, FlashCard.class.getClassLoader());
        this.time = in.readLong();
        this.publicDeck = (in.readInt() == 1);
        this.subs = in.readInt();
        this.likes = in.readInt();
        this.userLikes = (in.readInt() == 1);
        this.progress = in.readDouble();
        this.progressString = in.readString();
        this.courseId = in.readInt();
        this.courseName = in.readString();
    }

    public String getDeckKey() {
        return deckKey;
    }

    public void setDeckKey(String deckKey) {
        this.deckKey = deckKey;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getNumCompartments() {
        return numCompartments;
    }

    public void setNumCompartments(int numCompartments) {
        this.numCompartments = numCompartments;
    }

    public String getDate() {
        return date;
    }

    /**
     * Parses date as "yyyy-MM-dd HH:mm:ss" and reformats it as "MM/dd/yyyy". A string in any other
     * shape is logged and yields an empty string.
     */
    public String getFormattedDate() {
        String newDate = "";
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdf2 = new SimpleDateFormat("MM/dd/yyyy");
        try {
            newDate = sdf2.format(sdf1.parse(date));
        } catch (ParseException e) {
            Log.e("Grasp", "Failed to parse Date string", e);
        }
        return newDate;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Unlike getDeckCreator, this never returns null.
     */
    public String getCreator() {
        return (deckCreator == null) ? "Unknown creator" : deckCreator;
    }

    /**
     * Returns the same flag as isCreatedByMe.
     */
    public boolean getCreatedByMe() {
        return createdByMe;
    }

    public double getProgress() {
        return progress;
    }

    /**
     * Updates the number and its formatted string together, so the two parcel fields always agree.
     */
    public void setProgress(double progress) {
        this.progress = progress;

        DecimalFormat df = new DecimalFormat(PROGRESS_FORMAT);

        this.progressString = df.format(this.progress);
    }

    public Map<Integer, FlashCard> getFlashCards() {
        return flashCards;
    }

    public void setFlashCards(Map<Integer, FlashCard> flashCards) {
        this.flashCards = flashCards;
    }

    public int getNumFlashCards() {
        return getFlashCards().size();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDeckCreator() {
        return deckCreator;
    }

    public void setDeckCreator(String deckCreator) {
        this.deckCreator = deckCreator;
    }

    public boolean isCreatedByMe() {
        return createdByMe;
    }

    public void setCreatedByMe(boolean createdByMe) {
        this.createdByMe = createdByMe;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean isPublicDeck() {
        return publicDeck;
    }

    public void setPublicDeck(boolean publicDeck) {
        this.publicDeck = publicDeck;
    }

    public int getSubs() {
        return subs;
    }

    public void setSubs(int subs) {
        this.subs = subs;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public boolean doesUserLike() { return userLikes; }

    /**
     * Returns the value just stored, so a caller can use it in the same expression.
     */
    public boolean setUserLikes(boolean userLikes) {
        this.userLikes = userLikes;
        return userLikes;
    }

    public int getCourseId() {
        return courseId;
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }

    public String getCourseName() {
        return courseName;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    @Override
    public String toString() {
        return name;
    }

    public String getProgressString () {
        return progressString;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Booleans are written as 1 or 0 and read back by comparing with 1.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(deckKey);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeInt(numCompartments);
        dest.writeString(date);
        dest.writeString(deckCreator);
        dest.writeInt( (createdByMe ? 1 : 0) );
        dest.writeMap(flashCards);
        dest.writeLong(time);
        dest.writeInt(publicDeck ? 1 : 0);
        dest.writeInt(subs);
        dest.writeInt(likes);
        dest.writeInt(userLikes ? 1 : 0);
        dest.writeDouble(progress);
        dest.writeString(progressString);
        dest.writeInt(courseId);
        dest.writeString(courseName);
    }

    /**
     * Android rebuilds parcelled decks through this static field.
     */
    public static final Parcelable.Creator<Deck> CREATOR = new Parcelable.Creator<Deck>(){
        public Deck createFromParcel(Parcel in){
            return new Deck(in);
        }
        public Deck[] newArray(int size){
            return new Deck[size];
        }
    };

    /**
     * Two decks are equal when both id and deckKey match. hashCode hashes the same two fields,
     * which keeps HashMap and HashSet lookups consistent.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Deck deck = (Deck) obj;
        return this.id == deck.id && this.deckKey.equals(deck.deckKey) ;
    }

    /**
     * Builds a relative share path from the deck key plus fixed utm tracking parameters;
     * generateShareURL builds the same path from a bare key.
     */
    public String getShareURL()
    {
        return String.format("/grasp?deck=%s&utm_source=grasp&utm_medium=android&utm_campaign=GraspShare", this.deckKey);
    }

    public static String generateShareURL(String deckKey)
    {
        return String.format("/grasp?deck=%s&utm_source=grasp&utm_medium=android&utm_campaign=GraspShare", deckKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, deckKey);
    }
}
