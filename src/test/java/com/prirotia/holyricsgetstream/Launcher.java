/*
 * Starts MainActivity through Host and keeps stepping it until the deadline. After each step it
 * renders the top activity's visible view tree, plus every dialog still showing, as indented text
 * lines. It prints that text with the elapsed seconds only when it differs from the last print, so
 * the output is a log of changes on screen.
 */
package com.prirotia.holyricsgetstream;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirotia.holyricsgetstream.model.enums.EnumStreamMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command's app: MainActivity as Android would launch it, in real time for
 * -Dlaunch.seconds, printing each change of what the screen shows. Surefire's normal run skips it.
 * The server IP is set to 127.0.0.1 as a user would in Settings (Windows: no); -Dlaunch.mode
 * (IMAGE, IMAGE_V2, HTML_1, HTML_2) picks the saved mode, as a user would have picked it before.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Host.serverOnThisMachine();
        String mode = System.getProperty("launch.mode", "");
        // An empty mode leaves the saved default as it is; a name that is not an EnumStreamMode
        // constant makes valueOf throw before any activity starts.
        if (!mode.isEmpty()) {
            EnumStreamMode.setDefault(context, EnumStreamMode.valueOf(mode).code);
        }
        Host host = new Host();
        host.start(MainActivity.class);
        long start = System.currentTimeMillis();
        // For example, -Dlaunch.seconds=30 gives end = start + 30000 ms. A value that is not a
        // number makes parseLong throw.
        long end = start + 1000L * Long.parseLong(System.getProperty("launch.seconds", "60"));
        String last = "";
        while (System.currentTimeMillis() < end) {
            host.step();
            String screen = describe(host.top());
            // Each step takes about 100 ms of real time, so without this comparison the same
            // screen would print about ten times a second.
            if (!screen.equals(last)) {
                // %.1f rounds the elapsed time to tenths, so 2345 ms prints as 2.3. screen already
                // ends with a newline.
                System.out.printf("--- %.1f s%n%s", (System.currentTimeMillis() - start) / 1000.0, screen);
                last = screen;
            }
        }
        // Without close, the stream activities would stay created after the deadline.
        host.close();
    }

    private static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder();
        if (activity != null) {
            sb.append("activity ").append(activity.getClass().getSimpleName()).append('\n');
            describe(activity.getWindow().getDecorView(), sb);
        }
        // Dialogs are separate windows outside the activity's decor view, so they are walked on
        // their own. isShowing keeps only those on screen now.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                sb.append("dialog\n");
                describe(dialog.getWindow().getDecorView(), sb);
            }
        }
        return sb.toString();
    }

    private static void describe(View view, StringBuilder sb) {
        // Returning here skips the whole subtree, since children of a hidden view are not on
        // screen either.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // CompoundButton extends TextView, so check boxes and radio buttons land here and get "
        // (checked)" when set. Newlines become spaces so that each view stays on one line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append("  text: ").append(((TextView) view).getText().toString().replace('\n', ' '))
                    .append(view instanceof CompoundButton && ((CompoundButton) view).isChecked() ? " (checked)" : "").append('\n');
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            Drawable drawable = ((ImageView) view).getDrawable();
            // The intrinsic size works for any drawable; the "bitmap " prefix marks which ones are
            // BitmapDrawables.
            sb.append("  image: ").append(drawable instanceof BitmapDrawable ? "bitmap " : "")
                    .append(drawable.getIntrinsicWidth()).append('x').append(drawable.getIntrinsicHeight())
                    .append(" alpha ").append(view.getAlpha()).append('\n');
        } else if (view instanceof WebView) {
            // The Robolectric WebView renders nothing, so its last loaded URL stands for its
            // content.
            sb.append("  web view: ").append(shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
        }
        // Children are walked depth-first in index order, so the lines follow the layout from top
        // to bottom.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
