package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J11: PRIME (PubMed) search, citations, the For You feed and journals, from the PRIME channel on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class PrimeTest {
    private static final String CK = "ICU-PRIME-1";
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        Content.addKey(phone.server, CK);
        Content.addPrime(phone.server, CK);
    }

    @After
    public void tearDown() {
        phone.server.stop();
    }

    @Test
    public void aSearchFromThePrimeChannelFindsTheCitationAndOpensIt() throws Exception {
        Activity main = phone.signIn(CK);
        phone.waitFor(() -> Phone.texts(main.getWindow().getDecorView()).contains(Content.PRIME));
        System.out.println("MAIN: " + Phone.texts(main.getWindow().getDecorView()));
        assertTrue(Phone.tap(main.getWindow().getDecorView(), Content.PRIME));
        phone.settle();
        Activity prime = phone.next(main);
        assertEquals(MedlineActivity.class, prime.getClass());
        phone.settle();
        System.out.println("PRIME: " + Phone.texts(prime.getWindow().getDecorView()));
        ((EditText) prime.findViewById(R.id.medl_search_et)).setText("vasopressin");
        assertTrue(Phone.tap(prime.getWindow().getDecorView(), prime.getString(R.string.search_all_caps)));
        Activity results = phone.next(prime);
        assertEquals(MedlineResultsActivity.class, results.getClass());
        assertTrue(phone.waitFor(() -> Phone.texts(results.getWindow().getDecorView()).contains(Content.VASOPRESSIN_TITLE)));
        System.out.println("RESULTS: " + Phone.texts(results.getWindow().getDecorView()));
        assertTrue(Phone.tap(results.getWindow().getDecorView(), Content.VASOPRESSIN_TITLE));
        Activity citation = phone.next(results);
        assertEquals(MedlineCitationActivity.class, citation.getClass());
        phone.settle();
        WebView page = Phone.find(citation.getWindow().getDecorView(), WebView.class);
        System.out.println("CITATION: " + Phone.texts(citation.getWindow().getDecorView()));
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(phone.server.url() + "unbound/ncapi/" + Content.VASOPRESSIN_PMID + "?ck=" + CK));
    }
}
