/*
 * Small helpers used across the app: a silent sleep and close, a widescreen check, Base64
 * conversion, posting work to the main thread, dp-to-pixel conversion and typed preference access.
 * EnumKeyList maps each constant to a key in one private preferences file named
 * "sharedPreferences". Its getters fall back to the given default, and its setters drop errors
 * silently.
 */
package com.prirotia.holyricsgetstream.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import java.io.Closeable;

public class Utils {

    /**
     * If interrupted, returns early without telling the caller.
     */
    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ex) {
        }
    }

    public static boolean isWidescreen(Context context) {
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            // The test is strictly greater than 1.6: 1920x1080 gives 1.78 (true), while 1280x800
            // gives exactly 1.6 (false).
            double ratio = (double) metrics.widthPixels / metrics.heightPixels;
            return ratio > 1.6;
        } catch (Exception ex) {
            // Any failure is treated as widescreen.
            return true;
        }
    }

    public static byte[] base64ToBytes(String string) {
        return Base64.decode(string, Base64.DEFAULT);
    }

    public static String bytesToBase64(byte[] bytes) {
        // DEFAULT wraps the output with newlines, and decoding with DEFAULT accepts them back.
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    public enum EnumKeyList {
        WEBSERVICE_IP("webservice_ip"),
        WEBSERVICE_WIN_SERVER("webservice_win_server"),
        SERVER_IP("server_ip"),
        FIRST_OPEN("first_open"),
        AUTO_START("auto_start_boot");

        public final String key;

        private EnumKeyList(String key) {
            this.key = key;
        }

        /**
         * Returns defaultValue both when the key is absent and when the read throws, for example
         * when the stored value has a different type.
         */
        public String getKey(Context context, String defaultValue) {
            try {
                return context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).getString(key, defaultValue);
            } catch (Exception ex) {
            }
            return defaultValue;
        }

        public void setKey(Context context, String value) {
            try {
                // apply writes asynchronously, and failures are silent.
                context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).edit().putString(key, value).apply();
            } catch (Exception ex) {
            }
        }

        public boolean getBooleanKey(Context context, boolean defaultValue) {
            try {
                return context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).getBoolean(key, defaultValue);
            } catch (Exception ex) {
            }
            return defaultValue;
        }

        public void setBooleanKey(Context context, boolean value) {
            try {
                context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Null arrays and null entries are skipped. An exception from one close is swallowed and the
     * rest are still closed.
     */
    public static void close(Closeable... closeables) {
        if (closeables != null) {
            for (Closeable closeable : closeables) {
                try {
                    if (closeable != null) {
                        closeable.close();
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    public static void runOnUIThread(Runnable runnable) {
        // Always posts, so the runnable runs later even when called from the main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Only Exception is caught; an Error still propagates.
     */
    public static void safeException(Runnable runnable) {
        try {
            runnable.run();
        } catch (Exception ex) {
        }
    }
    
    public static int dpToPx(float dp, Context context) {
        // The int cast truncates toward zero, e.g. 1.5 px becomes 1.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
