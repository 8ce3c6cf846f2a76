/*
 * Shows the server's streaming content in a fullscreen WebView that loads a bundled page and
 * receives each update as JSON through a JavaScript call. A background polling thread calls
 * refresh repeatedly until the volatile exit flag is set. Each refresh asks the web service for
 * html-mode content, falls back to a text message on failure or when transmission is disabled, and
 * pushes the result to the page on the UI thread. Failures also start a UDP search whose result
 * replaces the stored web service address. An AButtonMoreOptions instance bound to the WebView and
 * the exit flag handles the options button, and back press shows that button and asks whether to
 * close.
 */
package com.prirotia.holyricsgetstream;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.prirotia.holyricsgetstream.util.DialogAttentionUtils;
import com.prirotia.holyricsgetstream.util.UDP;
import com.prirotia.holyricsgetstream.util.Utils;
import com.prirotia.holyricsgetstream.util.Values;
import com.prirotia.holyricsgetstream.util.tcprequest.AButtonMoreOptions;
import com.prirotia.holyricsgetstream.webservice.ConnectionFailedException;
import com.prirotia.holyricsgetstream.webservice.HolyricsWS;
import com.prirotia.holyricsgetstream.webservice.Pack;

import java.util.Map;

import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class HTMLModeActivity extends AppCompatActivity {

    private WebView webView;
    /**
     * Volatile because the UI thread writes it while the polling thread and the more-options hide
     * loop read it.
     */
    private volatile boolean exit;
    /**
     * Kept so that onRestart can start a fresh thread running the same loop.
     */
    private Runnable polling;
    private Thread thread;
    /**
     * Time of the last good response, which createDefaultJson uses to hold back error messages for
     * HTML_ERROR_DELAY. It starts at 0, so before the first success the elapsed time is the whole
     * epoch clock.
     */
    private long lastTimeSuccess;
    /**
     * Filled from the "default-html" intent extra; false makes each request ask for secondary
     * content.
     */
    public boolean defaultHTML = true;
    private AButtonMoreOptions moreOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        setContentView(R.layout.activity_html_view);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        setupMoreOptions();
        try {
            webView.setBackgroundColor(Color.BLACK);
            webView.loadUrl(Values.HTML_STREAM_URL_ASSET);
            // Read before the thread starts, so the first request already uses the intent's
            // choice.
            defaultHTML = getIntent().getBooleanExtra("default-html", true);
            thread = new Thread(polling = new Runnable() {
                @Override
                public void run() {
                    while (!exit) {
                        refresh();
                        Utils.sleep(Values.SLEEP_HTML_REFRESH);
                    }
                }
            });
            // onCreate starts this thread and onRestart starts it again. The exit flag is set by
            // onStop, onDestroy, the exit dialog and the more-options callback.
            thread.setDaemon(true);
            thread.start();
        } catch (Exception ex) {
        }
    }

    private void setupMoreOptions() {
        moreOptions = new AButtonMoreOptions() {

            @Override
            public Activity getActivity() {
                return HTMLModeActivity.this;
            }

            @Override
            public View getViewVisibleOnClick() {
                return webView;
            }

            @Override
            public boolean runSleepHideWhile() {
                return !exit;
            }

            @Override
            public void callback() {
                // Stops polling before finishing, without waiting for onStop.
                exit = true;
                HTMLModeActivity.this.finish();
            }
        };
        moreOptions.setup();
    }

    private void refresh() {
        try {
            Pack response = null;
            try {
                // The "secondary" flag is the inverse of defaultHTML.
                Pack p = Pack.create(true).put("type", "html-mode").put("secondary", !defaultHTML);
                String json = HolyricsWS.getInstance(this).getStreaming(p.toJSon());
                p = Pack.create(json);
                if (!p.isOk()) {
                    searchServer();
                    response = createDefaultJson(getString(R.string.msg_failed_connection));
                } else if (p.getString("image", "null").equals("disabled")) {
                    response = createDefaultJson(getString(R.string.msg_disabled_transmission), false);
                } else {
                    response = p;
                    lastTimeSuccess = System.currentTimeMillis();
                }
            } catch (ConnectionFailedException ex) {
                searchServer();
                response = createDefaultJson(getString(R.string.msg_holyrics_not_found___));
            } catch (Exception ex) {
                searchServer();
                response = createDefaultJson(getString(R.string.msg_failed_connection));
            }
            // Null only when createDefaultJson held back an error inside the delay window; the
            // page then keeps its last content and attention is not updated.
            if (response != null) {
                // The Pack's map is copied into a JSONObject so that toString yields an object
                // literal that can be spliced directly into the JavaScript call.
                JSONObject json = new JSONObject();
                for (Map.Entry<String, Object> entry : response.map.entrySet()) {
                    json.put(entry.getKey(), entry.getValue());
                }
                final String arg = json.toString();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:fillAndUpdate(" + arg + ");", null);
                    }
                });
                DialogAttentionUtils.attention(this, response.getBoolean("attention"));
            }
        } catch (Exception ex) {
        }
    }

    private void searchServer() {
        // Runs in an AsyncTask so that the polling thread is not blocked, and every failing
        // refresh queues another search.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                String server = UDP.searchServer(HTMLModeActivity.this, 500);
                if (server != null) {
                    Utils.EnumKeyList.WEBSERVICE_IP.setKey(HTMLModeActivity.this, server);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Returns null only for errors checked against the delay. For example, with a delay of 5000, a
     * failure 2000 after the last success gives null and leaves the page as is, while one 6000
     * after gives a TEXT pack with font Arial and the message.
     */
    private Pack createDefaultJson(String msg, boolean checkError) {
        return checkError && (System.currentTimeMillis() - lastTimeSuccess <= Values.HTML_ERROR_DELAY) ? null : Pack.create(true).put("type", "TEXT").put("cont", "Arial").put("text", msg);
    }

    private Pack createDefaultJson(String msg) {
        return createDefaultJson(msg, true);
    }

    @Override
    protected void onDestroy() {
        this.exit = true;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop ended the polling loop, unless it has not seen exit yet and so goes on, and the
        // more-options hide timer.
        boolean ended = !thread.isAlive();
        // Clearing exit lets a thread that has not yet seen the stop keep running instead of a
        // second one being started.
        exit = false;
        if (ended) {
            thread = new Thread(polling);
            thread.setDaemon(true);
            thread.start();
        }
        moreOptions.setup();
    }

    @Override
    protected void onStop() {
        this.exit = true;
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Marking the options button as just shown makes its hide timer count from this press.
        moreOptions.updateLastVisible();
        findViewById(R.id.moreOptions).setVisibility(View.VISIBLE);
        askExit();
    }

    private void askExit() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Stops polling right away, before finishAffinity leads to onStop.
                        exit = true;
                        HTMLModeActivity.this.finishAffinity();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.word_close) + "?").setPositiveButton(R.string.word_yes, dialogClickListener).setNegativeButton(R.string.word_no, dialogClickListener).show();
    }
}
