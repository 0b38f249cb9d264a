package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** PRIME (PubMed) search, citations, the For You feed and journals, from the PRIME channel on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class PrimeTest {
    /**
     * The customer key every test signs in with; setUp gives it a key folder and PRIME content on
     * the server.
     */
    private static final String CK = "ICU-PRIME-1";
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        // A new Phone and server for each test, so a profile deleted or a search history saved in
        // one test is gone in the next.
        phone = new Phone();
        Content.addKey(phone.server, CK);
        Content.addPrime(phone.server, CK);
    }

    @After
    public void tearDown() throws InterruptedException {
        phone.close();
    }

    /** taps the channel's row on the main screen; the screen it opens */
    private Activity open(Activity main, String name) throws Exception {
        // The main screen's rows appear after sign-in, so the name is awaited before the tap;
        // tapping earlier finds nothing and fails.
        assertTrue(phone.waitFor(() -> Phone.texts(main.getWindow().getDecorView()).contains(name)));
        assertTrue(Phone.tap(main.getWindow().getDecorView(), name));
        // The tap only queues the next screen; phone.next builds it once an intent is pending.
        assertTrue(phone.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        return phone.next(main);
    }

    /** types the words into PRIME's search field and taps SEARCH; the results screen once the answer is shown */
    private Activity search(Activity prime, String words) throws Exception {
        ((EditText) prime.findViewById(R.id.medl_search_et)).setText(words);
        assertTrue(Phone.tap(prime.getWindow().getDecorView(), prime.getString(R.string.search_all_caps)));
        Activity results = phone.next(prime);
        assertEquals(MedlineResultsActivity.class, results.getClass());
        // The progress bar pbrl goes GONE once the answer is on screen, whether it holds
        // citations, no hits or an error.
        assertTrue(phone.waitFor(() -> results.findViewById(R.id.pbrl).getVisibility() == View.GONE));
        return results;
    }

    /** taps the limit's row on the search form, then the choice in the list it opens */
    private void choose(Activity prime, int limit, int choice) throws Exception {
        assertTrue(Phone.tap(prime.getWindow().getDecorView(), prime.getString(limit)));
        // The choices open in a dialog; the tap waits until the wanted choice is listed in it.
        assertTrue(phone.waitFor(() -> Phone.dialog() != null && Phone.texts(Phone.dialog().getWindow().getDecorView()).contains(prime.getString(choice))));
        assertTrue(Phone.tap(Phone.dialog().getWindow().getDecorView(), prime.getString(choice)));
        // The dialog must be closed before the next choose or search, or their taps land in it.
        assertTrue(phone.waitFor(() -> Phone.dialog() == null));
    }

    /** the citation screen for the vasopressin trial, opened from the results */
    private Activity openCitation(Activity results) throws Exception {
        assertTrue(Phone.tap(results.getWindow().getDecorView(), Content.VASOPRESSIN_TITLE));
        Activity citation = phone.next(results);
        // The citation's page loads asynchronously; settle lets it finish before the caller
        // inspects the WebView.
        phone.settle();
        return citation;
    }

    /** opens PRIME again, taps the search history button (the form's last row), then the search of the words */
    private Activity fromHistory(Activity main, String words) throws Exception {
        Activity prime = open(main, Content.PRIME);
        RecyclerView classic = Phone.find(prime.findViewById(R.id.medl_search_forms_vp), RecyclerView.class);
        // The history button is the classic form's last adapter item. It must be laid out, or
        // findViewHolderForAdapterPosition returns null.
        assertTrue(classic.findViewHolderForAdapterPosition(classic.getAdapter().getItemCount() - 1).itemView.performClick());
        // The history dialog lists past searches by their words; the row is tapped once it
        // appears.
        assertTrue(phone.waitFor(() -> Phone.dialog() != null && Phone.texts(Phone.dialog().getWindow().getDecorView()).contains(words)));
        assertTrue(Phone.tap(Phone.dialog().getWindow().getDecorView(), words));
        phone.settle();
        return prime;
    }

    private static String screen(Activity a) {
        return Phone.texts(a.getWindow().getDecorView());
    }

    @Test
    public void aSearchFromThePrimeChannelFindsTheCitationAndOpensIt() throws Exception {
        Activity prime = open(phone.signIn(CK), Content.PRIME);
        assertEquals(MedlineActivity.class, prime.getClass());
        Activity results = search(prime, "vasopressin");
        // Results head with the query and its hit count in brackets: one hit for "vasopressin".
        assertTrue(screen(results).contains("vasopressin (1)"));
        assertTrue(screen(results).contains(Content.VASOPRESSIN_TITLE));
        Activity citation = openCitation(results);
        assertEquals(MedlineCitationActivity.class, citation.getClass());
        WebView page = Phone.find(citation.getWindow().getDecorView(), WebView.class);
        // The citation page comes from the server's ncapi path, with the PMID and the customer key
        // as ck.
        assertEquals(phone.server.url() + "unbound/ncapi/" + Content.VASOPRESSIN_PMID + "?ck=" + CK, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    @Config(qualifiers = "w360dp-h1400dp") // a tall phone: the publication date row is on screen
    public void theClassicLimitsGoIntoTheSearchAndTheHistoryPutsThemBackInTheForm() throws Exception {
        Activity main = phone.signIn(CK);
        Activity prime = open(main, Content.PRIME);
        choose(prime, R.string.medl_limit_language, R.string.medl_choice_english);
        choose(prime, R.string.medl_limit_subject, R.string.medl_choice_humans_only);
        choose(prime, R.string.medl_limit_pub_date, R.string.medl_choice_10_years);
        Activity results = search(prime, "sepsis");
        // the English cohorts on humans only, of the last ten years
        assertTrue(screen(results).contains("sepsis AND english[language] AND human[mesh] AND 3650[pubdate] (17)"));

        Activity again = fromHistory(main, "sepsis");
        // The history restores the words and, below, each limit's choice.
        assertEquals("sepsis", ((EditText) again.findViewById(R.id.medl_search_et)).getText().toString());
        String form = Phone.texts(Phone.find(again.findViewById(R.id.medl_search_forms_vp), RecyclerView.class));
        assertTrue(form, form.contains(again.getString(R.string.medl_choice_english)) && form.contains(again.getString(R.string.medl_choice_humans_only))
                && form.contains(again.getString(R.string.medl_choice_10_years)));
    }

    @Test
    public void aClinicalSearchFromTheHistoryComesBackInTheClinicalFormOnly() throws Exception {
        Activity main = phone.signIn(CK);
        Activity prime = open(main, Content.PRIME);
        // "Clinical" is a tab in the medl_tl tab bar; the form beside the classic one.
        assertTrue(Phone.tap(prime.findViewById(R.id.medl_tl), "Clinical"));
        choose(prime, R.string.medl_limit_category, R.string.medl_choice_diagnosis);
        Activity results = search(prime, "sepsis");
        // Precision[emphasis] is in the query though only the category was chosen.
        assertTrue(screen(results), screen(results).contains("sepsis AND Diagnosis[category] AND Precision[emphasis] (" + Content.SEPSIS_COHORTS + ")"));

        Activity again = fromHistory(main, "sepsis");
        ViewPager forms = again.findViewById(R.id.medl_search_forms_vp);
        // Page 1 of the pager is the clinical form, page 0 the classic one.
        assertEquals(1, forms.getCurrentItem());
        assertTrue(Phone.texts(forms).contains(again.getString(R.string.medl_choice_diagnosis)));
        // the classic form keeps its own limits
        assertFalse(Phone.texts(Phone.find(forms, RecyclerView.class)).contains(again.getString(R.string.medl_choice_full_text_only)));
    }

    @Test
    public void theNextPageIsFetchedWhenTheListReachesItsEnd() throws Exception {
        Activity results = search(open(phone.signIn(CK), Content.PRIME), "sepsis");
        RecyclerView list = results.findViewById(R.id.rv);
        // the header, the first 30 citations and the row that loads more
        assertEquals(1 + 30 + 1, list.getAdapter().getItemCount());
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // Once the list holds the header plus every cohort, the row that loads more is gone: all
        // pages are in.
        assertTrue(phone.waitFor(() -> list.getAdapter().getItemCount() == 1 + Content.SEPSIS_COHORTS));
        // The header sits at position 0, so cohort n is at position n and the last cohort at
        // SEPSIS_COHORTS.
        list.scrollToPosition(Content.SEPSIS_COHORTS);
        phone.settle();
        assertTrue(screen(results).contains("cohort " + Content.SEPSIS_COHORTS + "."));
    }

    @Test
    public void aMisspeltSearchOffersTheSpellingThatFindsTheCitation() throws Exception {
        Activity results = search(open(phone.signIn(CK), Content.PRIME), "vasopresin");
        // A misspelt query finds nothing and shows 0 as its count.
        assertTrue(screen(results).contains("vasopresin (0)"));
        assertTrue(screen(results).contains("Did you mean vasopressin?"));
        assertTrue(Phone.tap(results.getWindow().getDecorView(), "Did you mean"));
        // The suggestion opens a new results screen rather than refreshing this one.
        Activity again = phone.next(results);
        assertTrue(phone.waitFor(() -> screen(again).contains(Content.VASOPRESSIN_TITLE)));
        assertTrue(screen(again).contains("vasopressin (1)"));
    }

    @Test
    public void theServersErrorTakesThePlaceOfTheSearch() throws Exception {
        Activity prime = open(phone.signIn(CK), Content.PRIME);
        // the key is withdrawn on the server
        new File(phone.server.data(), "keys/" + CK + "/profile.json").delete();
        Activity results = search(prime, "sepsis");
        // The server's error message fills the results screen in place of citations, inside the
        // no-results layout.
        assertTrue(screen(results).contains("Invalid customer key"));
        assertEquals(View.VISIBLE, results.findViewById(R.id.no_results_rl).getVisibility());
    }

    @Test
    public void aCitationIsFavoritedNotedAndSharedFromItsScreen() throws Exception {
        // Resource 1003 of type NTS is added before sign-in, so the key has it from the start.
        Content.addResource(phone.server, CK, 1003, "NTS", "Notes", "notes".getBytes(StandardCharsets.UTF_8));
        Activity results = search(open(phone.signIn(CK), Content.PRIME), "vasopressin");
        Activity citation = openCitation(results);

        assertTrue(citation.findViewById(R.id.favorite_b).performClick());
        // endsWith, because the toast may carry text before the "added" message.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(citation.getString(R.string.added_to_favorites)));
        // The results screen learns of the favorite only from the citation's result; the star on
        // its header shows after it.
        phone.returnResult(citation, results);
        phone.settle();
        assertEquals(View.VISIBLE, results.findViewById(R.id.top_favorited_iv).getVisibility());

        // the page's script reports the selection the user chose "note" on
        WebView page = Phone.find(citation.getWindow().getDecorView(), WebView.class);
        // Notes stay disabled until a note has been saved for this citation.
        assertFalse(citation.findViewById(R.id.notes_b).isEnabled());
        // The page's script sends "ubnote:" followed by JSON of the selection; "vasopressin" has
        // 11 characters, hence length 11.
        shadowOf(page).getWebChromeClient().onJsAlert(page, shadowOf(page).getLastLoadedUrl(), "ubnote:{\"text\":\"vasopressin\",\"length\":11}", jsResult());
        assertTrue(phone.waitFor(() -> Phone.dialog() != null));
        Phone.find(Phone.dialog().getWindow().getDecorView(), EditText.class).setText("Check sodium");
        assertTrue(Phone.tap(Phone.dialog().getWindow().getDecorView(), citation.getString(R.string.ub_save)));
        phone.settle();
        // Saving the note enables the notes button.
        assertTrue(citation.findViewById(R.id.notes_b).isEnabled());
        assertTrue(citation.findViewById(R.id.notes_b).performClick());
        Activity notes = phone.next(citation);
        assertTrue(screen(notes), screen(notes).contains("Check sodium"));

        assertTrue(citation.findViewById(R.id.share_b).performClick());
        assertTrue(phone.waitFor(() -> shadowOf(citation).peekNextStartedActivity() != null));
        // The share goes through a chooser, whose intent carries the share itself in EXTRA_INTENT.
        Intent share = shadowOf(citation).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(Content.VASOPRESSIN_TITLE));
    }

    /** the result a WebView hands its chrome client with a page's alert */
    private static JsResult jsResult() throws Exception {
        // JsResult has no public constructor; it takes a ResultReceiver, a nested interface
        // reached by name.
        Class<?> receiver = Class.forName("android.webkit.JsResult$ResultReceiver");
        // Every call on the receiver returns null, so confirming or cancelling the alert does
        // nothing.
        Object r = Proxy.newProxyInstance(receiver.getClassLoader(), new Class<?>[] { receiver }, (proxy, method, args) -> null);
        return ReflectionHelpers.callConstructor(JsResult.class, ReflectionHelpers.ClassParameter.from(receiver, r));
    }

    /** the key follows the NEJM in its For You profile and has a For You channel (FRU or JNL resource): opens it */
    private Activity openFollowingNejm(int id, String type, String name) throws Exception {
        // The resource's content is just its type name.
        Content.addResource(phone.server, CK, id, type, name, type.getBytes(StandardCharsets.UTF_8));
        // Written after sign-in setup and before signIn, so the app sees the key following journal
        // 11.
        Phone.write(new File(phone.server.data(), "keys/" + CK + "/foru-profile.json"), "{\"journals\":[11]}".getBytes(StandardCharsets.UTF_8));
        Activity screen = open(phone.signIn(CK), name);
        assertEquals(MedlineResultsActivity.class, screen.getClass());
        return screen;
    }

    @Test
    public void theForYouFeedListsTheFollowedJournalsCitationsAndIntroducesItselfOnTheFirstVisit() throws Exception {
        Activity feed = openFollowingNejm(1004, "FRU", "For You");
        assertTrue(phone.waitFor(() -> screen(feed).contains(Content.VASOPRESSIN_TITLE)));
        assertTrue(screen(feed).contains("Prone positioning"));
        // Only the followed journal's citations: none of the sepsis cohorts.
        assertFalse(screen(feed).contains("cohort"));
        // the first visit shows the feed's introduction and tells the server it was seen
        WebView intro = Phone.find(Phone.dialog().getWindow().getDecorView(), WebView.class);
        assertTrue(shadowOf(intro).getLastLoadedUrl().startsWith(phone.server.url() + "unbound/foru-intro?ck=" + CK));
        File profile = new File(phone.server.data(), "keys/" + CK + "/foru-profile.json");
        // The app reports the seen introduction; the server records it in the key's For You
        // profile.
        assertTrue(phone.waitFor(() -> Phone.read(profile).contains("\"has-seen-foru-intro\":1")));
    }

    @Test
    public void aFollowedJournalShowsItsNewCitationsUntilItsFeedIsOpened() throws Exception {
        Activity journals = openFollowingNejm(1005, "JNL", "Journals");
        assertTrue(phone.waitFor(() -> screen(journals).contains("New England Journal of Medicine")));
        // A journal the key does not follow is not listed.
        assertFalse(screen(journals).contains("Critical Care Medicine"));
        // Two new citations: vasopressin and prone positioning, both checked in the feed below.
        assertEquals("2", ((TextView) journals.findViewById(R.id.journal_updated_count_tv)).getText().toString());

        assertTrue(Phone.tap(journals.getWindow().getDecorView(), "New England Journal of Medicine"));
        Activity feed = phone.next(journals);
        assertTrue(phone.waitFor(() -> screen(feed).contains(Content.VASOPRESSIN_TITLE)));
        assertTrue(screen(feed).contains("Prone positioning"));
        phone.returnResult(feed, journals);
        // Coming back from the journal's feed hides its new-citations count.
        assertTrue(phone.waitFor(() -> journals.findViewById(R.id.journal_updated_count_tv).getVisibility() == View.GONE));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void onATabletTheResultsAndTheCitationOpenBesideTheSearch() throws Exception {
        Activity main = phone.signIn(CK);
        // the channels' carousel shows one channel at a time: swipe to PRIME's
        RecyclerView channels = main.findViewById(R.id.main_rv);
        boolean tapped = false;
        // Phone.tap only finds the row once it is scrolled into view, so each channel is tried in
        // turn until one tap succeeds.
        for (int i = 0; i < channels.getAdapter().getItemCount() && !tapped; i++) {
            channels.scrollToPosition(i);
            phone.settle();
            tapped = Phone.tap(channels, Content.PRIME);
        }
        assertTrue(tapped);
        assertTrue(phone.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        Activity prime = phone.next(main);
        assertEquals(MedlineTabActivity.class, prime.getClass());
        ((EditText) prime.findViewById(R.id.medl_search_et)).setText("vasopressin");
        assertTrue(Phone.tap(prime.getWindow().getDecorView(), prime.getString(R.string.search_all_caps)));
        assertTrue(phone.waitFor(() -> screen(prime).contains(Content.VASOPRESSIN_TITLE)));
        assertTrue(Phone.tap(prime.getWindow().getDecorView(), Content.VASOPRESSIN_TITLE));
        phone.settle();
        // The screen text names the loaded web page with its URL in brackets.
        assertTrue(screen(prime).contains("[web page " + phone.server.url() + "unbound/ncapi/" + Content.VASOPRESSIN_PMID + "?ck=" + CK + "]"));
        // Nothing was started: the citation opened inside the tab screen.
        assertEquals(null, shadowOf(prime).peekNextStartedActivity());
    }

    @Test
    public void theCitationsGrapherenceLinkOpensItsGraphUnderItsTitle() throws Exception {
        Activity citation = openCitation(search(open(phone.signIn(CK), Content.PRIME), "vasopressin"));
        WebView page = Phone.find(citation.getWindow().getDecorView(), WebView.class);
        // the user taps the page's Grapherence link
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link("viewdb://grapherence?id=" + Content.VASOPRESSIN_PMID)));
        assertTrue(phone.waitFor(() -> shadowOf(citation).peekNextStartedActivity() != null));
        Activity graph = phone.next(citation);
        assertTrue(screen(graph).contains(Content.VASOPRESSIN_TITLE));
        WebView svg = Phone.find(graph.getWindow().getDecorView(), WebView.class);
        // The graph is the server's SVG for the PMID, loaded with the key.
        assertEquals(phone.server.url() + "unbound/pmidgvo/" + Content.VASOPRESSIN_PMID + ".svg?ck=" + CK, shadowOf(svg).getLastLoadedUrl());
    }

    /** the request a WebView hands its client when a link is tapped */
    private static WebResourceRequest link(String url) {
        // A request as for a tapped main-frame link: user gesture, GET, no redirect, no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<String, String>(); }
        };
    }
}
