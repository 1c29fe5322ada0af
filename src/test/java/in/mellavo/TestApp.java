/*
 * Shared Robolectric setup for the tests: setUp points every context-holding class at the test
 * application, resets the statics, singletons and recorders that would carry over between tests,
 * and returns the context. The query helpers read those recorders: reachedGame the script lines
 * evaluated through the Cocos2dx bridge, reachedServer the bodies the GameServer got, answersEvent
 * the last Answers event of a name, and logged the Robolectric log. waitFor runs the main looper
 * while it polls, so posted work completes while a test waits.
 */
package in.mellavo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.LogLevel;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.AnswersEvent;

import in.cardgame.solitaire.NotifsLog;
import in.mellavo.common.Controller;
import in.mellavo.common.Experiment;
import in.mellavo.common.GameServer;

import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Test helper: the app's storage and contexts as the activity sets them, and what reached the game. */
public class TestApp {
    /**
     * Set by startServer and stopped by the next setUp, so one test's server never serves another.
     */
    public static GameServer server;

    public static Context setUp() {
        Context context = RuntimeEnvironment.getApplication();
        install(RuntimeEnvironment.getApplication());
        Cocos2dxLocalStorage.setContext(context);
        Cocos2dxLocalStorage.init("jsb.sqlite", "data");
        Util.setContext(context);
        User.setContext(context);
        Track.setContext(context);
        Game.setContext(context);
        Flags.setContext(context);
        Experiment.setContext(context);
        NotifsLog.setContext(context);
        // With no Track left, Track.get builds one afresh from storage.
        Track.track = null;
        try {
            // trackingMap is private and remembers what was already sent; left filled, the
            // once-per-key-and-second rule would drop a counter another test had sent.
            java.lang.reflect.Field sent = Track.class.getDeclaredField("trackingMap");
            sent.setAccessible(true);
            ((java.util.Map<?, ?>) sent.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Both User classes keep a singleton; dropping them makes the next get read the stored
        // user again.
        clear(User.class, "user");
        clear(in.cardgame.solitaire.User.class, "user");
        NotifsLog.setNotifsLogStr("");
        // Marks the script as ready, so counters go to the game through the bridge; TrackTest sets
        // it false to reach the HTTP path.
        Util.initJSComplete = true;
        Cocos2dxJavascriptJavaBridge.evaluated.clear();
        ShadowBridgeCpp.received.clear();
        Answers.getInstance().events.clear();
        // A server left by an earlier test is stopped and the property cleared, so requests do not
        // go to its address.
        if (server != null) {
            server.stop();
            server = null;
        }
        System.clearProperty(Controller.SERVER_PROPERTY);
        return context;
    }

    /**
     * A newly installed app: the manifest's normal permissions granted, as Android does, without
     * which Adjust and Firebase Analytics stay off, and no Adjust left started by another test;
     * their events and queue go to the log.
     */
    public static void install(Application application) {
        Adjust.getDefaultInstance().teardown();
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK);
        AdjustFactory.getLogger().setLogLevel(LogLevel.VERBOSE, false);
        // Locked after raising it, so later setup in the SDK cannot lower the level and hide the
        // lines tests count.
        AdjustFactory.getLogger().lockLogLevel();
        // Makes Firebase Analytics' FA lines loggable, which AppActivityTest counts.
        ShadowLog.setLoggable("FA", Log.VERBOSE);
    }

    /** How many log lines of the tag contain the text. */
    public static long logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.contains(text)).count();
    }

    /** Drops a singleton that would keep another test's state. */
    public static void clear(Class<?> type, String field) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            // A static field is assumed: the null target is ignored only for static fields.
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void storeUser(String refId) {
        // Only the refId varies; the rest fills the fields the user code reads.
        Cocos2dxLocalStorage.setItem("solitaire_user.json", "{\"refId\":\"" + refId + "\",\"name\":\"Ann\",\"email\":\"ann@example.com\","
                + "\"gender\":\"f\",\"fbid\":\"fb1\",\"curDevice\":\"d1\",\"deviceHash\":\"dh\",\"infoHash\":\"ih\",\"created\":\"100\"}");
    }

    /** Starts the game servers' stand-in and points every request at it. */
    public static GameServer startServer(String leaderboard) throws Exception {
        server = new GameServer(0, leaderboard);
        System.setProperty(Controller.SERVER_PROPERTY, server.url());
        return server;
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public static boolean waitFor(BooleanSupplier condition) {
        // 400 rounds of 50 ms give the 20 s; the looper is idled before each check so queued
        // main-thread work has run, and false on timeout is left to the caller to assert.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return false;
    }

    /** Whether a script line given to the game contains the text. */
    public static boolean reachedGame(String text) {
        // The list holds every line since the last setUp, so a match may come from any earlier
        // step of the test.
        return Cocos2dxJavascriptJavaBridge.evaluated.stream().anyMatch(line -> line.contains(text));
    }

    public static boolean reachedServer(String text) {
        // False when no server was started.
        return server != null && server.received.stream().anyMatch(data -> data.contains(text));
    }

    public static AnswersEvent<?> answersEvent(String name) {
        // The reduce keeps the last event of that name, or null when there is none.
        return Answers.getInstance().events.stream().filter(e -> e.name.equals(name)).reduce((a, b) -> b).orElse(null);
    }
}
