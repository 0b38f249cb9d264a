package com.quanetix.android.dif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.quanetix.android.Content;
import com.quanetix.android.IndexActivity;
import com.quanetix.android.Phone;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.category.DrugInteractionsCategory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** The drug-interaction channel, from the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp") // a tall phone: every row of the lists is on screen
public class DrugInteractionsTest {
    /**
     * The key is package-visible, as difChannel is, so other tests in this package can build the
     * same channel.
     */
    static final String CK = "ICU-DIF-1";
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        Content.addKey(phone.server, CK);
        difChannel(Content.addChannel(phone.server, CK, DrugInteractionsCategory.CATCODE, "Drug Interactions"));
    }

    @After
    public void tearDown() throws InterruptedException {
        phone.close();
    }

    /** the DIF database (drugs, interactions, additive effects, significance texts) and its monographs */
    static void difChannel(File file) {
        SQLiteDatabase db = Content.topics(file);
        Content.property(db, "type", "interactions");
        // interactionskey names topic 200, the significance page below.
        Content.property(db, "interactionskey", "200");
        // Rows that share a drugid are one drug. Warfarin (generic 1), Coumadin and the class
        // Anticoagulants (class 1) are all drug 1. That is why Warfarin shows as "Warfarin
        // (Anticoagulants)" and Coumadin counts as its duplicate.
        db.execSQL("CREATE TABLE id (drugid INTEGER, name TEXT, generic INTEGER, class INTEGER)");
        db.execSQL("CREATE TABLE intr (drugid1 INTEGER, drugid2 INTEGER, code INTEGER, severity TEXT)");
        db.execSQL("CREATE TABLE iad (effectid INTEGER, drugid INTEGER)");
        db.execSQL("CREATE TABLE iae (effectid INTEGER, singleeffect TEXT, effect TEXT)");
        db.execSQL("CREATE TABLE se (severity TEXT, text TEXT)");
        db.execSQL("INSERT INTO id VALUES (1,'Warfarin',1,0),(1,'Coumadin',0,0),(1,'Anticoagulants',0,1),(2,'Aspirin',1,0),"
                + "(3,'Ibuprofen',1,0),(4,'Metoprolol',1,0),(5,'Verapamil',1,0)");
        // Each interaction's code is the id of its monograph topic, 201 to 204. Its severity is a
        // key into se.
        db.execSQL("INSERT INTO intr VALUES (1,2,201,'1'),(1,3,202,'2'),(2,3,203,'3'),(4,5,204,'X')");
        // Effect 10 joins drugs 1, 2 and 3, and effect 11 joins drugs 4 and 5. Selecting Warfarin,
        // Aspirin and Ibuprofen therefore gives one effect.
        db.execSQL("INSERT INTO iad VALUES (10,1),(10,2),(10,3),(11,4),(11,5)");
        db.execSQL("INSERT INTO iae VALUES (10,'Bleeding','Additive risk of bleeding'),(11,'Bradycardia','Additive slowing of the heart rate')");
        // Severity keys map to labels here. The lists put X first and then 1, 2 and 3, even though
        // X sorts after the digits as text.
        db.execSQL("INSERT INTO se VALUES ('X','Avoid combination'),('1','Major'),('2','Moderate'),('3','Minor')");
        Content.topic(db, 200, "Interaction significance", "<body><h1>Significance</h1><p>How the ratings are given.</p></body>");
        Content.topic(db, 201, "Warfarin / Aspirin", "<body><h1>Warfarin / Aspirin</h1><p>Aspirin increases the bleeding risk of warfarin.</p></body>");
        Content.topic(db, 202, "Warfarin / Ibuprofen", "<body><h1>Warfarin / Ibuprofen</h1><p>NSAIDs add to the anticoagulant effect.</p></body>");
        Content.topic(db, 203, "Aspirin / Ibuprofen", "<body><h1>Aspirin / Ibuprofen</h1><p>Ibuprofen blunts the antiplatelet effect.</p></body>");
        Content.topic(db, 204, "Metoprolol / Verapamil", "<body><h1>Metoprolol / Verapamil</h1><p>Risk of heart block.</p></body>");
        db.close();
    }

    @Test
    public void pickDrugsSeeInteractionsAndOpenAMonograph() throws Exception {
        Activity main = phone.signIn(CK);
        assertTrue("channels listed", phone.waitFor(() -> Phone.texts(main.getWindow().getDecorView()).contains("Drug Interactions")));
        Activity index = phone.follow(main, "Drug Interactions");
        assertEquals(IndexActivity.class, index.getClass());
        Activity dif = phone.next(index);
        assertEquals(DIFActivity.class, dif.getClass());
        View screen = dif.getWindow().getDecorView();
        assertTrue("all drugs listed", phone.waitFor(() -> Phone.texts(screen).contains("Verapamil")));

        // the find field narrows the list; a tap selects
        ((EditText) screen.findViewById(R.id.jump_to_edit_text)).setText("warf");
        // "warf" finds Warfarin, so the match ignores case. The field is cleared afterwards so the
        // other drugs can be touched again.
        assertTrue(phone.waitFor(() -> !Phone.texts(screen).contains("Aspirin")));
        Phone.touch(screen, "Warfarin");
        ((EditText) screen.findViewById(R.id.jump_to_edit_text)).setText("");
        // Coumadin is drug 1 again, so it adds no interaction, only the duplicate.
        for (String drug : new String[] { "Aspirin", "Ibuprofen", "Coumadin" }) {
            assertTrue(phone.waitFor(() -> Phone.showing(screen, drug) != null));
            Phone.touch(screen, drug);
        }
        // Drugs 1, 2 and 3 have three interactions among them: 201, 202 and 203.
        assertTrue(phone.waitFor(() -> Phone.texts(screen).contains("3 Interactions")));

        // the banner opens the interactions, by significance and by name
        Phone.touch(screen, "3 Interactions");
        ViewPager tabs = screen.findViewById(R.id.viewpager2);
        View bySignificance = ((InteractionsFragmentPagerAdapter) tabs.getAdapter()).getItem(0).getView();
        View byName = ((InteractionsFragmentPagerAdapter) tabs.getAdapter()).getItem(1).getView();
        // The interactions are grouped under the se labels, worst first. The check is an exact
        // equals, including the trailing spaces and the newlines Phone.texts puts between views.
        String significance = "Major\nAspirin + \nWarfarin (Anticoagulants)\nModerate\nIbuprofen + \nWarfarin (Anticoagulants)\nMinor\nAspirin + Ibuprofen\n";
        assertTrue(Phone.texts(bySignificance), phone.waitFor(() -> Phone.texts(bySignificance).equals(significance)));
        // By name, each selected drug heads its partners, so every interaction shows twice.
        assertEquals("Aspirin +\nIbuprofen\nWarfarin (Anticoagulants)\nIbuprofen +\nAspirin\nWarfarin (Anticoagulants)\n"
                + "Warfarin (Anticoagulants) +\nAspirin\nIbuprofen\n", Phone.texts(byName));

        // the additive effects and the duplicates
        Phone.touch(screen, "1 Effect / 1 Duplicate");
        assertTrue(phone.waitFor(() -> Phone.texts(screen).contains("Warfarin + Aspirin + Ibuprofen\nAdditive risk of bleeding\n"
                + "All contain Warfarin\nWarfarin\nCoumadin\n")));

        // back to the interactions; an interaction opens its monograph
        shadowOf(dif).clickMenuItem(android.R.id.home);
        // This touches the Moderate row, Ibuprofen with Warfarin, whose code 202 opens the NSAIDs
        // monograph.
        Phone.touch(bySignificance, "Ibuprofen + ");
        assertTrue(phone.waitFor(() -> shadowOf(dif).peekNextStartedActivity() != null));
        Activity monograph = phone.next(dif);
        assertEquals(RecordActivity.class, monograph.getClass());
        WebView page = Phone.find(monograph.getWindow().getDecorView(), WebView.class);
        assertTrue(phone.waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null));
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("NSAIDs add to the anticoagulant effect."));
    }

    @Test
    public void theWorstRatingComesFirst() throws Exception {
        Activity main = phone.signIn(CK);
        assertTrue(phone.waitFor(() -> Phone.showing(main.getWindow().getDecorView(), "Drug Interactions") != null));
        Activity dif = phone.next(phone.follow(main, "Drug Interactions"));
        View screen = dif.getWindow().getDecorView();
        // Aspirin with Warfarin is rated 1 and Metoprolol with Verapamil is rated X, so there are
        // two interactions with X on top.
        for (String drug : new String[] { "Aspirin", "Metoprolol", "Verapamil", "Warfarin" }) {
            assertTrue(phone.waitFor(() -> Phone.showing(screen, drug) != null));
            Phone.touch(screen, drug);
        }
        assertTrue(phone.waitFor(() -> Phone.texts(screen).contains("2 Interactions")));
        Phone.touch(screen, "2 Interactions");
        ViewPager tabs = screen.findViewById(R.id.viewpager2);
        View bySignificance = ((InteractionsFragmentPagerAdapter) tabs.getAdapter()).getItem(0).getView();
        String significance = "Avoid combination\nMetoprolol + Verapamil\nMajor\nAspirin + \nWarfarin (Anticoagulants)\n";
        assertTrue(Phone.texts(bySignificance), phone.waitFor(() -> Phone.texts(bySignificance).equals(significance)));

    }

    @Test
    public void aSelectedDrugsIconListsThatDrugsInteractionsOnly() throws Exception {
        Activity main = phone.signIn(CK);
        assertTrue(phone.waitFor(() -> Phone.showing(main.getWindow().getDecorView(), "Drug Interactions") != null));
        Activity dif = phone.next(phone.follow(main, "Drug Interactions"));
        View screen = dif.getWindow().getDecorView();
        for (String drug : new String[] { "Warfarin", "Aspirin", "Ibuprofen" }) {
            assertTrue(phone.waitFor(() -> Phone.showing(screen, drug) != null));
            Phone.touch(screen, drug);
        }
        assertTrue(phone.waitFor(() -> Phone.texts(screen).contains("3 Interactions")));
        Phone.touch(screen, "Selected Drugs");
        phone.settle();
        View row = Phone.showing(screen.findViewById(R.id.selected_drugs_lv), "Warfarin");
        // The walk climbs from the name to the list row, so cat_iv is the icon in Warfarin's row.
        while (!(row.getParent() instanceof ListView))
            row = (View) row.getParent();
        Phone.touch(row.findViewById(R.id.cat_iv));
        ViewPager tabs = screen.findViewById(R.id.viewpager2);
        View bySignificance = ((InteractionsFragmentPagerAdapter) tabs.getAdapter()).getItem(0).getView();
        // Only Warfarin's two interactions are listed, with Warfarin named first. The banner count
        // drops from 3 to 2 as well.
        String single = "Major\nWarfarin (Anticoagulants) + \nAspirin\nModerate\nWarfarin (Anticoagulants) + \nIbuprofen\n";
        assertTrue(Phone.texts(bySignificance), phone.waitFor(() -> Phone.texts(bySignificance).equals(single)));
        assertTrue(Phone.texts(screen).contains("2 Interactions\n"));
    }
}
