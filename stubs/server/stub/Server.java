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
//   inappstore.json                   the in-app store's actions (inappstore); none when absent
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
            case SERVLET + "/google_in_app_purchase_service":
                keep("google_in_app_purchase_service", q);
                return null;
            case "login/ub":
                return null;
            default:
                if (path.startsWith(SERVLET + "/"))
                    return text("<html><head><title>" + path.substring(SERVLET.length() + 1) + "</title></head><body></body></html>");
                return null;
        }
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

    /** the query's and the form body's parameters */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        parse(ex.getRequestURI().getRawQuery(), q);
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            parse(body.toString(StandardCharsets.UTF_8), q);
        }
        return q;
    }

    private static void parse(String s, Map<String, String> q) {
        if (s == null || s.isEmpty())
            return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            q.merge(name, value, (a, b) -> a + "\n" + b);
        }
    }
}
