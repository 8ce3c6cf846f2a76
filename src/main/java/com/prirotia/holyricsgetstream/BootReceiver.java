package com.prirotia.holyricsgetstream;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prirotia.holyricsgetstream.util.Utils;

/**
 * Opens MainActivity once the device has booted, when "start with Android" is on.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                && Utils.EnumKeyList.AUTO_START.getBooleanKey(context, false)) {
            context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
