/*
 * Loads drawable resources and optionally tints them, returning null instead of throwing when
 * loading or tinting fails.
 */
package com.prirotia.holyricsgetstream.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;

public class Img {

    /**
     * Loads, then tints; a failure in either step yields null.
     */
    public static Drawable load(Context context, int resId, int color) {
       Drawable d = null;
        try {
            Drawable img = context.getResources().getDrawable(resId);
            if (img != null) {
                img =tint(img, color);
            }
            d = img;
        } catch (Exception e) {
        }
        return d;
    }

    public static Drawable load(Context context, int resId) {
        Drawable d = null;
        try {
            d = context.getResources().getDrawable(resId);
        } catch (Exception e) {
        }
        return d;
    }

    public static Drawable tint(Drawable drawable, int color) {
            // A null input yields null.
            Drawable d = null;
            try {
                if (drawable != null) {
                    // mutate gives the wrapped drawable its own state, so the tint does not spread
                    // to other drawables loaded from the same resource.
                    Drawable wrapped = DrawableCompat.wrap(drawable);
                    DrawableCompat.setTint(wrapped.mutate(), color);
                    d = wrapped;
                }
            } catch (Exception e) {
            }
            return d;
    }

}
