package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.quanetix.android.utility.PropsLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The test tools the app offers: a test customer's (or super user's) "Write Record" of a topic's page. */
@RunWith(RobolectricTestRunner.class)
public class SuperUserTest {
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
    }

    @After
    public void tearDown() throws Exception {
        phone.close();
    }

    /** signs in with the key and opens the topic from the home screen */
    private Activity topic(String ck, String title) throws Exception {
        // The server must know the key before the sign-in.
        Content.addKey(phone.server, ck);
        Activity main = phone.signIn(ck);
        return topic(main, title);
    }

    private Activity topic(Activity main, String title) throws Exception {
        // The channel's top node on the home screen opens its index.
        assertTrue(Phone.tap(main.getWindow().getDecorView(), Content.TOP_NODE));
        Activity index = phone.next(main);
        Phone.click(index.getWindow().getDecorView(), title);
        Activity record = phone.next(index);
        assertEquals(RecordActivity.class, record.getClass());
        return record;
    }

    @Test
    public void aTestCustomerWritesTheTopicsPageToTheDataFolder() throws Exception {
        // With this key the item shows; with ICU-KEY-1 in the next test it does not. The key alone
        // tells the two apart.
        Activity record = topic("vt9n-ICU-1", "Shock");
        assertTrue(shadowOf(record).getOptionsMenu().findItem(R.id.action_write_record).isVisible());
        assertTrue(shadowOf(record).clickMenuItem(R.id.action_write_record));
        // The page is written to content.html in the app's data folder, as the topic screen shows
        // it.
        String page = new String(Files.readAllBytes(new File(UBActivity.getDataDir(phone.app) + "content.html").toPath()));
        assertTrue(page, page.contains("<h1>Shock</h1><p>Shock is a state of low tissue perfusion."));
    }

    @Test
    public void anOrdinaryCustomerHasNoWriteRecordEvenWithASuperUserFlagLeftOver() throws Exception {
        Activity record = topic("ICU-KEY-1", "Shock");
        assertFalse(shadowOf(record).getOptionsMenu().findItem(R.id.action_write_record).isVisible());

        // a super-user flag left in the settings lasts only until the next start
        PropsLoader props = PropsLoader.getProperties(phone.app);
        // Set after sign-in, as though left over from an earlier session.
        props.setSuperUser("true", phone.app);
        Activity again = phone.launch();
        phone.settle();
        // After the start, the item is hidden again on a topic opened from the new main screen.
        assertFalse(shadowOf(topic(again, "Shock")).getOptionsMenu().findItem(R.id.action_write_record).isVisible());
    }
}
