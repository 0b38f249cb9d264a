package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.quanetix.android.sync.OnBoardingWebView;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.CatalogWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/** The in-app store's offers, the catalog, purchases, restore and trials, with a Play store that sells nothing. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
    }

    @After
    public void tearDown() throws Exception {
        phone.close();
    }

    private void store(String json) throws Exception {
        // The server answers the app's store request with this file, so it must be written before
        // sign-in.
        Phone.write(new File(phone.server.data(), "inappstore.json"), json.getBytes(StandardCharsets.UTF_8));
    }

    /** the page in the sign-in screen's dialog */
    private static WebView page() {
        return Phone.find(Phone.dialog().getWindow().getDecorView(), WebView.class);
    }

    /** the user follows a link on a page: the WebView asks the app's client first */
    private static void follow(WebView page, String url) {
        // The returned flag is ignored; the tests check what the app did after it.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    @Test
    public void theStoresOfferOpensTheCatalogWhereNothingCanBeBought() throws Exception {
        String catalog = phone.server.url() + "unbound/catalog?cid=ubpk";
        // relatedCallToAction is the offer's text on the main screen; relatedProductsUrl is the
        // page the offer opens.
        store("[{\"type\":\"catalog\",\"hasRelatedProducts\":true,\"relatedProductsUrl\":\"" + catalog + "\",\"relatedCallToAction\":\"More ICU titles\"}]");
        Content.addKey(phone.server, "ICU-KEY-1");
        Activity main = phone.signIn("ICU-KEY-1");
        assertTrue("offer shown", phone.waitFor(() -> Phone.texts(main.findViewById(R.id.purchase_ll)).contains("More ICU titles")));

        assertTrue(Phone.tap(main.findViewById(R.id.purchase_ll), "More ICU titles"));
        Activity sync = phone.next(main);
        assertEquals(SyncActivity.class, sync.getClass());
        assertTrue(phone.waitFor(() -> Phone.dialog() != null && page() != null));
        WebView page = page();
        assertEquals(catalog, shadowOf(page).getLastLoadedUrl());
        // The catalog page talks to the app through the appInterface object, a CatalogWebView.
        assertTrue(shadowOf(page).getJavascriptInterface("appInterface") instanceof CatalogWebView);

        // the page's buy button: the Play store has no such product, so no purchase flow starts
        follow(page, "iap://buy/db?pocketicu_annual");
        phone.settle();
        // No log means the app posted no purchase to the server's purchase service.
        assertFalse(new File(phone.server.data(), "received/google_in_app_purchase_service.log").exists());
        assertEquals("ICU-KEY-1", PropsLoader.getProperties(phone.app).getCustomerKey());
        // A buy that starts no purchase leaves the catalog open.
        assertFalse(sync.isFinishing());

        // the page's close button leaves the catalog
        ((CatalogWebView) shadowOf(page).getJavascriptInterface("appInterface")).browserAction("close");
        assertTrue(phone.waitFor(sync::isFinishing));
    }

    /** a fresh install's start: the sign-in page, and what its restore button finds */
    private String restoreOnFreshInstall() throws Exception {
        // With no key stored, the main screen sends the user straight to SyncActivity's sign-in
        // page.
        Activity main = phone.launch();
        assertTrue(phone.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        Activity sync = phone.next(main);
        assertEquals(SyncActivity.class, sync.getClass());
        assertTrue(phone.waitFor(() -> Phone.dialog() != null && page() != null));
        ((OnBoardingWebView) shadowOf(page()).getJavascriptInterface("appInterface")).accountRestore();
        phone.settle();
        // Restore found nothing, so no customer key was stored.
        assertTrue(PropsLoader.getProperties(phone.app).getCustomerKey().isEmpty());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void restoreOnAFreshInstallFindsNoPurchase() throws Exception {
        assertEquals("No purchases found", restoreOnFreshInstall());
        assertFalse(new File(phone.server.data(), "received/google_in_app_purchase_service.log").exists());

    }

    @Test
    public void theStoresTrialMessageIsShownWhenTheContentIsIn() throws Exception {
        store("[{\"type\":\"trialmessage\",\"message\":\"Your Pocket ICU trial has ended.\",\"button-text\":\"Subscribe\","
                + "\"url\":\"" + phone.server.url() + "unbound/catalog?cid=ubpk\"}]");
        Content.addKey(phone.server, "ICU-KEY-1");
        phone.signIn("ICU-KEY-1");
        // Trials knows no expired subscription (none came from the purchase service), so the store is asked with trial_status=true
        assertTrue(phone.waitFor(() -> Phone.dialog() != null && Phone.texts(Phone.dialog().getWindow().getDecorView()).contains("Your Pocket ICU trial has ended.")));
        assertTrue(Phone.texts(Phone.dialog().getWindow().getDecorView()).contains("Notice"));
        // The app records that the trial message was shown; "false" stands in when the property is
        // unset.
        assertEquals("true", PropsLoader.getProperties(phone.app).getProperty(PropsLoader.Property.showed_trial_expired_message, "false"));
    }

    @Test
    public void aSignedInUsersRefusedPurchaseNeitherLocksOutNorExpiresATrial() throws Exception {
        Content.addKey(phone.server, "ICU-KEY-1");
        phone.signIn("ICU-KEY-1");
        // A purchase already owned in the Play store; the next launch finds it and posts it to the
        // server.
        BillingClient.putPurchase(BillingClient.ProductType.INAPP, new Purchase("{\"orderId\":\"GPA.5678\",\"productId\":\"pocketicu_full\","
                + "\"purchaseTime\":1700000000000,\"purchaseState\":1,\"purchaseToken\":\"token-2\",\"acknowledged\":true}", "signature-2"));
        Activity again = phone.launch();
        assertTrue(phone.waitFor(() -> new File(phone.server.data(), "received/google_in_app_purchase_service.log").exists()));
        // The main screen still shows the content: no sign-in screen is started and no trial
        // notice opens.
        assertTrue(phone.waitFor(() -> Phone.texts(again.getWindow().getDecorView()).contains(Content.TOP_NODE)));
        assertNull(shadowOf(again).getNextStartedActivity());
        assertNull(Phone.dialog());
    }
}
