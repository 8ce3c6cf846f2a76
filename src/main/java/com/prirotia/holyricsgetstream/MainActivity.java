/*
 * Shows a full-screen, screen-kept-on dialog for choosing one of four stream modes, saves the
 * choice and opens the activity for that mode. The dialog starts with the saved mode preselected.
 * A daemon thread counts down, refreshing the OK button label about twice a second and clicking
 * the button itself when time runs out. A guard flag in the click listener lets only the first
 * click act, so a user tap and the automatic click cannot both open an activity.
 */
package com.prirotia.holyricsgetstream;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.prirotia.holyricsgetstream.model.enums.EnumStreamMode;
import com.prirotia.holyricsgetstream.util.Utils;
import com.prirotia.holyricsgetstream.util.Values;

public class MainActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Runs after the layout and window flags are set, so the dialog opens over the full-screen
        // content.
        showDialog();
    }

    private void showDialog() {
        final LinearLayout linearLayout = (LinearLayout) View.inflate(this, R.layout.mode_chooser, null);
        final RadioButton radioImageMode = linearLayout.findViewById(R.id.radioImageMode);
        final RadioButton radioImageModeV2 = linearLayout.findViewById(R.id.radioImageModeV2);
        final RadioButton radioHTMLMode1 = linearLayout.findViewById(R.id.radioHTMLMode1);
        final RadioButton radioHTMLMode2 = linearLayout.findViewById(R.id.radioHTMLMode2);
        final Button button = linearLayout.findViewById(R.id.button);
        radioHTMLMode1.append(" 1");
        radioHTMLMode2.append(" 2");
        radioImageModeV2.append(" (v2)");
        // getDefault returns IMAGE_V2 when no mode is stored, so on a fresh install the v2 radio
        // starts checked.
        EnumStreamMode enumStreamMode = EnumStreamMode.getDefault(this);
        radioImageMode.setChecked(enumStreamMode == EnumStreamMode.IMAGE);
        radioHTMLMode1.setChecked(enumStreamMode == EnumStreamMode.HTML_1);
        radioHTMLMode2.setChecked(enumStreamMode == EnumStreamMode.HTML_2);
        radioImageModeV2.setChecked(enumStreamMode == EnumStreamMode.IMAGE_V2);

        // Not cancelable, so back or an outside tap cannot close it; only the button path leaves
        // the dialog.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(linearLayout)
                .setCancelable(false)
                .create();
        button.setOnClickListener(new View.OnClickListener() {
            // The user's tap and the countdown thread's performClick both reach onClick; this flag
            // makes every click after the first do nothing.
            private volatile boolean clicked;

            @Override
            public void onClick(View view) {
                try {
                    if (!clicked) {
                        clicked = true;
                        dialog.dismiss();
                        // Falls back to IMAGE if no radio is checked.
                        EnumStreamMode enumStreamMode = EnumStreamMode.IMAGE;
                        if (radioImageMode.isChecked()) {
                            enumStreamMode = EnumStreamMode.IMAGE;
                        } else if (radioHTMLMode1.isChecked()) {
                            enumStreamMode = EnumStreamMode.HTML_1;
                        } else if (radioHTMLMode2.isChecked()) {
                            enumStreamMode = EnumStreamMode.HTML_2;
                        } else if (radioImageModeV2.isChecked()) {
                            enumStreamMode = EnumStreamMode.IMAGE_V2;
                        }
                        // The code is saved before launching, so the next getDefault call, here or
                        // in SettingsActivity, returns this choice.
                        EnumStreamMode.setDefault(MainActivity.this, enumStreamMode.code);
                        enumStreamMode.openStreamActivity(MainActivity.this);
                    }
                } catch (Exception e) {
                }
            }
        });
        // The first launch waits longer, 10 seconds; later launches wait 4.
        int countdown = Values.MODE_CHOOSER_DELAY_SEC;
        // The key defaults to true, so a missing key counts as the first open; it is cleared at
        // once so later launches use the shorter delay.
        if (Utils.EnumKeyList.FIRST_OPEN.getBooleanKey(this, true)) {
            Utils.EnumKeyList.FIRST_OPEN.setBooleanKey(this, false);
            countdown = Values.MODE_CHOOSER_DELAY_SEC_FIRST_OPEN;
        }
        // Started before show(); ticks that run before the dialog is showing skip the label
        // update.
        startCountdownDialog(dialog, button, countdown);
        dialog.show();
    }

    private void startCountdownDialog(final AlertDialog dialog, final Button button, final int countdown) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                // A one-element array so the posted Runnable can read the latest elapsed value; a
                // runnable may run late and see a newer value than when it was posted.
                long elapsedTime[] = new long[]{0L};
                long delayMilli = countdown * 1000L;
                // Loops while elapsed time is at most the delay, sleeping 500 ms per pass. For
                // example, with countdown 4 the delay is 4000 ms; at 2600 ms, sec is 2 and the
                // label reads "OK (2)". Math.min caps sec at countdown, so the label never goes
                // below "OK (0)".
                while ((elapsedTime[0] = System.currentTimeMillis() - time) <= delayMilli) {
                    Utils.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (dialog.isShowing()) {
                                    int sec = (int) Math.min(elapsedTime[0] / 1000, countdown);
                                    String text = "OK (" + String.valueOf(countdown - sec) + ")";
                                    button.setText(text);
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                    Utils.sleep(500);
                }
                // Fires the button on the UI thread when time is up; if the user already clicked,
                // the guard flag turns this into a no-op.
                Utils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        button.performClick();
                    }
                });

            }
        });
        // A daemon thread does not keep the process alive.
        t.setDaemon(true);
        t.start();
    }
}
