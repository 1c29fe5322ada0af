/*
 * Checks Track's routes for counters: trackCounter lines reach the game script through the bridge,
 * colon-joined with separators in values replaced and a repeat within the same second dropped;
 * trackCounterCpp filters engine log lines and reports script errors; trackCounterImmediate and
 * trackCounterNative post to the test GameServer; stored native entries stay until their own sync
 * succeeds. Each test starts from TestApp.setUp, so the bridge and server recorders are empty.
 */
package in.mellavo;

import static in.mellavo.TestApp.reachedGame;
import static in.mellavo.TestApp.reachedServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.crashlytics.android.answers.AnswersEvent;

import in.cardgame.solitaire.Analytics;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {
    @Before
    public void setUp() {
        TestApp.setUp();
    }

    @Test
    public void counterReachesTheGameSanitisedAndOncePerKeyAndSecond() {
        // Worked example: "a:b\n" becomes "a-b", the colon replaced and the newline dropped, and
        // null arguments end up as empty fields in the line below.
        Track.trackCounter("level", "a:b\n", "won", null, "", "", "", null, "");
        // Same key in the same second, so nothing more reaches the game.
        Track.trackCounter("level", "a:b\n", "won", null, "", "", "", null, "");

        assertEquals(1, Cocos2dxJavascriptJavaBridge.evaluated.size());
        assertEquals("trackObj.processNativeTracking(\"level:a-b:won:::::0:\")", Cocos2dxJavascriptJavaBridge.evaluated.get(0));
    }

    @Test
    public void engineLogLinesAreDroppedAndAFailedResponseStopsTheSyncs() {
        // The DEBUG:: line is dropped; the failed-response line makes the game stop its syncs, and
        // that call is the only line evaluated.
        Track.trackCounterCpp("js", "", "DEBUG:: drawing", "", "", "", "", "1", "");
        Track.trackCounterCpp("js", "", "Response failed, error buffer: 404", "", "", "", "", "1", "");

        assertEquals(1, Cocos2dxJavascriptJavaBridge.evaluated.size());
        assertTrue(reachedGame("utilObj.stopSyncs(\"\")"));
    }

    @Test
    public void scriptErrorIsTrackedReportedByVersionParityAndShownWhenAsked() throws Exception {
        // The showJSPopup variant makes a script error show a dialog, which is posted to the main
        // looper and so needs waitFor.
        Analytics.init(Robolectric.buildActivity(Cocos2dxActivity.class).setup().get());
        Cocos2dxLocalStorage.setItem("solitaire_experiment.json", "{\"variants\":{\"showJSPopup\":\"1\"}}");
        Track.trackCounterCpp("js", "", "TypeError at /data/app/assets/src/game.js:10", "", "", "", "", "1", "");
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null);

        assertTrue(reachedGame("game.js-10"));
        AnswersEvent<?> report = TestApp.answersEvent("jsError");
        // The reported path keeps only the part from src/ on, after a version and a space.
        assertEquals("1.0 src/game.js:10", report.attributes.get("status"));
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void immediateCounterIsPostedWithTheTrackingRefIdOrDropped() throws Exception {
        TestApp.startServer("[]");
        // Before a user is stored, the push counter is dropped while first_launch goes out under
        // dummy_refid; after storeUser the push goes under r1, so exactly two posts arrive.
        Track.trackCounterImmediate("push", "sent", "s1", "1", "", "", "", "", "");
        Track.trackCounterImmediate("first_launch", "screen_loaded", "ad", "dev", "", "", "", "", "");
        TestApp.storeUser("r1");
        Track.trackCounterImmediate("push", "sent", "s2", "1", "", "", "", "", "");

        assertTrue(TestApp.waitFor(() -> TestApp.server.received.size() == 2));
        assertTrue(reachedServer("\"tr\":\"dummy_refid:first_launch:screen_loaded:ad:dev:"));
        assertTrue(reachedServer("\"tr\":\"r1:push:sent:s2:1:"));
        assertFalse(reachedServer("s1"));
    }

    @Test
    public void nativeCounterGoesOverHttpUntilTheScriptIsReady() throws Exception {
        TestApp.startServer("[]");
        TestApp.storeUser("r1");
        // With the script not ready the counter goes over HTTP and the bridge sees nothing.
        Util.initJSComplete = false;
        Track.trackCounterNative("local", "sent", "C1", "morning", "", "", "", "1", "");

        assertTrue(TestApp.waitFor(() -> reachedServer("r1:local:sent:C1:morning")));
        assertTrue(Cocos2dxJavascriptJavaBridge.evaluated.isEmpty());
    }

    @Test
    public void storedEntriesAreLoadedAndKeptUntilTheirOwnSyncSucceeds() throws Exception {
        TestApp.storeUser("r1");
        Cocos2dxLocalStorage.setItem("solitaire_native_track.json", "{\"data\":[{\"e\":\"one\"},{\"e\":\"two\"}],\"lastSync\":5,\"origin\":77,\"trackingIndex\":3}");
        Cocos2dxLocalStorage.setItem("solitaire_track.json", "{\"lastNTracking\":\"a;b\",\"lastNTrackingCount\":2}");
        // Track.get loads the stored entries and the last script lines.
        Track track = Track.get();

        assertEquals(2, track.getNumEntries());
        assertEquals("a;b", Track.getLastNJsTracking());
        // Starting then stopping a server leaves the property pointing at an address that refuses,
        // so the sync fails and the entries stay both in memory and in storage.
        TestApp.startServer("[]").stop();
        track.syncTracking();
        assertTrue(TestApp.waitFor(() -> TestApp.logged("Solitaire", "Request track/syncPending failed") == 1));
        assertEquals(2, track.getNumEntries());
        assertEquals(2, new JSONObject(Cocos2dxLocalStorage.getItem("solitaire_native_track.json")).getJSONArray("data").length());

        TestApp.startServer("[]");
        // Runs AsyncTasks inline on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Track.trackCounterImmediate("push", "sent", "s1", "1", "", "", "", "", "");
        assertTrue(TestApp.waitFor(() -> TestApp.server.received.size() == 1));
        // An immediate counter's success leaves the stored entries alone; only syncTracking clears
        // them, keeping origin.
        assertEquals(2, track.getNumEntries());
        track.syncTracking();
        assertTrue(TestApp.waitFor(() -> track.getNumEntries() == 0));
        assertTrue(reachedServer("\"td\":[{\"e\":\"one\"},{\"e\":\"two\"}]"));
        JSONObject saved = new JSONObject(Cocos2dxLocalStorage.getItem("solitaire_native_track.json"));
        assertEquals(77, saved.getInt("origin"));
        assertEquals(0, saved.getJSONArray("data").length());
    }

    @Test
    public void firstLaunchIsTrackedOnlyBeforeAnyGameState() throws Exception {
        TestApp.startServer("[]");
        // With no game state stored, the load is a first launch; once "{}" is stored, the second
        // load is not.
        Game.get();
        Track.gameLoadTracking();
        Cocos2dxLocalStorage.setItem("solitaire_game.json", "{}");
        Game.get();
        Track.gameLoadTracking();

        assertTrue(TestApp.waitFor(() -> reachedServer("dummy_refid:first_launch:screen_loaded:")));
        // Gives a second request time to arrive before checking that only one did.
        Thread.sleep(500);
        assertEquals(1, TestApp.server.received.size());
    }
}
