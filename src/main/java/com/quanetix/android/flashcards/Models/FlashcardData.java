/*
 * Holds one piece of flashcard content as raw bytes plus a type string, and builds dataString, a
 * displayable form of those bytes, at construction. Links are rewritten by loadLink, and text,
 * notes and HTML are decoded as strings. JPEG bytes become an inline HTML image carrying base64
 * data. gsonPostProcess goes the other way and refreshes the bytes from dataString, while the
 * Parcelable methods carry both forms.
 */
package com.quanetix.android.flashcards.Models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.quanetix.android.utility.GsonPostProcessable;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;

/**
 * Flashcard data class responsible for describing what flashcard data is.
 */

public class FlashcardData implements GsonPostProcessable, Parcelable
{
    public static final String DATA_TYPE_TEXT_PLAIN = "text/plain";
    public static final String DATA_TYPE_IMAGE_JPEG = "image/jpeg";
    public static final String DATA_TYPE_NOTE = "application/ub-note";
    public static final String DATA_TYPE_TEXT_HTML = "text/html";
    public static final String DATA_TYPE_APP_LINK = "application/ub-link";

    private int id;
    private int flashcardId;
    private String type;
    private byte[] data;
    private String dataString;

    public FlashcardData(int id, int flashcardId, String type, byte[] data) {
        this.id = id;
        this.flashcardId = flashcardId;
        this.type = type;
        this.data = data;

        // A type outside the five constants leaves dataString null.
        if(type.equals(DATA_TYPE_APP_LINK)) {
            dataString = loadLink(new String(data));
        } else if (type.equals(DATA_TYPE_TEXT_PLAIN) ||
                   type.equals(DATA_TYPE_NOTE)) {
            // Decodes with the platform default charset.
            dataString = new String(data);
        } else if(type.equals(DATA_TYPE_IMAGE_JPEG)) {
            try {
                // The encoded bytes are ASCII, so the base64 text goes straight into a data URI.
                String b64Data = new String(new Base64().encode(data), "ASCII");
                dataString = "<img src=\"data:image/jpeg;base64," + b64Data + "\" />";
            } catch(UnsupportedEncodingException e) {
                Log.e("ub", "FlashCard.loadData " + e.toString());
            }
        } else if(type.equals(DATA_TYPE_TEXT_HTML)) {
            dataString = new String(data);
        }
    }

    /**
     * Turns an "l:" link into "ap:" plus whatever follows the next colon, so "l:12:345" becomes
     * "ap:345". With no further colon the whole remainder is kept, so "l:345" also becomes
     * "ap:345". Any other string is returned unchanged.
     */
    private String loadLink(String link) {
        StringBuilder sb = new StringBuilder();

        if(link.startsWith("l:")) {
            String id = link.substring(2);
            sb.append("ap:" + id.substring(id.indexOf(":") + 1));
        } else {
            sb.append(link);
        }

        return sb.toString();
    }



    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getFlashcardId() {
        return flashcardId;
    }

    public void setFlashcardId(int flashcardId) {
        this.flashcardId = flashcardId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getDataString() {
        return dataString;
    }

    public void setDataString(String dataString) {
        this.dataString = dataString;
    }

    // Returns the catcode between "l:" and the next ':' of a link, or "" otherwise
    public String getCatcode() {
        String ret = "";

        if(dataString.startsWith("l:")) {
            // For "l:12:345" the search for ':' starts at index 2, giving "12".
            ret = dataString.substring(2, dataString.indexOf(":", 2));
        }

        return ret;
    }

    @Override
    public void gsonPostProcess() {
        // A null dataString keeps the existing bytes; otherwise the bytes are re-encoded from it
        // with the default charset.
        data = (dataString != null) ? dataString.getBytes() : data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(flashcardId);
        dest.writeString(type);
        // The length goes first so the reader can allocate an array of the right size before
        // readByteArray fills it.
        dest.writeInt(data.length);
        dest.writeByteArray(data);
        dest.writeString(dataString);
    }

    public FlashcardData(Parcel in) {
        this.id = in.readInt();
        this.flashcardId = in.readInt();
        this.type = in.readString();
        this.data = new byte[in.readInt()];
        in.readByteArray(this.data);
        this.dataString = in.readString();
    }

    public static final Parcelable.Creator<FlashcardData> CREATOR = new Parcelable.Creator<FlashcardData>(){
        public FlashcardData createFromParcel(Parcel in){
            return new FlashcardData(in);
        }

        public FlashcardData[] newArray(int size){
            return new FlashcardData[size];
        }
    };
}
