package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The home-screen search widget starts the app's search. */
@RunWith(RobolectricTestRunner.class)
public class SearchWidgetTest {
    /**
     * Added in setUp for both tests, but only the first signs in with it; the second meets a phone
     * with no key.
     */
    private static final String CK = "ICU-SEARCH";
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        Content.addKey(phone.server, CK);
    }

    @After
    public void tearDown() throws InterruptedException {
        phone.close();
    }

    /** the home screen's host puts the widget up; the user taps its search button: the app is started */
    private Activity tapSearchWidget() {
        AppWidgetManager manager = AppWidgetManager.getInstance(phone.app);
        // The widget is built from its provider with this layout, as a home screen's host would
        // build it.
        int widgetId = shadowOf(manager).createWidget(SearchWidgetProvider.class, R.layout.search_widget_rl);
        shadowOf(manager).getViewFor(widgetId).findViewById(R.id.search_ib).performClick();
        // The widget's button starts MainActivity, not the search; main decides where to go.
        Intent launched = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launched.getComponent().getClassName());
        // Built from the launched intent, so main sees what the widget asked for.
        return Robolectric.buildActivity(MainActivity.class, launched).setup().get();
    }

    @Test
    public void theSearchWidgetStartsTheSearch() throws Exception {
        phone.signIn(CK);
        Activity main = tapSearchWidget();
        // Main starts the search only after its own start-up work, so the test waits for it.
        phone.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(SearchActivity.class, phone.next(main).getClass());
    }

    @Test
    public void beforeSignInTheSearchWidgetLeadsToSignIn() throws Exception {
        Activity main = tapSearchWidget();
        phone.settle();
        // With no key signed in, the same tap goes to sign-in instead of the search.
        assertEquals(SyncActivity.class, phone.next(main).getClass());
    }
}
