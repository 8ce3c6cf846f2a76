package com.prirotia.holyricsgetstream;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.prirotia.holyricsgetstream.util.UDP;
import com.prirotia.holyricsgetstream.webservice.HolyricsWS;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Does for the tests and the launcher what Android does for the app: runs the main looper in real
 * time, starts each activity that the app asks for on top of the others, and destroys those that
 * finish.
 */
class Host {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    /**
     * Each test has a new application, as a new process would: the web service's singleton, which
     * holds the application, goes with the old one.
     */
    Host() {
        try {
            Field instance = HolyricsWS.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The server IP set to 127.0.0.1, not Windows, as a user would in Settings.
     */
    static void serverOnThisMachine() {
        UDP.setServerIP(RuntimeEnvironment.getApplication(), "127.0.0.1");
        UDP.setWinServer(RuntimeEnvironment.getApplication(), false);
    }

    @SuppressWarnings("unchecked")
    <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        Class<T> clazz = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) {
            below.pause();
        }
        ActivityController<T> controller = Robolectric.buildActivity(clazz, intent).setup();
        stack.add(controller);
        if (below != null) {
            below.stop();
        }
        return controller.get();
    }

    <T extends Activity> T start(Class<T> clazz) throws ClassNotFoundException {
        return start(new Intent(RuntimeEnvironment.getApplication(), clazz));
    }

    Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /**
     * One turn of the looper, in real time: the app's threads post to it as they would on Android.
     */
    void step() throws Exception {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            start(next);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                boolean wasTop = i == stack.size() - 1;
                destroy(i, wasTop);
                if (wasTop && !stack.isEmpty()) {
                    stack.get(stack.size() - 1).restart().resume();
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(50);
    }

    void run(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    /**
     * Steps until the condition holds; fails after timeout ms.
     */
    void await(String what, long timeout, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeout;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            step();
        }
    }

    /**
     * Destroys what is left, so that no stream loop outlives its test.
     */
    void close() {
        for (int i = stack.size() - 1, top = i; i >= 0; i--) {
            destroy(i, i == top);
        }
    }

    /**
     * Takes the activity at i down as Android would; one below the top is already stopped.
     */
    private void destroy(int i, boolean resumed) {
        ActivityController<? extends Activity> controller = stack.remove(i);
        if (resumed) {
            controller.pause().stop();
        }
        controller.destroy();
    }
}
