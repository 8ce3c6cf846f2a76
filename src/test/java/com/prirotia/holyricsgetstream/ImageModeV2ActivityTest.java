package com.prirotia.holyricsgetstream;

import static com.prirotia.holyricsgetstream.ImageModeActivityTest.shown;
import static com.prirotia.holyricsgetstream.ImageModeActivityTest.status;
import static com.prirotia.holyricsgetstream.StandIn.IMAGE_ICON;
import static com.prirotia.holyricsgetstream.StandIn.IMAGE_WIDE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirotia.holyricsgetstream.util.UDP;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ImageModeV2ActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();

    @After
    public void close() {
        host.close();
    }

    @Test
    public void showsEachNewImageDisabledAttentionAndNotFound() throws Exception {
        UDP.setServerIP(app, "127.0.0.1");
        UDP.setWinServer(app, false);
        ImageModeV2Activity activity;
        final ImageView image;
        final TextView status;
        try (StandIn server = new StandIn("image " + IMAGE_WIDE)) {
            activity = host.start(ImageModeV2Activity.class);
            image = activity.findViewById(R.id.imageView);
            status = activity.findViewById(R.id.textView);
            host.await("the image", 5000, () -> shown(image).equals("320x180 alpha 1.0"));
            Drawable drawable = image.getDrawable();
            host.run(1000);
            assertSame("same keeps it", drawable, image.getDrawable());
            server.send("image " + IMAGE_ICON);
            host.await("the new image", 5000, () -> shown(image).equals("96x96 alpha 1.0"));
            server.send("disable");
            host.await("the disabled message", 5000, () -> status(status).equals("Transmission disabled"));
            assertTrue(shown(image).startsWith("240x180"));
            server.send("enable");
            host.await("the image again", 5000, () -> shown(image).equals("96x96 alpha 1.0") && status(status).isEmpty());
            server.send("attention");
            host.await("the attention dialog", 3000, () -> attention() != null);
            Dialog dialog = attention();
            host.await("the attention dialog to close", 4000, () -> !dialog.isShowing());
        }
        host.await("not found", 8000, () -> status(status).equals("Server not found…"));
        assertTrue(shown(image).startsWith("240x180"));
    }

    private static Dialog attention() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.imageView) != null ? dialog : null;
    }
}
