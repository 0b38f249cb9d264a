/*
 * Models one flashcard: ids that tie it to a deck and to its question, answer and optional note,
 * plus category data and the FlashcardData objects that hold that content. Gson fills the @Expose
 * fields, and gsonPostProcess then links each nested FlashcardData back to this card's id. Cards
 * also travel by Parcel. A special instance from getLastCard serves as a marker, told apart by
 * isLastCard.
 */
package com.quanetix.android.flashcards.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.quanetix.android.utility.GsonPostProcessable;

/**
 * Flashcard class is responsible for describing a flashcard
 */

public class FlashCard implements GsonPostProcessable, Parcelable {
    public static final String DATA_TYPE_TEXT_PLAIN = "text/plain";
    public static final String DATA_TYPE_IMAGE_JPEG = "image/jpeg";
    public static final String DATA_TYPE_NOTE = "application/ub-note";
    public static final String DATA_TYPE_TEXT_HTML = "text/html";
    public static final String DATA_TYPE_APP_LINK = "application/ub-link";

    @Expose
    private int id;
    @Expose
    private int deckId;
    @Expose
    private String title;
    @Expose
    private int catcode;
    @Expose
    private int questionId;
    @Expose
    private int answerId;
    /**
     * Defaults to -1 when no note id is supplied.
     */
    @Expose
    private int noteId = -1;
    /**
     * Read from "noteFcData"; stays null when the card has no note.
     */
    @Expose
    @SerializedName("noteFcData")
    private FlashcardData note = null;
    @Expose
    @SerializedName("questionFcData")
    private FlashcardData question;
    @Expose
    @SerializedName("answerFcData")
    private FlashcardData answer;
    @Expose
    private String catName = "";

    /**
     * Display strings set by callers. They are neither exposed to Gson nor written to the parcel,
     * so a parcel round trip drops them.
     */
    private String questionViewable;
    private String answerViewable;

    /**
     * True only for the marker built by the private constructor, or for a card restored from a
     * parcel that carried true.
     */
    private boolean isLastCard = false;

    /**
     * Leaves all ids at 0 and the data objects null; only getLastCard calls it.
     */
    private FlashCard() {
        isLastCard = true;
    }

    public FlashCard(int id, int deckId, String title, int catcode, int questionId, int answerId, int noteId) {
        this.id = id;
        this.deckId = deckId;
        this.title = title;
        this.catcode = catcode;
        this.questionId = questionId;
        this.answerId = answerId;
        this.noteId = noteId;
    }

    public int getId() {
        return id;
    }

    public int getDeckId() {
        return deckId;
    }

    public String getTitle() {
        return title;
    }

    public int getQuestionId() {
        return questionId;
    }

    public int getAnswerId() {
        return answerId;
    }

    public int getNoteId() {
        return noteId;
    }

    public FlashcardData getQuestion() {
        return question;
    }

    public FlashcardData getAnswer() {
        return answer;
    }

    public String getQuestionViewable() {
        return questionViewable;
    }

    public void setQuestionViewable(String questionViewable) {
        this.questionViewable = questionViewable;
    }

    public String getAnswerViewable() {
        return answerViewable;
    }

    public void setAnswerViewable(String answerViewable) {
        this.answerViewable = answerViewable;
    }

    public FlashcardData getNote() { return note; }

    public int getCatcode() { return catcode; }

    public String getCatName() { return catName; }

    public void setQuestion(FlashcardData question) {
        this.question = question;
    }

    public void setAnswer(FlashcardData answer) {
        this.answer = answer;
    }

    public void setNote(FlashcardData note) { this.note = note; }

    public void setCatName(String catName) {
        this.catName = catName;
    }

    /**
     * Returns a new marker on each call, so callers should test isLastCard rather than compare
     * references.
     */
    public static FlashCard getLastCard() {
        return new FlashCard();
    }

    public boolean isLastCard() {
        return isLastCard;
    }



    /**
     * Copies this card's id into the question, answer and note data, and takes noteId from the
     * note's own id. This makes noteId match the nested note after JSON parsing.
     */
    @Override
    public void gsonPostProcess() {
        if(question != null) {
            question.setFlashcardId(this.id);
        }

        if(answer != null) {
            answer.setFlashcardId(this.id);
        }

        if(note != null) {
            noteId = note.getId();
            note.setFlashcardId(this.id);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Nested data is written with writeParcelable, which also handles a null note; the Parcel
     * constructor must read in this same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(deckId);
        dest.writeString(title);
        dest.writeInt(catcode);
        dest.writeInt(questionId);
        dest.writeInt(answerId);
        dest.writeInt(noteId);
        dest.writeParcelable(question, 0);
        dest.writeParcelable(answer, 0);
        dest.writeParcelable(note, 0);
        dest.writeString(catName);
        dest.writeInt((isLastCard? 1 : 0));
    }

    public FlashCard(Parcel in) {
        this.id = in.readInt();
        this.deckId = in.readInt();
        this.title = in.readString();
        this.catcode = in.readInt();
        this.questionId = in.readInt();
        this.answerId = in.readInt();
        this.noteId = in.readInt();
        // Returns null for any entry that was written as null.
        this.question = in.readParcelable(FlashcardData.class.getClassLoader());
        this.answer = in.readParcelable(FlashcardData.class.getClassLoader());
        this.note = in.readParcelable(FlashcardData.class.getClassLoader());
        this.catName = in.readString();
        this.isLastCard = (in.readInt() == 1);
    }

    public static final Parcelable.Creator<FlashCard> CREATOR = new Parcelable.Creator<FlashCard>(){
        public FlashCard createFromParcel(Parcel in){
            return new FlashCard(in);
        }

        public FlashCard[] newArray(int size){
            return new FlashCard[size];
        }
    };

    /**
     * Equality rests on id alone, so two cards with the same id match even when their content
     * differs.
     */
    @Override
    public boolean equals(Object obj) {
        return (obj != null &&
                obj instanceof FlashCard &&
                ((FlashCard)obj).getId() == id);

    }
}
