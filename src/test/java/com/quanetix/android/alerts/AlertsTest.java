package com.quanetix.android.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.StackView;
import android.widget.TextView;

import com.quanetix.android.Content;
import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.MainActivity;
import com.quanetix.android.Phone;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.record.Record;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The group's alerts in the home screen's banner and in the alerts widget; tap, dismissal, app-skill tips. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    /**
     * Every test here uses this one key, so the group and user settings files live under
     * keys/ICU-ALERTS on the server.
     */
    private static final String CK = "ICU-ALERTS";
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        // The key must be on the server before signIn, and each test writes the group's settings
        // before it signs in.
        Content.addKey(phone.server, CK);
    }

    @After
    public void tearDown() {
        phone.server.stop();
    }

    /** the group's settings on the server: alerts as the server's admin pages write them */
    private void groupSettings(JSONObject... settings) throws Exception {
        // This overwrites the whole file. A later call replaces every alert, so a test that adds
        // an alert must pass the earlier ones again.
        Phone.write(new File(phone.server.data(), "keys/" + CK + "/group-settings.json"),
                new JSONArray(Arrays.asList(settings)).toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The alert's fields go into "value" as a JSON string, not a nested object, so the file holds
     * them encoded twice. The type is the enum's ordinal, so reordering UBAlert.AlertType changes
     * what these files mean. canDismiss is the string "true" or "false", not a JSON boolean.
     */
    private static JSONObject alert(int id, int type, String path, String title, boolean canDismiss) throws Exception {
        JSONObject value = new JSONObject().put("type", type).put("path", path).put("title", title)
                .put("description", "Tap to read").put("canDismiss", canDismiss ? "true" : "false").put("catcode", Content.CAT);
        // The entry's name is the alert id as a string. A dismissal comes back under the same name
        // with type 3, as the dismissal test checks.
        return new JSONObject().put("type", 2).put("name", "" + id).put("value", value.toString());
    }

    /** the view in the screen that shows the text, and the nearest of its parents that takes a tap */
    private static View tappable(View root, String text) {
        // This is null when the text is not on screen, or when no view on the way up takes a tap.
        View v = withText(root, text);
        while (v != null && !v.hasOnClickListeners())
            v = (View) v.getParent();
        return v;
    }

    /**
     * The search is depth first in child order and the first match wins, so of two views with the
     * same text the earlier one is found. contentEquals compares characters, so styled text
     * matches too.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void aGroupAlertShowsInTheBannerAndItsTapOpensItsTopic() throws Exception {
        groupSettings(alert(501, UBAlert.AlertType.doc.ordinal(), "viewdb://catcode?id=101", "Sepsis bundle updated", false));
        phone.signIn(CK);

        Activity main = phone.launch();
        // waitFor polls because the alerts come from the server after the screen is up.
        assertTrue("alert in the banner", phone.waitFor(() -> Phone.texts(main.getWindow().getDecorView()).contains("Sepsis bundle updated")));
        tappable(main.getWindow().getDecorView(), "Sepsis bundle updated").performClick();
        Activity record = phone.next(main);
        assertEquals(RecordActivity.class, record.getClass());
        assertTrue(phone.waitFor(() -> {
            WebView page = Phone.find(record.getWindow().getDecorView(), WebView.class);
            // The topic is loaded with a base URL, so the shadow's last loadDataWithBaseURL holds
            // its HTML. That value is null until the page is filled.
            return page != null && shadowOf(page).getLastLoadDataWithBaseURL() != null
                    && shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Sepsis is a dysregulated host response");
        }));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void onATabletTheAlertsAreListedBesideTheChannels() throws Exception {
        groupSettings(alert(509, UBAlert.AlertType.doc.ordinal(), "viewdb://catcode?id=101", "Sepsis bundle updated", false));
        phone.signIn(CK);

        Activity main = phone.launch();
        assertTrue(phone.waitFor(() -> Phone.texts(main.findViewById(R.id.alert_list_fl)).contains("Sepsis bundle updated")));
        tappable(main.findViewById(R.id.alert_list_fl), "Sepsis bundle updated").performClick();
        Activity topic = phone.next(main);
        // On the tablet the same alert opens the index-and-record screen, not RecordActivity as on
        // the phone.
        assertEquals(IndexAndRecActivity.class, topic.getClass());
        assertEquals("Sepsis", ((Record) topic.getIntent().getParcelableExtra("record")).getTitle(topic));
    }

    /** the home screen's host: puts the alerts widget up and fills its stack from the app's widget service, as a launcher does */
    private StackView alertsWidget() {
        AppWidgetManager manager = AppWidgetManager.getInstance(phone.app);
        // No launcher runs under Robolectric, so the widget is created and its service bound by
        // hand.
        int widgetId = shadowOf(manager).createWidget(UBWidgetProvider.class, R.layout.alerts_slideshow_widget_rl);
        View widget = shadowOf(manager).getViewFor(widgetId);
        StackView stack = widget.findViewById(R.id.collection_viewgroup);
        Intent bind = new Intent(phone.app, AlertWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(AlertWidgetService.class, bind).create().get().onGetViewFactory(bind);
        // onCreate comes before onDataSetChanged, the order in which a host calls them, and both
        // come before the items are read.
        factory.onCreate();
        factory.onDataSetChanged();
        List<RemoteViews> items = new ArrayList<RemoteViews>();
        List<View> views = new ArrayList<View>();
        for (int i = 0; i < factory.getCount(); i++) {
            items.add(factory.getViewAt(i));
            // Each item is applied with the stack as its parent, so it gets the stack's layout
            // params.
            views.add(items.get(i).apply(phone.app, stack));
        }
        stack.setAdapter(new BaseAdapter() {
            public int getCount() { return views.size(); }
            public Object getItem(int i) { return items.get(i); }
            public long getItemId(int i) { return i; }
            public View getView(int i, View convert, ViewGroup parent) { return views.get(i); }
        });
        // An exact 800 by 400 layout gives the stack a size, so its items are placed before a test
        // clicks one.
        widget.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 800, 400);
        // in the stack, an item takes its tap (the fill-in of the widget's click template)
        for (int i = 0; i < items.size(); i++) {
            items.get(i).addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            items.get(i).reapply(phone.app, views.get(i));
        }
        return stack;
    }

    @Test
    public void theWidgetListsTheAlertsAndItsTapDoesTheAlertInTheApp() throws Exception {
        groupSettings(alert(502, UBAlert.AlertType.doc.ordinal(), "viewdb://catcode?id=102", "Septic shock targets", false));
        phone.signIn(CK);

        StackView widget = alertsWidget();
        // One alert in the group settings gives one item in the stack.
        assertEquals(1, widget.getCount());
        View item = widget.getAdapter().getView(0, null, widget);
        assertTrue(Phone.texts(item).contains("Septic shock targets"));
        widget.performItemClick(item, 0, 0);

        // The widget's tap starts MainActivity. Building main from that intent lets it carry the
        // alert on to the record.
        Intent launched = shadowOf(phone.app).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(MainActivity.class, launched).setup().get();
        // Main starts the record screen only once it has handled the alert, so the test waits for
        // that start.
        assertTrue(phone.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        Activity record = phone.next(main);
        assertEquals(RecordActivity.class, record.getClass());
        assertEquals("Septic shock", ((Record) record.getIntent().getParcelableExtra("record")).getTitle(record));
    }

    @Test
    public void aDismissedAlertIsSentToTheServerAndStaysGone() throws Exception {
        // Only 503 may be dismissed, so only its row has close_b. 504 stays as the sign that the
        // banner has loaded.
        groupSettings(alert(503, UBAlert.AlertType.doc.ordinal(), "viewdb://catcode?id=100", "Shock update", true),
                alert(504, UBAlert.AlertType.doc.ordinal(), "viewdb://catcode?id=101", "Fluids audit", false));
        Activity main = phone.signIn(CK);
        assertTrue(phone.waitFor(() -> Phone.texts(main.getWindow().getDecorView()).contains("Shock update")));
        // The close button is looked for inside the row that takes the tap, so it is this alert's
        // button and not another's.
        tappable(main.getWindow().getDecorView(), "Shock update").findViewById(R.id.close_b).performClick();
        File userSettings = new File(phone.server.data(), "keys/" + CK + "/user-settings.json");
        // A dismissal is a user setting of type 3, named by the alert id, with value "true". The
        // match is on the exact serialized text, so the field order matters.
        assertTrue("kept on the server", phone.waitFor(() -> userSettings.exists() && read(userSettings).contains("{\"type\":3,\"name\":\"503\",\"value\":\"true\"}")));

        Activity again = phone.launch();
        // Waiting for the other alert first matters, because checking for absence before the
        // banner has loaded would pass without proving anything.
        assertTrue(phone.waitFor(() -> Phone.texts(again.getWindow().getDecorView()).contains("Fluids audit")));
        assertFalse(Phone.texts(again.getWindow().getDecorView()).contains("Shock update"));
    }

    @Test
    public void theAppSkillsAlertShowsTheProgressAndItsTapListsTheTips() throws Exception {
        JSONObject skills = new JSONObject().put("listTitle", "ICU skills").put("appSkills", new JSONArray()
                .put(new JSONObject().put("settingName", "appinstall").put("titlePrefix", "Install").put("titleSuffix", "the app"))
                .put(new JSONObject().put("settingName", "favorites").put("titlePrefix", "Save").put("titleSuffix", "a favorite")));
        // The skills alert needs no path or title. Its list goes into "data", one more JSON string
        // inside the value string.
        JSONObject alert = alert(505, UBAlert.AlertType.skills_prog.ordinal(), "", "", false);
        alert.put("value", new JSONObject(alert.getString("value")).put("data", skills.toString()).toString());
        groupSettings(alert);
        Activity main = phone.signIn(CK);
        // installing the app is the first skill: one of two done
        assertTrue(phone.waitFor(() -> Phone.texts(main.getWindow().getDecorView()).contains("ICU skills\n50% completed")));
        tappable(main.getWindow().getDecorView(), "ICU skills").performClick();
        assertTrue(phone.waitFor(() -> Phone.dialog() != null));
        String tips = Phone.texts(Phone.dialog().getWindow().getDecorView());
        assertTrue(tips, tips.contains("Install the app") && tips.contains("Save a favorite"));
    }

    @Test
    public void anAlertTheGroupAddsShowsAtTheNextStart() throws Exception {
        groupSettings(alert(506, UBAlert.AlertType.doc.ordinal(), "viewdb://catcode?id=100", "Shock update", false));
        Activity main = phone.signIn(CK);
        assertTrue(phone.waitFor(() -> Phone.texts(main.getWindow().getDecorView()).contains("Shock update")));
        // 506 is passed again because groupSettings replaces the file.
        groupSettings(alert(506, UBAlert.AlertType.doc.ordinal(), "viewdb://catcode?id=100", "Shock update", false),
                alert(507, UBAlert.AlertType.urgent_doc.ordinal(), "viewdb://catcode?id=102", "New pressor protocol", false));
        Activity again = phone.launch();
        assertTrue(phone.waitFor(() -> Phone.texts(again.getWindow().getDecorView()).contains("New pressor protocol")));
    }

    @Test
    public void withoutTheServerTheBannerSaysTheAlertsCouldNotBeFetched() throws Exception {
        groupSettings(alert(508, UBAlert.AlertType.doc.ordinal(), "viewdb://catcode?id=100", "Shock update", false));
        phone.signIn(CK);
        // The server is stopped after sign-in, so the app holds the key but cannot fetch the
        // alerts.
        phone.server.stop();
        Activity main = phone.launch();
        assertTrue(phone.waitFor(() -> Phone.texts(main.getWindow().getDecorView()).contains("Alerts could not be fetched")));
        // The alert fetched at sign-in is not shown in place of the failed fetch.
        assertFalse(Phone.texts(main.getWindow().getDecorView()).contains("Shock update"));
    }

    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A file that cannot be read counts as empty, so a polling waitFor tries again rather
            // than throwing.
            return "";
        }
    }
}
