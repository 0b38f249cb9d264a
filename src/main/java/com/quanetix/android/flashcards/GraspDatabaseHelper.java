/*
 * Keeps the app's flashcard data in one SQLite file: decks, their cards, each card's question,
 * answer and note content blobs, per-deck cardbox entries (a compartment and position for each
 * card), course and category lookup tables, a sort-order setting and the last sync time.
 * getInstance hands out one shared helper. Each method opens the database itself, wraps its writes
 * in a transaction and turns rows into model objects. Deck reads chain into getFlashcardsForDeck,
 * which chains into getFlashcardData, so one deck load costs one deck query, one card query and
 * three content queries per card. addOrUpdateDeck writes a deck, its cards and the cardbox pruning
 * in one outer transaction that the inner write methods nest into, and most failures are caught
 * and logged, leaving the method's default result.
 */
package com.quanetix.android.flashcards;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.flashcards.Models.CardboxEntry;
import com.quanetix.android.flashcards.Models.CardboxModel;
import com.quanetix.android.flashcards.Models.Deck;
import com.quanetix.android.flashcards.Models.FlashCard;
import com.quanetix.android.flashcards.Models.FlashcardData;
import com.quanetix.android.flashcards.Models.GraspCourse;
import com.quanetix.android.model.GraspDecksModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// this class is used as a helper to store all information in the database and to retrieve it to make it accessible for every activity
public class GraspDatabaseHelper extends SQLiteOpenHelper {

    /**
     * The one shared helper built by getInstance; it is null until the first call and again after
     * resetInstance.
     */
    private static GraspDatabaseHelper sInstance;

    /**
     * Clears the singleton instance.
     */
    public static void resetInstance() {
        // Only drops the reference and does not close anything; the next getInstance call builds a
        // fresh helper over the same file, while callers that still hold the previous object keep
        // their reference to it.
        sInstance = null;
    }

    // Database Name
    private static final String DATABASE_NAME = "grasp_db";

    // Database Version
    private static final int DATABASE_VERSION = 28;

    // Table Names
    private static final String TABLE_DECKS = "decks";
    /**
     * Every CREATE, DROP and query below is built from these constants, so renaming one changes
     * the physical table name; an installed database keeps the old tables until onUpgrade runs,
     * which needs DATABASE_VERSION raised.
     */
    private static final String TABLE_FLASHCARDS = "flashcards";
    private static final String TABLE_FLASHCARDS_DATA = "flashcards_data";
    private static final String TABLE_CARDBOX = "cardboxes";
    private static final String TABLE_SORT = "sort_order";
    private static final String TABLE_GRASP_CATEGORIES = "grasp_content_categories";
    private static final String TABLE_GRASP_COURSES = "grasp_courses";

    // User Table Columns - decks
    private static final String KEY_DECK_ID = "id";
    /**
     * The deck id column above uses the text "id", as do the flashcard, flashcard data and course
     * id columns, which is why queries that join decks with courses qualify it as decks.id in a
     * WHERE clause.
     */
    private static final String KEY_DECK_KEY = "deck_key";
    private static final String KEY_DECK_NAME = "name";
    private static final String KEY_DECK_DESCRIPTION = "description";
    private static final String KEY_DECK_NUM_COMPARTMENTS = "num_compartments";
    private static final String KEY_DECK_DATE = "date";
    private static final String KEY_DECK_TIME = "time";
    private static final String KEY_DECK_CREATED = "created";
    private static final String KEY_DECK_CREATOR = "deck_creator";
    private static final String KEY_DECK_PUBLIC = "public_deck";
    private static final String KEY_DECK_LIKES = "likes";
    private static final String KEY_DECK_SUBS = "subs";
    private static final String KEY_DECK_ACTIVE_USER_LIKES = "user_likes";
    private static final String KEY_DECK_COURSE_ID = "course_id";

    // flashcards
    private static final String KEY_FLASHCARD_ID = "id";
    /**
     * Links a card to its deck; the card id alone is the primary key, so the same card id cannot
     * be stored for two decks at once.
     */
    private static final String KEY_FLASHCARD_DECK_ID = "deck_id";
    private static final String KEY_FLASHCARD_TITLE = "title";
    private static final String KEY_FLASHCARD_CATCODE = "catcode";
    private static final String KEY_FLASHCARD_QUESTION = "question";
    private static final String KEY_FLASHCARD_ANSWER = "answer";
    private static final String KEY_FLASHCARD_NOTE = "note";

    // flashcards_data
    private static final String KEY_FLASHCARD_DATA_ID = "id";
    /**
     * Points back to the owning card; removeFlashcard and removeDeck delete content rows by this
     * column, while reads fetch a content row by its own id, taken from the card's question,
     * answer or note column.
     */
    private static final String KEY_FLASHCARD_DATA_FLASHCARD_ID = "flashcard_id";
    private static final String KEY_FLASHCARD_DATA_TYPE = "type";
    private static final String KEY_FLASHCARD_DATA_DATA = "data";

    // cardboxes
    private static final String KEY_CARDBOX_COMPARTMENT = "compartment";
    /**
     * Order inside a compartment; getCardBoxInfo reports its minimum and maximum per compartment
     * and getCardboxEntryByPosition finds an entry by compartment plus position.
     */
    private static final String KEY_CARDBOX_POSITION = "position";
    private static final String KEY_CARDBOX_DECK_ID = "deck_id";
    private static final String KEY_CARDBOX_FLASHCARD_ID = "flashcard_id";

    // sort order
    private static final String KEY_SORT_ORDER = "sortorder";

    // grasp courses
    private static final String KEY_COURSE_ID = "id";
    private static final String KEY_COURSE_NAME = "course_name";
    /**
     * getGraspCourses orders courses by this value first and by id second, so equal values fall
     * back to id order.
     */
    private static final String KEY_COURSE_SORT_ORDER = "sort_order";

    // grasp content categories
    private static final String KEY_CATEGORY_CATCODE = "catcode";


    /**
     * Holds at most one row once setLastSync has run, because that method clears the table before
     * inserting.
     */
    private static final String TABLE_LAST_SYNC_TIME = "LASTSYNC_TABLE";
    private static final String KEY_LAST_SYNC = "time";
    public static final String  FLASHCARDS_ORDER = "flashcards-order";
    /**
     * Same text as the literal "GRASP_NEW" tag passed to most log calls, so their output can be
     * filtered under one tag; the log call in getCurSortOrder uses a different tag.
     */
    private static final String TAG = "GRASP_NEW";

    /**
     * synchronized so that two threads making the first call at the same moment still build only
     * one helper; resetInstance does not take the same lock.
     */
    public static synchronized GraspDatabaseHelper getInstance(Context context) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (sInstance == null) {
            sInstance = new GraspDatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * The application context received from getInstance; it is used only to reach
     * CardBox.getInstance when deck progress is loaded.
     */
    private Context context;
    /**
     * Constructor should be private to prevent direct instantiation.
     * make call to static method "getInstance()" instead.
     */
    private GraspDatabaseHelper(Context context) {
        // No separator is inserted between the value from UBActivity.getDataDir and the file name,
        // so that prefix alone decides the folder of the database file. SQLiteOpenHelper opens or
        // creates the file lazily, on the first getReadableDatabase or getWritableDatabase call,
        // not here.
        super(context,  UBActivity.getDataDir(context) + DATABASE_NAME , null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // Keeps the default configuration; the schema declares no foreign keys, so nothing ties
        // cards, content rows and cardbox rows to their deck, and the delete methods remove
        // related rows themselves.
        super.onConfigure(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // In SQLite, declared types such as INT(11), VARCHAR(100) and BOOLEAN only set column
        // affinity and lengths are not enforced; created and course_id are NOT NULL, so a deck
        // insert without either value fails and raises an exception.
        String CREATE_DECK_TABLE = "CREATE TABLE " + TABLE_DECKS +
                "(" +
                KEY_DECK_ID + " INT(11) PRIMARY KEY," +
                KEY_DECK_KEY + " VARCHAR(11)," +
                KEY_DECK_NAME + " VARCHAR(100)," +
                KEY_DECK_DESCRIPTION + " TEXT," +
                KEY_DECK_NUM_COMPARTMENTS + " INT(11)," +
                KEY_DECK_DATE + " DATE," +
                KEY_DECK_TIME + " INTEGER," +
                KEY_DECK_CREATOR + " VARCHAR(32)," +
                KEY_DECK_CREATED + " BOOLEAN NOT NULL," +
                KEY_DECK_SUBS + " INTEGER," +
                KEY_DECK_LIKES + " INTEGER," +
                KEY_DECK_PUBLIC + " BOOLEAN," +
                KEY_DECK_ACTIVE_USER_LIKES + " BOOLEAN," +
                KEY_DECK_COURSE_ID + " INT(11) NOT NULL" +
                ")";

        // flashcards table
        String CREATE_FLASHCARDS_TABLE = "CREATE TABLE " + TABLE_FLASHCARDS +
                "(" +
                KEY_FLASHCARD_ID + " INT(11) NOT NULL PRIMARY KEY," +
                KEY_FLASHCARD_DECK_ID + " INT(11)," +
                KEY_FLASHCARD_TITLE + " VARCHAR(100)," +
                KEY_FLASHCARD_CATCODE + " INT(11)," +
                KEY_FLASHCARD_QUESTION + " INT(11)," +
                KEY_FLASHCARD_ANSWER + " INT(11)," +
                KEY_FLASHCARD_NOTE + " INT(11)" +
                ")";

        // flashcards data table
        String CREATE_FLASHCARDS_DATA_TABLE = "CREATE TABLE " + TABLE_FLASHCARDS_DATA +
                "(" +
                KEY_FLASHCARD_DATA_ID + " INT(11) PRIMARY KEY," +
                KEY_FLASHCARD_DATA_FLASHCARD_ID + " INT(11)," +
                KEY_FLASHCARD_DATA_TYPE + " VARCHAR(100)," +
                KEY_FLASHCARD_DATA_DATA + " blob" +
                ")";

        // cardboxes table
        String CREATE_CARDBOX_TABLE = "CREATE TABLE " + TABLE_CARDBOX + "(" +
                KEY_CARDBOX_DECK_ID + " INT(11)," +
                KEY_CARDBOX_FLASHCARD_ID + " INT(11)," +
                KEY_CARDBOX_COMPARTMENT + " INT(11)," +
                KEY_CARDBOX_POSITION + " INT(11), " +
                "PRIMARY KEY (" + KEY_CARDBOX_DECK_ID + ", " + KEY_CARDBOX_FLASHCARD_ID + ")" +
                ")";

        // sort order table
        String CREATE_CARDBOX_SORTORDER_TABLE = "CREATE TABLE " + TABLE_SORT + "(" +
                KEY_SORT_ORDER + " INT(11)" +
                ")";

        // grasp content categories table
        String CREATE_GRASP_CATEGORIES_TABLE = "CREATE TABLE " + TABLE_GRASP_CATEGORIES + "(" +
                KEY_CATEGORY_CATCODE + " INT(11) PRIMARY KEY" +
                ")";

        // grasp courses table
        String CREATE_GRASP_COURSES_TABLE = "CREATE TABLE " + TABLE_GRASP_COURSES + "(" +
                KEY_COURSE_ID + " INT(11) PRIMARY KEY, " +
                KEY_COURSE_NAME + " VARCHAR(255) NOT NULL UNIQUE, " +
                KEY_COURSE_SORT_ORDER + " INT(11) NOT NULL DEFAULT 0" +
                ")";

        // LONG is not one of SQLite's recognised type words, so the column gets NUMERIC affinity,
        // which still stores whole millisecond counts as integers.
        String CREATE_LASTSYNC_TABLE = "CREATE TABLE " + TABLE_LAST_SYNC_TIME +
                "(" +
                KEY_LAST_SYNC + " LONG" + ")";


        // SQLiteOpenHelper calls onCreate inside its own transaction when the file is new, so a
        // failure in any statement here leaves no half-built schema behind.
        db.execSQL(CREATE_DECK_TABLE);
        db.execSQL(CREATE_FLASHCARDS_TABLE);
        db.execSQL(CREATE_FLASHCARDS_DATA_TABLE);
        db.execSQL(CREATE_CARDBOX_TABLE);
        db.execSQL(CREATE_CARDBOX_SORTORDER_TABLE);
        db.execSQL(CREATE_GRASP_CATEGORIES_TABLE);
        db.execSQL(CREATE_GRASP_COURSES_TABLE);
        db.execSQL(CREATE_LASTSYNC_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops every table, including cardbox progress, courses, categories,
        // the sort order and the sync time, and rebuilds an empty schema; no rows are carried
        // over. Example: an install stored at version 27 opened with version 28 starts with all
        // eight tables empty.
        if (oldVersion != newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_DECKS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_FLASHCARDS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_FLASHCARDS_DATA);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CARDBOX);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_SORT);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_GRASP_CATEGORIES);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_GRASP_COURSES);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_LAST_SYNC_TIME);
            // Rebuilds the tables within the same upgrade transaction, so the helper sees the new
            // schema as soon as the open finishes.
            onCreate(db);
        }
    }

    /**
     * Inserts one course row. CONFLICT_IGNORE skips a row whose id or name already exists, since
     * id is the primary key and course_name is UNIQUE, so re-adding course 3 with a new sort order
     * keeps the old sort order; clearGraspCourses has to run first to replace courses.
     */
    public void addGraspCourse (int id, String name, int sortOrder) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_COURSE_ID, id);
            values.put(KEY_COURSE_NAME, name);
            values.put(KEY_COURSE_SORT_ORDER, sortOrder);

            // insert row, ignoring conflicts
            db.insertWithOnConflict(TABLE_GRASP_COURSES, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("GRASP_NEW", "Error while trying to add grasp course", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes every course row. Decks keep their course_id, and through the LEFT JOIN in the deck
     * queries their course name then reads as an empty string until the courses are added again.
     */
    public void clearGraspCourses () {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            db.delete(TABLE_GRASP_COURSES, null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("GRASP_NEW", "Error while trying to delete grasp courses");
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The catcode is the primary key and conflicts are ignored, so adding category 17 twice stores
     * a single row and the second call changes nothing.
     */
    public void addGraspCategory (int catcode) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_CATEGORY_CATCODE, catcode);

            // insert row
            db.insertWithOnConflict(TABLE_GRASP_CATEGORIES, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("GRASP_NEW", "Error while trying to add grasp category", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Empties the category table, so isGraspCategory returns false for every code until categories
     * are added again.
     */
    public void clearGraspCategories () {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            db.delete(TABLE_GRASP_CATEGORIES, null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("GRASP_NEW", "Error while trying to delete grasp categories");
        } finally {
            db.endTransaction();
        }
    }

    /**
     * True when at least one row has this catcode; the int is bound as text, so 17 is passed as
     * "17". There is no catch block, so a query error reaches the caller, though the finally block
     * still closes the cursor.
     */
    public boolean isGraspCategory (int catcode) {
        String GRASP_CATEGORIES_SELECT_QUERY =
                String.format("SELECT * FROM %s WHERE %s = ?",
                        TABLE_GRASP_CATEGORIES, KEY_CATEGORY_CATCODE);

        Cursor cursor = null;
        boolean exists = false;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery(GRASP_CATEGORIES_SELECT_QUERY, new String[]{catcode + ""});

            if (cursor.moveToFirst()) {
                exists = true;
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return exists;
    }

    /**
     * The stored version of the deck is read before the transaction begins, so it still holds the
     * old card set. Every call shares one SQLiteDatabase, so the transactions begun inside
     * removeFlashcard, addOrUpdateFlashcard, removeCardboxCard and
     * moveCardboxPositionsToLastIfGreater nest into this one. If any of them ends without success,
     * or an exception reaches the catch below, the whole deck write is rolled back when this
     * method's endTransaction runs.
     */
    public void addOrUpdateDeck (Deck deck) {
        SQLiteDatabase db = getWritableDatabase();
        Deck deckOfDatabase = getDeck(deck.getId());

        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_DECK_ID, deck.getId());
            values.put(KEY_DECK_KEY, deck.getDeckKey());
            values.put(KEY_DECK_NAME, deck.getName());
            values.put(KEY_DECK_DESCRIPTION, deck.getDescription());
            values.put(KEY_DECK_NUM_COMPARTMENTS, deck.getNumCompartments());
            // The date is stored as its toString text and the deck queries read it back as that
            // string; a null date throws here, which aborts and rolls back the deck write.
            values.put(KEY_DECK_DATE, deck.getDate().toString());
            values.put(KEY_DECK_TIME, deck.getTime());
            values.put(KEY_DECK_CREATOR, deck.getCreator());
            // ContentValues stores a Boolean as 1 or 0, and the deck readers turn it back by
            // comparing the column with 1.
            values.put(KEY_DECK_CREATED, deck.getCreatedByMe());
            values.put(KEY_DECK_LIKES, deck.getLikes());
            values.put(KEY_DECK_SUBS, deck.getSubs());
            values.put(KEY_DECK_PUBLIC, deck.isPublicDeck());
            values.put(KEY_DECK_ACTIVE_USER_LIKES, deck.doesUserLike());
            // The update below matches on the deck id only; zero updated rows means the deck is
            // new and insertOrThrow adds it, and a failing insert throws into the catch, which
            // rolls the whole write back.
            values.put(KEY_DECK_COURSE_ID, deck.getCourseId());

            // update if the id is already existing if not create it
            int rows = db.update(TABLE_DECKS, values, KEY_DECK_ID  + "= ?", new String[]{Integer.toString(deck.getId())});
            // Check if update succeeded
            if (rows != 1) {
                // insert row
                db.insertOrThrow(TABLE_DECKS, null, values);
            }

            // if its not null check to remove flashcard that might not be in this version of the deck anymore
            if (deckOfDatabase != null) {

                // remove not needed flashcards (deck update)
                List<FlashCard> removedFlashcards = new ArrayList<>(deckOfDatabase.getFlashCards().values());
                // Cards present in the stored deck but absent from the incoming one are deleted
                // with their content rows. Matching uses FlashCard equality through removeAll.
                // Example: stored cards 1, 2, 3 and incoming cards 1, 3 leave card 2 in the list,
                // so only card 2 is removed.
                removedFlashcards.removeAll(deck.getFlashCards().values());
                for (FlashCard flashCard : removedFlashcards) {
                    removeFlashcard(flashCard);
                }
            }

            // create / update all flashcards in database
            for (FlashCard flashCard : deck.getFlashCards().values()) {
                // Each incoming card and its content rows go through update-or-insert, so cards
                // that already exist are overwritten in place rather than duplicated.
                addOrUpdateFlashcard(flashCard);
            }

            // remove cardbox entries that have an id of a not existing flashcard anymore
            List<Integer> removeCards = getCardbox(deck.getId()).getCardIds();
            // The cardbox is read inside the transaction, after the card changes, and entries
            // whose card id is not among the incoming keys are deleted. Example: cardbox ids 1, 2,
            // 5 and deck keys 1, 3 remove the entries for 2 and 5; card 3 gets no cardbox entry
            // here.
            removeCards.removeAll(new ArrayList<>(deck.getFlashCards().keySet()));
            for (int flaschcardId : removeCards) {
                removeCardboxCard(deck.getId(), flaschcardId);
            }

            // Compartment indexes are 0-based, so a deck with 4 compartments has last index 3 and
            // entries still in compartment 4 or above are moved into 3. With 0 compartments the
            // limit is -1, so every entry of the deck gets compartment -1.
            moveCardboxPositionsToLastIfGreater(deck.getId(), deck.getNumCompartments() - 1);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("GRASP_NEW", "Error while trying to add or update deck", e);
        } finally {
            db.endTransaction();
        }
    }


    /**
     * Update-or-insert keyed by the deck id and flashcard id pair, which is the table's primary
     * key. An existing pair has its compartment and position overwritten, a new pair is inserted,
     * and when called inside another transaction this one nests into it.
     */
    public void addOrUpdateCardboxEntry (CardboxEntry cardboxEntry) {
        // Create and / or open the database for writing
        SQLiteDatabase db = getWritableDatabase();

        // It's a good idea to wrap our insert in a transaction. This helps with performance and ensures
        // consistency of the database.
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_CARDBOX_DECK_ID, cardboxEntry.getDeckId());
            values.put(KEY_CARDBOX_FLASHCARD_ID, cardboxEntry.getFlashcardId());
            values.put(KEY_CARDBOX_COMPARTMENT, cardboxEntry.getCompartment());
            values.put(KEY_CARDBOX_POSITION, cardboxEntry.getPosition());

            // update if the id is already existing if not create it
            int rows = db.update(TABLE_CARDBOX, values,
                    KEY_CARDBOX_DECK_ID + "= ? AND " + KEY_CARDBOX_FLASHCARD_ID + " = ?",
                    new String[]{Integer.toString(cardboxEntry.getDeckId()), Integer.toString(cardboxEntry.getFlashcardId())});
            // Check if update succeeded
            if (rows != 1) {
                // insert row
                db.insertOrThrow(TABLE_CARDBOX, null, values);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("GRASP_NEW", "Error while trying to add or update cardbox entry", e);
        } finally {
            db.endTransaction();
        }
    }

    // add the position of the last used sort order
    public void addSortOrder(int position) {
        // Create and / or open the database for writing
        SQLiteDatabase db = getWritableDatabase();

        // It's a good idea to wrap our insert in a transaction. This helps with performance and ensures
        // consistency of the database.
        db.beginTransaction();
        // Always inserts a new row, whereas storeCurSortOrder overwrites; getCurSortOrder reads
        // whichever row its unordered query returns first.
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_SORT_ORDER, position);

            // insert
            db.insertOrThrow(TABLE_SORT, null, values);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("GRASP_NEW", "Error while trying to add or update cardbox entry", e);
        } finally {
            db.endTransaction();
        }
    }

    // return all decks where we are the creator
    public List<Deck> getCreatedDecks () {
        // Decks are read into memory first, and cards and progress are attached only after the
        // cursor is closed, so only one cursor is open at a time.
        List<Deck> decks = new ArrayList<>();

        // The LEFT JOIN keeps decks whose course id has no course row, and IFNULL turns the
        // missing name into an empty string; a deck with course_id 9 and no course 9 is still
        // listed, with course name "". Only decks.* and course_name are selected, so the column
        // name id resolves to the deck id.
        String deck_SELECT_QUERY = String.format("SELECT decks.*, IFNULL(courses.course_name, '') course_name FROM %s decks"
                        + " LEFT JOIN " + TABLE_GRASP_COURSES + " courses"
                        + " ON decks." + KEY_DECK_COURSE_ID + " = courses." + KEY_COURSE_ID
                        + "  WHERE " + KEY_DECK_CREATED + " = ?",
                TABLE_DECKS);

        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            // The created column holds 1 for true, so binding "1" selects the decks marked as
            // created by the user; the column's affinity compares the text argument as a number.
            cursor = db.rawQuery(deck_SELECT_QUERY, new String[]{"1"});

            if (cursor.moveToFirst()) {
                do {
                    // getColumnIndex returns -1 for an unknown name and reading index -1 throws;
                    // the catch then logs it, and decks read before the failing row stay in the
                    // returned list.
                    int deckId = cursor.getInt(cursor.getColumnIndex(KEY_DECK_ID));
                    String deckKey = cursor.getString(cursor.getColumnIndex(KEY_DECK_KEY));
                    String deckName = cursor.getString(cursor.getColumnIndex(KEY_DECK_NAME));
                    String deckDescription = cursor.getString(cursor.getColumnIndex(KEY_DECK_DESCRIPTION));
                    int deckCompartmets = cursor.getInt(cursor.getColumnIndex(KEY_DECK_NUM_COMPARTMENTS));
                    String deckDate = cursor.getString(cursor.getColumnIndex(KEY_DECK_DATE));
                    long deckTime = cursor.getLong(cursor.getColumnIndex(KEY_DECK_TIME));
                    String deckCreator = cursor.getString(cursor.getColumnIndex(KEY_DECK_CREATOR));
                    boolean deckCreated = cursor.getInt(cursor.getColumnIndex(KEY_DECK_CREATED)) == 1;
                    int deckSubs = cursor.getInt(cursor.getColumnIndex(KEY_DECK_SUBS));
                    int deckLikes = cursor.getInt(cursor.getColumnIndex(KEY_DECK_LIKES));
                    boolean deckPublic = cursor.getInt(cursor.getColumnIndex(KEY_DECK_PUBLIC)) == 1;
                    boolean deckActiveUserLikes = cursor.getInt(cursor.getColumnIndex(KEY_DECK_ACTIVE_USER_LIKES)) == 1;
                    int deckCourseId = cursor.getInt(cursor.getColumnIndex(KEY_DECK_COURSE_ID));
                    String deckCourse = cursor.getString(cursor.getColumnIndex(KEY_COURSE_NAME));

                    Deck deck = new Deck(deckId, deckKey, deckName, deckDescription, deckCompartmets, deckDate, deckTime, deckCreator, deckCreated, deckSubs, deckLikes, deckPublic, deckActiveUserLikes, deckCourseId, deckCourse);
                    decks.add(deck);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d("GRASP_NEW", "Error while trying to get decks from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // loop through all decks and add the additional entries
        for (Deck deck : decks) {
            // load the progress of this deck
            deck.setProgress(CardBox.getInstance(context).getProgress(deck));
            // Progress is set before the cards here, so CardBox.getProgress receives the deck
            // before setFlashCards runs; getDeck attaches the cards first and progress second.
            deck.setFlashCards(getFlashcardsForDeck(deck.getId()));
        }
        return decks;
    }

    /**
     * Reads like getCreatedDecks but without the created filter, so every stored deck comes back
     * with progress and cards; each deck adds its own card and content queries.
     */
    public List<Deck> getAllDecks() {
        List<Deck> decks = new ArrayList<>();

        String deck_SELECT_QUERY = String.format("SELECT decks.*, IFNULL(courses.course_name, '') course_name FROM %s decks"
                        + " LEFT JOIN " + TABLE_GRASP_COURSES + " courses"
                        + " ON decks." + KEY_DECK_COURSE_ID + " = courses." + KEY_COURSE_ID,
                TABLE_DECKS);

        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            // The query has no placeholder, so no selection arguments are passed.
            cursor = db.rawQuery(deck_SELECT_QUERY, null);

            if (cursor.moveToFirst()) {
                do {
                    int deckId = cursor.getInt(cursor.getColumnIndex(KEY_DECK_ID));
                    String deckKey = cursor.getString(cursor.getColumnIndex(KEY_DECK_KEY));
                    String deckName = cursor.getString(cursor.getColumnIndex(KEY_DECK_NAME));
                    String deckDescription = cursor.getString(cursor.getColumnIndex(KEY_DECK_DESCRIPTION));
                    int deckCompartmets = cursor.getInt(cursor.getColumnIndex(KEY_DECK_NUM_COMPARTMENTS));
                    String deckDate = cursor.getString(cursor.getColumnIndex(KEY_DECK_DATE));
                    long deckTime = cursor.getLong(cursor.getColumnIndex(KEY_DECK_TIME));
                    String deckCreator = cursor.getString(cursor.getColumnIndex(KEY_DECK_CREATOR));
                    boolean deckCreated = cursor.getInt(cursor.getColumnIndex(KEY_DECK_CREATED)) == 1;
                    int deckSubs = cursor.getInt(cursor.getColumnIndex(KEY_DECK_SUBS));
                    int deckLikes = cursor.getInt(cursor.getColumnIndex(KEY_DECK_LIKES));
                    boolean deckPublic = cursor.getInt(cursor.getColumnIndex(KEY_DECK_PUBLIC)) == 1;
                    boolean deckActiveUserLikes = cursor.getInt(cursor.getColumnIndex(KEY_DECK_ACTIVE_USER_LIKES)) == 1;
                    int deckCourseId = cursor.getInt(cursor.getColumnIndex(KEY_DECK_COURSE_ID));
                    String deckCourse = cursor.getString(cursor.getColumnIndex(KEY_COURSE_NAME));

                    Deck deck = new Deck(deckId, deckKey, deckName, deckDescription, deckCompartmets, deckDate, deckTime, deckCreator, deckCreated, deckSubs, deckLikes, deckPublic, deckActiveUserLikes, deckCourseId, deckCourse);
                    decks.add(deck);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d("GRASP_NEW", "Error while trying to get decks from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // loop through all decks and add the additional entries
        for (Deck deck : decks) {
            // load the progress of this deck
            deck.setProgress(CardBox.getInstance(context).getProgress(deck));
            deck.setFlashCards(getFlashcardsForDeck(deck.getId()));
        }
        return decks;
    }

    /**
     * Reads only the id column, without the course join or card loading, which makes it the light
     * way to learn which decks exist; an empty table gives an empty list.
     */
    public List<Integer> getAllDecksIds() {
        List<Integer> deckIds = new ArrayList<>();

        String deck_SELECT_QUERY =
                String.format("SELECT %s FROM %s",
                        KEY_DECK_ID, TABLE_DECKS);

        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery(deck_SELECT_QUERY, null);

            if (cursor.moveToFirst()) {
                do {
                    int deckId = cursor.getInt(cursor.getColumnIndex(KEY_DECK_ID));
                    deckIds.add(deckId);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d("GRASP_NEW", "Error while trying to get decks from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return deckIds;
    }

    // get a stored deck by its deck key
    public Deck getDeck (String deckKey) {
        // deck_key carries no UNIQUE constraint in the schema, so if two rows share a key only the
        // first row the query returns is used; no match returns null.
        Deck deck = null;

        String deck_SELECT_QUERY = String.format("SELECT decks.*, IFNULL(courses.course_name, '') course_name FROM %s decks"
                        + " LEFT JOIN " + TABLE_GRASP_COURSES + " courses"
                        + " ON decks." + KEY_DECK_COURSE_ID + " = courses." + KEY_COURSE_ID
                        + "  WHERE " + KEY_DECK_KEY + " = ?",
                TABLE_DECKS);

        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery(deck_SELECT_QUERY, new String[]{deckKey});

            if (cursor.moveToFirst()) {
                int deckId = cursor.getInt(cursor.getColumnIndex(KEY_DECK_ID));
                String deckKeyString = cursor.getString(cursor.getColumnIndex(KEY_DECK_KEY));
                String deckName = cursor.getString(cursor.getColumnIndex(KEY_DECK_NAME));
                String deckDescription = cursor.getString(cursor.getColumnIndex(KEY_DECK_DESCRIPTION));
                int deckCompartmets = cursor.getInt(cursor.getColumnIndex(KEY_DECK_NUM_COMPARTMENTS));
                String deckDate = cursor.getString(cursor.getColumnIndex(KEY_DECK_DATE));
                long deckTime = cursor.getLong(cursor.getColumnIndex(KEY_DECK_TIME));
                String deckCreator = cursor.getString(cursor.getColumnIndex(KEY_DECK_CREATOR));
                boolean deckCreated = cursor.getInt(cursor.getColumnIndex(KEY_DECK_CREATED)) == 1;
                int deckSubs = cursor.getInt(cursor.getColumnIndex(KEY_DECK_SUBS));
                int deckLikes = cursor.getInt(cursor.getColumnIndex(KEY_DECK_LIKES));
                boolean deckPublic = cursor.getInt(cursor.getColumnIndex(KEY_DECK_PUBLIC)) == 1;
                boolean deckActiveUserLikes = cursor.getInt(cursor.getColumnIndex(KEY_DECK_ACTIVE_USER_LIKES)) == 1;
                int deckCourseId = cursor.getInt(cursor.getColumnIndex(KEY_DECK_COURSE_ID));
                String deckCourse = cursor.getString(cursor.getColumnIndex(KEY_COURSE_NAME));

                deck = new Deck(deckId, deckKeyString, deckName, deckDescription, deckCompartmets, deckDate, deckTime, deckCreator, deckCreated, deckSubs, deckLikes, deckPublic, deckActiveUserLikes, deckCourseId, deckCourse);
            }
        } catch (Exception e) {
            Log.d("GRASP_NEW", "Error while trying to get deck from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // Cards and progress are loaded only when a row was found, so a missing key returns null
        // without the follow-up queries.
        if (deck != null) {
            // loop through all flashcards and add to deck
            deck.setFlashCards(getFlashcardsForDeck(deck.getId()));

            // load the progress of this deck
            deck.setProgress(CardBox.getInstance(context).getProgress(deck));
        }
        return deck;
    }

    /**
     * Same lookup by numeric id. The WHERE names decks.id because the joined courses table also
     * has an id column, which would make a bare id ambiguous. addOrUpdateDeck uses it to fetch the
     * stored version of a deck.
     */
    public Deck getDeck (int deckId) {
        Deck deck = null;

        String deck_SELECT_QUERY = String.format("SELECT decks.*, IFNULL(courses.course_name, '') course_name FROM %s decks"
                        + " LEFT JOIN " + TABLE_GRASP_COURSES + " courses"
                        + " ON decks." + KEY_DECK_COURSE_ID + " = courses." + KEY_COURSE_ID
                        + "  WHERE decks." + KEY_DECK_ID + " = ?",
                TABLE_DECKS);

        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery(deck_SELECT_QUERY, new String[]{Integer.toString(deckId)});

            if (cursor.moveToFirst()) {
                int deckIdInt = cursor.getInt(cursor.getColumnIndex(KEY_DECK_ID));
                String deckKeyString = cursor.getString(cursor.getColumnIndex(KEY_DECK_KEY));
                String deckName = cursor.getString(cursor.getColumnIndex(KEY_DECK_NAME));
                String deckDescription = cursor.getString(cursor.getColumnIndex(KEY_DECK_DESCRIPTION));
                int deckCompartmets = cursor.getInt(cursor.getColumnIndex(KEY_DECK_NUM_COMPARTMENTS));
                String deckDate = cursor.getString(cursor.getColumnIndex(KEY_DECK_DATE));
                long deckTime = cursor.getLong(cursor.getColumnIndex(KEY_DECK_TIME));
                String deckCreator = cursor.getString(cursor.getColumnIndex(KEY_DECK_CREATOR));
                boolean deckCreated = cursor.getInt(cursor.getColumnIndex(KEY_DECK_CREATED)) == 1;
                int deckSubs = cursor.getInt(cursor.getColumnIndex(KEY_DECK_SUBS));
                int deckLikes = cursor.getInt(cursor.getColumnIndex(KEY_DECK_LIKES));
                boolean deckPublic = cursor.getInt(cursor.getColumnIndex(KEY_DECK_PUBLIC)) == 1;
                boolean deckActiveUserLikes = cursor.getInt(cursor.getColumnIndex(KEY_DECK_ACTIVE_USER_LIKES)) == 1;
                int deckCourseId = cursor.getInt(cursor.getColumnIndex(KEY_DECK_COURSE_ID));
                String deckCourse = cursor.getString(cursor.getColumnIndex(KEY_COURSE_NAME));

                deck = new Deck(deckIdInt, deckKeyString, deckName, deckDescription, deckCompartmets, deckDate, deckTime, deckCreator, deckCreated, deckSubs, deckLikes, deckPublic, deckActiveUserLikes, deckCourseId, deckCourse);
            }
        } catch (Exception e) {
            Log.d("GRASP_NEW", "Error while trying to get deck from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        if (deck != null) {
            // loop through all flashcards and add to deck
            deck.setFlashCards(getFlashcardsForDeck(deck.getId()));

            // load the progress of this deck
            deck.setProgress(CardBox.getInstance(context).getProgress(deck));
        }
        return deck;
    }

    // get a stored flashcard of a deck by its id
    public FlashCard getFlashcard (int deckId, int flashcardId) {
        // Filters on both deck id and card id, so a card id that is stored under another deck
        // gives null. The FlashCard receives the deckId passed in, which equals the matched column
        // value.
        FlashCard flashcard = null;

        String flashcard_SELECT_QUERY =
                String.format("SELECT * FROM %s WHERE %s = ? AND %s = ?",
                        TABLE_FLASHCARDS, KEY_FLASHCARD_DECK_ID ,KEY_FLASHCARD_ID);

        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery(flashcard_SELECT_QUERY, new String[]{Integer.toString(deckId), Integer.toString(flashcardId)});

            if (cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_FLASHCARD_ID));
                String title = cursor.getString(cursor.getColumnIndexOrThrow(KEY_FLASHCARD_TITLE));
                int catCode = cursor.getInt(cursor.getColumnIndex(KEY_FLASHCARD_CATCODE));
                int questionId = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_FLASHCARD_QUESTION));
                int answerId = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_FLASHCARD_ANSWER));
                int noteId = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_FLASHCARD_NOTE));

                flashcard = new FlashCard(id, deckId, title, catCode, questionId, answerId, noteId);
            }
        } catch (Exception e) {
            Log.d("GRASP_NEW", "Error while trying to get flashcard from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // Three follow-up lookups fill in the content parts; a content id with no row gives null
        // for that part, such as a card without a stored note.
        if (flashcard != null) {
            // load all flashcard data and add to flashcard
            flashcard.setAnswer(getFlashcardData(flashcard.getAnswerId()));
            flashcard.setQuestion(getFlashcardData(flashcard.getQuestionId()));
            flashcard.setNote(getFlashcardData(flashcard.getNoteId()));
        }
        return flashcard;
    }

    /**
     * The map is keyed by card id, which is the primary key, so no card overwrites another.
     * Content is loaded after the cursor closes: a deck of 10 cards costs 1 card query plus 30
     * content queries. A failing row stops reading, and cards read before it are still returned
     * and loaded.
     */
    public Map<Integer, FlashCard> getFlashcardsForDeck (int deckId) {
        Map<Integer, FlashCard> flashCards = new HashMap<>();

        String flashcard_SELECT_QUERY =
                String.format("SELECT * FROM %s WHERE %s = ?",
                        TABLE_FLASHCARDS, KEY_FLASHCARD_DECK_ID);

        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery(flashcard_SELECT_QUERY, new String[]{Integer.toString(deckId)});

            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_FLASHCARD_ID));
                    String title = cursor.getString(cursor.getColumnIndexOrThrow(KEY_FLASHCARD_TITLE));
                    int catCode = cursor.getInt(cursor.getColumnIndex(KEY_FLASHCARD_CATCODE));
                    int questionId = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_FLASHCARD_QUESTION));
                    int answerId = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_FLASHCARD_ANSWER));
                    int noteId = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_FLASHCARD_NOTE));

                    FlashCard flashCard = new FlashCard(id, deckId, title, catCode, questionId, answerId, noteId);
                    flashCards.put(id, flashCard);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d("GRASP_NEW", "Error while trying to get decks from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // loop through all flashcards and add the additional entries
        for (FlashCard flashCard : flashCards.values()) {
            // load all flashcard data and add to flashcard
            flashCard.setAnswer(getFlashcardData(flashCard.getAnswerId()));
            flashCard.setQuestion(getFlashcardData(flashCard.getQuestionId()));
            flashCard.setNote(getFlashcardData(flashCard.getNoteId()));
        }

        return flashCards;
    }

    /**
     * Looks up one content row by its own id and returns null when absent. Only SQLException is
     * caught, so other runtime errors reach the caller; the blob comes back as the raw bytes that
     * were stored.
     */
    public FlashcardData getFlashcardData(int flashcardDataId) {
        FlashcardData flashcardData = null;

        String FLASHCARD_DATA_SELECT_QUERY =
                String.format("SELECT * FROM %s WHERE %s = ?",
                        TABLE_FLASHCARDS_DATA, KEY_FLASHCARD_DATA_ID);

        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery(FLASHCARD_DATA_SELECT_QUERY, new String[] {Integer.toString(flashcardDataId)});

            if (cursor.moveToFirst()) {
                String type = cursor.getString(cursor.getColumnIndex(KEY_FLASHCARD_DATA_TYPE));
                byte[] data = cursor.getBlob(cursor.getColumnIndex(KEY_FLASHCARD_DATA_DATA));
                int flashcardId = cursor.getInt(cursor.getColumnIndex(KEY_FLASHCARD_DATA_FLASHCARD_ID));

                flashcardData = new FlashcardData(flashcardDataId, flashcardId, type, data);
            }
        } catch (SQLException e) {
            Log.e(TAG, "GraspDatabaseHelper.getFlashcardData exception on query" + e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return flashcardData;
    }

    /**
     * Lists each deck id that has at least one cardbox row, once. deleteAllExceptProgress keeps
     * cardbox rows, so after it this can name decks whose deck row is gone.
     */
    public List<Integer> getAllCardboxDeckIds() {
        List<Integer> cardboxDeckIds = new ArrayList<>();

        String DECK_IDS_SELECT_QUERY =
                String.format("SELECT DISTINCT %s FROM %s",
                        KEY_CARDBOX_DECK_ID, TABLE_CARDBOX);

        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery(DECK_IDS_SELECT_QUERY, null);

            if (cursor.moveToFirst()) {
                do {
                    cardboxDeckIds.add(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CARDBOX_DECK_ID)));
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {
            Log.e(TAG, "GraspDatabaseHelper.getAllCardboxDeckIds exception on query" + e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return cardboxDeckIds;
    }

    /**
     * Always returns a model, empty when the deck has no entries or the query fails with
     * SQLException; each row is added as an entry in the order the cursor returns it.
     */
    public CardboxModel getCardbox(int deckId) {
        CardboxModel cardboxModel = new CardboxModel(deckId);

        String CARDBOX_SELECT_QUERY =
                String.format("SELECT * FROM %s WHERE %s = ?",
                        TABLE_CARDBOX, KEY_CARDBOX_DECK_ID);

        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery(CARDBOX_SELECT_QUERY, new String[]{Integer.toString(deckId)});

            if (cursor.moveToFirst()) {
                do {
                    int flashcardId = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CARDBOX_FLASHCARD_ID));
                    int compartment = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CARDBOX_COMPARTMENT));
                    int position = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CARDBOX_POSITION));

                    CardboxEntry cardboxEntry = new CardboxEntry(deckId, flashcardId, compartment, position);
                    cardboxModel.addEntry(cardboxEntry);
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {
            Log.e(TAG, "GraspDatabaseHelper.getCardbox exception on query" + e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return cardboxModel;
    }

    /**
     * Reads the single row for the primary-key pair, or returns null when that card has no cardbox
     * entry in this deck.
     */
    public CardboxEntry getCardboxEntry(int deckId, int flashcardId) {
        CardboxEntry cardboxEntry = null;
        String CARDBOX_ENTRY_SELECT_QUERY =
                String.format("SELECT * FROM %s WHERE %s = ? AND %s = ?",
                TABLE_CARDBOX, KEY_CARDBOX_DECK_ID, KEY_CARDBOX_FLASHCARD_ID);

        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery(CARDBOX_ENTRY_SELECT_QUERY, new String[] {Integer.toString(deckId), Integer.toString(flashcardId)});

            if (cursor.moveToFirst()) {
                int compartment = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CARDBOX_COMPARTMENT));
                int position = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CARDBOX_POSITION));
                cardboxEntry = new CardboxEntry(deckId, flashcardId, compartment, position);
            }
        } catch (SQLException e) {
            Log.e(TAG, "GraspDatabaseHelper.getCardboxEntry exception on query" + e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return cardboxEntry;
    }

    /**
     * Finds the entry at one compartment and position slot. No constraint makes that slot unique,
     * so when several rows share it the first row returned is used; an empty slot returns null.
     */
    public CardboxEntry getCardboxEntryByPosition(int deckId, int compartment, int position) {
        CardboxEntry cardboxEntry = null;
        String CARDBOX_ENTRY_SELECT_QUERY =
                String.format("SELECT * FROM %s WHERE %s = ? AND %s = ? AND %s = ?",
                        TABLE_CARDBOX, KEY_CARDBOX_DECK_ID, KEY_CARDBOX_COMPARTMENT, KEY_CARDBOX_POSITION);

        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery(CARDBOX_ENTRY_SELECT_QUERY, new String[] {Integer.toString(deckId), Integer.toString(compartment), Integer.toString(position)});

            if (cursor.moveToFirst()) {
                int flashcardId = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CARDBOX_FLASHCARD_ID));
                cardboxEntry = new CardboxEntry(deckId, flashcardId, compartment, position);
            }
        } catch (SQLException e) {
            Log.e(TAG, "GraspDatabaseHelper.getCardboxEntry exception on query" + e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return cardboxEntry;
    }


    /**
     * Writes the card row, then its question and answer content rows, then the note row if there
     * is one, all in one transaction. The card row is matched by card id only. A null question or
     * answer throws into the catch, so the card and any content already written in this call roll
     * back together.
     */
    public void addOrUpdateFlashcard (FlashCard flash) {
        // Create and / or open the database for writing
        SQLiteDatabase db = getWritableDatabase();

        // It's a good idea to wrap our insert in a transaction. This helps with performance and ensures
        // consistency of the database.
        db.beginTransaction();
        try {
            // create / update both flashcard tables in database
            ContentValues values = new ContentValues();
            values.put(KEY_FLASHCARD_ID, flash.getId());
            values.put(KEY_FLASHCARD_DECK_ID, flash.getDeckId());
            values.put(KEY_FLASHCARD_TITLE, flash.getTitle());
            values.put(KEY_FLASHCARD_CATCODE, flash.getCatcode());
            values.put(KEY_FLASHCARD_QUESTION, flash.getQuestionId());
            values.put(KEY_FLASHCARD_ANSWER, flash.getAnswerId());
            values.put(KEY_FLASHCARD_NOTE, flash.getNoteId());

            // update if the id is already existing if not create it
            int rows = db.update(TABLE_FLASHCARDS, values, KEY_FLASHCARD_ID  + "= ?", new String[] {Integer.toString(flash.getId())});
            // Check if update succeeded
            if (rows != 1) {
                // insert row
                db.insertOrThrow(TABLE_FLASHCARDS, null, values);
            }

            // Content rows are matched by their own id, not by card; the flashcard_id stored comes
            // from the content object itself, and removeFlashcard later deletes content by that
            // column.
            ContentValues valuesQuestion = new ContentValues();
            FlashcardData questionData = flash.getQuestion();
            valuesQuestion.put(KEY_FLASHCARD_DATA_ID, questionData.getId());
            valuesQuestion.put(KEY_FLASHCARD_DATA_TYPE, questionData.getType());
            valuesQuestion.put(KEY_FLASHCARD_DATA_DATA, questionData.getData());
            valuesQuestion.put(KEY_FLASHCARD_DATA_FLASHCARD_ID, questionData.getFlashcardId());

            // update if the id is already existing if not create it
            rows = db.update(TABLE_FLASHCARDS_DATA, valuesQuestion, KEY_FLASHCARD_DATA_ID + " = ?", new String[]{Integer.toString(questionData.getId())});
            // Check if update succeeded
            if (rows != 1) {
                // insert row
                db.insertOrThrow(TABLE_FLASHCARDS_DATA, null, valuesQuestion);
            }

            ContentValues valuesAnswer = new ContentValues();
            FlashcardData answerData = flash.getAnswer();
            valuesAnswer.put(KEY_FLASHCARD_DATA_ID, answerData.getId());
            valuesAnswer.put(KEY_FLASHCARD_DATA_TYPE, answerData.getType());
            valuesAnswer.put(KEY_FLASHCARD_DATA_DATA, answerData.getData());
            valuesAnswer.put(KEY_FLASHCARD_DATA_FLASHCARD_ID, answerData.getFlashcardId());

            // update if the id is already existing if not create it
            rows = db.update(TABLE_FLASHCARDS_DATA, valuesAnswer, KEY_FLASHCARD_DATA_ID + " = ?", new String[]{Integer.toString(answerData.getId())});
            // Check if update succeeded
            if (rows != 1) {
                // insert row
                db.insertOrThrow(TABLE_FLASHCARDS_DATA, null, valuesAnswer);
            }

            // debug output when the answer has no data
            if (answerData.getData() == null) {
                System.out.println("wait");
            }

            ContentValues valuesNote = new ContentValues();
            FlashcardData noteData = flash.getNote();
            // A null note writes no content row, so a note row already stored for this card stays
            // as it was.
            if (noteData != null) {
                valuesNote.put(KEY_FLASHCARD_DATA_ID, noteData.getId());
                valuesNote.put(KEY_FLASHCARD_DATA_TYPE, noteData.getType());
                valuesNote.put(KEY_FLASHCARD_DATA_DATA, noteData.getData());
                valuesNote.put(KEY_FLASHCARD_DATA_FLASHCARD_ID, noteData.getFlashcardId());

                // update if the id is already existing if not create it
                rows = db.update(TABLE_FLASHCARDS_DATA, valuesNote, KEY_FLASHCARD_DATA_ID + " = ?", new String[]{Integer.toString(noteData.getId())});
                // Check if update succeeded
                if (rows != 1) {
                    // insert row
                    db.insertOrThrow(TABLE_FLASHCARDS_DATA, null, valuesNote);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("GRASP_NEW", "Error while trying to add or update flashcard", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes the deck row, then the card row and content rows of each card held by the passed
     * object, then every cardbox row of the deck via resetDeckCardbox, which nests into this
     * transaction. Cards are taken from the in-memory deck, so stored cards missing from
     * deck.getFlashCards() stay in the table.
     */
    public void removeDeck (Deck deck) {
        // Create and / or open the database for writing
        SQLiteDatabase db = getWritableDatabase();

        // It's a good idea to wrap our insert in a transaction. This helps with performance and ensures
        // consistency of the database.
        db.beginTransaction();
        try {
            // delete deck itself

            db.delete(TABLE_DECKS, KEY_DECK_ID + " = ?", new String[]{Integer.toString(deck.getId())});


            // loop through all flashcards to remove those
            for (FlashCard flashCard : deck.getFlashCards().values()) {
                // delete flashcard
                db.delete(TABLE_FLASHCARDS, KEY_FLASHCARD_ID + " = ?", new String[]{Integer.toString(flashCard.getId())});
                // delete flashcard data
                db.delete(TABLE_FLASHCARDS_DATA, KEY_FLASHCARD_DATA_FLASHCARD_ID + " = ?", new String[]{Integer.toString(flashCard.getId())});
            }
            // delete all cardbox entries of this deck
            resetDeckCardbox(deck.getId());
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("GRASP_NEW", "Error while trying to delete all posts and users", e);
        } finally {
            db.endTransaction();
        }
    }

    // delete all cardbox entries for an existing deck and keep the deck itself
    public void resetDeckCardbox (int deckId) {
        // Create and / or open the database for writing
        SQLiteDatabase db = getWritableDatabase();

        // It's a good idea to wrap our insert in a transaction. This helps with performance and ensures
        // consistency of the database.
        db.beginTransaction();
        // Deletes every cardbox row of the deck while the deck, its cards and content stay, so the
        // deck then has no compartment or position for any card. When called from removeDeck it
        // nests into that transaction.
        try {
            // delete all entries of this deck
            db.delete(TABLE_CARDBOX, KEY_CARDBOX_DECK_ID + " = ?", new String[]{Integer.toString(deckId)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("GRASP_NEW", "Error while trying to delete cardbox entries");
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Content rows are deleted by their flashcard_id column, so a content row whose stored
     * flashcard_id differs from this card's id is kept.
     */
    public void removeFlashcard (FlashCard flashCard) {
        // Create and / or open the database for writing
        SQLiteDatabase db = getWritableDatabase();

        // It's a good idea to wrap our insert in a transaction. This helps with performance and ensures
        // consistency of the database.
        db.beginTransaction();
        try {
            // delete flashcard
            db.delete(TABLE_FLASHCARDS, KEY_FLASHCARD_ID + " = ?", new String[]{Integer.toString(flashCard.getId())});
            // delete flashcard data
            db.delete(TABLE_FLASHCARDS_DATA, KEY_FLASHCARD_DATA_FLASHCARD_ID + " = ?", new String[]{Integer.toString(flashCard.getId())});

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("GRASP_NEW", "Error while trying to delete flashcard");
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes the one row for this deck and card pair; positions of the remaining entries are not
     * shifted to close the gap.
     */
    public void removeCardboxCard(int deckId, int flashcardId) {
        // Create and / or open the database for writing
        SQLiteDatabase db = getWritableDatabase();

        // It's a good idea to wrap our insert in a transaction. This helps with performance and ensures
        // consistency of the database.
        db.beginTransaction();
        try {
            db.delete(TABLE_CARDBOX, KEY_CARDBOX_DECK_ID + " = ?  AND " + KEY_CARDBOX_FLASHCARD_ID + " = ?", new String[] {Integer.toString(deckId), Integer.toString(flashcardId)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("GRASP_NEW", "Error while trying to delete cardbox entry");
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns, for each compartment index, the minimum and maximum position of the deck's entries;
     * compartments without entries stay at 0 and 0. Example: entries in compartment 1 at positions
     * 2, 5 and 7 with totalCompartments 3 give {{0,0},{2,7},{0,0}}. A stored compartment outside 0
     * to totalCompartments-1 throws ArrayIndexOutOfBoundsException, which the SQLException catch
     * does not handle.
     */
    public int [][] getCardBoxInfo (int deckId, int totalCompartments) {
        // add array for all compartments (min & max)
        int [][] info = new int[totalCompartments][2];

        // set all min & max to 0
        for (int i=0; i<totalCompartments; i++) {
            info[i][0] = 0;
            info[i][1] = 0;
        }

        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            // GROUP BY compartment yields one row per compartment with its aggregates; the columns
            // are read by index 0, 1 and 2 because the aggregate columns have no plain name to
            // look up.
            cursor = db.query(TABLE_CARDBOX, new String[]{KEY_CARDBOX_COMPARTMENT, "min(" + KEY_CARDBOX_POSITION + ")", "max(" + KEY_CARDBOX_POSITION + ")"}, KEY_CARDBOX_DECK_ID + "= ?", new String[]{Integer.toString(deckId)}, KEY_CARDBOX_COMPARTMENT, null, null);

            if (cursor.moveToFirst()) {
                do {
                    int compartment = cursor.getInt(0);
                    info[compartment][0] = cursor.getInt(1);
                    info[compartment][1] = cursor.getInt(2);
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {
            Log.e(TAG, "GraspDatabaseHelper.getCardBoxInfo exception on query" + e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return info;
    }

    // move all entries of the deck whose compartment is greater than the given last compartment into that last compartment
    public void moveCardboxPositionsToLastIfGreater (int deckId, int lastCompartment) {
        // Create and / or open the database for writing
        SQLiteDatabase db = getWritableDatabase();

        // It's a good idea to wrap our insert in a transaction. This helps with performance and ensures
        // consistency of the database.
        db.beginTransaction();
        // Only the compartment column changes; moved entries keep the position numbers they had in
        // their old compartment. Example with lastCompartment 3: entries in compartments 4 and 5
        // both end up in compartment 3.
        try {
            // update the compartment of all matching entries of this deck
            ContentValues values = new ContentValues();
            values.put(KEY_CARDBOX_COMPARTMENT, lastCompartment);
            db.update(TABLE_CARDBOX, values, KEY_CARDBOX_DECK_ID + " = ? AND " + KEY_CARDBOX_COMPARTMENT + " > ?", new String[]{Integer.toString(deckId), Integer.toString(lastCompartment)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("GRASP_NEW", "Error while trying to move cardbox positions cardbox");
        } finally {
            db.endTransaction();
        }
    }

    // returns the stored sort order, or deck_title if none is stored
    public GraspDecksModel.SortOrderType getCurSortOrder() {
        // Stays null unless a row is read, so the default below covers both an empty table and a
        // failed query.
        GraspDecksModel.SortOrderType curSort = null;

        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.query(TABLE_SORT, new String[]{KEY_SORT_ORDER}, null, null, null, null, null);

            if (cursor.moveToFirst()) {
                // The stored integer is an enum ordinal; a number outside the range of
                // SortOrderType.values() throws ArrayIndexOutOfBoundsException, which the
                // SQLException catch does not handle, and reordering the enum's constants changes
                // which order a stored number maps to.
                curSort = GraspDecksModel.SortOrderType.values()[cursor.getInt(0)];
            }
        } catch (SQLException e) {
            Log.e("jjj", "CardBox.getCurSortOrder(): " + e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        if (curSort == null) {
            // default sort order if never stored
            curSort = GraspDecksModel.SortOrderType.deck_title;
        }

        return curSort;
    }

    /**
     * Stores the enum ordinal. The update has no WHERE, so it rewrites every row, and any count
     * other than one, including 0 for an empty table, leads to an insert.
     */
    public void storeCurSortOrder(Context context, GraspDecksModel.SortOrderType order) {
        // Create and / or open the database for writing
        SQLiteDatabase db = getWritableDatabase();

        // It's a good idea to wrap our insert in a transaction. This helps with performance and ensures
        // consistency of the database.
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_SORT_ORDER, order.ordinal());

            // update if the id is already existing if not create it
            int rows = db.update(TABLE_SORT, values, null, null);
            // Check if update succeeded
            if (rows != 1) {
                // insert row
                db.insertOrThrow(TABLE_SORT, null, values);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("GRASP_NEW", "Error while trying to move cardbox positions cardbox");
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Rewrites likes and subs for every deck row with this key. The update count is not checked,
     * so an unknown key changes nothing and reports nothing.
     */
    public void setCounts(String deckKey, int likes, int subs) {
        // Create and / or open the database for writing
        SQLiteDatabase db = getWritableDatabase();

        // It's a good idea to wrap our insert in a transaction. This helps with performance and ensures
        // consistency of the database.
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_DECK_LIKES, likes);
            values.put(KEY_DECK_SUBS, subs);

            db.update(TABLE_DECKS, values, KEY_DECK_KEY + " = ?", new String[]{deckKey});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("GRASP_NEW", "Error while trying to set counts");
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Clears decks, cards, content, the sort order and the sync time but keeps cardbox rows,
     * courses and categories, so decks later stored again under the same ids find their old
     * cardbox entries.
     */
    public void deleteAllExceptProgress() {
        // Create and / or open the database for writing
        SQLiteDatabase db = getWritableDatabase();

        // It's a good idea to wrap our insert in a transaction. This helps with performance and ensures
        // consistency of the database.
        db.beginTransaction();
        try {
            // delete decks, flashcards, flashcards_data
            db.delete(TABLE_DECKS, null, null);
            db.delete(TABLE_FLASHCARDS, null, null);
            db.delete(TABLE_FLASHCARDS_DATA, null, null);

            // delete sort order, last sync time
            db.delete(TABLE_SORT, null, null);
            db.delete(TABLE_LAST_SYNC_TIME, null, null);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("GRASP_NEW", "Error while trying to delete all");
        } finally {
            db.endTransaction();
        }
    }

    //*/ -------- getters & setters for last sync time of Grasp app in milliseconds - from here ------- /*//
    // stores the current time as last sync time
    public void setLastSync(long backTime) {
        // Create and / or open the database for writing
        SQLiteDatabase db = getWritableDatabase();

        // It's a good idea to wrap our insert in a transaction. This helps with performance and ensures
        // consistency of the database.
        db.beginTransaction();
        // The table is emptied first so only one time is kept; the value written is the clock at
        // the moment of the call, in milliseconds since the epoch.
        try {
            db.delete(TABLE_LAST_SYNC_TIME, null, null);

            ContentValues values = new ContentValues();
            values.put(KEY_LAST_SYNC, System.currentTimeMillis());
            // insert row
            db.insert(TABLE_LAST_SYNC_TIME, null, values);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(TAG, "Error while trying to setLastSync");
        } finally {
            db.endTransaction();
        }
    }
    //*/ ------ getters & setters for last sync time of Grasp app in milliseconds - till here ------ /*//

    public List<GraspCourse> getGraspCourses() {
        // Courses come back in the order set by the query below, after the fixed first entry.
        List<GraspCourse> graspCourses = new ArrayList<>();
        // The list always starts with an entry with id 0, the name "Course" and sort order 0, so
        // an empty table gives a one-entry list and a failed query still returns that entry.
        graspCourses.add(new GraspCourse(0, "Course", 0));

        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Ordered by sort_order and then by id, so two courses both at sort order 0 appear in
            // ascending id order.
            cursor = db.query(TABLE_GRASP_COURSES, new String[]{KEY_COURSE_ID, KEY_COURSE_NAME, KEY_COURSE_SORT_ORDER}, null, null, null, null, KEY_COURSE_SORT_ORDER + " ASC, " + KEY_COURSE_ID + " ASC");

            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(cursor.getColumnIndex(KEY_COURSE_ID));
                    String name = cursor.getString(cursor.getColumnIndex(KEY_COURSE_NAME));
                    int sort_order = cursor.getInt(cursor.getColumnIndex(KEY_COURSE_SORT_ORDER));

                    GraspCourse course = new GraspCourse(id, name, sort_order);
                    graspCourses.add(course);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d("GRASP_NEW", "Error while trying to get courses from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return graspCourses;
    }

    // returns the time of last sync the grasp app in milliseconds
    public long getLastSync() {
        // Returns 0 when no time is stored. With no catch, a query error reaches the caller,
        // though the finally block still closes the cursor; ordering by time DESC picks the newest
        // row if several exist.
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.query(TABLE_LAST_SYNC_TIME, new String[] {KEY_LAST_SYNC}, null, null, null, null, "time DESC");
            return cursor.moveToFirst()? cursor.getLong(cursor.getColumnIndex(KEY_LAST_SYNC)):0;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

}
