/*
 * Shows the server's stream as fullscreen images fetched with TCPRequestGetImageStream, whose
 * hooks this class fills in. The hooks supply the current update token and the widescreen flag,
 * and report new images, "same", disabled and attention back to the class. A single AsyncTask
 * loop, running while visible is true, reads the address from WebServiceUtils.getIp and runs the
 * request. Each thrown exception triggers a UDP server search, and every fourth consecutive
 * failure shows a not-found message. View changes from the hooks are posted through
 * Utils.runOnUIThread.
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
import com.prirotia.holyricsgetstream.util.tcprequest.TCPRequestGetImageStream;
import com.prirotia.holyricsgetstream.webservice.Pack;
import com.prirotia.holyricsgetstream.webservice.WebServiceUtils;

/**
 * Versão 2
 */
public class ImageModeV2Activity extends AppCompatActivity {

    /**
     * Volatile because the request loop and the more-options hide loop read it while the UI thread
     * clears it.
     */
    private volatile boolean visible;
    private boolean isWidescreen;
    private ImageView imageView;
    private TextView textViewStatus;
    private TextView textViewContent;
    /**
     * Count of consecutive failed runs; any run that returns normally resets it to 0.
     */
    private int attempts = 0;
    /**
     * Token passed to each request through getUpdate and replaced by the value handed to callback.
     */
    private long update = 0;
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
                defaultDrawable = getResources().getDrawable(isWidescreen ? R.mipmap.default_streaming_widescreen : R.mipmap.default_streaming_standard);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The placeholder is set before polling starts, so defaultDrawable is ready for
                // the disabled and not-found handlers.
                imageView.setImageDrawable(defaultDrawable);
                startThreadServer();
            }
        }.execute();
    }

    private void setupMoreOptions() {
        moreOptions = new AButtonMoreOptions() {

            @Override
            public Activity getActivity() {
                return ImageModeV2Activity.this;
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
                ImageModeV2Activity.this.finish();
            }
        };
        moreOptions.setup();
    }

    private void startThreadServer() {
        textViewContent.setText("");
        textViewContent.setVisibility(View.GONE);
        new AsyncTask<Void, Object, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                TCPRequestGetImageStream tcpRequest = new TCPRequestGetImageStream() {
                    @Override
                    public long getUpdate() {
                        return update;
                    }

                    @Override
                    public boolean isWidescreen() {
                        return isWidescreen;
                    }

                    @Override
                    public void attention() {
                        DialogAttentionUtils.attention(ImageModeV2Activity.this, true);
                    }

                    @Override
                    public void callback(byte[] bytes, long u, Pack params) {
                        update = u;
                        final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        Utils.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                textViewStatus.setVisibility(View.INVISIBLE);
                                imageView.setImageBitmap(bitmap);
                                // Clears any background so that only the received bitmap shows.
                                imageView.setBackground(null);
                            }
                        });
                    }

                    @Override
                    public void packError(int packErrorCount) {
                    }

                    @Override
                    public void disabled() {
                        Utils.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageDrawable(defaultDrawable);
                                textViewStatus.setText(R.string.msg_disabled_transmission);
                                textViewStatus.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                    @Override
                    public void same() {
                        Utils.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                textViewStatus.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                };

                while (visible) {
                    try {
                        // The address is read again on every pass, so one stored by searchServer
                        // takes effect on the next run.
                        String ip = WebServiceUtils.getIp(ImageModeV2Activity.this);
                        tcpRequest.run(ip);
                        attempts = 0;
                    } catch (Exception e) {
                        // Failures 1 to 3 just continue, and the finally block still pauses. The
                        // 4th shows not-found and resets the count, and the loop keeps retrying
                        // with no fallback mode.
                        searchServer();
                        attempts++;
                        if (attempts < 4) {
                            continue;
                        }
                        attempts = 0;
                        Utils.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageDrawable(defaultDrawable);
                                textViewStatus.setText(R.string.msg_holyrics_not_found___);
                                textViewStatus.setVisibility(View.VISIBLE);
                            }
                        });
                    } finally {
                        // Pauses after every pass, including ones that hit continue.
                        Utils.sleep(250);
                    }
                }
                return null;
            }

        }.execute();
    }

    private void searchServer() {
        // Runs synchronously on the request loop's worker thread. A found address is stored under
        // WEBSERVICE_IP, where getIp picks it up on the next pass.
        String server = UDP.searchServer(ImageModeV2Activity.this, 500);
        if (server != null) {
            Utils.EnumKeyList.WEBSERVICE_IP.setKey(ImageModeV2Activity.this, server);
        }
    }

    @Override
    protected void onDestroy() {
        // The request loop ends at its next check of visible.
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
                        // visible is not cleared here, and the loop stops once onDestroy runs.
                        ImageModeV2Activity.this.finishAffinity();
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
