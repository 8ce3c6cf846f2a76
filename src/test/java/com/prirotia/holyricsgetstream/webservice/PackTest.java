/*
 * Checks that a Pack written by create(true) and toJSon reads back its values, quotes included,
 * and that other text, even well-formed JSON, gives a pack that is not ok, with error "exception".
 */
package com.prirotia.holyricsgetstream.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PackTest {

    @Test
    public void aReplyReadsBackAsWrittenAndAnythingElseIsNotOk() {
        Pack reply = Pack.create(Pack.create(true).put("update", 5L).put("attention", true).put("text", "a \"b\"").toJSon());
        assertTrue(reply.isOk());
        assertEquals(5, reply.getLong("update", 0));
        assertTrue(reply.getBoolean("attention"));
        // A missing key reads as false.
        assertFalse(reply.getBoolean("missing"));
        assertEquals("a \"b\"", reply.getString("text", ""));
        for (String notAPack : new String[]{"<html>", "{\"update\":5}", "{\"map\":{}}"}) {
            Pack pack = Pack.create(notAPack);
            assertFalse(notAPack, pack.isOk());
            assertEquals("exception", pack.error());
        }
    }
}
