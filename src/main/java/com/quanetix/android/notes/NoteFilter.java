/*
 * Describes one way of narrowing the notes list: a Type, a display title and a value string, plus
 * a Note.ColorInfo built from the value when the type is COLOR. Filters travel between components
 * as Parcelables. Only the title, the value and the type name are written, so the reading side
 * rebuilds the color info from the value instead of receiving it. getFilterButtonColor turns a
 * filter into a background color: COLOR filters map their value through a fixed table, and every
 * other type uses the notes_white resource.
 */
package com.quanetix.android.notes;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.R;

import java.io.Serializable;

public class NoteFilter  implements Parcelable, Serializable {

    public static final String TAG = "NOTE_FILTER";

    private Type type = Type.COLOR;
    private String title = "";
    private String value = "";
    /**
     * Stays null for every non-COLOR filter built by the constructors, so callers must check the
     * type before using it.
     */
    private Note.ColorInfo colorInfo = null;

    public static final String INDIVIDUAL_BLUE_PREFIX = " - ";
    public static final String MY_BLUE_VALUE = "My Blue Notes";


    /**
     * Builds the catch-all filter: type ALL with value "all", so colorInfo stays null.
     */
    public NoteFilter(String title) {
        this.type = Type.ALL;
        this.title = title;
        this.value ="all";

        if (this.type == Type.COLOR) {
            this.colorInfo = new Note.ColorInfo();
        }

    }

    public NoteFilter(Type type, String title, String value) {

        this.type = type;
        this.title = title;
        this.value = value;

        if (this.type == Type.COLOR) {
            // The value doubles as the color name handed to ColorInfo, for example a COLOR filter
            // with value "red".
            this.colorInfo = new Note.ColorInfo(value, null, null);
        }
    }

    /**
     * Reads fields in the order writeToParcel writes them: title, value, then the type's enum
     * name. Changing one order without the other misreads the parcel. Type.valueOf throws
     * IllegalArgumentException if the name is not a Type constant.
     */
    public NoteFilter(Parcel in) {
        this.title = in.readString();
        this.value = in.readString();
        this.type = Type.valueOf(in.readString());
        if (this.type == Type.COLOR) {
            this.colorInfo = new Note.ColorInfo(value, null, null);
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Note.ColorInfo getColorInfo() {
        return colorInfo;
    }

    public void setColorInfo(Note.ColorInfo colorInfo) {
        this.colorInfo = colorInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.value);
        // The type is stored by name so the reader can restore it with Type.valueOf; colorInfo is
        // not written.
        dest.writeString(this.type.name());
    }

    public static final Creator<NoteFilter> CREATOR = new Creator<NoteFilter>() {
        @Override
        public NoteFilter createFromParcel(Parcel in) {
            return new NoteFilter(in);
        }

        @Override
        public NoteFilter[] newArray(int size) {
            return new NoteFilter[size];
        }
    };

    public enum Type
    {
        ALL,
        COLOR,
        EDIT_COLOR_NAMES,
        ORDER_BY_CAT,
        CAT
    }

    /**
     * COLOR filters pick a color by exact, case-sensitive match on the value, so "Red" falls to
     * the default, which is the same value as "yellow". A null value throws NullPointerException
     * from the string switch. Any other type reads notes_white from the activity's resources.
     */
    public static int getFilterButtonColor(NoteFilter noteFilter,  android.app.Activity activity) {
        int resultColor = 0;
        String type = noteFilter.getType().name();
        String value = noteFilter.getValue();
        if (type.equalsIgnoreCase(Type.COLOR.name())) {
            switch (value) {
                case "red":
                    resultColor = 0xffff9fa2;
                    break;
                case "yellow":
                    resultColor = 0xfffff525;
                    break;
                case "blue":
                    resultColor = 0xffc8eaff;
                    break;
                case "green":
                    resultColor = 0xffb5e600;
                    break;
                case "orange":
                    resultColor = 0xffffd961;
                    break;
                case "pink":
                    resultColor = 0xfff7a2ff;
                    break;
                case "purple":
                    resultColor = 0xffbfb2ff;
                    break;
                default:
                    resultColor = 0xfffff525;
                    break;
            }
        }
        else {
            resultColor = activity.getResources().getColor(R.color.notes_white);
        }

        return resultColor;
    }
    @Override
    public String toString() {
        return "NoteFilter{" +
                "type=" + type +
                ", title='" + title + '\'' +
                ", value='" + value + '\'' +
                ", colorInfo=" + colorInfo +
                '}';
    }

}
