/*
 * Drives the difficulty SDK end to end through DCDL's static calls under Robolectric, against an
 * AskBluServer that records each posted message as JSON in its received list. Each test starts
 * from Game.newProcess and a launched DCDL, calls the SDK, then waits with Game.settle before
 * reading received. names and last read received under its lock. The tests cover gating before
 * initWithKey, install and start events, stage context, difficulty answers, offline queuing with
 * key bans, pop mode, and the resume threshold.
 */
package fr.jallenia.dcdl.cla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import fr.alvivex.askbluaisdk.tracking.AskBluFacade;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.AskBluServer;

/** The difficulty SDK as the game calls it through DCDL, against the stand-in of its servers. */
@RunWith(RobolectricTestRunner.class)
public class AskBluTest {
    private AskBluServer server;
    private DCDL activity;

    @Before
    public void setUp() throws Exception {
        Game.newProcess();
        server = new AskBluServer();
        activity = Game.launcher().setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // Settling before stop lets posts still queued on the serial executor finish before the
        // server goes away.
        Game.settle();
        server.stop();
    }

    /** Starts the app's process anew and initialises the SDK with this key. */
    private void relaunch(String appKey, boolean passive) throws Exception {
        Game.newProcess();
        activity = Game.launcher().setup().get();
        DCDL.initWithKey(appKey, passive);
        Game.settle();
    }

    private List<String> names() throws Exception {
        List<String> names = new ArrayList<>();
        // Holding the list's monitor while copying gives a consistent snapshot even if a post
        // arrives meanwhile.
        synchronized (server.received) {
            for (JSONObject message : server.received) {
                names.add(message.getString("name"));
            }
        }
        return names;
    }

    /**
     * Returns the latest message with this name, or null when none arrived;
     * resumeSendsStartOnlyAfterMoreThanTwoSeconds relies on that null.
     */
    private JSONObject last(String name) throws Exception {
        JSONObject found = null;
        synchronized (server.received) {
            for (JSONObject message : server.received) {
                if (message.getString("name").equals(name)) {
                    found = message;
                }
            }
        }
        return found;
    }

    private void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // Only the status of the active network changes, so the same network object reads as
        // offline or online to DCDL and the SDK.
        shadowOf(network).setConnectionStatus(online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /** Ten events sent with no network stay queued, and the tenth bans the app key. */
    private void queueTenEventsOffline() {
        setOnline(false);
        for (int i = 0; i < 10; i++) {
            DCDL.stageStarted("level-" + i);
        }
        setOnline(true);
    }

    @Test
    public void gatedCallsSendNothingBeforeInitWithKey() throws Exception {
        DCDL.stageStarted("level-1");
        DCDL.stageEnded(1, 0, 0);
        DCDL.stageRespawned();
        DCDL.askBLUDiff("level-1");
        activity.onPause();
        activity.onResume();
        Game.settle();
        // Neither these calls nor the pause and resume may post anything, because DCDL's gate
        // stays closed until initWithKey.
        assertTrue(server.received.isEmpty());
    }

    @Test
    public void firstLaunchSendsInstallAndTheNextStart() throws Exception {
        DCDL.initWithKey("key-a", false);
        Game.settle();
        // A first init sends install and then popUsed; a relaunch with the same key sends only
        // start, so the install survives newProcess.
        assertEquals(List.of("install", "popUsed"), names());
        server.received.clear();
        relaunch("key-a", false);
        assertEquals(List.of("start"), names());
    }

    @Test
    public void stageEventsReachTheServerWithTheirContext() throws Exception {
        DCDL.initWithKey("key-a", false);
        Game.settle();
        DCDL.stageStarted("level-1");
        DCDL.stageRespawned();
        DCDL.stageEnded(0, 1, 1);
        // The facade call with an explicit activity and score sends a stageStarted whose context
        // holds the score as a number.
        AskBluFacade.startStageWithScore(activity, "level-2", 12.5f);
        Game.settle();
        assertEquals(List.of("install", "popUsed", "stageStarted", "stageRespawned", "stageEnded", "stageStarted"), names());
        assertEquals("level-1", last("stageRespawned").getJSONObject("context").getString("stageTag"));
        JSONObject ended = last("stageEnded").getJSONObject("context");
        // The codes 0, 1, 1 arrive as given, meaning FAILURE, ABANDONED and YES in
        // askbluai_PublicSettings order.
        assertEquals("level-1 0 1 1", ended.getString("stageTag") + " " + ended.getInt("result") + " " + ended.getInt("how") + " " + ended.getInt("helped"));
        JSONObject started = last("stageStarted").getJSONObject("context");
        assertEquals("level-2", started.getString("stageTag"));
        assertEquals(12.5, started.getDouble("score"), 0);
    }

    @Test
    public void difficultyFollowsTheLastResultOfTheStage() throws Exception {
        DCDL.initWithKey("key-a", false);
        Game.settle();
        CountDownLatch held = new CountDownLatch(1);
        // Blocking the serial executor holds back the request's post, so hasRequestAnswer is read
        // while no answer can have come yet.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        DCDL.askBLUDiff("level-1");
        boolean beforeTheAnswer = DCDL.hasRequestAnswer();
        // Released before the assertion so that a failing assert cannot leave the executor blocked
        // for later tests.
        held.countDown();
        assertFalse(beforeTheAnswer);
        Game.settle();
        assertTrue(DCDL.hasRequestAnswer());
        // With no result yet for level-1, the answer is 0, DEFAULT.
        assertEquals(0, DCDL.getBLUDiff());
        DCDL.stageStarted("level-1");
        DCDL.stageEnded(1, 0, 0);
        DCDL.askBLUDiff("level-1");
        Game.settle();
        // After a win (result 1) the answer is 2, HARDER; after the loss that follows it is 1,
        // EASIER, which answerUsed then reports as easier.
        assertEquals(2, DCDL.getBLUDiff());
        DCDL.stageEnded(0, 0, 0);
        DCDL.askBLUDiff("level-1");
        Game.settle();
        assertEquals(1, DCDL.getBLUDiff());
        Game.settle();
        JSONObject used = last("answerUsed").getJSONObject("context");
        assertEquals("easier true", used.getString("answer") + " " + used.getString("AIAnswer"));
    }

    @Test
    public void anotherActivityClassSharesTheDeviceAndTheLock() throws Exception {
        DCDL.initWithKey("key-a", false);
        Game.settle();
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        AskBluFacade.startStage(other, "level-1");
        Game.settle();
        // A plain Activity going through the facade still sends the same deviceId as DCDL's
        // install event.
        assertEquals(last("install").getString("deviceId"), last("stageStarted").getString("deviceId"));
    }

    @Test
    public void anEmptyKeyLocksEventsAndRequests() throws Exception {
        DCDL.initWithKey("", false);
        Game.settle();
        DCDL.stageStarted("level-1");
        DCDL.stageEnded(1, 0, 0);
        DCDL.askBLUDiff("level-1");
        Game.settle();
        // An empty key still sends install but nothing after it, not even popUsed, and askBLUDiff
        // answers at once with 0.
        assertEquals(List.of("install"), names());
        assertTrue(DCDL.hasRequestAnswer());
        assertEquals(0, DCDL.getBLUDiff());
    }

    @Test
    public void unacknowledgedEventsAreSentAgainAndTheTenthBansTheKey() throws Exception {
        DCDL.initWithKey("key-a", false);
        Game.settle();
        setOnline(false);
        DCDL.stageStarted("level-1");
        DCDL.stageStarted("level-2");
        setOnline(true);
        DCDL.stageEnded(1, 0, 0);
        Game.settle();
        assertEquals(List.of("install", "popUsed", "stageEnded"), names());
        // The two events queued offline are not posted on their own; stageEnded carries their
        // keys, 000002 and 000003, joined by a semicolon.
        assertEquals("000002;000003", last("stageEnded").getJSONObject("context").getString("keyList"));
        DCDL.stageRespawned();
        Game.settle();
        // Once the queue has gone out, the next event carries no offline field.
        assertFalse(last("stageRespawned").getJSONObject("context").has("offline"));

        queueTenEventsOffline();
        server.received.clear();
        DCDL.stageStarted("level-1");
        Game.settle();
        relaunch("key-a", false);
        // After ten queued events the key is banned, so neither the next event nor a relaunch with
        // the same key posts anything.
        assertTrue(server.received.isEmpty());
    }

    @Test
    public void aNewKeyResetsPopModeAndClearsAnotherKeysBan() throws Exception {
        DCDL.initWithKey("key-a", true);
        Game.settle();
        // passive true gives pop passive. A new key with passive false gives legacy, so the mode
        // does not carry over from the old key.
        assertEquals("passive", last("install").getString("pop"));
        relaunch("key-b", false);
        assertEquals("legacy", last("start").getString("pop"));

        queueTenEventsOffline();
        server.received.clear();
        relaunch("key-b", false);
        assertTrue(server.received.isEmpty());
        relaunch("key-c", false);
        // key-b's ban does not apply to key-c, which sends start again.
        assertEquals(List.of("start"), names());
    }

    @Test
    public void resumeSendsStartOnlyAfterMoreThanTwoSeconds() throws Exception {
        DCDL.initWithKey("key-a", false);
        Game.settle();
        long now = System.currentTimeMillis() / 1000;
        // The stored start timestamp is in seconds. Backdating it by one second and then by three
        // shows that resume sends start only after more than two seconds.
        activity.getSharedPreferences("askbluai_sdk", Context.MODE_PRIVATE).edit().putLong("ASKBLU_LAST_START_TEMP_TIMESTAMP", now - 1).commit();
        DCDL.resume();
        Game.settle();
        assertEquals(null, last("start"));
        activity.getSharedPreferences("askbluai_sdk", Context.MODE_PRIVATE).edit().putLong("ASKBLU_LAST_START_TEMP_TIMESTAMP", now - 3).commit();
        DCDL.resume();
        Game.settle();
        assertTrue(last("start") != null);
    }
}
