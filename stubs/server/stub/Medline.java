// The PRIME / PubMed part of the server stand-in (see Server's header for the folder): a plain search engine over the
// citations in medline/citations.json, no PubMed behind it. A citation there is the JSON the app reads (PMID, TITLE,
// AUTHORS, SOURCE, ABSTRACT, CONCLUSION, PUBTYPE, FULLTEXT, PMCID, PDF, jrnlcode) plus what the engine matches on:
// PUBDATE (yyyy-MM-dd), LANGUAGE, MESH [terms], CATEGORY [clinical categories]. medline/journals.json lists the
// journals ({id, jrnlcode, name, jrnlcolor, jrnltextcolor}); a citation belongs to the journal of its jrnlcode.
// keys/<ck>/foru-profile.json is the key's For You profile: {has-seen-foru-intro, journals: [journal ids],
// searches: [{id, description}], retrieved: {<feed id or "timeline">: newest PUBDATE the app has been served}}.
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

class Medline {
    private final Server server;

    Medline(Server server) {
        this.server = server;
    }

    /** modmapi: a classic (st=M: keywords) or clinical (st=C: subject, category, emphasis) search with its limits */
    byte[] search(Map<String, String> q) throws Exception {
        JSONObject results = new JSONObject();
        if (!known(q.get("ck")))
            return json(new JSONObject().put("RESULTS", results.put("SEARCH", "").put("ERROR", new JSONObject().put("TEXT", "Invalid customer key"))));
        boolean clinical = "C".equals(q.get("st"));
        String terms = value(q, clinical ? "subject" : "keywords");
        String author = value(q, "author");
        if (terms.isEmpty() && author.isEmpty())
            return json(new JSONObject().put("RESULTS", results.put("SEARCH", "").put("ERROR", new JSONObject().put("TEXT", "Please enter a search term"))));
        List<JSONObject> found = matches(q, words(terms), author);
        int start = number(q.get("start"), 0), max = number(q.get("maxAmount"), 30);
        results.put("SEARCH", describe(q, terms, author)).put("START", start).put("COUNT", found.size())
                .put("ROWS", new JSONObject().put("MEDCIT", page(found, start, max)));
        results.put("RETURNED", results.getJSONObject("ROWS").getJSONArray("MEDCIT").length());
        if (found.isEmpty() && !terms.isEmpty()) {
            String suggestion = spell(terms);
            if (suggestion != null && !matches(withTerms(q, clinical ? "subject" : "keywords", suggestion), words(suggestion), author).isEmpty())
                results.put("SPELLING", new JSONObject().put("MESSAGE", "Did you mean " + suggestion + "?").put("SEARCH", suggestion));
        }
        return json(new JSONObject().put("RESULTS", results));
    }

    /** foru: the For You timeline (all the profile's feeds), or one feed (fid, subcmd=get-feed), a page at a time */
    synchronized byte[] feed(Map<String, String> q) throws Exception {
        if (!known(q.get("ck")))
            return json(new JSONObject().put("status", "error"));
        JSONObject profile = profile(q.get("ck"));
        String fid = q.get("fid");
        List<JSONObject> found = fid == null ? timeline(profile) : feedCitations(profile, number(fid, -1));
        int start = number(q.get("start"), 0), max = number(q.containsKey("count") ? q.get("count") : q.get("maxAmount"), 30);
        JSONArray rows = page(found, start, max);
        if (!found.isEmpty()) {
            profile.getJSONObject("retrieved").put(fid == null ? "timeline" : fid, found.get(0).optString("PUBDATE"));
            save(q.get("ck"), profile);
        }
        return json(new JSONObject().put("foru-citations", new JSONObject()
                .put("metadata", new JSONObject().put("start", start).put("returned", rows.length()).put("count", found.size()))
                .put("citation-list", new JSONObject().put("MEDCIT", rows))));
    }

    /** foru-profile: the key's feeds with their updated counts; subcmd=update-profile keeps a setting */
    synchronized byte[] profile(Map<String, String> q) throws Exception {
        String ck = q.get("ck");
        if (!known(ck))
            return json(new JSONObject().put("status", "error"));
        JSONObject profile = profile(ck);
        if ("update-profile".equals(q.get("subcmd")) && q.get("setting-name") != null) {
            profile.put(q.get("setting-name"), "true".equals(q.get("setting-value")) ? 1 : 0);
            save(ck, profile);
        }
        JSONArray feeds = new JSONArray();
        for (JSONObject journal : journals(profile))
            feeds.put(new JSONObject(journal.toString()).put("type", 3)
                    .put("updatedcount", newer(feedCitations(profile, journal.getInt("id")), profile, "" + journal.getInt("id"))));
        JSONArray searches = profile.getJSONArray("searches");
        for (int i = 0; i < searches.length(); i++) {
            JSONObject search = searches.getJSONObject(i);
            feeds.put(new JSONObject(search.toString()).put("type", 6)
                    .put("updatedcount", newer(feedCitations(profile, search.getInt("id")), profile, "" + search.getInt("id"))));
        }
        return json(new JSONObject().put("has-seen-foru-intro", profile.optInt("has-seen-foru-intro"))
                .put("timeline-updated", newer(timeline(profile), profile, "timeline") > 0 ? 1 : 0).put("feeds", feeds));
    }

    /** journal-feeds: the page where the user picks the journals of the For You feed (add=<id> / remove=<id>) */
    synchronized byte[] journalsPage(Map<String, String> q) throws Exception {
        String ck = q.get("ck");
        if (!known(ck))
            return null;
        JSONObject profile = profile(ck);
        JSONArray mine = profile.getJSONArray("journals");
        for (String op : new String[] { "add", "remove" })
            if (q.get(op) != null) {
                for (int i = mine.length() - 1; i >= 0; i--)
                    if (mine.getInt(i) == number(q.get(op), -1))
                        mine.remove(i);
                if (op.equals("add"))
                    mine.put(number(q.get(op), -1));
                save(ck, profile);
            }
        StringBuilder page = new StringBuilder("<html><head><title>Journals</title></head><body><ul>");
        JSONArray all = read("medline/journals.json");
        for (int i = 0; i < all.length(); i++) {
            JSONObject j = all.getJSONObject(i);
            boolean in = contains(mine, j.getInt("id"));
            page.append("<li>").append(html(j.getString("name"))).append(" <a href=\"journal-feeds?ck=").append(ck).append('&')
                    .append(in ? "remove=" : "add=").append(j.getInt("id")).append("\">").append(in ? "Remove" : "Add").append("</a></li>");
        }
        return Server.text(page.append("</ul></body></html>").toString());
    }

    /** ncapi/<pmid>: the citation's page, with a link to its Grapherence graph */
    byte[] citationPage(String pmid, Map<String, String> q) throws Exception {
        JSONObject c = citation(pmid);
        if (c == null || !known(q.get("ck")))
            return null;
        return Server.text("<html><head><title>" + html(c.optString("TITLE")) + "</title></head><body><h1>" + html(c.optString("TITLE"))
                + "</h1><p class=\"authors\">" + html(c.optString("AUTHORS")) + "</p><p class=\"source\">" + html(c.optString("SOURCE"))
                + "</p><div class=\"abstract\">" + html(c.optString("ABSTRACT")) + "</div><p>PMID: " + pmid
                + "</p><p><a href=\"viewdb://grapherence?id=" + pmid + "\">Grapherence</a></p></body></html>");
    }

    /** tapi/<pmid>: the citation's title */
    byte[] title(String pmid, Map<String, String> q) throws Exception {
        JSONObject c = citation(pmid);
        if (c == null || !known(q.get("ck")))
            return json(new JSONObject().put("ERROR", "no citation " + pmid));
        return json(new JSONObject().put("TITLE", c.optString("TITLE")));
    }

    /** pmidgvo/<pmid>.svg: the citation among those sharing a MeSH term with it (t=d: along their publication dates) */
    byte[] graph(String pmid, Map<String, String> q) throws Exception {
        JSONObject c = citation(pmid);
        if (c == null || !known(q.get("ck")))
            return null;
        List<JSONObject> near = new ArrayList<JSONObject>();
        JSONArray all = read("medline/citations.json");
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.getJSONObject(i);
            if (o == c || shares(o.optJSONArray("MESH"), c.optJSONArray("MESH")))
                near.add(o);
        }
        if ("d".equals(q.get("t")))
            near.sort(Comparator.comparing(o -> o.optString("PUBDATE")));
        StringBuilder svg = new StringBuilder("<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">");
        int y = 20;
        for (JSONObject o : near) {
            svg.append("<a xlink:href=\"").append(server.url()).append(Server.SERVLET).append("/capi/").append(o.optString("PMID"))
                    .append("\"><text x=\"10\" y=\"").append(y).append("\">").append(html(o.optString("PUBDATE") + " " + o.optString("TITLE")))
                    .append("</text></a>");
            y += 20;
        }
        return Server.text(svg.append("</svg>").toString());
    }

    /** ecittext: the citation's full-text (PMC) info as JSON, or its text for sharing */
    byte[] citationText(Map<String, String> q) throws Exception {
        JSONObject c = citation(q.get("pmid"));
        if (c == null || !known(q.get("ck")))
            return null;
        if ("pdfinfo".equals(q.get("format")))
            return json(new JSONObject().put("pmcids", new JSONObject().put("status", c.has("PMCID")).put("pmcid", c.optString("PMCID"))));
        return Server.text(c.optString("TITLE") + " " + c.optString("SOURCE") + " " + server.url() + "medline/appcitation/" + c.optString("PMID"));
    }

    // ------------------------------------------------------------------ the engine

    private List<JSONObject> matches(Map<String, String> q, List<String> terms, String author) throws Exception {
        boolean clinical = "C".equals(q.get("st"));
        boolean precise = "Precision".equals(q.get("emphasis"));
        List<JSONObject> found = new ArrayList<JSONObject>();
        JSONArray all = read("medline/citations.json");
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = all.getJSONObject(i);
            Set<String> words = new LinkedHashSet<String>(words(c.optString("TITLE")));
            if (!(clinical && precise)) {
                words.addAll(words(c.optString("ABSTRACT") + " " + c.optString("CONCLUSION")));
                JSONArray mesh = c.optJSONArray("MESH");
                for (int m = 0; mesh != null && m < mesh.length(); m++)
                    words.addAll(words(mesh.getString(m)));
            }
            if (!words.containsAll(terms) || !words(c.optString("AUTHORS")).containsAll(words(author)))
                continue;
            if (q.containsKey("FT") && !c.has("FULLTEXT") || q.containsKey("FTFREE") && !c.has("PMCID"))
                continue;
            if (q.containsKey("language") && !value(q, "language").equalsIgnoreCase(c.optString("LANGUAGE")))
                continue;
            if (q.containsKey("mesh") && !shares(c.optJSONArray("MESH"), new JSONArray().put(value(q, "mesh") + "s")))
                continue;
            if (q.containsKey("pubtype") && !c.optString("PUBTYPE").toLowerCase(Locale.US).contains(value(q, "pubtype").toLowerCase(Locale.US)))
                continue;
            if (q.containsKey("pubdate") && (c.optString("PUBDATE").isEmpty()
                    || LocalDate.parse(c.optString("PUBDATE")).isBefore(LocalDate.now().minusDays(number(q.get("pubdate"), 0)))))
                continue;
            if (clinical && q.containsKey("category") && !shares(c.optJSONArray("CATEGORY"), new JSONArray().put(value(q, "category"))))
                continue;
            found.add(c);
        }
        found.sort(Comparator.comparing((JSONObject c) -> c.optString("PUBDATE")).reversed());
        return found;
    }

    /** the query as the engine read it, e.g. "septic shock AND english[language]" */
    private static String describe(Map<String, String> q, String terms, String author) {
        StringBuilder sb = new StringBuilder(terms);
        if (!author.isEmpty())
            sb.append(sb.length() > 0 ? " AND " : "").append(author).append("[author]");
        for (String limit : new TreeMap<String, String>(q).keySet())
            if (!limit.matches("ck|st|keywords|subject|author|start|maxAmount"))
                sb.append(" AND ").append(value(q, limit).isEmpty() ? "t" : value(q, limit)).append('[').append(limit).append(']');
        return sb.toString();
    }

    /** each unknown word of the query replaced by the nearest word (at most two edits) of the citations; null if none */
    private String spell(String terms) throws Exception {
        Set<String> vocabulary = new LinkedHashSet<String>();
        JSONArray all = read("medline/citations.json");
        for (int i = 0; i < all.length(); i++)
            vocabulary.addAll(words(all.getJSONObject(i).optString("TITLE") + " " + all.getJSONObject(i).optString("ABSTRACT")));
        StringBuilder sb = new StringBuilder();
        boolean changed = false;
        for (String w : words(terms)) {
            String best = w;
            int bestDistance = 3;
            if (!vocabulary.contains(w))
                for (String v : vocabulary) {
                    int d = distance(w, v);
                    if (d < bestDistance) {
                        best = v;
                        bestDistance = d;
                    }
                }
            changed |= !best.equals(w);
            sb.append(sb.length() > 0 ? " " : "").append(best);
        }
        return changed ? sb.toString() : null;
    }

    private static int distance(String a, String b) {
        int[][] d = new int[a.length() + 1][b.length() + 1];
        for (int i = 0; i <= a.length(); i++)
            for (int j = 0; j <= b.length(); j++)
                d[i][j] = i == 0 ? j : j == 0 ? i : Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1),
                        d[i - 1][j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
        return d[a.length()][b.length()];
    }

    // ------------------------------------------------------------------ For You feeds

    private List<JSONObject> journals(JSONObject profile) throws Exception {
        List<JSONObject> mine = new ArrayList<JSONObject>();
        JSONArray all = read("medline/journals.json");
        for (int i = 0; i < all.length(); i++)
            if (contains(profile.getJSONArray("journals"), all.getJSONObject(i).getInt("id")))
                mine.add(all.getJSONObject(i));
        return mine;
    }

    /** a journal's citations, or a saved search's matches */
    private List<JSONObject> feedCitations(JSONObject profile, int fid) throws Exception {
        for (JSONObject journal : journals(profile))
            if (journal.getInt("id") == fid) {
                List<JSONObject> found = new ArrayList<JSONObject>();
                for (JSONObject c : matches(new HashMap<String, String>(), new ArrayList<String>(), ""))
                    if (c.optString("jrnlcode").equals(journal.getString("jrnlcode")))
                        found.add(c);
                return found;
            }
        JSONArray searches = profile.getJSONArray("searches");
        for (int i = 0; i < searches.length(); i++)
            if (searches.getJSONObject(i).getInt("id") == fid) {
                Map<String, String> sq = new HashMap<String, String>();
                for (String pair : searches.getJSONObject(i).getString("description").replaceFirst("^ML[SC]-364-", "").split("&"))
                    if (pair.contains("="))
                        sq.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                return matches(sq, words(value(sq, "C".equals(sq.get("st")) ? "subject" : "keywords")), value(sq, "author"));
            }
        return new ArrayList<JSONObject>();
    }

    private List<JSONObject> timeline(JSONObject profile) throws Exception {
        Map<String, JSONObject> byPmid = new HashMap<String, JSONObject>();
        for (JSONObject journal : journals(profile))
            for (JSONObject c : feedCitations(profile, journal.getInt("id")))
                byPmid.put(c.optString("PMID"), c);
        JSONArray searches = profile.getJSONArray("searches");
        for (int i = 0; i < searches.length(); i++)
            for (JSONObject c : feedCitations(profile, searches.getJSONObject(i).getInt("id")))
                byPmid.put(c.optString("PMID"), c);
        List<JSONObject> found = new ArrayList<JSONObject>(byPmid.values());
        found.sort(Comparator.comparing((JSONObject c) -> c.optString("PUBDATE")).reversed());
        return found;
    }

    /** how many of a feed's citations are newer than what the app was last served from it */
    private static int newer(List<JSONObject> citations, JSONObject profile, String feed) throws Exception {
        String last = profile.getJSONObject("retrieved").optString(feed, "");
        int n = 0;
        for (JSONObject c : citations)
            if (c.optString("PUBDATE").compareTo(last) > 0)
                n++;
        return n;
    }

    // ------------------------------------------------------------------ data

    private JSONArray page(List<JSONObject> found, int start, int max) throws Exception {
        Map<String, JSONObject> journals = new HashMap<String, JSONObject>();
        JSONArray all = read("medline/journals.json");
        for (int i = 0; i < all.length(); i++)
            journals.put(all.getJSONObject(i).getString("jrnlcode"), all.getJSONObject(i));
        JSONArray rows = new JSONArray();
        for (int i = start; i < found.size() && i < start + max; i++) {
            JSONObject row = new JSONObject(found.get(i).toString()).put("POS", i + 1);
            JSONObject journal = journals.get(row.optString("jrnlcode"));
            if (journal != null)
                row.put("jrnlcolor", journal.optString("jrnlcolor")).put("jrnltextcolor", journal.optString("jrnltextcolor"));
            rows.put(row);
        }
        return rows;
    }

    private JSONObject citation(String pmid) throws Exception {
        JSONArray all = read("medline/citations.json");
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).optString("PMID").equals(pmid))
                return all.getJSONObject(i);
        return null;
    }

    private boolean known(String ck) {
        return server.key(ck, "profile.json").exists();
    }

    private JSONObject profile(String ck) throws Exception {
        File f = server.key(ck, "foru-profile.json");
        JSONObject p = f.exists() ? new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
        for (String list : new String[] { "journals", "searches" })
            if (!p.has(list))
                p.put(list, new JSONArray());
        if (!p.has("retrieved"))
            p.put("retrieved", new JSONObject());
        return p;
    }

    private void save(String ck, JSONObject profile) throws Exception {
        Files.write(server.key(ck, "foru-profile.json").toPath(), Server.text(profile.toString()));
    }

    private JSONArray read(String name) throws Exception {
        File f = new File(server.data(), name);
        return f.exists() ? new JSONArray(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : new JSONArray();
    }

    private static Map<String, String> withTerms(Map<String, String> q, String name, String terms) {
        Map<String, String> copy = new HashMap<String, String>(q);
        copy.put(name, terms);
        return copy;
    }

    /** a parameter's value, the form's '+' read as a space */
    private static String value(Map<String, String> q, String name) {
        return q.get(name) == null ? "" : q.get(name).replace('+', ' ').trim();
    }

    private static List<String> words(String s) {
        List<String> words = new ArrayList<String>();
        for (String w : s.toLowerCase(Locale.US).split("[^a-z0-9]+"))
            if (!w.isEmpty())
                words.add(w);
        return words;
    }

    private static boolean shares(JSONArray a, JSONArray b) {
        for (int i = 0; a != null && b != null && i < a.length(); i++)
            for (int j = 0; j < b.length(); j++)
                if (a.optString(i).equalsIgnoreCase(b.optString(j)))
                    return true;
        return false;
    }

    private static boolean contains(JSONArray a, int v) {
        for (int i = 0; i < a.length(); i++)
            if (a.optInt(i) == v)
                return true;
        return false;
    }

    private static int number(String s, int otherwise) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException | NullPointerException e) {
            return otherwise;
        }
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] json(JSONObject o) {
        return Server.text(o.toString());
    }
}
