/*
 * Tests the mode dialog that MainActivity shows: its four radio labels, which mode is preselected,
 * the countdown on the OK button, and what opens when the countdown ends or OK is pressed. The
 * first test runs as a first launch with no saved preferences. The second clears FIRST_OPEN and
 * saves HTML_1, to act as a later launch.
 */
package com.prirotia.holyricsgetstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.RadioButton;

import com.prirotia.holyricsgetstream.model.enums.EnumStreamMode;
import com.prirotia.holyricsgetstream.util.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();

    @After
    public void close() {
        host.close();
    }

    /**
     * The cast fails if the id is not a RadioButton in that dialog.
     */
    private static String label(Dialog dialog, int id) {
        return ((RadioButton) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void firstLaunchPreselectsImageV2AndOpensItWhenTheCountdownFromTenEnds() throws Exception {
        host.start(MainActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Image", label(dialog, R.id.radioImageMode));
        assertEquals("Image (v2)", label(dialog, R.id.radioImageModeV2));
        assertEquals("HTML 1", label(dialog, R.id.radioHTMLMode1));
        assertEquals("HTML 2", label(dialog, R.id.radioHTMLMode2));
        assertTrue(((RadioButton) dialog.findViewById(R.id.radioImageModeV2)).isChecked());
        final Button button = dialog.findViewById(R.id.button);
        final List<String> labels = new ArrayList<>();
        // Records each distinct button label while stepping, so the countdown sequence can be
        // checked afterwards. It stops once ImageModeV2Activity is on top, which Host.step starts
        // when the app asks for it.
        host.await("the image v2 screen", 12000, () -> {
            String label = button.getText().toString();
            if (labels.isEmpty() || !labels.get(labels.size() - 1).equals(label)) {
                labels.add(label);
            }
            return host.top() instanceof ImageModeV2Activity;
        });
        // The list is cut from "OK (9)" onward, so labels shown before it, or a first label missed
        // on a slow start, do not matter. "OK (1)" being last shows the screen opens when the
        // countdown ends, with no further label.
        assertEquals(Arrays.asList("OK (9)", "OK (8)", "OK (7)", "OK (6)", "OK (5)", "OK (4)", "OK (3)", "OK (2)", "OK (1)"),
                labels.subList(labels.indexOf("OK (9)"), labels.size()));
        assertEquals(EnumStreamMode.IMAGE_V2, EnumStreamMode.getDefault(app));
    }

    @Test
    public void laterLaunchPreselectsTheSavedModeAndOkOpensThePickOnce() throws Exception {
        Utils.EnumKeyList.FIRST_OPEN.setBooleanKey(app, false);
        EnumStreamMode.setDefault(app, EnumStreamMode.HTML_1.code);
        host.start(MainActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((RadioButton) dialog.findViewById(R.id.radioHTMLMode1)).isChecked());
        final Button button = dialog.findViewById(R.id.button);
        // Waiting until the countdown is ticking makes sure its timer is live, so the check after
        // 4500 ms covers its real end.
        host.await("OK (4), or (3) on a slow start", 2000, () -> button.getText().toString().matches("OK \\([43]\\)"));
        // HTML 2 is picked over the preselected HTML 1, so the opened screen and the saved default
        // both show whether the pick took effect.
        dialog.findViewById(R.id.radioHTMLMode2).performClick();
        button.performClick();
        // One step lets Host start the activity that the click requested.
        host.step();
        Activity html = host.top();
        assertTrue(html instanceof HTMLModeActivity);
        // The default of true means false comes back only when the extra was actually set to
        // false, which is HTML 2.
        assertFalse(html.getIntent().getBooleanExtra("default-html", true));
        assertEquals(EnumStreamMode.HTML_2, EnumStreamMode.getDefault(app));
        // The countdown still presses the button at its end; that opens nothing more.
        host.run(4500);
        // The same instance is still on top, so the countdown's own press of the button opened no
        // second screen.
        assertSame(html, host.top());
    }
}
