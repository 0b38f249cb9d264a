package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.quanetix.android.view.RecordView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The usage statistics the app counts while topics are read and uploads when PRIME opens. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        Content.addKey(phone.server, "ICU-KEY-1");
        // PRIME on the home list is what the tests open to make the app upload.
        Content.addResource(phone.server, "ICU-KEY-1", Content.PRIME_ID, "MLC", "PRIME PubMed Search", new byte[] { 1 });
    }

    @After
    public void tearDown() throws Exception {
        phone.close();
    }

    /** reads a topic from the home screen: the channel's index, then the topic; returns the topic's screen */
    private Activity read(Activity main, String topic) throws Exception {
        // tap returns false when no row holds the text, so a missing channel fails here.
        assertTrue(Phone.tap(main.findViewById(R.id.cats_rv), Content.CHANNEL));
        Activity index = phone.next(main);
        Phone.click(index.getWindow().getDecorView(), topic);
        Activity record = phone.next(index);
        assertEquals(RecordActivity.class, record.getClass());
        // The index is finished so the next read starts again from the home screen's list.
        index.finish();
        return record;
    }

    /** opens PRIME from the home screen, then the lines the stand-in received under the name */
    private List<String> openPrime(Activity main, String received, int lines) throws Exception {
        assertTrue(Phone.tap(main.findViewById(R.id.cats_rv), "PRIME PubMed Search"));
        Activity prime = phone.next(main);
        assertEquals(MedlineActivity.class, prime.getClass());
        File log = new File(phone.server.data(), "received/" + received + ".log");
        // The file keeps earlier uploads, so wait until it has as many lines as uploads expected.
        assertTrue(phone.waitFor(() -> log.exists() && lines(log).size() >= lines));
        prime.finish();
        return lines(log);
    }

    private static List<String> lines(File log) {
        try {
            return Files.readAllLines(log.toPath());
        } catch (Exception e) {
            // Unchecked, so lines can be called inside the waitFor condition.
            throw new RuntimeException(e);
        }
    }

    @Test
    public void topicViewsAndMediaPlaysAreUploadedWhenPrimeOpens() throws Exception {
        Activity main = phone.signIn("ICU-KEY-1");
        Activity record = read(main, "Shock");
        // the topic's page reports a video played, as its script does
        WebView page = Phone.find(record.getWindow().getDecorView(), WebView.class);
        ((RecordView) shadowOf(page).getJavascriptInterface("android")).videoIsPlayed("media/intubation.mp4");
        record.finish();

        String views = openPrime(main, "srs", 1).get(0);
        // Shock, topic 100, read once. The last row's 1 counts the one document opened so far.
        assertTrue(views, views.contains("\"co\":\"700,100,1|10000,0,1\"") && views.contains("\"id\":\"ICU-KEY-1\"") && views.contains("\"ver\":\"5.2\""));
        String media = lines(new File(phone.server.data(), "received/ms.log")).get(0);
        // The played file is reported by name, without its "media/" folder.
        assertTrue(media, media.contains("\"co\":\"700,3,100,video,intubation.mp4,1\""));
    }

    @Test
    public void anUploadClearsTheCountsSoTheNextOneCarriesOnlyNewReading() throws Exception {
        Activity main = phone.signIn("ICU-KEY-1");
        read(main, "Shock").finish();
        openPrime(main, "srs", 1);

        read(main, "Shock").finish();
        read(main, "Sepsis").finish();
        read(main, "Shock").finish();
        // The second line, from the second upload: Shock twice and Sepsis, topic 101, once since
        // the first upload. The last row's 4 counts all four readings, the first one included.
        String views = openPrime(main, "srs", 2).get(1);
        // per topic since the last upload; the last row carries the documents opened on this install
        assertTrue(views, views.contains("\"co\":\"700,100,2|700,101,1|10000,0,4\""));
        // No media was played since the last upload. The row is still sent, with an empty count.
        assertTrue(lines(new File(phone.server.data(), "received/ms.log")).get(1).contains("\"co\":\"\""));
    }
}
