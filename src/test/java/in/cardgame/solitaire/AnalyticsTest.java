/*
 * Checks that the Analytics facade passes each call on to the stubbed services: Answers events,
 * GameAnalytics progression strings, Tapjoy purchases, Crashlytics keys, log lines and exceptions,
 * plus Firebase and Adjust log lines. It also checks that Adjust install and custom events are
 * deduplicated per ref id. The dedup flags are kept in the GamePrefs SharedPreferences of a fresh
 * AppActivity built for each test.
 */
package in.cardgame.solitaire;

import static in.mellavo.TestApp.answersEvent;
import static in.mellavo.TestApp.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;

import com.crashlytics.android.Crashlytics;
import com.gameanalytics.sdk.GameAnalytics;
import com.tapjoy.Tapjoy;

import in.mellavo.TestApp;

import org.cocos2dx.javascript.AppActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private Activity activity;

    @Before
    public void setUp() {
        TestApp.setUp();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @Test
    public void facadeCallsReachTheServices() {
        // Every facade method is called once first; the assertions then sample one value from each
        // service.
        Analytics.setAppOpen();
        Analytics.setUserId("r1");
        Analytics.screenView("home");
        Analytics.purchaseBegin(0.99f, "USD", "coins", "1", "sku1");
        Analytics.purchase(true, 0.99f, "USD", "coins", "1", "sku1", "order1", "json", "sig");
        Analytics.spendVirtualCurrency("hint", "coins", 20);
        Analytics.share("fb", "win", "card", "c1");
        Analytics.rating(5, "store");
        Analytics.signUp("fb", "r1", true);
        Analytics.login("fb", "home", true);
        Analytics.invite("fb", "home", 3);
        Analytics.levelStart("deal1");
        Analytics.levelEnd("deal1", 120, true);
        Analytics.levelEnd("deal2", 40, false);
        Analytics.customEvent("deal", "draw3", "a", "b", "c", "d", "won", "e", 2, "f");
        Analytics.userSyncStart(true);
        Analytics.userSyncEnd(true, "login", true);
        Analytics.refIdMissing(4);
        Analytics.crashEvent("oom", "memory", "1.0");
        Analytics.alarmEvent("16");
        Analytics.notifSentEventFor("C3", "16", "morning", "text");
        Analytics.bannerEventFor("shown");
        Analytics.logException(new IllegalStateException("boom"));

        assertEquals("home", answersEvent("ContentView").attributes.get("contentName"));
        assertEquals("USD", answersEvent("Purchase").attributes.get("currency"));
        assertEquals("won", answersEvent("Track").attributes.get("g"));
        assertEquals(4, answersEvent("RefIdMissing").attributes.get("level"));
        assertEquals("morning", answersEvent("alarm_sent_C3").attributes.get("name"));
        // A progression string joins the status, level and empty fields with ':'; only end events
        // append the score, so levelEnd with true gives Complete, with false gives Fail, and 120
        // or 40 comes last.
        assertTrue(GameAnalytics.events.contains("Start:deal1::"));
        assertTrue(GameAnalytics.events.contains("Complete:deal1:::120"));
        assertTrue(GameAnalytics.events.contains("Fail:deal2:::40"));
        assertTrue(Tapjoy.purchases.contains("sku1"));
        assertEquals("r1", Crashlytics.keys.get("rid"));
        // The ten customEvent arguments are joined with ';' into one Crashlytics log line.
        assertTrue(Crashlytics.getInstance().core.lines.contains("deal;draw3;a;b;c;d;won;e;2;f"));
        assertEquals("boom", Crashlytics.exceptions.get(Crashlytics.exceptions.size() - 1).getMessage());
        assertTrue(TestApp.reachedGame("crash:oom:memory:1.0::::1:"));
        // Both levelEnd calls must log level_end to Firebase; the log is written asynchronously,
        // so the test waits for it.
        assertTrue(TestApp.waitFor(() -> logged("FA", "Logging event (FE): level_end") == 2));
    }

    @Test
    public void adjustInstallFiresOncePerRefId() {
        // The repeated r1 install is dropped, so only r1 and r2 reach Adjust, each once.
        Analytics.installEvent("r1");
        Analytics.installEvent("r1");
        Analytics.installEvent("r2");

        assertTrue(TestApp.waitFor(() -> logged("Adjust", "{\"refid\":\"r2\",\"gid\":\"16\",\"cli\":\"0\",\"b\":\"2\",\"evty\":\"install\"}") == 1));
        assertEquals(1, logged("Adjust", "\"refid\":\"r1\""));
        SharedPreferences prefs = activity.getSharedPreferences("GamePrefs", 0);
        // The install_r1 flag is what lets later calls for r1 be skipped.
        assertTrue(prefs.getBoolean("install_r1", false));
    }

    @Test
    public void adjustCustomEventsFireOncePerEventAndRefIdButPlainEventsEveryTime() {
        // The two r1 level completions send only ts 100, with wdft80_r1 stored as the flag; the
        // custom event for r1 is a separate send, and both plain events for r2, 400 and 500, are
        // sent.
        Analytics.incentLevelComplete("r1", "100");
        Analytics.incentLevelComplete("r1", "200");
        Analytics.triggerAdjustCustomEvent("r1", "abc123", "300");
        Analytics.triggerAdjustEvent("r2", "abc123", "400");
        Analytics.triggerAdjustEvent("r2", "abc123", "500");

        assertTrue(TestApp.waitFor(() -> logged("Adjust", "callback_params  {\"ts\":\"500\"}") == 1));
        assertEquals(1, logged("Adjust", "callback_params  {\"ts\":\"100\"}"));
        assertEquals(0, logged("Adjust", "{\"ts\":\"200\"}"));
        // Two r1 sends (100 and 300) and two r2 sends (400 and 500).
        assertEquals(2, logged("Adjust", "\"refid\":\"r1\""));
        assertEquals(2, logged("Adjust", "\"refid\":\"r2\""));
        assertNotNull(activity.getSharedPreferences("GamePrefs", 0).getAll().get("wdft80_r1"));
    }
}
