/*
 * Helpers the tests and the start example share. launcher builds DCDL from the manifest's launch
 * intent, nativeCalls takes what the native callback recorded in a system property, settle drains
 * the SDK's serial executor and then the main looper, and newProcess clears the static state a
 * process restart would. Tests call newProcess before launching and settle after SDK calls before
 * reading what the server received.
 */
package fr.jallenia.dcdl.cla;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * What the tests and the start example share: DCDL started as the launcher starts it, the calls
 * that reached the native game stand-in, and waiting for the difficulty SDK's posts.
 */
final class Game {

    /** The activity of the manifest's launch intent, not yet created. */
    static ActivityController<DCDL> launcher() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails early if the manifest's launch activity is not DCDL, so no test runs against
        // another class.
        if (!DCDL.class.getName().equals(launch.getComponent().getClassName())) {
            throw new IllegalStateException("the launch intent names " + launch.getComponent());
        }
        return Robolectric.buildActivity(DCDL.class, launch);
    }

    /** The nativeactionFinished calls since the last look, as "callback:code", space separated. */
    static String nativeCalls() {
        // Removing the property both reads and clears it, so each call returns only the calls made
        // since the previous one, or null if there were none.
        return (String) System.getProperties().remove("game.nativeactionFinished");
    }

    /**
     * Waits for the SDK's posts, which run one after another on AsyncTask's serial executor, then
     * runs what they handed to the main looper. An answer may post once more (popUsed), hence the
     * second round.
     */
    static void settle() throws Exception {
        for (int round = 0; round < 2; round++) {
            // An empty task queued behind everything already on the serial executor completes only
            // after those tasks; the 30-second limit turns a stuck post into a failure.
            FutureTask<Void> barrier = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(barrier);
            barrier.get(30, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As after a new start of the app's process: the SDK's session and DCDL's gate are gone. */
    static void newProcess() throws Exception {
        // The private static instance field is cleared by reflection; the final nativeCalls
        // discards calls left over from earlier tests.
        Field session = Class.forName("fr.alvivex.askbluaisdk.tracking.AskBluFacade$DiffSession").getDeclaredField("instance");
        session.setAccessible(true);
        session.set(null, null);
        Field gate = DCDL.class.getDeclaredField("allowBLUEvent");
        gate.setAccessible(true);
        gate.set(null, false);
        nativeCalls();
    }
}
