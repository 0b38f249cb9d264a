package com.quanetix.android.record;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RecordUrlTest {

    @Test
    public void readsARecordLinkAsATopicIsOpenedFromIt() {
        RecordUrl url = new RecordUrl("ap:1234-5-2.1");
        assertEquals(1234, url.getCode());
        assertEquals(5, url.getToc());
        assertEquals("2.1", url.getSection());
        // The integer form keeps only the part before the dot, so "2.1" gives 2.
        assertEquals(2, url.getSectionAsInt());
        assertEquals("1234-5-2.1", url.getUrlString());
    }

    @Test
    public void aLinkThatIsNotANumberHasNoRecord() {
        RecordUrl url = new RecordUrl("ap:abc-x-3");
        // A code that is not a number reads as -1 and such a toc as 0; the section still reads.
        assertEquals(-1, url.getCode());
        assertEquals(0, url.getToc());
        assertEquals("3", url.getSection());
    }
}
