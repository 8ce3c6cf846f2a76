/*
 * Lists three settings rows (server IP, stream mode, start with Android) and lets the user change
 * each one. init uses reflection to find every TextView field, make it clickable and call every
 * no-argument void update* method, which fills in the rows. To add a row, add a TextView field and
 * a matching update method. onClick picks the action by comparing the tapped view with each field,
 * and each path calls the matching update method after the change. Back opens the stream activity
 * for the saved mode and finishes this one.
 */
package com.prirotia.holyricsgetstream;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.prirotia.holyricsgetstream.model.enums.EnumStreamMode;
import com.prirotia.holyricsgetstream.util.ListItemChooser;
import com.prirotia.holyricsgetstream.util.PopupUtils;
import com.prirotia.holyricsgetstream.util.UDP;
import com.prirotia.holyricsgetstream.util.Utils;
import com.prirotia.holyricsgetstream.util.function.BiConsumer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener{

    private TextView textViewServerIP,
            textViewStreamMode,
            textViewOpenWithAndroid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null means no saved instance state is restored; every row is rebuilt from stored
        // preferences.
        super.onCreate(null);
        setContentView(R.layout.activity_settings);
        textViewServerIP = findViewById(R.id.textViewServerIP);
        textViewStreamMode = findViewById(R.id.textViewStreamMode);
        textViewOpenWithAndroid = findViewById(R.id.textViewOpenWithAndroid);
        // Must follow the findViewById calls: a field still null fails the instanceof check and
        // would never get a click listener.
        init();
    }

    private void init() {
        try {
            // registers every TextView field as clickable and runs every no-arg update* method
            for (Field field : SettingsActivity.class.getDeclaredFields()) {
                // Every declared field is read; the instanceof check skips null values and
                // anything that is not a TextView.
                Object obj = field.get(this);
                if (obj instanceof TextView) {
                    field.setAccessible(true);
                    ((TextView) obj).setOnClickListener(this);
                    ((TextView) obj).setLineSpacing(7F, 1F);
                }
            }
            // getDeclaredMethods has no fixed order, so update methods must not depend on one
            // another having run.
            for (Method method : SettingsActivity.class.getDeclaredMethods()) {
                if (method.getName().startsWith("update") && method.getReturnType().equals(void.class) && method.getParameterTypes().length == 0) {
                    method.setAccessible(true);
                    method.invoke(this);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Spaces become &nbsp; so the value does not wrap or collapse in the HTML. value must be
     * non-null.
     */
    private static Spanned formatLayoutHTML(String title, String value) {
        // For example, title "Mode" and value "HTML 1" give a big bold "Mode", a line break, then
        // two non-breaking spaces of indent followed by "HTML&nbsp;1".
        return Html.fromHtml("<big><b>" + title + "</b></big><br />" + "&nbsp;&nbsp;" + value.replace(" ", "&nbsp;"));
    }

    private void updateServerIP() {
        textViewServerIP.setText(formatLayoutHTML("IP", UDP.getServerIPToDisplay(this)));
    }

    private void updateStreamMode() {
        textViewStreamMode.setText(formatLayoutHTML(getString(R.string.word_mode), EnumStreamMode.getDefault(this).toString(this)));
    }

    private void updateOpenWithAndroid() {
        // An unset key reads as false, so the row shows No until the user toggles it.
        textViewOpenWithAndroid.setText(formatLayoutHTML(getString(R.string.msg_auto_start),
                Utils.EnumKeyList.AUTO_START.getBooleanKey(this, false) ? getString(R.string.word_yes) : getString(R.string.word_no)));
    }

    @Override
    public void onClick(View view) {
        if (view == textViewServerIP) {
            // The callback refreshes the IP row after the popup changes the stored server IP.
            PopupUtils.changeServerIP(this, new Runnable() {
                @Override
                public void run() {
                    updateServerIP();
                }
            });
        } else if (view == textViewStreamMode) {
            changeStreamMode();
        } else if (view == textViewOpenWithAndroid) {
            changeOpenWithAndroid();
        }
    }

    @Override
    public void onBackPressed() {
        // Opens the activity for the currently saved mode, so a mode changed here takes effect,
        // and then finishes this screen.
        EnumStreamMode.getDefault(this).openStreamActivity(this);
        finish();
    }

    private void changeStreamMode() {
        // Captured when the chooser opens; picking the same mode again writes nothing.
        final EnumStreamMode current = EnumStreamMode.getDefault(this);
        final BiConsumer<Integer, EnumStreamMode> consumer = new BiConsumer<Integer, EnumStreamMode>() {

            @Override
            public void accept(final Integer integer, EnumStreamMode s) {
                Utils.safeException(new Runnable() {
                    @Override
                    public void run() {
                        // A null index changes nothing. Otherwise it is a position in the list,
                        // which is built from values() in declaration order, so it maps straight
                        // back to the enum.
                        if (integer != null) {
                            // The index differs from the stored code: index 1 is IMAGE_V2 with
                            // code 4, and index 2 is HTML_1 with code 2.
                            EnumStreamMode enumStreamMode = EnumStreamMode.values()[integer];
                            if (enumStreamMode != current) {
                                EnumStreamMode.setDefault(SettingsActivity.this, enumStreamMode.code);
                                updateStreamMode();
                            }
                        }
                    }
                });
            }
        };
        List<EnumStreamMode> list = new ArrayList<>(Arrays.asList(EnumStreamMode.values()));
        new ListItemChooser<EnumStreamMode>(this, list)
                .setTitle(R.string.word_mode)
                .setRenderer(new BiConsumer<TextView, EnumStreamMode>() {
                    @Override
                    public void accept(TextView textView, EnumStreamMode enumStreamMode) {
                        textView.setText(enumStreamMode.toString(SettingsActivity.this));
                    }
                })
                .setConsumer(consumer)
                .show();
    }

    private void changeOpenWithAndroid() {
        boolean b = Utils.EnumKeyList.AUTO_START.getBooleanKey(this, false);
        // Flips the stored flag; a missing key reads as false, so the first tap turns it on.
        Utils.EnumKeyList.AUTO_START.setBooleanKey(this, !b);
        updateOpenWithAndroid();
    }
}
