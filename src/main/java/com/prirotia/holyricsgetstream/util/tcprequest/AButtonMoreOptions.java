package com.prirotia.holyricsgetstream.util.tcprequest;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.prirotia.holyricsgetstream.R;
import com.prirotia.holyricsgetstream.SettingsActivity;
import com.prirotia.holyricsgetstream.util.Utils;

/**
 * The moreOptions button of a stream screen. A touch on the stream view shows it, it hides again
 * HIDE_DELAY ms after it was last shown, and a tap on it opens Settings and runs callback().
 */
public abstract class AButtonMoreOptions {

    private static final long HIDE_DELAY = 4000;
    private volatile long lastVisible;

    public abstract Activity getActivity();

    public abstract View getViewVisibleOnClick();

    /**
     * The hide timer runs while this is true.
     */
    public abstract boolean runSleepHideWhile();

    /**
     * Runs after Settings is opened, to close the stream screen.
     */
    public abstract void callback();

    public void setup() {
        final Activity activity = getActivity();
        final View button = activity.findViewById(R.id.moreOptions);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.startActivity(new Intent(activity, SettingsActivity.class));
                callback();
            }
        });
        // A touch listener, since a WebView takes taps for itself and never reports clicks.
        getViewVisibleOnClick().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    updateLastVisible();
                    button.setVisibility(View.VISIBLE);
                }
                return false;
            }
        });
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (runSleepHideWhile()) {
                    Utils.sleep(500);
                    Utils.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (System.currentTimeMillis() - lastVisible >= HIDE_DELAY) {
                                button.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public void updateLastVisible() {
        lastVisible = System.currentTimeMillis();
    }
}
