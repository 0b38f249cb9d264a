/*
 * Lays out, under the test server's data folder, what a customer key's profile leads the app to
 * download: profile.json with its subscriptions and resources, resource files, account.json,
 * SQLite channel databases and the PRIME citation and journal lists. addKey writes the base
 * profile with channel CAT and the mask resource. addChannel, addResource and addFeature each read
 * profile.json back, change one section and write it again, so addKey must have run for that key
 * first. topics creates the tables every channel database has and records the mask in them;
 * channel and the fill-taking addChannel build on it, and topic adds topics to either.
 */
package com.quanetix.android;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONObject;

import stub.Server;

/** A customer key's content in the server stand-in's folder: its profile, the mask resource and one small channel. */
public class Content {
    /**
     * Used both as the mask's id in the profile and resources folder and as the "rid" property
     * that topics writes into every channel database, which ties each database to this mask.
     */
    public static final int MASK_ID = 1001;
    /**
     * The base channel's catcode: its key in the profile's subscriptions and the name of its
     * database file, channels/700.db.
     */
    public static final int CAT = 700;
    public static final String CHANNEL = "Pocket ICU Topics";
    public static final String TOP_NODE = "Topics";
    public static final byte[] MASK = new byte[64];

    static {
        // Byte i is i*7+3 cut to its low eight bits: index 0 is 3, index 1 is 10, and index 40
        // gives 283, which wraps to 27.
        for (int i = 0; i < MASK.length; i++)
            MASK[i] = (byte) (i * 7 + 3); // a real XOR mask over the first 64 bytes of each topic
    }

    /** puts the key's profile, resources and channel where the stand-in serves them */
    public static void addKey(Server server, String ck) throws Exception {
        // Every file addKey writes sits under keys/<ck>, which is where the other helpers look for
        // the same key.
        File key = new File(server.data(), "keys/" + ck);
        // The profile is built as a literal string: one subscription at version 3 with no new
        // version flagged, and the mask listed as an MSK resource at version 1, each keyed by its
        // id as a string.
        Phone.write(new File(key, "profile.json"), ("{\"status\":\"OK\",\"subscriptions\":{\"current\":{\"" + CAT + "\":{\"source\":\"" + CHANNEL
                + "\",\"catcode\":" + CAT + ",\"version\":3,\"meta_id\":1,\"newVersionExists\":false,\"showNewVersionExists\":false}}},"
                + "\"resources\":{\"current\":{\"" + MASK_ID + "\":{\"id\":" + MASK_ID + ",\"type\":\"MSK\",\"version\":1,\"extra\":\"Mask\"}}}}")
                .getBytes(StandardCharsets.UTF_8));
        // The resource file holds the raw mask bytes, named by the resource id given in the
        // profile.
        Phone.write(new File(key, "resources/" + MASK_ID), MASK);
        Phone.write(new File(key, "account.json"), "{\"email\":\"nurse@icu.example\",\"username\":\"nurse\"}".getBytes(StandardCharsets.UTF_8));
        // channel opens this path with SQLite directly rather than through Phone.write, so the
        // channels folder is created here first.
        File db = new File(key, "channels/" + CAT + ".db");
        db.getParentFile().mkdirs();
        channel(db);
    }

    /** adds a channel to the key's profile (at version 1); gives the database file the stand-in serves for it */
    public static File addChannel(Server server, String ck, int cat, String name) throws Exception {
        // Reading the profile back keeps whatever earlier calls added; a key without profile.json
        // makes this throw.
        JSONObject profile = profile(server, ck);
        // JSONObject.put replaces an entry with the same cat, so calling this twice for one cat
        // keeps only the later name, always at version 1.
        profile.getJSONObject("subscriptions").getJSONObject("current").put("" + cat, new JSONObject().put("source", name).put("catcode", cat)
                .put("version", 1).put("meta_id", 1).put("newVersionExists", false).put("showNewVersionExists", false));
        Phone.write(new File(server.data(), "keys/" + ck + "/profile.json"), profile.toString().getBytes(StandardCharsets.UTF_8));
        File db = new File(server.data(), "keys/" + ck + "/channels/" + cat + ".db");
        db.getParentFile().mkdirs();
        // Only the path is returned and the file is not created; the caller must build the
        // database there, or the profile lists a channel that has no file.
        return db;
    }

    /** adds a resource (type, extra, blob) to the key's profile */
    public static void addResource(Server server, String ck, int id, String type, String extra, byte[] blob) throws Exception {
        JSONObject profile = profile(server, ck);
        // Needs the "resources" section that addKey writes; an id already present, such as
        // MASK_ID, is replaced along with its blob file.
        profile.getJSONObject("resources").getJSONObject("current").put("" + id, new JSONObject().put("id", id).put("type", type)
                .put("version", 1).put("extra", extra));
        Phone.write(new File(server.data(), "keys/" + ck + "/profile.json"), profile.toString().getBytes(StandardCharsets.UTF_8));
        Phone.write(new File(server.data(), "keys/" + ck + "/resources/" + id), blob);
    }

    /** adds a feature (e.g. "grasp": {version, screenname}) to the key's profile */
    public static void addFeature(Server server, String ck, String name, JSONObject feature) throws Exception {
        JSONObject profile = profile(server, ck);
        // The features section is created on first use; later calls add beside it, and a repeated
        // name replaces the earlier feature.
        if (!profile.has("features"))
            profile.put("features", new JSONObject());
        profile.getJSONObject("features").put(name, feature);
        Phone.write(new File(server.data(), "keys/" + ck + "/profile.json"), profile.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static final int PRIME_ID = 1002;
    public static final String PRIME = "PRIME PubMed Search";
    public static final String VASOPRESSIN_PMID = "18305265";
    public static final String VASOPRESSIN_TITLE = "Vasopressin versus norepinephrine infusion in patients with septic shock.";
    /**
     * The number of generated cohort citations, each dated one month further back than the one
     * before.
     */
    public static final int SEPSIS_COHORTS = 34;

    /**
     * PRIME for the key (an MLC resource in its profile) and PRIME's citations and journals in the stand-in: a trial of
     * vasopressin in septic shock (NEJM), one on prone positioning in ARDS (NEJM), and SEPSIS_COHORTS sepsis cohort
     * studies (CCM), one a month back from today, every third in French and every fourth on mice
     */
    public static void addPrime(Server server, String ck) throws Exception {
        // PRIME is registered as an MLC resource whose extra is the name and "364" joined by '^',
        // the same text that forms its blob.
        addResource(server, ck, PRIME_ID, "MLC", PRIME + "^364", "364".getBytes(StandardCharsets.UTF_8));
        // The citations go to medline/, outside keys/, so they are shared by every key in this
        // server folder.
        JSONArray citations = new JSONArray();
        // Publication dates count back from today (3 and 10 days for the two trials) so that
        // date-relative filters give the same result on any run.
        citations.put(new JSONObject().put("PMID", VASOPRESSIN_PMID).put("TITLE", VASOPRESSIN_TITLE).put("AUTHORS", "Russell JA, Walley KR, Singer J")
                .put("SOURCE", "N Engl J Med. 2008;358(9):877-87").put("jrnlcode", "NEJM").put("PUBTYPE", "Randomized Controlled Trial")
                .put("ABSTRACT", "Vasopressin is commonly used as an adjunct to catecholamines to support blood pressure in refractory septic shock.")
                .put("PUBDATE", LocalDate.now().minusDays(3).toString()).put("LANGUAGE", "english").put("PMCID", "PMC2789012")
                .put("MESH", new JSONArray().put("Shock, Septic").put("Vasopressins").put("Humans")).put("CATEGORY", new JSONArray().put("Therapy")));
        citations.put(new JSONObject().put("PMID", "23688302").put("TITLE", "Prone positioning in severe acute respiratory distress syndrome.")
                .put("AUTHORS", "Guerin C, Reignier J").put("SOURCE", "N Engl J Med. 2013;368(23):2159-68").put("jrnlcode", "NEJM")
                .put("ABSTRACT", "Prone positioning improved survival in patients with severe ARDS.").put("PUBTYPE", "Randomized Controlled Trial")
                .put("PUBDATE", LocalDate.now().minusDays(10).toString()).put("LANGUAGE", "english")
                .put("MESH", new JSONArray().put("Respiratory Distress Syndrome").put("Humans")).put("CATEGORY", new JSONArray().put("Therapy")));
        // Cohort i gets PMID 30000000+i, is French when i%3 is 0 and on mice when i%4 is 0; of the
        // 34, 11 are French, 8 are on mice, and 2 (i = 12 and 24) are both.
        for (int i = 1; i <= SEPSIS_COHORTS; i++)
            citations.put(new JSONObject().put("PMID", "" + (30000000 + i)).put("TITLE", "Lactate clearance and mortality in sepsis: cohort " + i + ".")
                    .put("AUTHORS", "Cohort Group " + i).put("SOURCE", "Crit Care Med. 2020;48:" + i).put("jrnlcode", "CCM").put("PUBTYPE", "Journal Article")
                    .put("ABSTRACT", "Lactate clearance predicted mortality in sepsis.").put("PUBDATE", LocalDate.now().minusMonths(i).toString())
                    .put("LANGUAGE", i % 3 == 0 ? "french" : "english").put("MESH", new JSONArray().put("Sepsis").put(i % 4 == 0 ? "Mice" : "Humans"))
                    .put("CATEGORY", new JSONArray().put("Prognosis").put("Diagnosis")));
        Phone.write(new File(server.data(), "medline/citations.json"), citations.toString().getBytes(StandardCharsets.UTF_8));
        // Journals are matched to citations by jrnlcode; only the two codes the citations use are
        // listed.
        JSONArray journals = new JSONArray()
                .put(new JSONObject().put("id", 11).put("jrnlcode", "NEJM").put("name", "New England Journal of Medicine").put("jrnlcolor", "#b22222").put("jrnltextcolor", "#ffffff"))
                .put(new JSONObject().put("id", 12).put("jrnlcode", "CCM").put("name", "Critical Care Medicine").put("jrnlcolor", "#004080").put("jrnltextcolor", "#ffffff"));
        Phone.write(new File(server.data(), "medline/journals.json"), journals.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject profile(Server server, String ck) throws Exception {
        // Throws when the key has no profile.json or it does not parse, which the three add
        // helpers pass on to their callers.
        return new JSONObject(new String(Files.readAllBytes(new File(server.data(), "keys/" + ck + "/profile.json").toPath()), StandardCharsets.UTF_8));
    }

    /** the key's channel database in the stand-in's folder, open for a test to add to */
    public static SQLiteDatabase channelDb(Server server, String ck, int cat) {
        // OPEN_READWRITE without the create flag fails if the channel file does not exist; the
        // caller must close the database it gets.
        return SQLiteDatabase.openDatabase(new File(server.data(), "keys/" + ck + "/channels/" + cat + ".db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    /** adds a channel with topic tables and an index tree (catind), made by fill */
    public static void addChannel(Server server, String ck, int cat, String name, java.util.function.Consumer<SQLiteDatabase> fill) throws Exception {
        // The channel is first registered in the profile, then the shared topic tables are created
        // in its file.
        SQLiteDatabase db = topics(addChannel(server, ck, cat, name));
        // catind has the same columns as in channel, but there is no docs table, so topics added
        // by fill get no full-text rows.
        db.execSQL("CREATE TABLE catind (rowid INTEGER PRIMARY KEY, parent_id INTEGER, sort_index INTEGER, text TEXT, code INTEGER, page INTEGER, order_alpha INTEGER, type INTEGER)");
        fill.accept(db);
        // Closed only after fill has run, so the file is complete before the app downloads it.
        db.close();
    }

    /** a channel database's topic tables (pt with the mask, ct, dt), left open for more */
    public static SQLiteDatabase topics(File file) {
        // The CREATE TABLE statements have no IF NOT EXISTS, so a file that already holds these
        // tables makes the next line throw.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE pt (name TEXT, value TEXT)");
        db.execSQL("CREATE TABLE ct (name TEXT, title TEXT, type INTEGER, data BLOB, jheads BLOB, heading BLOB)");
        db.execSQL("CREATE TABLE dt (name TEXT, data BLOB)");
        // rid and len name the mask resource and its length of 64, and are written into every
        // channel database through this method.
        property(db, "rid", "" + MASK_ID);
        property(db, "len", "" + MASK.length);
        return db;
    }

    public static void property(SQLiteDatabase db, String name, String value) {
        insert(db, "pt", "name", name, "value", value);
    }

    /** the channel database: properties, topics (compressed, masked HTML), the index tree, sections and full text */
    public static void channel(File file) {
        SQLiteDatabase db = topics(file);
        db.execSQL("CREATE TABLE catind (rowid INTEGER PRIMARY KEY, parent_id INTEGER, sort_index INTEGER, text TEXT, code INTEGER, page INTEGER, order_alpha INTEGER, type INTEGER)");
        db.execSQL("CREATE TABLE sections (parent_id INTEGER, sort_index INTEGER, label TEXT)");
        // A full-text table; topic checks that it exists and, when it does, indexes each topic's
        // text here.
        db.execSQL("CREATE VIRTUAL TABLE docs USING fts4(body, title, wordcount)");
        // The value matches the text of catind's root row and TOP_NODE.
        property(db, "firstindex_mobile", "Topics");
        property(db, "fts", "true");
        // Topic 100 links to topic 101 through a plain href holding its code.
        topic(db, 100, "Shock", "<body><h1>Shock</h1><p>Shock is a state of low tissue perfusion. See <a href=\"101\">Sepsis</a>.</p></body>");
        topic(db, 101, "Sepsis", "<body><h1>Sepsis</h1><p>Sepsis is a dysregulated host response to infection, treated with early antibiotics.</p></body>");
        topic(db, 102, "Septic shock", "<body><h1>Septic shock</h1><p>Septic shock needs vasopressors after fluid resuscitation.</p></body>");
        // Columns: rowid, parent_id, sort_index, text, code, page, order_alpha, type. The root has
        // parent -1 and code 0, and rows 2 to 4 hang under it in sort_index order 1, 2, 3, with
        // codes that match the ct names.
        db.execSQL("INSERT INTO catind VALUES (1, -1, 1, 'Topics', 0, 0, 1, 1)");
        db.execSQL("INSERT INTO catind VALUES (2, 1, 1, 'Sepsis', 101, 0, 1, 1)");
        db.execSQL("INSERT INTO catind VALUES (3, 1, 2, 'Septic shock', 102, 0, 1, 1)");
        db.execSQL("INSERT INTO catind VALUES (4, 1, 3, 'Shock', 100, 0, 1, 1)");
        db.execSQL("INSERT INTO sections VALUES (1, 1, 'S')");
        db.close();
    }

    public static void topic(SQLiteDatabase db, int code, String title, String html) {
        // Type 1 is an ordinary topic.
        topic(db, code, title, 1, html);
    }

    /** a topic of the given type (1 topic, 2 exam), with its full text when the channel has a docs table */
    public static void topic(SQLiteDatabase db, int code, String title, int type, String html) {
        // The row name is the topic code as a string; jheads is left null.
        ContentValues cv = new ContentValues();
        cv.put("name", "" + code);
        cv.put("title", title);
        cv.put("type", type);
        // Compressed first, then masked, so a reader must unmask before inflating; only the first
        // 64 bytes of the compressed stream change, while the heading is compressed but left
        // unmasked.
        cv.put("data", mask(zlib(html.getBytes(StandardCharsets.UTF_8))));
        cv.put("heading", zlib(title.getBytes(StandardCharsets.UTF_8)));
        db.insert("ct", null, cv);
        // The query counts sqlite_master rows named docs, so channels made by the fill-taking
        // addChannel stop here.
        if (db.compileStatement("SELECT count(*) FROM sqlite_master WHERE name='docs'").simpleQueryForLong() == 0)
            return;
        // Tags become spaces and runs of whitespace become one, so "<h1>Sepsis</h1><p>Sepsis is"
        // becomes "Sepsis Sepsis is"; the word count is the number of space-separated tokens,
        // stored as text.
        String text = html.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
        db.execSQL("INSERT INTO docs (docid, body, title, wordcount) VALUES (?, ?, ?, ?)",
                new Object[] { code, text, title, "" + text.split(" ").length });
    }

    public static byte[] zlib(byte[] in) {
        // A default Deflater writes a zlib-wrapped stream, which is what the app inflates.
        Deflater d = new Deflater();
        d.setInput(in);
        d.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // The output is drained in 4096-byte steps until the deflater reports the stream finished,
        // so inputs of any size are handled.
        while (!d.finished())
            out.write(buf, 0, d.deflate(buf));
        return out.toByteArray();
    }

    static byte[] mask(byte[] data) {
        // XOR is done in place on the given array, which is also returned; data shorter than 64
        // bytes is masked only to its own length, and masking twice restores the bytes.
        for (int i = 0; i < data.length && i < MASK.length; i++)
            data[i] ^= MASK[i];
        return data;
    }

    private static void insert(SQLiteDatabase db, String table, String k1, String v1, String k2, String v2) {
        ContentValues cv = new ContentValues();
        cv.put(k1, v1);
        cv.put(k2, v2);
        db.insert(table, null, cv);
    }
}
