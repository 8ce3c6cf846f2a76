/*
 * Defines four stream modes, each with an integer code that is saved in preferences and the
 * activity that displays it. HTML_1 and HTML_2 share one activity and are told apart by an intent
 * extra. getDefault and setDefault read and write the code in the "default" preferences under
 * "stream-mode". A missing or unknown code resolves to IMAGE_V2.
 */
package com.prirotia.holyricsgetstream.model.enums;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.prirotia.holyricsgetstream.HTMLModeActivity;
import com.prirotia.holyricsgetstream.ImageModeActivity;
import com.prirotia.holyricsgetstream.ImageModeV2Activity;
import com.prirotia.holyricsgetstream.R;

public enum EnumStreamMode {
    /**
     * Codes are what gets stored, not declaration order; changing a code makes a saved preference
     * resolve to a different mode or to the IMAGE_V2 fallback.
     */
    IMAGE(1, ImageModeActivity.class),
    IMAGE_V2(4, ImageModeV2Activity.class),
    HTML_1(2, HTMLModeActivity.class),
    HTML_2(3, HTMLModeActivity.class);

    public final int code;
    private Class clazz;

    EnumStreamMode(int code, Class clazz) {
        this.code = code;
        this.clazz = clazz;
    }

    /**
     * Image labels come from string resources; the HTML labels are the same in every language.
     */
    public String toString(Context context) {
        String s = "";
        switch (this) {
            case IMAGE:
                s = context.getString(R.string.word_image);
                break;
            case IMAGE_V2:
                s = context.getString(R.string.word_image) + " (v2)";
                break;
            case HTML_1:
                s = "HTML 1";
                break;
            case HTML_2:
                s = "HTML 2";
                break;
        }
        return s;
    }

    public static EnumStreamMode getDefault(Context context) {
        try {
            // -1 matches no code, so a missing key ends the loop without a match and returns
            // IMAGE_V2.
            int code = context.getSharedPreferences("default", Context.MODE_PRIVATE).getInt("stream-mode", -1);
            for (EnumStreamMode enumStreamMode : values()) {
                if (enumStreamMode.code == code) {
                    return enumStreamMode;
                }
            }
        } catch (Exception e) {
        }
        return IMAGE_V2;
    }

    /**
     * Same lookup as getDefault but with a given code; for example, 3 gives HTML_2 and 99 gives
     * IMAGE_V2.
     */
    public static EnumStreamMode getFromCode(int code) {
        try {
            for (EnumStreamMode enumStreamMode : values()) {
                if (enumStreamMode.code == code) {
                    return enumStreamMode;
                }
            }
        } catch (Exception e) {
        }
        return IMAGE_V2;
    }

    public static void setDefault(Context context, int code) {
        try {
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a getDefault call right after this already sees the new code.
            context.getSharedPreferences("default", Context.MODE_PRIVATE)
                    .edit()
                    .putInt("stream-mode", code)
                    .apply();
        } catch (Exception e) {
        }
    }

    public void openStreamActivity(Activity activity) {
        Intent intent = new Intent(activity, clazz);
        if (isHTMLMode()) {
            // The extra is true for HTML_1 and false for HTML_2; the image modes get no extra.
            intent.putExtra("default-html", this == EnumStreamMode.HTML_1);
        }
        activity.startActivity(intent);
    }

    private boolean isHTMLMode() {
        return this == EnumStreamMode.HTML_1 || this == EnumStreamMode.HTML_2;
    }
}
