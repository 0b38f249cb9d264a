package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebView;

import com.quanetix.android.sync.OnBoardingWebView;
import com.quanetix.android.utility.PropsLoader;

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

    /** adds a resource (a row of res.db after the next sync) to the key's profile: its id, type, extra and blob */
    public static void addResource(Server server, String ck, int id, String type, String extra, byte[] blob) throws Exception {
        File profile = new File(server.data(), "keys/" + ck + "/profile.json");
        org.json.JSONObject json = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(profile.toPath()), StandardCharsets.UTF_8));
        json.getJSONObject("resources").getJSONObject("current").put("" + id,
                new org.json.JSONObject().put("id", id).put("type", type).put("version", 1).put("extra", extra));
        Phone.write(profile, json.toString().getBytes(StandardCharsets.UTF_8));
        Phone.write(new File(server.data(), "keys/" + ck + "/resources/" + id), blob);
    }

    /**
     * Signs in with the key, as a user does on a fresh install: launches the app, signs in through the onboarding
     * page's bridge, lets the sync and the channel download run and hands the sync screen's result back. Returns the
     * home screen, with the key's keysum fetched from the stand-in, so that the next launch passes the licence check.
     */
    public static Activity signIn(Phone phone, String ck) throws Exception {
        Activity main = phone.launch();
        Activity sync = phone.next(main);
        assertEquals(SyncActivity.class, sync.getClass());
        assertTrue(phone.waitFor(() -> Phone.dialog() != null && Phone.find(Phone.dialog().getWindow().getDecorView(), WebView.class) != null));
        WebView page = Phone.find(Phone.dialog().getWindow().getDecorView(), WebView.class);
        ((OnBoardingWebView) shadowOf(page).getJavascriptInterface("appInterface")).accountSignin("{\"status\":1,\"customer_key\":\"" + ck + "\"}");
        assertTrue(phone.waitFor(() -> shadowOf(sync).peekNextStartedActivity() != null));
        Activity syncing = phone.next(sync);
        assertTrue("sync finished", phone.waitFor(syncing::isFinishing));
        shadowOf(main).receiveResult(syncing.getIntent(), shadowOf(syncing).getResultCode(), shadowOf(syncing).getResultIntent());
        assertTrue("channel downloaded", phone.waitFor(() -> new java.io.File(UBActivity.getDataDir(phone.app) + CAT + ".db").exists()));
        assertTrue("keysum kept", phone.waitFor(() -> !PropsLoader.getProperties(phone.app).getSyncKeysum().isEmpty()));
        return main;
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

    private static void topic(SQLiteDatabase db, int code, String title, String html) {
        ContentValues cv = new ContentValues();
        cv.put("name", "" + code);
        cv.put("title", title);
        cv.put("type", 1);
        cv.put("data", mask(zlib(html.getBytes(StandardCharsets.UTF_8))));
        cv.put("heading", zlib(title.getBytes(StandardCharsets.UTF_8)));
        db.insert("ct", null, cv);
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
