/*
 * Checks what every stream screen shares: a touch shows moreOptions, it hides again about four
 * seconds later, and a tap on it opens Settings and finishes the stream screen; back asks "Close?"
 * and finishes only on yes.
 */
package com.prirotia.holyricsgetstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * What every stream screen has: the moreOptions button and the exit question.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamScreenTest {

    private final Host host = new Host();

    @After
    public void close() {
        host.close();
    }

    /**
     * Only ACTION_DOWN is sent, the one action the moreOptions touch listener reacts to.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    @Test
    public void aTapShowsMoreOptionsWhichHidesAgainOrOpensSettings() throws Exception {
        Activity stream = host.start(ImageModeV2Activity.class);
        final View button = stream.findViewById(R.id.moreOptions);
        assertEquals(View.GONE, button.getVisibility());
        tap(stream.findViewById(R.id.imageView));
        assertEquals(View.VISIBLE, button.getVisibility());
        // 2.5 s is under the 4 s hide delay, so the button is still shown.
        host.run(2500);
        assertEquals(View.VISIBLE, button.getVisibility());
        // Up to 3 s more, 5.5 s in all, covers the 4 s delay plus the hide thread's 500 ms
        // polling.
        host.await("the button to hide", 3000, () -> button.getVisibility() == View.GONE);
        // The new tap shows the button again before it is clicked.
        tap(stream.findViewById(R.id.imageView));
        button.performClick();
        host.step();
        assertTrue(host.top() instanceof SettingsActivity);
        assertTrue(stream.isFinishing());
    }

    @Test
    public void backAsksCloseNoStaysYesCloses() throws Exception {
        Activity stream = host.start(HTMLModeActivity.class);
        tap(stream.findViewById(R.id.webView));
        assertEquals(View.VISIBLE, stream.findViewById(R.id.moreOptions).getVisibility());
        // 6 s covers the 4 s delay plus polling.
        host.await("the button to hide", 6000, () -> stream.findViewById(R.id.moreOptions).getVisibility() == View.GONE);
        stream.onBackPressed();
        // Back shows the button again before the question.
        assertEquals(View.VISIBLE, stream.findViewById(R.id.moreOptions).getVisibility());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Close?", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.step();
        assertFalse(stream.isFinishing());
        stream.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        assertTrue(stream.isFinishing());
    }
}
