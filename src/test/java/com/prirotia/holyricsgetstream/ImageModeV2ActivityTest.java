/*
 * Checks ImageModeV2Activity with the same slide sequence as image mode, through followsTheSlides.
 * It then sends an attention request, which shows a dialog holding an image view that closes by
 * itself. Finally it closes the StandIn server and expects "Server not found…" with the 240x180
 * placeholder.
 */
package com.prirotia.holyricsgetstream;

import static com.prirotia.holyricsgetstream.ImageModeActivityTest.followsTheSlides;
import static com.prirotia.holyricsgetstream.ImageModeActivityTest.shown;
import static com.prirotia.holyricsgetstream.ImageModeActivityTest.status;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ImageModeV2ActivityTest {

    private final Host host = new Host();

    @After
    public void close() {
        host.close();
    }

    @Test
    public void showsEachNewImageDisabledAttentionAndNotFound() throws Exception {
        Host.serverOnThisMachine();
        // Declared before the try so that the checks that run after the server closes can still
        // reach both views.
        final ImageView image;
        final TextView status;
        try (StandIn server = new StandIn()) {
            ImageModeV2Activity activity = host.start(ImageModeV2Activity.class);
            image = activity.findViewById(R.id.imageView);
            status = activity.findViewById(R.id.textView);
            followsTheSlides(host, server, image, status);
            server.send("attention");
            host.await("the attention dialog", 3000, () -> attention() != null);
            Dialog dialog = attention();
            // The test never dismisses the dialog, so it has to close by itself within 4000 ms.
            host.await("the attention dialog to close", 4000, () -> !dialog.isShowing());
        }
        host.await("not found", 8000, () -> status(status).equals("Server not found…"));
        assertTrue(shown(image).startsWith("240x180"));
    }

    private static Dialog attention() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog counts only while it is showing and contains R.id.imageView, which
        // tells the attention dialog apart from any other dialog.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.imageView) != null ? dialog : null;
    }
}
