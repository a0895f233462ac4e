/*
 * Checks that dictation JSON becomes text by joining the first candidate of each word, dropping
 * later candidates, and that an empty word list, text that is not JSON or a missing word list each
 * give an empty string.
 */
package com.welranix.outsidepiano;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonParserTest {

    @Test
    public void joinsTheFirstCandidateOfEachWord() {
        assertEquals("今天好", JsonParser.parseIatResult(
                "{\"sn\":1,\"ls\":false,\"ws\":[{\"cw\":[{\"w\":\"今天\"},{\"w\":\"金天\"}]},"
                        + "{\"cw\":[{\"w\":\"好\"}]}]}"));
        assertEquals("", JsonParser.parseIatResult("{\"sn\":2,\"ws\":[]}"));
    }

    @Test
    public void givesEmptyForUnreadableJson() {
        assertEquals("", JsonParser.parseIatResult("not json"));
        assertEquals("", JsonParser.parseIatResult("{\"sn\":1}"));
    }
}
