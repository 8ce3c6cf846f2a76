/*
 * Shows a transparent, non-cancelable dialog that blinks a notification icon for about 1.8 seconds
 * to draw the user's eye. The static attention entry point sets a flag and posts run to the UI
 * thread, where run builds and shows the dialog. A background thread then paces the blinking,
 * posting each frame and finally the dismissal back to the UI thread. The flag keeps a second call
 * from stacking another dialog until that worker ends.
 */
package com.prirotia.holyricsgetstream.util;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.prirotia.holyricsgetstream.R;
import com.prirotia.holyricsgetstream.util.geom.Dimension;

public class DialogAttentionUtils implements Runnable {

    private final Context context;
    /**
     * Blocks stacked dialogs: set before posting, cleared in the worker's finally, or when the
     * dialog fails before the worker starts, so a failure still allows the next call.
     */
    private static boolean attention;

    public DialogAttentionUtils(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        // A one-element array lets the worker and frame runnables share the changing progress
        // value.
        final double[] progress = {0};
        final View view = View.inflate(context, R.layout.view_attention, null);

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setCustomTitle(null)
                .setView(view)
                .setCancelable(false)
                .create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final Dimension d = UtilsUI.getScreenSize(context);
        final ImageView imageView = view.findViewById(R.id.imageView);
        // The square side is the smaller screen dimension, so the icon fits in either orientation.
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(Math.min(d.width, d.height), Math.min(d.width, d.height)));

        dialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long init = System.currentTimeMillis();
                    do {
                        // Progress goes from 0 to 1 over 1800 ms; with a 120 ms sleep per pass,
                        // about 15 frames run.
                        progress[0] = (System.currentTimeMillis() - init) / 1800.0;
                        Utils.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                // Progress scaled by 13 picks a frame, and every third value hides
                                // the icon: at 700 ms the value is 5, 5 % 3 == 2, so it is blank;
                                // at 900 ms the value is 6 and the icon shows.
                                int value = (int) (progress[0] * 13);
                                imageView.setImageDrawable(value % 3 != 2 ? Img.load(context, R.drawable.ic_notification) : null);
                                view.invalidate();
                            }
                        });
                        Utils.sleep(120);
                    } while (progress[0] < 1);
                    Utils.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    });
                } catch (Exception e) {
                }
                finally {
                    attention = false;
                }
            }
        }).start();
    }

    public static void attention(final Context context) {
        if(!attention) {
            attention = true;
            Utils.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        new DialogAttentionUtils(context).run();
                    } catch (Exception e) {
                        attention = false;
                    }
                }
            });
        }
    }
  
 /**
  * Forwards only when isToAttention is true; otherwise nothing happens.
  */
 public static void attention(Context context, boolean isToAttention) {
        if(isToAttention) {
            attention(context);
        }
    }
    
}
