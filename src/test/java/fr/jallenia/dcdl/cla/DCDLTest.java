/*
 * Checks DCDL's launch from the manifest and the static entry points the native game calls: links
 * and mail, alerts and complaints, network state, analytics logging, the media URL request, and
 * back-press handling of interstitials. Most checks read Robolectric's ShadowLog output or the
 * intents that were started instead of real services. Each test begins from Game.newProcess, so
 * the SDK session and DCDL's gate are reset.
 */
package fr.jallenia.dcdl.cla;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** DCDL's launch and the entry points of the native game other than the store and the SDK. */
@RunWith(RobolectricTestRunner.class)
public class DCDLTest {

    @Before
    public void setUp() throws Exception {
        Game.newProcess();
    }

    private static boolean logged(String tag, String text) {
        // Matches by substring within one tag's messages, so a message only needs to contain the
        // text, and any number of matches counts as true.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void launchGoesThroughItsWholeLifecycle() {
        ActivityController<DCDL> controller = Game.launcher().create().start().resume();
        // The session starts at resume, while its end and Chartboost's onDestroy come only at
        // destroy, so the whole sequence from create to destroy has to run.
        assertTrue(logged("FlurryAgent", "session started"));
        controller.pause().stop().destroy();
        assertTrue(logged("FlurryAgent", "session ended"));
        assertTrue(logged("Chartboost", "onDestroy"));
        assertTrue(controller.get().isDestroyed());
    }

    @Test
    public void openURLAndOpenEmailStartTheirIntents() {
        DCDL activity = Game.launcher().setup().get();
        DCDL.openURL("example.org/x");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://example.org/x", view.getAction() + " " + view.getDataString());

        // No activity handles ACTION_SEND yet, so canSendEmail is false, yet openEmail still
        // starts its intent.
        assertFalse(DCDL.canSendEmail());
        DCDL.openEmail("a@example.org", "Subject", "Text");
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[] {"a@example.org"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Subject Text", send.getStringExtra(Intent.EXTRA_SUBJECT) + " " + send.getStringExtra(Intent.EXTRA_TEXT));

        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "org.example.mail";
        mail.activityInfo.name = "Compose";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND), mail);
        // Registering one resolver for a bare ACTION_SEND intent is enough to turn canSendEmail
        // true.
        assertTrue(DCDL.canSendEmail());
    }

    @Test
    public void alertShowsItsMessageAndComplainLogs() throws Exception {
        Game.launcher().setup();
        DCDL.alert("Hello");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Hello", shadowOf(dialog).getMessage().toString());
        // An alert from another thread has to be posted to the main looper, and idling the looper
        // makes it show.
        Thread game = new Thread(() -> DCDL.alert("From the game"));
        game.start();
        game.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("From the game", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        DCDL.complain("broken");
        assertTrue(logged(DCDL.TAG, "broken"));
    }

    @Test
    public void isOnlineFollowsTheActiveNetwork() {
        DCDL activity = Game.launcher().setup().get();
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertTrue(DCDL.isOnline());
        shadowOf(manager.getActiveNetworkInfo()).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        assertFalse(DCDL.isOnline());
        // A missing active network counts as offline, just like a disconnected one.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(DCDL.isOnline());
    }

    @Test
    public void analyticsEventsReachFlurryAndTheTracker() {
        Game.launcher().setup();
        DCDL.flurryLogEvent("menu");
        assertTrue(logged("FlurryAgent", "event menu"));
        DCDL.flurryLogEventWithParameters("level", "a=1;b=2");
        // Parameters written as key=value pairs separated by semicolons reach Flurry as a map, so
        // a=1;b=2 becomes {a=1, b=2}.
        assertTrue(logged("FlurryAgent", "event level {a=1, b=2}"));
        DCDL.xitiLogEvent("home");
        // level2 follows the phone type: a phone gives SUBSITE_PHONE, and after PHONE_TYPE_NONE
        // and a new launch the tablet value SUBSITE_TAB appears.
        assertTrue(logged("Tracker", "screen hit home level2=" + HBFSettings.SUBSITE_PHONE));

        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        Game.launcher().setup();
        DCDL.xitiLogEvent("shop");
        assertTrue(logged("Tracker", "screen hit shop level2=" + HBFSettings.SUBSITE_TAB));
    }

    @Test
    public void callMediaURLMakesTheGet() throws Exception {
        Game.launcher().setup();
        List<String> requests = new ArrayList<>();
        // Port 0 lets the system choose a free loopback port, which is then read back to build the
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            // Length -1 means the 204 answer carries no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            DCDL.callMediaURL("http://127.0.0.1:" + server.getAddress().getPort() + "/media?id=3");
        } finally {
            server.stop(0);
        }
        // The server is stopped before this check, so the GET must have completed within
        // callMediaURL itself.
        assertEquals(List.of("GET /media?id=3"), requests);
    }

    @Test
    public void backClosesAShownInterstitialFirst() {
        DCDL activity = Game.launcher().setup().get();
        DCDL.cacheInterstitial("Default");
        DCDL.showInterstitial();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        DCDL.cacheInterstitial("Level");
        DCDL.showInterstitial("Level");
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // Level was shown once and not cached again, so nothing shows now and back finishes the
        // activity.
        DCDL.showInterstitial("Level");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
