/*
 * Dialog flows for picking the server address. changeServerIP shows a waiting popup while a
 * background task runs UDP.searchServers, then offers automatic, each found server and manual
 * entry in a ListItemChooser. The choice is stored with UDP.setServerIP and UDP.setWinServer, and
 * the callback runs. The manual path goes through inputWebServiceIpManually, which asks for the
 * address in inputNumberDialog, then asks a yes/no question before storing both values.
 */
package com.prirotia.holyricsgetstream.util;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;

import com.prirotia.holyricsgetstream.R;
import com.prirotia.holyricsgetstream.model.WebServiceIpPort;
import com.prirotia.holyricsgetstream.util.function.BiConsumer;
import com.prirotia.holyricsgetstream.util.function.Consumer;

import java.util.ArrayList;
import java.util.List;

public class PopupUtils {

    public static void changeServerIP(final Context context, final Runnable callback) {
        // Back is ignored, so the popup stays until the search finishes.
        final PopUpWaiting popup = new PopUpWaiting(context) {
            @Override
            public void onKeyCodeBackPressed() {
            }
        };

        // AsyncTask runs doInBackground off the UI thread and onPostExecute back on it, so this
        // method must be called from the UI thread.
        new AsyncTask<Void, Void, List<WebServiceIpPort>>() {
            @Override
            protected List<WebServiceIpPort> doInBackground(Void... params) {
                return UDP.searchServers(context);
            }

            @Override
            protected void onPostExecute(final List<WebServiceIpPort> servers) {
                super.onPostExecute(servers);

                popup.dismiss();

                // List order fixes the positions: 0 is automatic, 1 to n are the servers in result
                // order, and the last is manual entry.
                final List<String> ips = new ArrayList<>();
                ips.add(context.getString(R.string.word_automatic));
                for (WebServiceIpPort s : servers) {
                    ips.add(s.ip);
                }
                ips.add(context.getString(R.string.msg_manually_add));

                BiConsumer<Integer, String> consumer = new BiConsumer<Integer, String>() {
                    @Override
                    public void accept(Integer pos, String v) {
                        try {
                            if (pos >= 0) {
                                // With two servers the list has four entries: position 3 opens
                                // manual input and position 2 selects servers.get(1).
                                if (pos >= (ips.size() - 1)) {
                                    inputWebServiceIpManually(context, callback);
                                } else {
                                    String ip;
                                    if(pos == 0) {
                                        ip = UDP.AUTOMATIC;
                                    } else {
                                        ip = servers.get(pos - 1).ip;
                                    }
                                    // Choosing automatic stores winServer as true.
                                    boolean winServer = pos == 0 || servers.get((pos - 1)).winServer;
                                    UDP.setServerIP(context, ip);
                                    UDP.setWinServer(context, winServer);
                                    callback.run();
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                };

                new ListItemChooser<>(context, ips)
                        .setConsumer(consumer)
                        .show();
            }
        }.execute();

        // execute only queues the task and onPostExecute is posted later to the UI thread, so the
        // popup is shown before it is dismissed.
        popup.show();
    }

    public static void inputWebServiceIpManually(final Context context, final Runnable callback) {
        String pre = UDP.getServerIP(context);
        // A stored value without a dot is not offered as the starting text.
        if (!pre.contains(".")) {
            pre = "";
        }
        inputNumberDialog(context, "IP", pre, new Consumer<String>() {
            @Override
            public void accept(final String ip) {
                PopupUtils.confirmYesNoWithoutCancel(context, R.string.msg_ask_is_win, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UDP.setServerIP(context, ip);
                        // Only the positive (yes) button stores winServer as true; the dialog is
                        // not cancelable, so one of its two buttons runs this.
                        UDP.setWinServer(context, which == DialogInterface.BUTTON_POSITIVE);
                        callback.run();
                    }
                });
            }
        });
    }

    public static void inputNumberDialog(final Context context, String title, String preValue, final Consumer<String> callbackIfTrue) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);

        final EditText input = new EditText(context);
        // The phone input type brings up a phone-number keyboard; the text is passed on without
        // any validation.
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setMaxLines(1);
        input.setText(preValue);
        input.setSelection(input.getText().length());

        builder.setView(input);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callbackIfTrue.accept(input.getText().toString());
            }
        });
        // Cancel has no listener, so it closes the dialog without calling callbackIfTrue.
        builder.setNegativeButton(R.string.word_cancel, null);

        // Display the alert dialog on interface
        builder.show();
    }

    /**
     * Both buttons share onclick, and its which argument tells yes from no.
     */
    public static void confirmYesNoWithoutCancel(Context context, String msg, DialogInterface.OnClickListener onclick) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.word_to_confirm)
                .setMessage(msg)
                .setCancelable(false)
                .setNegativeButton(R.string.word_no, onclick)
                .setPositiveButton(R.string.word_yes, onclick)
                .show();
    }

    public static void confirmYesNoWithoutCancel(Context context, int msg, DialogInterface.OnClickListener onclick) {
        confirmYesNoWithoutCancel(context, context.getString(msg), onclick);
    }
}
