/*
 * Models a note or highlight tied to a place in content, identified by type, category code, item
 * code, start location and length, and carrying a colour, note text, title, screen name and
 * timestamp. The nested ColorInfo accepts either a ColorEnum name or a '#' hex string, derives the
 * other colour forms from it, and falls back to yellow. A note is written out as a caret-separated
 * ID string, a small JSON object or a Parcel, and is read back from a JSON object by toNote or
 * from a Parcel. Static helpers convert between the int colour constants, their hex strings and
 * ColorEnum values, and toFavMedRec turns a note into a FavMedRecord.
 */
package com.quanetix.android.notes;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.quanetix.android.MedlineCitationActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.savables.SavedItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Note extends SavedItem implements Parcelable
{
    /**
     * Note kind, written by name into the ID and the Parcel; within this class only PBN changes
     * behaviour, through isEditable.
     */
    public static enum Type
    {
        FTD, MLC, MLS, MLU, PBN, MBN
    }
    public static final String TAG = "NOTES";
    /**
     * Prefix tested by isNoteUrl.
     */
    public static final String URL_PREFIX = "note://";

    /**
     * Int colours matched exactly in getColorEnumFromInt; their hex forms keep only the low 24
     * bits, and getColorIntFromRGB puts ff back as the top byte.
     */
    public static final int NOTES_COLOR_ORANGE =    -9887;
    public static final int NOTES_COLOR_GREEN =     -4856320;
    public static final int NOTES_COLOR_BLUE =      -3609857;
    public static final int NOTES_COLOR_PURPLE =    -4214017;
    public static final int NOTES_COLOR_PINK =      -548097;
    public static final int NOTES_COLOR_RED =       -24670;
    public static final int NOTES_COLOR_YELLOW =    -2779;

    /**
     * Still recognised by getColorEnumFromInt and mapped to the current enum values, but no method
     * here produces them.
     */
    public static final int NOTES_COLOR_BLUE_OLD = 	-10294273;
    public static final int NOTES_COLOR_PINK_OLD = 	-94721;
    public static final int NOTES_COLOR_YELLOW_OLD=	-855551;
    public static final int NOTES_COLOR_GREEN_OLD = -9240974;

    public static final String JQUERY_JS_SRC = "jquery-3.4.1.min.js";
    public static final String NOTES_JS_SRC  = "notes.js";
    public static final String NOTES_AN_JS_SRC = "notes_an.js";
    /**
     * Script tags that load the asset files named above from the app's bundled assets.
     */
    public static final String JQUERY_INCLUDE   = "<script src='file:///android_asset/" + JQUERY_JS_SRC + "' type='text/javascript'></script>";
    public  static final String NOTES_JS_INCLUDES = "<script src='file:///android_asset/" + NOTES_JS_SRC +    "' type='text/javascript'></script>" +
                                                    "<script src='file:///android_asset/" + NOTES_AN_JS_SRC +    "' type='text/javascript'></script>";

    /**
     * Set by every constructor, so getID, toJSON and writeToParcel read it without a null check.
     */
    private ColorInfo colorInfo;
    /**
     * -1 until a database id comes from the id constructor, the Parcel, or setDBId.
     */
    private int id = -1;
    private int code, catcode, length;
    /**
     * note, title and screenName start empty, while startLocation starts null and would show as
     * the text null in getID.
     */
    private String startLocation, note = "", title = "", screenName = "";
    private Type type = Type.FTD;
    /**
     * Milliseconds since the epoch; getDate formats it in UTC.
     */
    private long time;
    public Note()
    {
        super();
        this.colorInfo = new ColorInfo();
    }
    /**
     * Constructor for a note that already has a database id; colorRGB may be a ColorEnum name or a
     * '#' hex string, as ColorInfo decides.
     */
    public Note(int id, Type type, int catcode, int code, int length, String startLocation, String colorRGB, String colorName, String colorTitle, long time, String note, String title, String screenName)
    {
        super();
        this.id = id;
        this.type = type;
        this.catcode = catcode;
        this.code = code;
        this.length = length;
        this.startLocation = startLocation;
        this.colorInfo = new ColorInfo(colorRGB, colorName, colorTitle);
        this.time = time;
        this.note = note;
        this.title = title;
        this.screenName = screenName;
    }
    /**
     * Same as above but leaves id at -1; toNote builds notes through this one.
     */
    public Note(Type type, int catcode, int code, int length, String startLocation, String colorRGB, String colorName, String colorTitle, long time, String note, String title, String screenName)
    {
        super();
        this.type = type;
        this.catcode = catcode;
        this.code = code;
        this.length = length;
        this.startLocation = startLocation;
        this.colorInfo = new ColorInfo(colorRGB, colorName, colorTitle);
        this.time = time;
        this.note = note;
        this.title = title;
        this.screenName = screenName;
    }
    /**
     * Blue and individual_blue share one value, and yellow, unspecified and any other enum all
     * give yellow; the red starting value is always overwritten.
     */
    public static int getColorIntFromEnum(ColorEnum colorEnum)
    {
        int colorInt = NOTES_COLOR_RED;
        switch(colorEnum)
        {
            case red:
                colorInt =  NOTES_COLOR_RED;
                break;
            case green:
                colorInt = NOTES_COLOR_GREEN;
                break;
            case blue:
            case individual_blue:
                colorInt = NOTES_COLOR_BLUE;
                break;
            case purple:
                colorInt = NOTES_COLOR_PURPLE;
                break;
            case pink:
                colorInt = NOTES_COLOR_PINK;
                break;
            case orange:
                colorInt = NOTES_COLOR_ORANGE;
                break;
            case yellow:
            default:
                colorInt = NOTES_COLOR_YELLOW;
                break;
        }
        return colorInt;
    }
    // hex string rgb value
    public static String getColorRGBFromEnum(ColorEnum colorEnum)
    {
        // Same mapping as getColorIntFromEnum, written as '#' plus the hex of the low 24 bits;
        // Integer.toHexString drops leading zeros, so a value whose top hex digit is zero gives
        // fewer than six digits.
        String colorRGB = "#" + Integer.toHexString(NOTES_COLOR_RED & 0xffffff);
        switch(colorEnum)
        {
            case red:
                colorRGB = "#" + Integer.toHexString(NOTES_COLOR_RED & 0xffffff);
                break;
            case green:
                colorRGB = "#" + Integer.toHexString(NOTES_COLOR_GREEN & 0xffffff);
                break;
            case blue:
            case individual_blue:
                colorRGB = "#" + Integer.toHexString(NOTES_COLOR_BLUE & 0xffffff);
                break;
            case purple:
                colorRGB = "#" + Integer.toHexString(NOTES_COLOR_PURPLE & 0xffffff);
                break;
            case pink:
                colorRGB = "#" + Integer.toHexString(NOTES_COLOR_PINK & 0xffffff);
                break;
            case orange:
                colorRGB = "#" + Integer.toHexString(NOTES_COLOR_ORANGE & 0xffffff);
                break;
            case yellow:
            default:
                colorRGB = "#" + Integer.toHexString(NOTES_COLOR_YELLOW & 0xffffff);
                break;
        }
        return colorRGB;
    }
    public static int getColorIntFromRGB(String colorRGBStr)
    {
        int rgb = NOTES_COLOR_RED;

        try
        {
            // Drops the first character, prefixes ff and parses as a long so eight hex digits fit,
            // then narrows to int; '#123456' parses ff123456, which becomes a negative int because
            // its top bit is set.
            rgb = (int) Long.parseLong("ff" + colorRGBStr.substring(1), 16);
        }
        catch (NumberFormatException nfe)
        {
            // A parse failure gives yellow, so the red starting value is never returned.
            rgb = NOTES_COLOR_YELLOW;
            Log.w(TAG, "getColorIntFromRGB(), could not decode colorRGB: [" + colorRGBStr + "], nfe: " + nfe);
        }

        return rgb;
    }
    /**
     * Exact int match only; any other colour, such as one parsed from an arbitrary hex string,
     * yields unspecified.
     */
    public static ColorEnum getColorEnumFromInt(int color)
    {
        switch (color)
        {
            case NOTES_COLOR_BLUE:
            case NOTES_COLOR_BLUE_OLD:
                return ColorEnum.blue;
            case NOTES_COLOR_GREEN:
            case NOTES_COLOR_GREEN_OLD:
                return ColorEnum.green;
            case NOTES_COLOR_ORANGE:
                return ColorEnum.orange;
            case NOTES_COLOR_RED:
                return ColorEnum.red;
            case NOTES_COLOR_PURPLE:
                return ColorEnum.purple;
            case NOTES_COLOR_PINK:
            case NOTES_COLOR_PINK_OLD:
                return ColorEnum.pink;
            case NOTES_COLOR_YELLOW:
            case NOTES_COLOR_YELLOW_OLD:
                return ColorEnum.yellow;
        }

        return ColorEnum.unspecified;
    }
    /**
     * Seven choices in a fixed order, each with a lower-case name that matches a ColorEnum and a
     * capitalised title; individual_blue and unspecified are not offered.
     */
    public static ArrayList<ColorInfo> createColorInfoListForProfile()
    {
        ArrayList<ColorInfo> colorInfoList = new ArrayList<>();

        colorInfoList.add(new ColorInfo("#" + Integer.toHexString(NOTES_COLOR_RED & 0xffffff),    "red",    "Red"));
        colorInfoList.add(new ColorInfo("#" + Integer.toHexString(NOTES_COLOR_PINK & 0xffffff),   "pink",   "Pink"));
        colorInfoList.add(new ColorInfo("#" + Integer.toHexString(NOTES_COLOR_BLUE & 0xffffff),   "blue",   "Blue"));
        colorInfoList.add(new ColorInfo("#" + Integer.toHexString(NOTES_COLOR_YELLOW & 0xffffff), "yellow", "Yellow"));
        colorInfoList.add(new ColorInfo("#" + Integer.toHexString(NOTES_COLOR_PURPLE & 0xffffff), "purple", "Purple"));
        colorInfoList.add(new ColorInfo("#" + Integer.toHexString(NOTES_COLOR_GREEN & 0xffffff),  "green",  "Green"));
        colorInfoList.add(new ColorInfo("#" + Integer.toHexString(NOTES_COLOR_ORANGE & 0xffffff), "orange", "Orange"));

        return colorInfoList;
    }
    /**
     * Case-insensitive check run before getColorEnumFromNameString, whose valueOf throws on
     * unknown names.
     */
    private static boolean isColorEnum(String colorEnumName)
    {
        for(ColorEnum ce : ColorEnum.values())
        {
            if(ce.name().equalsIgnoreCase(colorEnumName))
                return true;
        }

        return false;
    }
    private static ColorEnum getColorEnumFromNameString(String colorEnumName)
    {

        // Lowercased because every ColorEnum constant is lower-case, so 'Green' and 'GREEN' both
        // resolve to green.
        ColorEnum ce = ColorEnum.valueOf(colorEnumName.toLowerCase());

        return ce == null ? ColorEnum.unspecified : ce;
    }
    public ColorInfo getColorInfo()
    {
        return this.colorInfo;
    }
    /**
     * Keeps one colour in several forms at once: enum, '#' hex string and int, plus a display name
     * and title.
     */
    public static class ColorInfo
    {
        private ColorEnum colorEnum;
        private String colorRGB;
        private int colorInt;
        private String colorName = null;
        private String colorTitle = null;
        public ColorInfo()
        {
            initAsDefaultColor();
        }
        /**
         * The string is tried first as an enum name and then as '#' hex: for 'green' the hex and
         * int are derived from the enum, while for a hex string the int is parsed and the enum
         * looked up from it, possibly as unspecified.
         */
        public ColorInfo(String colorString, String colorName, String colorTitle)
        {
            boolean valuesSet = false;

            if(colorString != null && Note.isColorEnum(colorString))
            {
                this.colorEnum = Note.getColorEnumFromNameString(colorString);
                this.colorRGB  = getColorRGBFromEnum(colorEnum);
                this.colorInt  = getColorIntFromRGB(colorRGB);
                valuesSet = true;
            }
            else if(colorString != null && colorString.startsWith("#"))
            {
                // must be rgb value
                this.colorRGB  = colorString;
                this.colorInt  = getColorIntFromRGB(this.colorRGB);
                this.colorEnum = getColorEnumFromInt(this.colorInt);

                valuesSet = true;
            }
            if(valuesSet)
            {
                // A null name or title is built from the enum, so enum blue gives name blue and
                // title Blue; an empty string counts as given and is kept.
                if (colorName == null)
                    this.colorName = this.colorEnum.name();
                else
                    this.colorName = colorName;

                if (colorTitle == null)
                {
                    this.colorTitle = this.colorEnum.name();
                    this.colorTitle = this.colorTitle.substring(0, 1).toUpperCase() + this.colorTitle.substring(1);
                }
                else
                    this.colorTitle = colorTitle;
            }
            // Any other input, null or a name outside ColorEnum included, resets everything to
            // yellow and ignores the given name and title.
            if(!valuesSet)
            {
                Log.w(TAG, "setNoteColorVars(), color values not set, colorString: [" + colorString + "]");
                initAsDefaultColor();
            }
        }
        private void initAsDefaultColor()
        {
            this.colorEnum = ColorEnum.yellow;
            this.colorRGB  = "#" + Integer.toHexString(NOTES_COLOR_YELLOW & 0xffffff);
            this.colorInt  = getColorIntFromRGB(this.colorRGB);
            this.colorName = this.colorEnum.name();
            this.colorTitle = this.colorName.substring(0, 1).toUpperCase() + this.colorName.substring(1);
        }
        /**
         * Rederives every field from the enum and overwrites any custom name or title; the int
         * comes from getColorIntFromEnum rather than from parsing the hex.
         */
        public void setColorEnum(ColorEnum colorEnum)
        {
            this.colorEnum = colorEnum;
            this.colorRGB  = Note.getColorRGBFromEnum(colorEnum);
            this.colorInt  = Note.getColorIntFromEnum(colorEnum);
            this.colorName = colorEnum.name().toString();
            this.colorTitle = this.colorName.substring(0, 1).toUpperCase() + this.colorName.substring(1);
        }
        public ColorEnum getColorEnum()
        {
            return this.colorEnum;
        }
        public String getColorRGB()
        {
            return this.colorRGB;
        }
        public int getColorInt()
        {
            return this.colorInt;
        }
        public String getColorName()
        {
            return this.colorName;
        }
        public String getColorTitle()
        {
            return this.colorTitle;
        }
        /**
         * Changes only the display text; the enum, hex and int stay as they were.
         */
        public void setColorName(String colorName)
        {
            this.colorName = colorName;
        }
        public void setColorTitle(String colorTitle)
        {
            this.colorTitle = colorTitle;
        }
    }

    public static enum ColorEnum
    {
        orange, yellow, green, blue, purple, pink, red, individual_blue, unspecified
    }
    /**
     * With saveCurrentTime the date part is the present moment rather than the note's own time, so
     * two calls can give different IDs.
     */
    public String getID(boolean saveCurrentTime)
    {
        String dateStr = saveCurrentTime ? getCurrentDate() : getDate();

        // type^catcode^code^startLocation^length^color^userNoteText|date

        String escNote = escapeSpecialChars(this.note);

        return this.type + "^" + this.catcode + "^" + this.code + "^" + this.startLocation + "^" + this.length + "^" + this.colorInfo.getColorEnum().name() + "^" + escNote + "|" + dateStr;

    }
    private String escapeSpecialChars(String noteStr)
    {
        // replaceAll takes a regex, so the caret is escaped to match literally; replacing it with
        // a space keeps the note from adding fields to the ID.
        noteStr = noteStr.replaceAll("\\^", " ");
        return noteStr;
    }
    /**
     * Uses the stored time, so repeated calls on an unchanged note give the same ID; toString
     * relies on this.
     */
    public String getID()
    {
        return getID(false);
    }
    public int getDBID()
    {
        return this.id;
    }
    public int getLength()
    {
        return this.length;
    }
    public String getStartLocation()
    {
        return this.startLocation;
    }
    public int getCatcode()
    {
        return this.catcode;
    }
    public int getCode()
    {
        return this.code;
    }
    public Type getType()
    {
        return this.type;
    }
    public long getTime()
    {
        return this.time;
    }
    public void setTitle(String title)
    {
        this.title = title;
    }
    public String getTitle()
    {
        return this.title;
    }
    public String getScreenName()
    {
        return this.screenName;
    }
    /**
     * UTC with the same pattern that toNote parses, so a time written here reads back to the same
     * second, and the milliseconds are dropped.
     */
    public String getDate()
    {
        Date date = new Date(this.time);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(date);
    }
    public String getCurrentDate()
    {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(date);
    }
    public String getNote()
    {
        return this.note;
    }
    public void setNote(String note)
    {
        this.note = note;
    }
    public void setType(Type type)
    {
        this.type = type;
    }
    public void setCatcode(int catcode)
    {
        this.catcode = catcode;
    }
    public void setCode(int code)
    {
        this.code = code;
    }
    public void setLength(int length)
    {
        this.length = length;
    }
    public void setStartLocation(String startLocation)
    {
        this.startLocation = startLocation;
    }
    public void setDBId(int notesId)
    {
        this.id = notesId;
    }
    /**
     * Only PBN notes are read-only; every other type is editable.
     */
    public boolean isEditable()
    {
        return this.type != Type.PBN;
    }
    /**
     * Holds just id, startLocation, length, note and the hex colour; a JSONException from put is
     * logged and the partly filled object is still returned.
     */
    public JSONObject toJSON()
    {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("id",            this.id);
            jsonObj.put("startLocation", this.startLocation);
            jsonObj.put("length",        this.length);
            jsonObj.put("note",          this.note);
            jsonObj.put("color",         this.colorInfo.getColorRGB());

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
        return jsonObj;
    }

    /**
     * Case-sensitive prefix check.
     */
    public static boolean isNoteUrl(String url)
    {
        return url.startsWith(URL_PREFIX);
    }
    @Override
    public int describeContents()
    {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // same order as read in Note(Parcel)
        dest.writeInt(this.id);
        dest.writeInt(this.catcode);
        dest.writeInt(this.code);
        dest.writeInt(this.length);
        dest.writeString(this.startLocation);
        dest.writeString(this.note);
        dest.writeString(this.title);
        dest.writeString(this.screenName);
        // Type goes out by name and the colour as its three ColorInfo strings, so reading rebuilds
        // ColorInfo through its parsing constructor instead of copying the enum.
        dest.writeString(this.type.name());
        dest.writeLong(this.time);
        dest.writeString(this.colorInfo.getColorRGB());
        dest.writeString(this.colorInfo.getColorName());
        dest.writeString(this.colorInfo.getColorTitle());
    }

    /**
     * A catcode equal to MedlineCitationActivity.CATCODE builds a citation record from code and
     * title; any other catcode looks up the category and record type for code and builds a content
     * record from them.
     */
    public FavMedRecord toFavMedRec(Context context) {
        FavMedRecord favMedRec = null;
        if(this.catcode == MedlineCitationActivity.CATCODE)
        {
            Citation citation = new Citation(this.code, this.title);
            favMedRec = new FavMedRecord(context, citation);
        }
        else
        {
            CategoriesDB categoriesDB = CategoriesDB.getCategoriesDB(context);
            RecordUrl rUrl = new RecordUrl(this.code, 0);
            Record.RecordType recType = Record.getRecordType(context, this.code, 0);
            ContentCategory contentCategory = categoriesDB.getCategory(context, this.catcode);

            Record record = Record.createRecord(recType, rUrl, contentCategory, null, 0);

            favMedRec = new FavMedRecord(context, record);
        }

        return favMedRec;
    }
    @Override
    public String toString()
    {
        return this.getID();
    }
    /**
     * Required keys are read with getString or getInt and throw JSONException when missing;
     * screenName, colorName and colorTitle use optString, which gives an empty string when absent,
     * and ColorInfo keeps that empty text instead of deriving it. The title is always empty.
     */
    public static Note toNote(JSONObject jsonObject) throws JSONException, ParseException
    {
        Note note = null;
        SimpleDateFormat timeformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        timeformat.setTimeZone(TimeZone.getTimeZone("UTC"));

        String typeStr = jsonObject.getString("type");
        int code = jsonObject.getInt("code");
        int catcode = jsonObject.getInt("catcode");
        String startLocation = jsonObject.getString("startLocation");
        int length = jsonObject.getInt("length");
        String highlightColor = jsonObject.getString("highlightColor");
        String dateStr = jsonObject.getString("date");
        String noteString = jsonObject.getString("note");
        long timeMs = 0;

        // convert dateStr to time in ms
        try {
            // An unparseable date is caught here and leaves the time at 0.
            timeMs = timeformat.parse( dateStr ).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String title = "";
        String screenName  = jsonObject.optString("screenName");
        String colorName   = jsonObject.optString("colorName");

        String colorTitle = jsonObject.optString("colorTitle");

        // An unknown type name is swallowed, and the method then returns null instead of throwing.
        Type type = null;
        try {
            type = Type.valueOf(typeStr);
        } catch (Exception e) {}

        if(type != null)
            note = new Note(type, catcode, code, length, startLocation, highlightColor, colorName, colorTitle,timeMs, noteString, title, screenName);

        return note;
    }
    private static long dateToTime(String date) throws ParseException
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
        return (dateFormat.parse(date)).getTime();
    }

    /**
     * Compares the other note against this one, reversing the usual order: with this at 1000 ms
     * and the other at 2000 ms the result is positive, so a sort puts newer notes first.
     */
    public int compareDateTo(Note note)
    {
        java.sql.Date dateA = new java.sql.Date(this.getTime());
        java.sql.Date dateB = new java.sql.Date(note.getTime());

        return dateB.compareTo(dateA);
    }

    /**
     * Lets Android recreate notes and note arrays from a Parcel through the Parcel constructor.
     */
    public final static Parcelable.Creator<Note> CREATOR = new Parcelable.Creator<Note>()
    {
        // inner class implementing the Parcelable.Creator interface
        @SuppressWarnings({"unchecked", "rawtypes"})
        public Note createFromParcel(Parcel noteParcel)
        {
            return new Note(noteParcel);
        } // end createFromParcel

        public Note[] newArray(int size)
        {
            return new Note[size];
        } // end newArray
    }; // end CREATOR

    /**
     * Reads in exactly the order writeToParcel writes; Type.valueOf throws on a name it does not
     * know.
     */
    public Note(Parcel parcel)
    {
        super();
        this.id = parcel.readInt();
        this.catcode = parcel.readInt();
        this.code = parcel.readInt();
        this.length = parcel.readInt();
        this.startLocation = parcel.readString();
        this.note = parcel.readString();
        this.title = parcel.readString();
        this.screenName = parcel.readString();
        this.type = Type.valueOf(parcel.readString());
        this.time = parcel.readLong();

        // Java evaluates arguments left to right, so the three strings arrive as hex, name and
        // title, matching the write order.
        this.colorInfo = new ColorInfo(parcel.readString(), parcel.readString(), parcel.readString());

    }


}
