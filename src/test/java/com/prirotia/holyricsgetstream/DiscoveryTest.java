/*
 * Tests server discovery in UDP against a StandIn server that announces a given address. It covers
 * the address searchServer finds, whether that server is Windows, the web-service port chosen for
 * it, and the list from searchServers. It also checks that a manually set IP comes back unchanged
 * and that an announcement of a loopback address finds nothing.
 */
package com.prirotia.holyricsgetstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.prirotia.holyricsgetstream.model.WebServiceIpPort;
import com.prirotia.holyricsgetstream.util.UDP;
import com.prirotia.holyricsgetstream.webservice.WebServiceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * Discovery by broadcast, which the setting points at this machine; the stand-in announces a
 * site-local address that nothing connects to.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void automaticSearchFindsTheServerAndWhetherItIsWindows() throws Exception {
        try (StandIn server = new StandIn("--announce", "10.9.8.7")) {
            assertEquals("10.9.8.7", UDP.searchServer(app, 500));
            assertFalse(UDP.isWinServer(app));
            // The port follows the Windows flag: not Windows gives 3888 here, while the "--win"
            // server below gives 888.
            assertEquals(3888, WebServiceUtils.getPort(app));
            assertEquals(Collections.singletonList(new WebServiceIpPort("10.9.8.7", false)), UDP.searchServers(app));
            UDP.setServerIP(app, "192.168.7.7");
            assertEquals("a manual IP, as it is", "192.168.7.7", UDP.searchServer(app, 500));
            // Restored to AUTOMATIC inside the try, so the "--win" server below is found by
            // broadcast instead of the manual IP being returned.
            UDP.setServerIP(app, UDP.AUTOMATIC);
        }
        try (StandIn server = new StandIn("--win", "--announce", "10.9.8.6")) {
            assertEquals("10.9.8.6", UDP.searchServer(app, 500));
            assertTrue(UDP.isWinServer(app));
            assertEquals(888, WebServiceUtils.getPort(app));
        }
    }

    @Test
    public void aReplyThatIsNotSiteLocalIsIgnored() throws Exception {
        try (StandIn server = new StandIn("--announce", "127.0.0.1")) {
            assertNull(UDP.searchServer(app, 500));
        }
    }
}
