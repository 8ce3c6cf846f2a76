package com.prirotia.holyricsgetstream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HTMLModeActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private WebView webView;

    @Before
    public void serverOnThisMachine() {
        Host.serverOnThisMachine();
    }

    @After
    public void close() {
        host.close();
    }

    private void start(boolean html1) throws Exception {
        // true asks for HTML 1, whose page shows the server's "text" line; false asks for HTML 2,
        // which shows "text2".
        HTMLModeActivity activity = host.start(new Intent(app, HTMLModeActivity.class).putExtra("default-html", html1));
        webView = activity.findViewById(R.id.webView);
    }

    /**
     * Whether the page was last handed a reply whose text is the given one.
     */
    private boolean shows(String text) {
        String url = shadowOf(webView).getLastLoadedUrl();
        // Only the most recent load counts, so an older call with the same text no longer matches
        // once a newer reply has replaced it.
        return url.startsWith("javascript:fillAndUpdate(") && url.contains("\"text\":\"" + text + "\"");
    }

    @Test
    public void html1ShowsTheTextAndTheDisabledMessage() throws Exception {
        try (StandIn server = new StandIn("text Hello", "text2 Second")) {
            start(true);
            host.await("the text", 5000, () -> shows("Hello"));
            server.send("text World");
            host.await("the new text", 5000, () -> shows("World"));
            server.send("disable");
            // The 3000 ms limit, shorter than the other waits, checks that disabling replaces the
            // text at once and does not wait for the grace time that failures get.
            host.await("the disabled message, with no grace time", 3000, () -> shows("Transmission disabled"));
        }
    }

    @Test
    public void html2ShowsTheSecondaryText() throws Exception {
        try (StandIn server = new StandIn("text Hello", "text2 Second")) {
            start(false);
            host.await("the secondary text", 5000, () -> shows("Second"));
        }
    }

    @Test
    public void pollingGoesOnWhenTheScreenComesBack() throws Exception {
        try (StandIn server = new StandIn("text Hello")) {
            start(true);
            host.await("the text", 5000, () -> shows("Hello"));
            // Settings on top pauses and stops the HTML screen. Finishing it lets Host.step
            // restart and resume that screen, and the new text must still arrive afterwards.
            Activity other = host.start(SettingsActivity.class);
            host.run(1000);
            other.finish();
            server.send("text World");
            host.await("the new text after coming back", 5000, () -> shows("World"));
        }
    }

    @Test
    public void failuresShowNotFoundAtOnceThenOnlyAfterTheGraceTime() throws Exception {
        // No StandIn server is running yet, so the very first failure shows "Server not found…"
        // straight away.
        start(true);
        host.await("not found before any success", 2000, () -> shows("Server not found…"));
        try (StandIn server = new StandIn("text Hello")) {
            host.await("the text", 5000, () -> shows("Hello"));
        }
        host.run(3000);
        assertTrue("a short outage keeps the text", shows("Hello"));
        host.await("not found after the grace time", 4000, () -> shows("Server not found…"));
    }
}
