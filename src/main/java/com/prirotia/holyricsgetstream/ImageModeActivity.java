/*
 * Shows the server's stream as fullscreen images fetched through the web service, with a UDP text
 * stream as a fallback. onCreate loads a placeholder drawable off the UI thread and only then
 * starts the server loop. The server loop and the app-stream loop each run in an AsyncTask while
 * visible is true. After two counted failures, either loop publishes "offline" and returns, and
 * the UI handler for that value starts the other loop, so the two alternate. The loops share the
 * attempts counter and the update token, and visible is cleared by onDestroy or the more-options
 * callback.
 */
package com.prirotia.holyricsgetstream;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirotia.holyricsgetstream.util.DialogAttentionUtils;
import com.prirotia.holyricsgetstream.util.UDP;
import com.prirotia.holyricsgetstream.util.Utils;
import com.prirotia.holyricsgetstream.util.tcprequest.AButtonMoreOptions;
import com.prirotia.holyricsgetstream.webservice.ConnectionFailedException;
import com.prirotia.holyricsgetstream.webservice.HolyricsWS;
import com.prirotia.holyricsgetstream.webservice.Pack;

/**
 * Versão 1
 */
public class ImageModeActivity extends AppCompatActivity {

    /**
     * Volatile because the background loops and the more-options hide loop read it while the UI
     * thread clears it.
     */
    private volatile boolean visible;
    /**
     * Opacity used for the placeholder and for images whose update token is "1".
     */
    private static final float ALPHA = 0.2f;
    private boolean isWidescreen;
    private ImageView imageView;
    private TextView textViewStatus;
    private TextView textViewContent;
    /**
     * Failure count shared by both loops. It is reset only when real content is displayed or
     * "offline" is published, so failures separated by "same" replies still add up.
     */
    private int attempts = 0;
    /**
     * Token sent with each request and replaced by the server's "update" value. A value of "1"
     * makes the image display dimmed.
     */
    private String update = "0";
    private Drawable defaultDrawable;
    private AButtonMoreOptions moreOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_holyrics_get_stream);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        isWidescreen = Utils.isWidescreen(this);
        visible = true;
        imageView = findViewById(R.id.imageView);
        textViewStatus = findViewById(R.id.textView);
        textViewContent = findViewById(R.id.textViewContent);
        setupMoreOptions();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The placeholder is loaded before onPostExecute starts polling, so
                // defaultDrawable is set before any handler can use it.
                defaultDrawable = getResources().getDrawable(isWidescreen ? R.mipmap.default_streaming_widescreen : R.mipmap.default_streaming_standard);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                imageView.setAlpha(ALPHA);
                imageView.setImageDrawable(defaultDrawable);
                startThreadServer();
            }
        }.execute();
    }

    private void setupMoreOptions() {
        moreOptions = new AButtonMoreOptions() {

            @Override
            public Activity getActivity() {
                return ImageModeActivity.this;
            }

            @Override
            public View getViewVisibleOnClick() {
                return imageView;
            }

            @Override
            public boolean runSleepHideWhile() {
                return visible;
            }

            @Override
            public void callback() {
                visible = false;
                ImageModeActivity.this.finish();
            }
        };
        moreOptions.setup();
    }

    private void startThreadServer() {
        textViewContent.setText("");
        textViewContent.setVisibility(View.GONE);
        new AsyncTask<Void, String, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                while (visible) {
                    try {
                        Pack p = Pack.create(true).put("update", update).put("widescreen", isWidescreen);
                        String pack = HolyricsWS.getInstance(ImageModeActivity.this).getStreaming(p.toJSon());
                        p = Pack.create(pack);
                        // Keeps the previous token when the reply has no "update" field.
                        update = p.getString("update", update);
                        DialogAttentionUtils.attention(ImageModeActivity.this, p.getBoolean("attention"));
                        // The published string is either a status word ("same", "disabled") or
                        // base64 image data, and "null" is published when the field is missing.
                        publishProgress(p.getString("image", "null"));
                    } catch (ConnectionFailedException ex) {
                        searchServer();
                        attempts++;
                        if (attempts >= 2) {
                            publishProgress("offline");
                            attempts = 0;
                            return null;
                        }
                    } catch (Exception e) {
                    }
                    // The pause runs after every pass unless the loop has just returned.
                    Utils.sleep(125);
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
                try {
                    switch (values[0]) {
                        case "offline":
                            imageView.setImageDrawable(defaultDrawable);
                            textViewStatus.setText(R.string.msg_holyrics_not_found___);
                            textViewStatus.setVisibility(View.VISIBLE);
                            // This loop has already returned, so only the UDP stream loop runs
                            // after this.
                            startThreadAppStream();
                            break;
                        case "same":
                            textViewStatus.setVisibility(View.INVISIBLE);
                            break;
                        case "disabled":
                            imageView.setImageDrawable(defaultDrawable);
                            textViewStatus.setText(R.string.msg_disabled_transmission);
                            textViewStatus.setVisibility(View.VISIBLE);
                            break;
                        default:
                            attempts = 0;
                            byte[] bytes = Utils.base64ToBytes(values[0]);
                            // Drops the array's reference to the base64 string once it is decoded.
                            values[0] = "";
                            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            textViewStatus.setVisibility(View.INVISIBLE);
                            imageView.setImageBitmap(bitmap);
                            // With token "1" the image is shown dimmed to ALPHA, and otherwise at
                            // full opacity.
                            imageView.setAlpha("1".equals(update) ? ALPHA : 1.0f);
                    }
                } catch (Exception e) {
                }
            }

        }.execute();
    }

    /**
     * Fallback loop that polls UDP for a text stream and shows it over a pattern background. Two
     * consecutive misses switch back to the server loop.
     */
    private void startThreadAppStream() {
        textViewContent.setText("");
        textViewContent.setVisibility(View.VISIBLE);
        new AsyncTask<Void, String, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                while (visible) {
                    // A null result counts as a miss and also triggers a server search, so an
                    // address found here serves the next server loop.
                    String stream = UDP.searchStream(ImageModeActivity.this, 500);
                    if (stream != null) {
                        publishProgress(stream);
                    } else {
                        searchServer();
                        attempts++;
                        if (attempts >= 2) {
                            publishProgress("offline");
                            attempts = 0;
                            return null;
                        }
                    }
                    Utils.sleep(200);
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
                try {
                    // Stream text equal to "offline", "same" or "disabled" is handled as that
                    // status rather than displayed.
                    switch (values[0]) {
                        case "offline":
                            imageView.setAlpha(ALPHA);
                            imageView.setImageDrawable(defaultDrawable);
                            textViewStatus.setText(R.string.msg_holyrics_not_found___);
                            textViewStatus.setVisibility(View.VISIBLE);
                            // Hands control back to the web service loop, which resets the content
                            // text and hides it.
                            startThreadServer();
                            break;
                        case "same":
                            textViewStatus.setVisibility(View.INVISIBLE);
                            break;
                        case "disabled":
                            imageView.setAlpha(ALPHA);
                            imageView.setImageDrawable(defaultDrawable);
                            textViewStatus.setText(R.string.msg_disabled_transmission);
                            textViewStatus.setVisibility(View.VISIBLE);
                            break;
                        default:
                            attempts = 0;
                            textViewStatus.setVisibility(View.INVISIBLE);
                            imageView.setAlpha(1.0f);
                            imageView.setImageDrawable(getResources().getDrawable(R.drawable.background_pattern_1));
                            textViewContent.setText(values[0]);
                            textViewContent.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                }
            }
        }.execute();
    }

    private void searchServer() {
        // Runs synchronously on the calling loop's worker thread, so that loop waits for the
        // search. A found address is stored under WEBSERVICE_IP.
        String server = UDP.searchServer(ImageModeActivity.this, 500);
        if (server != null) {
            Utils.EnumKeyList.WEBSERVICE_IP.setKey(ImageModeActivity.this, server);
        }
    }

    @Override
    protected void onDestroy() {
        // Both loops end at their next check of visible, and the more-options hide loop stops as
        // well.
        this.visible = false;
        super.onDestroy();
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
                        // visible is not cleared here, and the loops stop once onDestroy runs.
                        ImageModeActivity.this.finishAffinity();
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
