// Stand-in for the app's server (www.medapp.example), which can't be had here: a small HTTP server on 127.0.0.1
// that answers the endpoints the app's client code calls, from a data folder. What is in the folder is what it
// serves; what the app sends (statistics, favorites, notes...) is kept there. The purchase service and the
// user/password login always refuse; a customer key exists only where a test or a try has put its folder in place.
//
// Data folder:
//   keys/<ck>/profile.json            the key's profile (cogniq/update/profilej)
//   keys/<ck>/resources/<rid>         resource blobs (cogniq/update/resource)
//   keys/<ck>/channels/<catcode>.db   channel databases (syncdb/profile), at the version the profile gives
//   keys/<ck>/account.json            the account's {email, username} (account-info)
//   keys/<ck>/group-settings.json     the group's settings, alerts among them (sgsh): [{type, name, value}]
//   keys/<ck>/user-settings.json      the user's settings as the app sent them (sush)
//   keys/<ck>/favorites.json          the key's favorites as its installs sent them (favapi): {seq, favorites:{<key>:
//                                     {id, type, catcode, code, title, date, tags:{tag:[...]}, seq, by}}, unfavorites:{<key>: {...}},
//                                     clients:{<clid>: the seq it last synced at}}
//   keys/<ck>/notes.json              the key's notes as its installs sent them (notesapi): {seq, notes:{"<catcode>^<code>^
//                                     <startLocation>^<length>": {type, catcode, code, startLocation, length,
//                                     highlightColor, note, date, screenName, seq, by}}, unnotes:{...}, clients:{...}}
//   keys/<ck>/exam-progress.log       the exam answers ("utid^session^question^answer^time^mode") and completed
//                                     exams ("complete utid^session^time^mode") the app synced (guessapi), one a line
//   keys/<ck>/grasp.json              the key's GraSP account (apis/graspdecksapi): {"screenname", "subscriptions": [deckKey],
//                                     "unsubscriptions": [deckKey], "likes": [deckKey], "categories": [catcode whose topics
//                                     make cards], "courses": [{"id", "courseName", "sortOrder"}]}; the app's changes kept here
//   grasp/decks/<deckKey>.json        a GraSP deck as the app reads it: {"id", "deckKey", "name", "description",
//                                     "numCompartments", "date", "time", "screenName", "publicDeck", "courseId", "courseName",
//                                     "creator": ck, "flashCards": {"<id>": {"id", "deckId", "title", "catcode", "questionId",
//                                     "answerId", "questionFcData": {"id", "type", "dataString"}, "answerFcData": {...}}}};
//                                     decks and cards the app creates are added here, subs and likes counted over the keys
//   grasp/questions/<code>-<page>.txt the question the server suggests for a topic's page (get-question)
//   inappstore.json                   the in-app store's actions (inappstore); none when absent
//   medline/citations.json            PRIME's citations: what modmapi, foru, ncapi, tapi, pmidgvo and ecittext serve
//   medline/journals.json             PRIME's journals (For You journal feeds, journal-feeds page)
//   keys/<ck>/foru-profile.json       the key's For You profile: its journals, saved searches, intro seen, what it
//                                     was last served (foru-profile, foru, journal-feeds); see Medline.java
//   received/<name>.log               what the app uploaded (statistics, push registration, the purchases it sent
//                                     to the purchase service, which refuses them all the same)
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Server {
    public static final String SERVLET = "unbound";

    private final File data;
    private final HttpServer http;
    private final Medline medline = new Medline(this);

    public Server(File data) throws IOException {
        this.data = data;
        data.mkdirs();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** the base URL the app is pointed at */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public File data() {
        return data;
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = params(ex);
            String path = ex.getRequestURI().getPath();
            byte[] answer = answer(path.replaceAll("^/+|/+$", ""), q);
            if (answer == null) {
                ex.sendResponseHeaders(path.endsWith("google_in_app_purchase_service") || path.startsWith("/login") ? 403 : 404, -1);
            } else {
                ex.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(answer);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    /** the answer to one request, null for "refused / not found" */
    protected byte[] answer(String path, Map<String, String> q) throws Exception {
        switch (path) {
            case "cogniq/update/profilej": {
                File profile = key(q.get("id"), "profile.json");
                return profile.exists() ? Files.readAllBytes(profile.toPath()) : text("{\"status\":\"error\"}");
            }
            case "cogniq/update/resource": {
                File blob = key(q.get("id"), "resources/" + q.get("rid"));
                return blob.exists() ? Files.readAllBytes(blob.toPath()) : null;
            }
            case "cogniq/update/keysum":
                return key(q.get("id"), "profile.json").exists() ? text(keySum(q.get("hid"), q.get("id"))) : text("ERROR");
            case "syncdb/profile":
                return q.get("type").equals("nall") ? text(channelList(q.get("key"))) : channel(q.get("key"), q.get("id"));
            case "cogniq/update/srs":
            case "cogniq/update/ms":
            case SERVLET + "/gcmnotificationregistration":
                keep(path.substring(path.lastIndexOf('/') + 1), q);
                return text("OK");
            case SERVLET:
                if ("favapi".equals(q.get("cmd")) && "sync".equals(q.get("subcmd")))
                    return text(favorites(q.get("ck"), q.get("clid"), "true".equals(q.get("initial")), all(q, "fav"), all(q, "unfav")));
                if ("notesapi".equals(q.get("cmd")) && "sync".equals(q.get("subcmd")))
                    return text(notes(q.get("ck"), q.get("clid"), "true".equals(q.get("initial")), all(q, "note"), all(q, "unnote")));
                return null;
            case SERVLET + "/inappstore": {
                File store = new File(data, "inappstore.json");
                return store.exists() ? Files.readAllBytes(store.toPath()) : text("[]");
            }
            case SERVLET + "/account-info": {
                File account = key(q.get("ck"), "account.json");
                return account.exists() ? Files.readAllBytes(account.toPath()) : text("{}");
            }
            case SERVLET + "/sgsh/new":
            case SERVLET + "/sgsh/key":
                return settings(q.get("ck"), "group-settings.json", null, null);
            case SERVLET + "/sush/new":
            case SERVLET + "/sush/key":
            case SERVLET + "/sush/sub":
            case SERVLET + "/sush/add":
            case SERVLET + "/sush/del":
                return settings(q.get("ck"), "user-settings.json", q.get("add"), q.get("del"));
            case SERVLET + "/guessapi":
                return text("{\"status\":" + (q.get("subcmd").equals("sync") && examProgress(q) ? 1 : 0) + "}");
            case "apis/graspdecksapi":
                return grasp(q);
            case SERVLET + "/google_in_app_purchase_service":
                keep("google_in_app_purchase_service", q);
                return null;
            case "login/ub":
                return null;
            case SERVLET + "/modmapi":
                return medline.search(q);
            case SERVLET + "/foru":
                return medline.feed(q);
            case SERVLET + "/foru-profile":
                return medline.profile(q);
            case SERVLET + "/journal-feeds":
                return medline.journalsPage(q);
            case SERVLET + "/ecittext":
                return medline.citationText(q);
            default:
                if (path.startsWith(SERVLET + "/ncapi/"))
                    return medline.citationPage(path.substring(path.lastIndexOf('/') + 1), q);
                if (path.startsWith(SERVLET + "/tapi/"))
                    return medline.title(path.substring(path.lastIndexOf('/') + 1), q);
                if (path.startsWith(SERVLET + "/pmidgvo/"))
                    return medline.graph(path.substring(path.lastIndexOf('/') + 1).replace(".svg", ""), q);
                if (path.startsWith(SERVLET + "/"))
                    return text("<html><head><title>" + path.substring(SERVLET.length() + 1) + "</title></head><body></body></html>");
                return null;
        }
    }

    /** GraSP: a key's deck subscriptions, likes, profile, new decks and cards, from and into the folder */
    private synchronized byte[] grasp(Map<String, String> q) throws Exception {
        String ck = q.get("ck"), dk = q.get("dk");
        if (!key(ck, "profile.json").exists())
            return text(new JSONObject().put("success", false).put("message", "unknown key").toString());
        File accountFile = key(ck, "grasp.json");
        JSONObject account = accountFile.exists() ? json(accountFile) : new JSONObject();
        for (String list : new String[] { "subscriptions", "unsubscriptions", "likes", "categories", "courses" })
            if (!account.has(list))
                account.put(list, new JSONArray());
        JSONObject data = new JSONObject();
        switch (q.get("subcmd")) {
            case "initsubs":
            case "syncsubs":
                data.put("sync", subscriptions(ck, account)).put("counts", graspCounts()).put("screenname", account.optString("screenname"))
                        .put("graspCategories", account.get("categories")).put("graspCoursesSortable", account.get("courses"));
                break;
            case "addsub":
            case "remsub": {
                if (!deckFile(dk).exists())
                    return text(new JSONObject().put("success", false).put("message", "no such deck").toString());
                boolean sub = q.get("subcmd").equals("addsub");
                remove(account.getJSONArray("subscriptions"), dk);
                remove(account.getJSONArray("unsubscriptions"), dk);
                account.getJSONArray(sub ? "subscriptions" : "unsubscriptions").put(dk);
                Files.write(accountFile.toPath(), text(account.toString()));
                data.put("sync", subscriptions(ck, account));
                break;
            }
            case "likedeck":
            case "unlikedeck":
                if (!deckFile(dk).exists())
                    return text(new JSONObject().put("success", false).put("message", "no such deck").toString());
                remove(account.getJSONArray("likes"), dk);
                if (q.get("subcmd").equals("likedeck"))
                    account.getJSONArray("likes").put(dk);
                Files.write(accountFile.toPath(), text(account.toString()));
                data.put("counts", graspCounts());
                break;
            case "create-profile":
                account.put("screenname", q.get("screenName"));
                data.put("screenname", q.get("screenName"));
                break;
            case "create-deck": {
                File[] decks = new File(data(), "grasp/decks").listFiles();
                int id = 1;
                for (File d : decks == null ? new File[0] : decks)
                    id = Math.max(id, json(d).getInt("id") + 1);
                String deckKey = "deck" + id;
                JSONObject deck = new JSONObject().put("id", id).put("deckKey", deckKey).put("name", q.get("title"))
                        .put("description", q.get("description")).put("numCompartments", 5).put("time", System.currentTimeMillis())
                        .put("date", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()))
                        .put("screenName", account.optString("screenname")).put("publicDeck", false)
                        .put("courseId", Integer.parseInt(q.getOrDefault("courseId", "0"))).put("creator", ck).put("flashCards", new JSONObject());
                deckFile(deckKey).getParentFile().mkdirs();
                Files.write(deckFile(deckKey).toPath(), text(deck.toString()));
                account.getJSONArray("subscriptions").put(deckKey);
                Files.write(accountFile.toPath(), text(account.toString()));
                data.put("sync", subscriptions(ck, account)).put("deck", deck);
                break;
            }
            case "add-card": {
                if (!deckFile(dk).exists() || !ck.equals(json(deckFile(dk)).optString("creator")))
                    return text(new JSONObject().put("success", false).put("message", "not your deck").toString());
                JSONObject deck = json(deckFile(dk));
                int id = 1; // card ids (and their data ids) are unique over all decks
                for (File d : new File(data(), "grasp/decks").listFiles())
                    for (Iterator<String> it = json(d).getJSONObject("flashCards").keys(); it.hasNext(); )
                        id = Math.max(id, Integer.parseInt(it.next()) + 1);
                JSONObject card = new JSONObject().put("id", id).put("deckId", deck.getInt("id")).put("title", q.get("question"))
                        .put("catcode", Integer.parseInt(q.get("catcode"))).put("questionId", 3 * id).put("answerId", 3 * id + 1)
                        .put("questionFcData", new JSONObject().put("id", 3 * id).put("type", "text/plain").put("dataString", q.get("question")))
                        .put("answerFcData", new JSONObject().put("id", 3 * id + 1).put("type", "application/ub-link")
                                .put("dataString", "l:" + q.get("catcode") + ":" + q.get("code") + (q.getOrDefault("page", "").isEmpty() ? "" : "#" + q.get("page"))));
                if (q.containsKey("note"))
                    card.put("noteFcData", new JSONObject().put("id", 3 * id + 2).put("type", "application/ub-note").put("dataString", q.get("note")));
                deck.getJSONObject("flashCards").put("" + id, card);
                Files.write(deckFile(dk).toPath(), text(deck.toString()));
                data.put("sync", subscriptions(ck, account));
                break;
            }
            case "get-question": {
                File question = new File(data(), "grasp/questions/" + q.get("code") + "-" + q.get("page") + ".txt");
                data.put("question", question.exists() ? new String(Files.readAllBytes(question.toPath()), StandardCharsets.UTF_8) : "");
                break;
            }
            default:
                return text(new JSONObject().put("success", false).put("message", "unknown subcmd").toString());
        }
        Files.write(accountFile.toPath(), text(account.toString()));
        return text(new JSONObject().put("success", true).put("data", data).toString());
    }

    private File deckFile(String deckKey) {
        return new File(data, "grasp/decks/" + (deckKey == null ? "" : deckKey.replaceAll("[/.]", "")) + ".json");
    }

    private static JSONObject json(File f) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    private static void remove(JSONArray list, String value) {
        for (int i = list.length() - 1; i >= 0; i--)
            if (list.optString(i).equals(value))
                list.remove(i);
    }

    /** the key's subscribed decks (with their cards) and the decks it left */
    private JSONObject subscriptions(String ck, JSONObject account) throws Exception {
        JSONArray subs = new JSONArray(), unsubs = new JSONArray();
        JSONArray likes = account.getJSONArray("likes");
        JSONObject counts = new JSONObject();
        JSONArray all = graspCounts();
        for (int i = 0; i < all.length(); i++)
            counts.put(all.getJSONObject(i).getString("deckKey"), all.getJSONObject(i));
        for (int i = 0; i < account.getJSONArray("subscriptions").length(); i++) {
            String dk = account.getJSONArray("subscriptions").getString(i);
            if (!deckFile(dk).exists())
                continue;
            JSONObject deck = json(deckFile(dk));
            boolean liked = likes.toString().contains("\"" + dk + "\"");
            deck.put("subs", counts.getJSONObject(dk).getInt("subs")).put("likes", counts.getJSONObject(dk).getInt("likes")).put("activeUserLikes", liked);
            subs.put(new JSONObject().put("deckId", deck.getInt("id")).put("deckKey", dk).put("customerKey", ck).put("subbed", true)
                    .put("created", ck.equals(deck.optString("creator"))).put("activeUserLikes", liked).put("deck", deck));
        }
        for (int i = 0; i < account.getJSONArray("unsubscriptions").length(); i++) {
            String dk = account.getJSONArray("unsubscriptions").getString(i);
            if (deckFile(dk).exists())
                unsubs.put(new JSONObject().put("deckId", json(deckFile(dk)).getInt("id")).put("deckKey", dk).put("customerKey", ck).put("subbed", false));
        }
        return new JSONObject().put("subscriptions", subs).put("unsubscriptions", unsubs);
    }

    /** each deck's subscriber and like counts over all keys */
    private JSONArray graspCounts() throws Exception {
        JSONArray counts = new JSONArray();
        File[] decks = new File(data, "grasp/decks").listFiles();
        File[] keys = new File(data, "keys").listFiles();
        for (File d : decks == null ? new File[0] : decks) {
            String dk = d.getName().replace(".json", "");
            int subs = 0, likes = 0;
            for (File k : keys == null ? new File[0] : keys) {
                File a = new File(k, "grasp.json");
                if (!a.exists())
                    continue;
                JSONObject account = json(a);
                subs += account.optJSONArray("subscriptions") != null && account.getJSONArray("subscriptions").toString().contains("\"" + dk + "\"") ? 1 : 0;
                likes += account.optJSONArray("likes") != null && account.getJSONArray("likes").toString().contains("\"" + dk + "\"") ? 1 : 0;
            }
            counts.put(new JSONObject().put("deckKey", dk).put("subs", subs).put("likes", likes));
        }
        return counts;
    }

    /** keeps the exam progress the app sent for a key the server knows */
    private synchronized boolean examProgress(Map<String, String> q) throws IOException {
        if (!key(q.get("ck"), "profile.json").exists())
            return false;
        StringBuilder lines = new StringBuilder();
        for (String row : q.getOrDefault("data", "").split("\n"))
            if (!row.isEmpty())
                lines.append(row).append('\n');
        for (String row : q.getOrDefault("complete", "").split("\n"))
            if (!row.isEmpty())
                lines.append("complete ").append(row).append('\n');
        Files.write(key(q.get("ck"), "exam-progress.log").toPath(), text(lines.toString()), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return true;
    }

    /**
     * A key's settings (group settings as the folder holds them; user settings as the app sent them), after the
     * additions ("type^name^value" lines) and deletions ("type^name" lines), with a key that changes with them.
     */
    private synchronized byte[] settings(String ck, String file, String add, String del) throws Exception {
        if (!key(ck, "profile.json").exists())
            return text("{\"result\":\"false\"}");
        File f = key(ck, file);
        JSONArray settings = f.exists() ? new JSONArray(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : new JSONArray();
        for (String line : (del == null ? "" : del).split("\n"))
            remove(settings, line.split("\\^", 3));
        for (String line : (add == null ? "" : add).split("\n")) {
            String[] t = line.split("\\^", 3);
            if (t.length < 3)
                continue;
            remove(settings, t);
            settings.put(new JSONObject().put("type", Integer.parseInt(t[0])).put("name", t[1]).put("value", t[2]));
        }
        if (add != null || del != null)
            Files.write(f.toPath(), text(settings.toString()));
        return text(new JSONObject().put("key", Integer.toHexString(settings.toString().hashCode())).put("result", "true")
                .put("settings", settings).toString());
    }

    private static void remove(JSONArray settings, String[] typeAndName) {
        if (typeAndName.length < 2)
            return;
        for (int i = settings.length() - 1; i >= 0; i--) {
            JSONObject s = settings.optJSONObject(i);
            if (String.valueOf(s.optInt("type")).equals(typeAndName[0]) && s.optString("name").equals(typeAndName[1]))
                settings.remove(i);
        }
    }

    /**
     * The favorites sync of one install (clid) of a key: takes the favorites ("key|date|title|tag,tag") and unfavorites
     * it sends, then answers, for a first (initial) sync every favorite, else what the key's other installs changed
     * since this one last synced.
     */
    private synchronized String favorites(String ck, String clid, boolean initial, java.util.List<String> favs, java.util.List<String> unfavs)
            throws Exception {
        if (!key(ck, "profile.json").exists())
            return new JSONObject().put("status", 0).toString();
        File f = key(ck, "favorites.json");
        JSONObject store = load(f, "favorites", "unfavorites");
        for (String unfav : unfavs)
            change(store, clid, "unfavorites", "favorites", tumbler(unfav));
        for (String fav : favs)
            change(store, clid, "favorites", "unfavorites", tumbler(fav));
        JSONArray changed = changes(store, clid, initial, "favorites"), removed = initial ? new JSONArray() : changes(store, clid, false, "unfavorites");
        store.getJSONObject("clients").put(clid, store.getInt("seq"));
        Files.write(f.toPath(), text(store.toString(1)));
        return new JSONObject().put("status", 1).put("favorites_sync", new JSONObject()
                .put("unfavorites", new JSONObject().put("favorite", removed))
                .put("favorites", new JSONObject().put("favorite", changed))).toString();
    }

    /** a favorite as the app sends it: key (type-catcode-code)|yyyy-MM-dd HH:mm:ss|title|tag,tag */
    private static JSONObject tumbler(String tumbler) throws Exception {
        int first = tumbler.indexOf('|'), second = tumbler.indexOf('|', first + 1), last = tumbler.lastIndexOf('|');
        String id = tumbler.substring(0, first);
        String[] key = id.split("-", 3);
        JSONArray tags = new JSONArray();
        for (String tag : tumbler.substring(last + 1).split(","))
            if (!tag.isEmpty())
                tags.put(tag);
        JSONObject fav = new JSONObject().put("id", id).put("type", key[0]).put("catcode", Integer.parseInt(key[1]))
                .put("date", tumbler.substring(first + 1, second)).put("title", second < last ? tumbler.substring(second + 1, last) : "")
                .put("tags", new JSONObject().put("tag", tags));
        if (key[2].matches("\\d+"))
            fav.put("code", Integer.parseInt(key[2]));
        else
            fav.put("querymobile", key[2]);
        return fav.put("key", id);
    }

    /**
     * The notes sync of one install of a key: takes the notes ("type^catcode^code^startLocation^length^colour^text|date")
     * and deleted notes it sends, then answers as for the favorites; a note is known by where it is (catcode, code,
     * startLocation, length).
     */
    private synchronized String notes(String ck, String clid, boolean initial, java.util.List<String> notes, java.util.List<String> unnotes)
            throws Exception {
        if (!key(ck, "profile.json").exists())
            return new JSONObject().put("status", 0).toString();
        File account = key(ck, "account.json");
        String screenName = account.exists() ? new JSONObject(new String(Files.readAllBytes(account.toPath()), StandardCharsets.UTF_8)).optString("username") : "";
        File f = key(ck, "notes.json");
        JSONObject store = load(f, "notes", "unnotes");
        for (String unnote : unnotes)
            change(store, clid, "unnotes", "notes", note(unnote, screenName));
        for (String note : notes)
            change(store, clid, "notes", "unnotes", note(note, screenName));
        JSONArray changed = changes(store, clid, initial, "notes"), removed = initial ? new JSONArray() : changes(store, clid, false, "unnotes");
        store.getJSONObject("clients").put(clid, store.getInt("seq"));
        Files.write(f.toPath(), text(store.toString(1)));
        return new JSONObject().put("status", 1).put("notes_sync", new JSONObject()
                .put("unnotes", new JSONObject().put("note", removed))
                .put("notes", new JSONObject().put("note", changed))).toString();
    }

    private static JSONObject note(String id, String screenName) throws Exception {
        String[] t = id.split("\\^", 7);
        int date = t[6].lastIndexOf('|');
        return new JSONObject().put("type", t[0]).put("catcode", Integer.parseInt(t[1])).put("code", Integer.parseInt(t[2]))
                .put("startLocation", t[3]).put("length", Integer.parseInt(t[4])).put("highlightColor", t[5])
                .put("note", t[6].substring(0, date)).put("date", t[6].substring(date + 1)).put("screenName", screenName)
                .put("key", t[1] + "^" + t[2] + "^" + t[3] + "^" + t[4]);
    }

    private static JSONObject load(File f, String kept, String removed) throws Exception {
        if (f.exists())
            return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        return new JSONObject().put("seq", 0).put(kept, new JSONObject()).put(removed, new JSONObject()).put("clients", new JSONObject());
    }

    /** puts an item into one list of the store (and out of the other), marked with its change number and install */
    private static void change(JSONObject store, String clid, String into, String outOf, JSONObject item) throws Exception {
        int seq = store.getInt("seq") + 1;
        store.put("seq", seq);
        String key = (String) item.remove("key");
        store.getJSONObject(outOf).remove(key);
        store.getJSONObject(into).put(key, item.put("seq", seq).put("by", clid));
    }

    /** the items of a list, all of them, or those other installs changed since this one last synced */
    private static JSONArray changes(JSONObject store, String clid, boolean all, String list) throws Exception {
        int since = store.getJSONObject("clients").optInt(clid, 0);
        JSONArray items = new JSONArray();
        JSONObject kept = store.getJSONObject(list);
        for (Iterator<String> it = kept.keys(); it.hasNext(); ) {
            JSONObject item = kept.getJSONObject(it.next());
            if (all || (item.getInt("seq") > since && !clid.equals(item.getString("by"))))
                items.put(item);
        }
        return items;
    }

    protected File key(String ck, String name) {
        if (ck == null || ck.isEmpty() || ck.contains("/") || ck.contains(".."))
            return new File(data, "no-key/" + name);
        return new File(data, "keys/" + ck + "/" + name);
    }

    /** SHA-256 of "<ck>:<device>" in hex, as the app checks it against its key and device */
    static String keySum(String deviceId, String ck) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest((ck + ":" + deviceId).getBytes(StandardCharsets.UTF_8)))
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** "OK", the count, then uid|version|cat|catcode|name|size for each channel database of the key */
    private String channelList(String ck) throws Exception {
        File[] dbs = key(ck, "channels").listFiles();
        if (!key(ck, "profile.json").exists())
            return "ERROR";
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (File db : dbs == null ? new File[0] : dbs) {
            String catCode = db.getName().replace(".db", "");
            sb.append(catCode).append("0000").append(version(ck, catCode)).append('|').append(version(ck, catCode)).append("|cat|")
                    .append(catCode).append('|').append(catCode).append(".db|").append(db.length()).append('\n');
            n++;
        }
        return "OK\n" + n + "\n" + sb;
    }

    private byte[] channel(String ck, String uid) throws Exception {
        File[] dbs = key(ck, "channels").listFiles();
        for (File db : dbs == null ? new File[0] : dbs) {
            String catCode = db.getName().replace(".db", "");
            if ((catCode + "0000" + version(ck, catCode)).equals(uid))
                return Files.readAllBytes(db.toPath());
        }
        return null;
    }

    private int version(String ck, String catCode) throws Exception {
        JSONObject current = new JSONObject(new String(Files.readAllBytes(key(ck, "profile.json").toPath()), StandardCharsets.UTF_8))
                .getJSONObject("subscriptions").getJSONObject("current");
        for (Iterator<String> it = current.keys(); it.hasNext(); ) {
            JSONObject sub = current.getJSONObject(it.next());
            if (String.valueOf(sub.getInt("catcode")).equals(catCode))
                return sub.getInt("version");
        }
        return 1;
    }

    protected synchronized void keep(String name, Map<String, String> q) throws IOException {
        File log = new File(data, "received/" + name + ".log");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), (new JSONObject(q).toString() + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    protected static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** the parameters, repeated ones merged with "\n"; each one's values as sent are kept too (all()) */
    private static class Params extends HashMap<String, String> {
        final Map<String, java.util.List<String>> lists = new HashMap<String, java.util.List<String>>();
    }

    /** every value sent for this parameter, in order */
    protected static java.util.List<String> all(Map<String, String> q, String name) {
        if (q instanceof Params)
            return ((Params) q).lists.getOrDefault(name, new java.util.ArrayList<String>());
        return q.containsKey(name) ? java.util.Arrays.asList(q.get(name).split("\n")) : new java.util.ArrayList<String>();
    }

    /** the query's and the form body's parameters */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Params q = new Params();
        parse(ex.getRequestURI().getRawQuery(), q);
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            parse(body.toString(StandardCharsets.UTF_8), q);
        }
        return q;
    }

    private static void parse(String s, Params q) {
        if (s == null || s.isEmpty())
            return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            q.merge(name, value, (a, b) -> a + "\n" + b);
            q.lists.computeIfAbsent(name, n -> new java.util.ArrayList<String>()).add(value);
        }
    }
}
