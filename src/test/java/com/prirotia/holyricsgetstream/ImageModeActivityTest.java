package com.prirotia.holyricsgetstream;

import static com.prirotia.holyricsgetstream.StandIn.IMAGE_ICON;
import static com.prirotia.holyricsgetstream.StandIn.IMAGE_WIDE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirotia.holyricsgetstream.util.UDP;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Image mode against the stand-in on this machine; the placeholder is the standard one (240x180).
 */
@RunWith(RobolectricTestRunner.class)
public class ImageModeActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private ImageView image;
    private TextView status;
    private TextView content;

    @Before
    public void serverOnThisMachine() {
        Host.serverOnThisMachine();
    }

    @After
    public void close() {
        host.close();
    }

    private void start() throws Exception {
        ImageModeActivity activity = host.start(ImageModeActivity.class);
        image = activity.findViewById(R.id.imageView);
        status = activity.findViewById(R.id.textView);
        content = activity.findViewById(R.id.textViewContent);
    }

    /**
     * A drawable that is not a bitmap, null included, becomes its string form, for example "null".
     * Then no "WxH alpha A" comparison can match until a bitmap is set.
     */
    static String shown(ImageView image) {
        Drawable drawable = image.getDrawable();
        if (!(drawable instanceof BitmapDrawable)) {
            return String.valueOf(drawable);
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return bitmap.getWidth() + "x" + bitmap.getHeight() + " alpha " + image.getAlpha();
    }

    static String status(TextView status) {
        // A status view that is not visible counts as empty, so "" means no message is on screen,
        // whatever text the view still holds.
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : "";
    }

    /**
     * The image shown follows the stand-in's slides: a new image, "same", "disabled" and back.
     */
    static void followsTheSlides(Host host, StandIn server, ImageView image, TextView status) throws Exception {
        server.send("image " + IMAGE_WIDE);
        // The image counts only at alpha 1.0, so the dimmed placeholder at 0.2 is never mistaken
        // for it.
        host.await("the image", 5000, () -> shown(image).equals("320x180 alpha 1.0"));
        Drawable drawable = image.getDrawable();
        host.run(1000);
        // After a second of polling with no new slide, the view still holds the very same Drawable
        // instance, so those replies left the image alone.
        assertSame("same keeps it", drawable, image.getDrawable());
        server.send("image " + IMAGE_ICON);
        host.await("the new image", 5000, () -> shown(image).equals("96x96 alpha 1.0"));
        server.send("disable");
        host.await("the disabled message", 5000, () -> status(status).equals("Transmission disabled"));
        // On disable the placeholder comes back; only its 240x180 size is checked, not its alpha.
        assertTrue(shown(image).startsWith("240x180"));
        server.send("enable");
        // Both parts must hold: after enable the icon is back at full alpha and the status is
        // hidden or empty.
        host.await("the image again", 5000, () -> shown(image).equals("96x96 alpha 1.0") && status(status).isEmpty());
    }

    @Test
    public void showsEachNewImageAndTheDisabledMessage() throws Exception {
        try (StandIn server = new StandIn()) {
            start();
            // The placeholder is set before any image arrives. After another 500 ms it is still at
            // alpha 0.2, the dimmed look that lasts until an image comes.
            host.await("the dimmed placeholder", 3000, () -> image.getDrawable() != null);
            host.run(500);
            assertEquals("240x180 alpha 0.2", shown(image));
            followsTheSlides(host, server, image, status);
        }
    }

    @Test
    public void withoutTheWebServiceShowsTheStreamTextThenGoesBack() throws Exception {
        // Windows: the web service would be on 888, where nothing answers.
        UDP.setWinServer(app, true);
        try (StandIn server = new StandIn("text Hello")) {
            start();
            host.await("the stream text", 8000, () -> content.getVisibility() == View.VISIBLE
                    && content.getText().toString().equals("Hello"));
            // While the stream text is shown, the image view holds a 64x64 bitmap at full alpha,
            // not the placeholder.
            assertEquals("64x64 alpha 1.0", shown(image));
            server.send("text World");
            host.await("the new text", 5000, () -> content.getText().toString().equals("World"));
        }
        // Once the server is closed, the not-found status and the dimmed placeholder come back.
        // The 10000 ms limit leaves room for the failures to build up first.
        host.await("not found", 10000, () -> status(status).equals("Server not found…")
                && shown(image).equals("240x180 alpha 0.2"));
    }
}
