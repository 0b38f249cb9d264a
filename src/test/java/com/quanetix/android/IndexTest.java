package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.quanetix.android.record.Record;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A channel's topic index, from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class IndexTest {
    static final String CK = "ICU-KEY-4";
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        Content.addKey(phone.server, CK);
        SQLiteDatabase db = Content.channelDb(phone.server, CK, Content.CAT);
        // a folder under Topics
        db.execSQL("INSERT INTO catind VALUES (5, 1, 4, 'Vasopressors', 0, 0, 1, 1)");
        db.execSQL("INSERT INTO catind VALUES (6, 5, 1, 'Norepinephrine', 103, 0, 1, 1)");
        Content.topic(db, 103, "Norepinephrine", "<body><h1>Norepinephrine</h1><p>First-line vasopressor.</p></body>");
        // a second top node: 100 drugs, 50 under A and 10 under each of B..F, with its alphabet sections
        db.execSQL("INSERT INTO catind VALUES (10, -1, 2, 'Drugs A-Z', 0, 0, 1, 1)");
        for (int i = 0; i < 100; i++) {
            // Rows 0 to 49 are A. After that, each ten are a letter: 50 to 59 are B, and so on up
            // to 90 to 99 for F.
            char letter = (char) (i < 50 ? 'A' : 'B' + (i - 50) / 10);
            db.execSQL("INSERT INTO catind VALUES (" + (100 + i) + ", 10, " + (i + 1) + ", '" + letter + " drug " + i + "', 103, 0, 1, 1)");
            // A section row names the node and the position where a letter starts: 1, 51, 61, 71,
            // 81 and 91, six sections in all.
            if (i == 0 || (i >= 50 && i % 10 == 0))
                db.execSQL("INSERT INTO sections VALUES (10, " + (i + 1) + ", '" + letter + "')");
        }
        db.close();
    }

    @After
    public void tearDown() throws InterruptedException {
        phone.close();
    }

    @Test
    public void phoneOpensNodesAndTopicsAndJumpsBySection() throws Exception {
        Activity main = phone.signedIn(CK);
        phone.press(main.getWindow().getDecorView(), Content.TOP_NODE);
        Activity index = phone.next(main);
        assertEquals(IndexActivity.class, index.getClass());
        String shown = Phone.texts(index.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Sepsis") && shown.contains("Septic shock") && shown.contains("Vasopressors"));

        phone.press(index.getWindow().getDecorView(), "Vasopressors");
        shown = Phone.texts(index.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Norepinephrine") && !shown.contains("Sepsis"));

        phone.press(index.getWindow().getDecorView(), "Norepinephrine");
        Activity topic = phone.next(index);
        assertEquals(RecordActivity.class, topic.getClass());
        // The record extra carries the topic code of the pressed entry.
        assertEquals(103, ((Record) topic.getIntent().getParcelableExtra(UBActivity.IntentExtraField.record.name())).id);

        // the alphabet bar: a drag on the list's fast-scroll bar
        phone.press(main.getWindow().getDecorView(), "Drugs A-Z");
        Activity drugs = phone.next(main);
        ListView list = Phone.parent(Phone.withText(drugs.getWindow().getDecorView(), "A drug 0"), ListView.class);
        // The bar goes by sections, not rows: 0.6 of six sections is 3.6, inside the fourth, while
        // row 60 is C drug 60.
        phone.dragFastScroll(list, 0.6f);
        // the fourth of six sections: D, though 60% of the rows are only as far as C
        String first = Phone.texts(list).split("\n")[0];
        assertTrue(first, first.startsWith("D drug"));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletOpensTheIndexPanelWithTheTopicBesideIt() throws Exception {
        Activity main = phone.signedIn(CK);
        phone.press(main.getWindow().getDecorView(), Content.CHANNEL);
        Activity index = phone.next(main);
        assertEquals(IndexAndRecActivity.class, index.getClass());
        String shown = Phone.texts(index.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Sepsis") && shown.contains("Vasopressors"));
        phone.press(index.getWindow().getDecorView(), "Vasopressors");
        phone.press(index.getWindow().getDecorView(), "Norepinephrine");
        assertTrue(Phone.page(index.getWindow().getDecorView()).contains("First-line vasopressor"));
    }

    @Test
    public void aNodeThatIsATopicOpensItAndTheJumpFieldGoesToWhatIsTyped() throws Exception {
        SQLiteDatabase db = Content.channelDb(phone.server, CK, Content.CAT);
        // A top node that carries a topic code opens that topic instead of a list.
        db.execSQL("INSERT INTO catind VALUES (20, -1, 3, 'About shock', 100, 0, 0, 1)");
        db.close();
        Activity main = phone.signedIn(CK);
        phone.press(main.getWindow().getDecorView(), "About shock");
        Activity index = phone.next(main);
        // The index finishes itself at once, so it stays out of the back stack.
        assertTrue(index.isFinishing());
        Activity topic = phone.next(index);
        assertEquals(RecordActivity.class, topic.getClass());
        assertEquals(100, ((Record) topic.getIntent().getParcelableExtra(UBActivity.IntentExtraField.record.name())).id);

        phone.press(main.getWindow().getDecorView(), "Drugs A-Z");
        Activity drugs = phone.next(main);
        ListView list = Phone.parent(Phone.withText(drugs.getWindow().getDecorView(), "A drug 0"), ListView.class);
        android.widget.EditText jump = drugs.findViewById(R.id.jump_to_edit_text);
        // Typing C moves the list to the first C entry, row 60 (C drug 60).
        jump.setText("C");
        phone.settle();
        assertTrue(Phone.texts(list), Phone.texts(list).startsWith("C drug 60\n"));
        // what no entry starts with is not taken
        jump.append("x");
        phone.settle();
        assertEquals("C", jump.getText().toString());
    }
}
