package com.quanetix.android;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;

import stub.Server;

/** A customer key's content in the server stand-in's folder: its profile, the mask resource and one small channel. */
public class Content {
    public static final int MASK_ID = 1001;
    public static final int CAT = 700;
    public static final String CHANNEL = "Pocket ICU Topics";
    public static final String TOP_NODE = "Topics";
    public static final byte[] MASK = new byte[64];

    static {
        for (int i = 0; i < MASK.length; i++)
            MASK[i] = (byte) (i * 7 + 3); // a real XOR mask over the first 64 bytes of each topic
    }

    /** puts the key's profile, resources and channel where the stand-in serves them */
    public static void addKey(Server server, String ck) throws Exception {
        File key = new File(server.data(), "keys/" + ck);
        Phone.write(new File(key, "profile.json"), ("{\"status\":\"OK\",\"subscriptions\":{\"current\":{\"" + CAT + "\":{\"source\":\"" + CHANNEL
                + "\",\"catcode\":" + CAT + ",\"version\":3,\"meta_id\":1,\"newVersionExists\":false,\"showNewVersionExists\":false}}},"
                + "\"resources\":{\"current\":{\"" + MASK_ID + "\":{\"id\":" + MASK_ID + ",\"type\":\"MSK\",\"version\":1,\"extra\":\"Mask\"}}}}")
                .getBytes(StandardCharsets.UTF_8));
        Phone.write(new File(key, "resources/" + MASK_ID), MASK);
        Phone.write(new File(key, "account.json"), "{\"email\":\"nurse@icu.example\",\"username\":\"nurse\"}".getBytes(StandardCharsets.UTF_8));
        File db = new File(key, "channels/" + CAT + ".db");
        db.getParentFile().mkdirs();
        channel(db);
    }

    /** the channel database: properties, topics (compressed, masked HTML), the index tree, sections and full text */
    public static void channel(File file) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE pt (name TEXT, value TEXT)");
        db.execSQL("CREATE TABLE ct (name TEXT, title TEXT, type INTEGER, data BLOB, jheads BLOB, heading BLOB)");
        db.execSQL("CREATE TABLE dt (name TEXT, data BLOB)");
        db.execSQL("CREATE TABLE catind (rowid INTEGER PRIMARY KEY, parent_id INTEGER, sort_index INTEGER, text TEXT, code INTEGER, page INTEGER, order_alpha INTEGER, type INTEGER)");
        db.execSQL("CREATE TABLE sections (parent_id INTEGER, sort_index INTEGER, label TEXT)");
        db.execSQL("CREATE VIRTUAL TABLE docs USING fts4(body, title, wordcount)");
        String[][] pt = { { "rid", "" + MASK_ID }, { "len", "" + MASK.length }, { "firstindex_mobile", "Topics" }, { "fts", "true" } };
        for (String[] p : pt)
            insert(db, "pt", "name", p[0], "value", p[1]);
        topic(db, 100, "Shock", "<body><h1>Shock</h1><p>Shock is a state of low tissue perfusion. See <a href=\"101\">Sepsis</a>.</p></body>");
        topic(db, 101, "Sepsis", "<body><h1>Sepsis</h1><p>Sepsis is a dysregulated host response to infection, treated with early antibiotics.</p></body>");
        topic(db, 102, "Septic shock", "<body><h1>Septic shock</h1><p>Septic shock needs vasopressors after fluid resuscitation.</p></body>");
        db.execSQL("INSERT INTO catind VALUES (1, -1, 1, 'Topics', 0, 0, 1, 1)");
        db.execSQL("INSERT INTO catind VALUES (2, 1, 1, 'Sepsis', 101, 0, 1, 1)");
        db.execSQL("INSERT INTO catind VALUES (3, 1, 2, 'Septic shock', 102, 0, 1, 1)");
        db.execSQL("INSERT INTO catind VALUES (4, 1, 3, 'Shock', 100, 0, 1, 1)");
        db.execSQL("INSERT INTO sections VALUES (1, 1, 'S')");
        db.close();
    }

    /** the key's channel database in the stand-in's folder, open for a test to add to */
    public static SQLiteDatabase channelDb(Server server, String ck, int cat) {
        return SQLiteDatabase.openDatabase(new File(server.data(), "keys/" + ck + "/channels/" + cat + ".db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    /** adds a second channel to the key: a subscription in its profile and its database (same tables and mask as 700), made by fill */
    public static void addChannel(Server server, String ck, int cat, String name, java.util.function.Consumer<SQLiteDatabase> fill) throws Exception {
        File file = new File(server.data(), "keys/" + ck + "/channels/" + cat + ".db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE pt (name TEXT, value TEXT)");
        db.execSQL("CREATE TABLE ct (name TEXT, title TEXT, type INTEGER, data BLOB, jheads BLOB, heading BLOB)");
        db.execSQL("CREATE TABLE catind (rowid INTEGER PRIMARY KEY, parent_id INTEGER, sort_index INTEGER, text TEXT, code INTEGER, page INTEGER, order_alpha INTEGER, type INTEGER)");
        insert(db, "pt", "name", "rid", "value", "" + MASK_ID);
        insert(db, "pt", "name", "len", "value", "" + MASK.length);
        fill.accept(db);
        db.close();
        editProfile(server, ck, p -> p.getJSONObject("subscriptions").getJSONObject("current").put("" + cat, new org.json.JSONObject()
                .put("source", name).put("catcode", cat).put("version", 1).put("meta_id", cat).put("newVersionExists", false).put("showNewVersionExists", false)));
    }

    /** adds a resource (type, extra, blob) to the key's profile and folder */
    public static void addResource(Server server, String ck, int id, String type, String extra, byte[] blob) throws Exception {
        Phone.write(new File(server.data(), "keys/" + ck + "/resources/" + id), blob);
        editProfile(server, ck, p -> p.getJSONObject("resources").getJSONObject("current").put("" + id, new org.json.JSONObject()
                .put("id", id).put("type", type).put("version", 1).put("extra", extra)));
    }

    interface JsonEdit {
        void edit(org.json.JSONObject profile) throws Exception;
    }

    private static void editProfile(Server server, String ck, JsonEdit edit) throws Exception {
        File file = new File(server.data(), "keys/" + ck + "/profile.json");
        org.json.JSONObject profile = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        edit.edit(profile);
        Phone.write(file, profile.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** a topic: its row in ct (compressed, masked HTML; its title as heading) and its text in docs when the channel has them */
    public static void topic(SQLiteDatabase db, int code, String title, String html) {
        ContentValues cv = new ContentValues();
        cv.put("name", "" + code);
        cv.put("title", title);
        cv.put("type", 1);
        cv.put("data", mask(zlib(html.getBytes(StandardCharsets.UTF_8))));
        cv.put("heading", zlib(title.getBytes(StandardCharsets.UTF_8)));
        db.insert("ct", null, cv);
        if (android.database.DatabaseUtils.queryNumEntries(db, "sqlite_master", "name='docs'") == 0)
            return;
        String text = html.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
        db.execSQL("INSERT INTO docs (docid, body, title, wordcount) VALUES (?, ?, ?, ?)",
                new Object[] { code, text, title, "" + text.split(" ").length });
    }

    static byte[] zlib(byte[] in) {
        Deflater d = new Deflater();
        d.setInput(in);
        d.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished())
            out.write(buf, 0, d.deflate(buf));
        return out.toByteArray();
    }

    static byte[] mask(byte[] data) {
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
