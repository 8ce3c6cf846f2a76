/*
 * Abstract waiting dialog with a message that cannot be dismissed by touching outside or by the
 * Back key; subclasses decide what Back does through onKeyCodeBackPressed.
 */
package com.prirotia.holyricsgetstream.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.prirotia.holyricsgetstream.R;

public abstract class PopUpWaiting extends ProgressDialog {

    public PopUpWaiting(Context context, String msg) {
        super(context);
        init(msg);
    }

    public PopUpWaiting(Context context) {
        this(context, context.getString(R.string.word_waiting___));
    }

    private void init(String msg) {
        setMessage(msg);
        setIndeterminate(false);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    onKeyCodeBackPressed();
                }
                // Returning true consumes every key, so none reaches the dialog's default
                // handling. The listener sees both the down and up events of a press, so Back
                // calls onKeyCodeBackPressed for each of them.
                return true;
            }
        });
    }

    public abstract void onKeyCodeBackPressed();
}
