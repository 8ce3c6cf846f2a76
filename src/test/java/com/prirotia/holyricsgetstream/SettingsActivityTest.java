/*
 * Tests SettingsActivity through Host, which starts it, runs the main looper in real time and
 * picks up the activities it opens. Tapping the server IP row shows a ProgressDialog while servers
 * are searched, then a list of "Automatic", each server found and "Enter manually". The manual
 * path asks for an address and then whether the server runs on Windows, and that answer sets the
 * port WebServiceUtils reports. The mode row saves a pick only when it changes the mode, and back
 * from Settings opens the chosen mode's screen.
 */
package com.prirotia.holyricsgetstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.prirotia.holyricsgetstream.model.enums.EnumStreamMode;
import com.prirotia.holyricsgetstream.util.UDP;
import com.prirotia.holyricsgetstream.webservice.WebServiceUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance for each test method, so each test gets a new Host, and with
     * it a cleared web service singleton.
     */
    private final Host host = new Host();

    @After
    public void close() {
        host.close();
    }

    private static String row(SettingsActivity settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString().replace('\u00a0', ' ').replace('\n', ' ');
    }

    /**
     * The list dialog that ListItemChooser shows, once it is up.
     */
    private AlertDialog list(long timeout) throws Exception {
        // ProgressDialog extends AlertDialog, so without the second check the waiting spinner
        // would pass for the list.
        host.await("the list", timeout, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String item(AlertDialog dialog, int position) {
        ListAdapter adapter = dialog.getListView().getAdapter();
        return String.valueOf(adapter.getItem(position));
    }

    /**
     * Depth-first search that returns the first EditText in the tree, or null when there is none;
     * the input dialog's field is found this way rather than by an id.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // The instanceof check in the condition ends the loop at once for a view that is not a
        // group.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void ipRowListsTheServersFoundAndTakesAManualIp() throws Exception {
        final SettingsActivity settings = host.start(SettingsActivity.class);
        assertEquals("IP   Automatic", row(settings, R.id.textViewServerIP));
        try (StandIn server = new StandIn("--announce", "10.9.8.7")) {
            settings.findViewById(R.id.textViewServerIP).performClick();
            Dialog waiting = ShadowDialog.getLatestDialog();
            assertTrue(waiting instanceof ProgressDialog && waiting.isShowing());
            // Up to 10 s, since the list appears only after the search ends, and the spinner is
            // gone by then.
            AlertDialog dialog = list(10000);
            assertFalse(waiting.isShowing());
            // Three items: the fixed "Automatic", the one server found, and the fixed "Enter
            // manually".
            assertEquals(3, dialog.getListView().getAdapter().getCount());
            assertEquals("Automatic", item(dialog, 0));
            assertEquals("10.9.8.7", item(dialog, 1));
            assertEquals("Enter manually", item(dialog, 2));
            shadowOf(dialog).clickOnItem(1);
        }
        assertEquals("IP   10.9.8.7     (Mac/Linux)", row(settings, R.id.textViewServerIP));

        settings.findViewById(R.id.textViewServerIP).performClick();
        // The search runs again with no server up, so "Enter manually" moves up to position 1.
        AlertDialog again = list(10000);
        assertEquals("Enter manually", item(again, 1));
        shadowOf(again).clickOnItem(1);
        // A step lets the input dialog be shown; it is an appcompat AlertDialog, unlike the list.
        host.step();
        android.support.v7.app.AlertDialog input = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        editText(input.getWindow().getDecorView()).setText("127.0.0.1");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        android.support.v7.app.AlertDialog isWindows = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Does the server run on Windows?",
                ((TextView) isWindows.findViewById(android.R.id.message)).getText().toString());
        // "No" to the Windows question gives the "(Mac/Linux)" tag and port 3888 checked below.
        isWindows.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.step();
        assertEquals("IP   127.0.0.1     (Mac/Linux)", row(settings, R.id.textViewServerIP));
        assertEquals("127.0.0.1", WebServiceUtils.getIp(app));
        assertEquals(3888, WebServiceUtils.getPort(app));
    }

    @Test
    public void modeRowSavesAChangedPickToggleFlipsAndBackOpensTheMode() throws Exception {
        final SettingsActivity settings = host.start(SettingsActivity.class);
        assertEquals("Mode   Image (v2)", row(settings, R.id.textViewStreamMode));
        settings.findViewById(R.id.textViewStreamMode).performClick();
        // The pick at position 1 writes no "stream-mode" key to the "default" preferences, while
        // the changed pick at position 3 below is saved and read back by getDefault.
        shadowOf(list(2000)).clickOnItem(1);
        assertFalse("the saved mode is left alone", app.getSharedPreferences("default", Context.MODE_PRIVATE).contains("stream-mode"));
        settings.findViewById(R.id.textViewStreamMode).performClick();
        AlertDialog modes = list(2000);
        assertEquals(4, modes.getListView().getAdapter().getCount());
        shadowOf(modes).clickOnItem(3);
        assertEquals("Mode   HTML 2", row(settings, R.id.textViewStreamMode));
        assertEquals(EnumStreamMode.HTML_2, EnumStreamMode.getDefault(app));

        assertEquals("Start with Android   No", row(settings, R.id.textViewOpenWithAndroid));
        settings.findViewById(R.id.textViewOpenWithAndroid).performClick();
        assertEquals("Start with Android   Yes", row(settings, R.id.textViewOpenWithAndroid));
        settings.findViewById(R.id.textViewOpenWithAndroid).performClick();
        assertEquals("Start with Android   No", row(settings, R.id.textViewOpenWithAndroid));

        // Back from Settings opens the chosen mode's screen; Host.step picks up the started
        // activity.
        settings.onBackPressed();
        host.step();
        assertTrue(host.top() instanceof HTMLModeActivity);
        // getBooleanExtra would give the default true if the extra were absent, so false proves
        // the extra was set to false.
        assertFalse(host.top().getIntent().getBooleanExtra("default-html", true));
    }
}
