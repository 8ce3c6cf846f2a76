/*
 * Checks that a boot-completed broadcast opens MainActivity only once the AUTO_START preference
 * has been set. boot() sends the broadcast, drains the main looper so that the receiver runs, and
 * returns the next activity the application was asked to start, or null.
 */
package com.prirotia.holyricsgetstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.prirotia.holyricsgetstream.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Robolectric delivers the broadcast on the main looper, so without idling it the receiver
        // has not run yet and no started activity is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void bootOpensMainActivityOnlyWithStartWithAndroidOn() {
        // With AUTO_START never set, getBooleanKey falls back to false, so nothing starts and null
        // comes back.
        assertNull(boot());
        Utils.EnumKeyList.AUTO_START.setBooleanKey(app, true);
        assertEquals(MainActivity.class.getName(), boot().getComponent().getClassName());
    }
}
