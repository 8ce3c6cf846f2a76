package com.prirotia.holyricsgetstream.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import com.prirotia.holyricsgetstream.R;
import com.prirotia.holyricsgetstream.util.geom.Dimension;

import java.util.List;

public class UtilsUI {

    /**
     * The size of the default display in pixels.
     */
    public static Dimension getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return new Dimension(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * True for a list with items; otherwise a short message is shown and false returned.
     */
    public static boolean validateEmpty(Context context, List list) {
        if (list != null && !list.isEmpty()) {
            return true;
        }
        Toast.makeText(context, R.string.msg_empty_list, Toast.LENGTH_SHORT).show();
        return false;
    }
}
