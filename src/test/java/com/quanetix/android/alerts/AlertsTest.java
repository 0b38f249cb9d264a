package com.quanetix.android.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.quanetix.android.Content;
import com.quanetix.android.Phone;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** J15: the group's alerts in the home screen's banner and in the alerts widget; tap, dismissal, app-skill tips. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    private static final String CK = "ICU-ALERTS";
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        Content.addKey(phone.server, CK);
    }

    @After
    public void tearDown() {
        phone.server.stop();
    }

    /** the group's settings on the server: alerts as the server's admin pages write them */
    private void groupSettings(JSONObject... settings) throws Exception {
        Phone.write(new File(phone.server.data(), "keys/" + CK + "/group-settings.json"),
                new JSONArray(java.util.Arrays.asList(settings)).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject alert(int id, int type, String path, String title, boolean canDismiss) throws Exception {
        JSONObject value = new JSONObject().put("type", type).put("path", path).put("title", title)
                .put("description", "Tap to read").put("canDismiss", canDismiss ? "true" : "false").put("catcode", Content.CAT);
        return new JSONObject().put("type", 2).put("name", "" + id).put("value", value.toString());
    }

    /** the view in the screen that shows the text, and the nearest of its parents that takes a tap */
    private static View tappable(View root, String text) {
        View v = withText(root, text);
        while (v != null && !v.hasOnClickListeners())
            v = (View) v.getParent();
        return v;
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = withText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void aGroupAlertShowsInTheBannerAndItsTapOpensItsTopic() throws Exception {
        groupSettings(alert(501, UBAlert.AlertType.doc.ordinal(), "viewdb://catcode?id=101", "Sepsis bundle updated", false));
        phone.signInAndSync(CK);

        Activity main = phone.launch();
        assertTrue("alert in the banner", phone.waitFor(() -> Phone.texts(main.getWindow().getDecorView()).contains("Sepsis bundle updated")));
        tappable(main.getWindow().getDecorView(), "Sepsis bundle updated").performClick();
        Activity record = phone.next(main);
        assertEquals(RecordActivity.class, record.getClass());
        assertTrue(phone.waitFor(() -> {
            WebView page = Phone.find(record.getWindow().getDecorView(), WebView.class);
            return page != null && shadowOf(page).getLastLoadDataWithBaseURL() != null
                    && shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Sepsis is a dysregulated host response");
        }));
    }

    @Test
    public void theWidgetListsTheAlertsAndItsTapDoesTheAlertInTheApp() throws Exception {
        groupSettings(alert(502, UBAlert.AlertType.doc.ordinal(), "viewdb://catcode?id=102", "Septic shock targets", false));
        phone.signInAndSync(CK);

        // the home screen's host puts the widget up and fills its stack from the app's widget service
        android.appwidget.AppWidgetManager manager = android.appwidget.AppWidgetManager.getInstance(phone.app);
        int widgetId = shadowOf(manager).createWidget(UBWidgetProvider.class, com.quanetix.android.R.layout.alerts_slideshow_widget_rl);
        android.widget.AdapterView<?> stack = (android.widget.AdapterView<?>) shadowOf(manager).getViewFor(widgetId).findViewById(com.quanetix.android.R.id.collection_viewgroup);
        android.content.Intent serviceIntent = new android.content.Intent(phone.app, AlertWidgetService.class).putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        android.widget.RemoteViewsService.RemoteViewsFactory factory = org.robolectric.Robolectric.buildService(AlertWidgetService.class, serviceIntent).create().get().onGetViewFactory(serviceIntent);
        factory.onCreate();
        factory.onDataSetChanged();
        assertEquals(1, factory.getCount());
        android.widget.RemoteViews item = factory.getViewAt(0);
        View itemView = item.apply(phone.app, (android.view.ViewGroup) stack.getParent());
        assertTrue(Phone.texts(itemView).contains("Septic shock targets"));
        ((android.widget.StackView) stack).setAdapter(new android.widget.BaseAdapter() {
            public int getCount() { return 1; }
            public Object getItem(int i) { return null; }
            public long getItemId(int i) { return i; }
            public View getView(int i, View convert, android.view.ViewGroup parent) { return itemView; }
        });
        View root = shadowOf(manager).getViewFor(widgetId);
        root.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 800, 400);
        item.addFlags(android.widget.RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        item.reapply(phone.app, itemView);
        stack.performItemClick(itemView, 0, 0);

        android.content.Intent launched = shadowOf(phone.app).getNextStartedActivity();
        Activity main = org.robolectric.Robolectric.buildActivity(com.quanetix.android.MainActivity.class, launched).setup().get();
        assertTrue(phone.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        Activity record = phone.next(main);
        assertEquals(RecordActivity.class, record.getClass());
        assertEquals("Septic shock", ((com.quanetix.android.record.Record) record.getIntent().getParcelableExtra("record")).getTitle(record));
    }

    @Test
    public void aDismissedAlertIsSentToTheServerAndStaysGone() throws Exception {
        groupSettings(alert(503, UBAlert.AlertType.doc.ordinal(), "viewdb://catcode?id=100", "Shock update", true),
                alert(504, UBAlert.AlertType.doc.ordinal(), "viewdb://catcode?id=101", "Fluids audit", false));
        Activity main = phone.signInAndSync(CK);
        assertTrue(phone.waitFor(() -> Phone.texts(main.getWindow().getDecorView()).contains("Shock update")));
        tappable(main.getWindow().getDecorView(), "Shock update").findViewById(R.id.close_b).performClick();
        File userSettings = new File(phone.server.data(), "keys/" + CK + "/user-settings.json");
        assertTrue("kept on the server", phone.waitFor(() -> userSettings.exists() && read(userSettings).contains("{\"type\":3,\"name\":\"503\",\"value\":\"true\"}")));

        Activity again = phone.launch();
        assertTrue(phone.waitFor(() -> Phone.texts(again.getWindow().getDecorView()).contains("Fluids audit")));
        assertFalse(Phone.texts(again.getWindow().getDecorView()).contains("Shock update"));
    }

    @Test
    public void theAppSkillsAlertShowsTheProgressAndItsTapListsTheTips() throws Exception {
        JSONObject skills = new JSONObject().put("listTitle", "ICU skills").put("appSkills", new JSONArray()
                .put(new JSONObject().put("settingName", "appinstall").put("titlePrefix", "Install").put("titleSuffix", "the app"))
                .put(new JSONObject().put("settingName", "favorites").put("titlePrefix", "Save").put("titleSuffix", "a favorite")));
        JSONObject alert = alert(505, UBAlert.AlertType.skills_prog.ordinal(), "", "", false);
        alert.put("value", new JSONObject(alert.getString("value")).put("data", skills.toString()).toString());
        groupSettings(alert);
        Activity main = phone.signInAndSync(CK);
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
        Activity main = phone.signInAndSync(CK);
        assertTrue(phone.waitFor(() -> Phone.texts(main.getWindow().getDecorView()).contains("Shock update")));
        groupSettings(alert(506, UBAlert.AlertType.doc.ordinal(), "viewdb://catcode?id=100", "Shock update", false),
                alert(507, UBAlert.AlertType.urgent_doc.ordinal(), "viewdb://catcode?id=102", "New pressor protocol", false));
        Activity again = phone.launch();
        assertTrue(phone.waitFor(() -> Phone.texts(again.getWindow().getDecorView()).contains("New pressor protocol")));
    }

    @Test
    public void withoutTheServerTheBannerSaysTheAlertsCouldNotBeFetched() throws Exception {
        groupSettings(alert(508, UBAlert.AlertType.doc.ordinal(), "viewdb://catcode?id=100", "Shock update", false));
        phone.signInAndSync(CK);
        phone.server.stop();
        Activity main = phone.launch();
        assertTrue(phone.waitFor(() -> Phone.texts(main.getWindow().getDecorView()).contains("Alerts could not be fetched")));
        assertFalse(Phone.texts(main.getWindow().getDecorView()).contains("Shock update"));
    }

    private static String read(File f) {
        try {
            return new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
