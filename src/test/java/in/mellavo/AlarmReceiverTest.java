/*
 * Drives AlarmReceiver.onReceive under Robolectric with a stored game state and experiment
 * variants, and checks which notification, if any, is posted under id 10009 and which tracking
 * lines reach the game script. Each test starts from a stored user whose local clock reads noon,
 * with the receiver told the app is live and paused. Tests change lastLogin, the variants and the
 * alarm's info JSON to reach the consecutive (C3) and lapsed (L2) type remaps, the daily limit,
 * quiet hours, bad alarms and the event-leaderboard choices.
 */
package in.mellavo;

import static in.mellavo.TestApp.reachedGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import in.cardgame.solitaire.R;

import java.util.TimeZone;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    /**
     * Read when JUnit builds the instance, which it does once per test, so this is the zone before
     * setUp moves it and tearDown can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Context context;
    private JSONObject game;
    private JSONObject variants;

    @Before
    public void setUp() throws Exception {
        context = TestApp.setUp();
        TestApp.storeUser("r1");
        atLocalHour(12);
        // Last login today with 3 consecutive logins, which the expected lines show as the C3
        // segment.
        game = new JSONObject().put("lastLogin", Util.getDayOfYear()).put("consecutiveLogins", 3);
        // Economy and mystery on, image notifications and the new calendar off, so a daily alarm
        // posts the text form unless a test changes a variant.
        variants = new JSONObject().put(Constants.EXP_ECONOMY, "1").put(Constants.EXP_MYSTERY_REWARD, "1")
                .put(Constants.EXP_IMAGE_NOTIFS, "0").put(Constants.EXP_DAILY_CALENDAR_NEW, "0");
        // These are static and would carry a value from an earlier test, so they go back to -1
        // each time.
        AlarmReceiver.testDays = -1;
        AlarmReceiver.consDays = -1;
        // Live but paused is the state in which the alarms below post; the quiet-hours test shows
        // that with the app not paused nothing is sent.
        AlarmReceiver.setAppLive(true);
        AlarmReceiver.setAppPaused(true);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        AlarmReceiver.testDays = -1;
    }

    /** Moves the local clock's zone so that it is now the given hour here. */
    private static void atLocalHour(int hour) {
        // Example: at 20:00 UTC, hour 12 gives offset -8 and zone GMT-08:00; hour 2 gives -18,
        // which the next line wraps to +6, GMT+06:00.
        int offset = hour - java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour();
        // Keeps the offset within -12..+14 by shifting 24 hours, so the zone id is one the
        // platform accepts.
        offset = offset < -12 ? offset + 24 : offset > 14 ? offset - 24 : offset;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
    }

    private void alarm(String info) {
        // Both stores are written on every call, so changes a test makes to game or variants after
        // setUp are what the receiver reads.
        Cocos2dxLocalStorage.setItem("solitaire_game.json", game.toString());
        Cocos2dxLocalStorage.setItem("solitaire_experiment.json", "{\"variants\":" + variants + "}");
        Intent intent = new Intent(context, AlarmReceiver.class);
        // A null info leaves the extra out entirely, which is how the error case is reached.
        if (info != null) {
            intent.putExtra("info", info);
        }
        // Called directly rather than broadcast, so the receiver runs to the end on the test
        // thread before the asserts.
        new AlarmReceiver().onReceive(context, intent);
    }

    private Notification posted() {
        // Robolectric's shadow gives null when nothing was posted under this id, which the tests
        // use to mean no post.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10009);
    }

    private int sentToday() {
        // The count of posts today, 0 when nothing has been recorded.
        return context.getSharedPreferences("notifsLimitPrefs", 0).getInt("times_sent", 0);
    }

    @Test
    public void dailyAlarmPostsTheTextNotificationAndRecordsIt() throws Exception {
        alarm("{\"type\":16}");

        Notification notif = posted();
        assertEquals(Constants.NOTIFICATION_CHANNEL_1, notif.getChannelId());
        assertEquals(context.getString(R.string.daily_notif_morning_text), notif.extras.getString(Notification.EXTRA_BIG_TEXT));
        assertTrue(new JSONObject(Cocos2dxLocalStorage.getItem("solitaire_notifs_log.json")).getString("notifsLogStr").startsWith("C3-morning-"));
        assertTrue(Flags.get().getLastDailyNotif() > 0);
        assertEquals(1, sentToday());
        // The same post is expected both as a sent line and as a trigger_notif line.
        assertTrue(reachedGame("local:sent:C3:morning:16:text::1:"));
        assertTrue(reachedGame("local:trigger_notif:C3:morning::text::1:"));
        assertEquals("morning", TestApp.answersEvent("alarm_sent_C3").attributes.get("name"));
    }

    @Test
    public void imageVariantPostsTheImageNotification() throws Exception {
        variants.put(Constants.EXP_IMAGE_NOTIFS, "1");
        alarm("{\"type\":16}");

        // The image variant swaps both views for the daily-challenge layouts.
        assertEquals(R.layout.notif_daily_challenge_large, posted().bigContentView.getLayoutId());
        assertEquals(R.layout.notif_daily_challenge_small, posted().contentView.getLayoutId());
        assertTrue(reachedGame("local:sent:C3:morning:16:image::1:"));
    }

    @Test
    public void dailyChallengeImageWhenTheCalendarExperimentIsOn() throws Exception {
        variants.put(Constants.EXP_DAILY_CALENDAR_NEW, "1");
        game.put("isDailyChallengePopupShown", 1);
        alarm("{\"type\":11}");

        assertEquals(R.layout.notif_daily_challenge_large, posted().bigContentView.getLayoutId());
        // The tap opens the app with the dailyChallenge action.
        assertEquals("dailyChallenge", shadowOf(posted().contentIntent).getSavedIntent().getAction());
        assertTrue(reachedGame("local:sent:C3:dc:11:image"));
    }

    @Test
    public void consecutivePlayersGetTypesRemappedByTheDaysState() throws Exception {
        // With the mystery reward shown today, type 15 is remapped to 16 (morning) and type 11 to
        // 2 (evening).
        game.put("mysteryLastShownTime", Util.getTodaysDate());
        alarm("{\"type\":15}");
        assertTrue(reachedGame("local:sent:C3:morning:16:"));

        alarm("{\"type\":11}");
        assertTrue(reachedGame("local:sent:C3:evening:2:"));
        assertEquals(context.getString(R.string.daily_notif_evening_text), posted().extras.getString(Notification.EXTRA_BIG_TEXT));

        // With the tutorial skipped, type 17 keeps its type and posts the tutorial-skipped text.
        game.put("skipTutorial", 1);
        alarm("{\"type\":17}");
        assertTrue(reachedGame("local:sent:C3:tut_skipped:17:"));
        assertEquals(context.getString(R.string.tut_skipped_text), posted().extras.getString(Notification.EXTRA_BIG_TEXT));
    }

    @Test
    public void lapsersGetTypesRemappedByTheDaysAway() throws Exception {
        // Three days away puts the user in segment L2: type 11 then posts nothing, while 15
        // becomes 16 with the second morning text.
        game.put("lastLogin", Util.getDayOfYear() - 3);
        alarm("{\"type\":11}");
        assertNull(posted());

        alarm("{\"type\":15}");
        assertTrue(reachedGame("local:sent:L2:morning:16:"));
        assertEquals(context.getString(R.string.daily_notif_morning_text_2), posted().extras.getString(Notification.EXTRA_BIG_TEXT));
    }

    @Test
    public void aFourthPostTheSameDayAndASecondPowerUpAreRefused() throws Exception {
        // One power-up post is allowed; the second type-12 alarm leaves the day's count at 1.
        alarm("{\"type\":12,\"powerUpNotifType\":\"magic_powerup\"}");
        assertTrue(reachedGame("local:sent:C3:powerup:12:"));
        assertEquals(context.getString(R.string.magic_power_up_notif), posted().extras.getString(Notification.EXTRA_BIG_TEXT));
        alarm("{\"type\":12}");
        assertEquals(1, sentToday());

        // The power-up plus two dailies reach the limit of 3, so the third daily is refused with a
        // limit_reached line.
        alarm("{\"type\":16}");
        alarm("{\"type\":16}");
        alarm("{\"type\":16}");
        assertEquals(3, sentToday());
        assertTrue(reachedGame(":limit_reached:"));
    }

    @Test
    public void quietHoursLiveGameAndBadAlarmsPostNothing() throws Exception {
        // 2 a.m. lies in the quiet hours, so the daily alarm is logged as not sent, early_or_late.
        atLocalHour(2);
        game.put("lastLogin", Util.getDayOfYear());
        alarm("{\"type\":16}");
        assertTrue(reachedGame("local:not_sent:C3:early_or_late:16:"));

        // With the app in front nothing is sent; the earlier not_sent line does not contain
        // "local:sent", so this check holds over all lines since setUp.
        AlarmReceiver.setAppPaused(false);
        alarm("{\"type\":16}");
        assertFalse(reachedGame("local:sent"));

        AlarmReceiver.setAppPaused(true);
        // No info at all is reported as an alarm_error event; info without a type field is tracked
        // as missing_type and posts nothing.
        alarm(null);
        assertNotNull(TestApp.answersEvent("alarm_error"));
        alarm("{\"kind\":16}");
        assertTrue(reachedGame("local:not_sent::missing_type::::1:"));
        assertNull(posted());
    }

    @Test
    public void testNotificationPostsFromTheRunningGameEvenInQuietHours() {
        atLocalHour(2);
        // testingNotif runs with a game activity set up and posts at 2 a.m. too, where a scheduled
        // alarm would be held back.
        Robolectric.buildActivity(Cocos2dxActivity.class).setup();
        Cocos2dxLocalStorage.setItem("solitaire_game.json", game.toString());
        Cocos2dxLocalStorage.setItem("solitaire_experiment.json", "{\"variants\":" + variants + "}");
        AlarmReceiver.testingNotif(16, "", "", 2, 5);

        assertNotNull(posted());
        assertTrue(reachedGame("local:sent:L2:morning:16:"));
    }

    /** A receiver whose state an alarm of type 1, which posts nothing, has set up. */
    private AlarmReceiver receiverAfterAnAlarm() {
        // Only the experiment store is written here; the game store keeps whatever setUp or the
        // test left.
        AlarmReceiver receiver = new AlarmReceiver();
        Cocos2dxLocalStorage.setItem("solitaire_experiment.json", "{\"variants\":" + variants + "}");
        receiver.onReceive(context, new Intent().putExtra("info", "{\"type\":1}"));
        return receiver;
    }

    @Test
    public void eventEndAndExpireFollowTheStoredEvent() throws Exception {
        AlarmReceiver receiver = receiverAfterAnAlarm();

        Cocos2dxLocalStorage.setItem("events_leaderboard.json", "{\"userPutInLeaderBoard\":false,\"eventRewardClaimed\":true}");
        // notifType is static, so it is reset to make a value left by another call unable to
        // satisfy the asserts.
        AlarmReceiver.notifType = 0;
        // Not in the leaderboard and reward already claimed: both handlers log event_others as not
        // sent and leave notifType at 0.
        receiver.handleEventEndNotif(0, "");
        receiver.handleEventExpireNotif(0, "");
        assertEquals(0, AlarmReceiver.notifType);
        assertTrue(reachedGame("local:not_sent::event_end:event_others:"));
        assertTrue(reachedGame("local:not_sent::event_expire:event_others:"));

        // In the leaderboard with the reward unclaimed, end sets type 19 and expire type 20.
        Cocos2dxLocalStorage.setItem("events_leaderboard.json", "{\"userPutInLeaderBoard\":true,\"eventRewardClaimed\":false}");
        receiver.handleEventEndNotif(0, "");
        assertEquals(19, AlarmReceiver.notifType);
        receiver.handleEventExpireNotif(0, "");
        assertEquals(20, AlarmReceiver.notifType);
    }

    @Test
    public void eventAlarmChoosesByRankAfterTheLeaderboardRefresh() throws Exception {
        // The server's leaderboard puts "me" fourth by score, while the stored rank is 8.
        TestApp.startServer("[{\"Member\":\"a\",\"Score\":900},{\"Member\":\"b\",\"Score\":800},{\"Member\":\"c\",\"Score\":700},{\"Member\":\"me\",\"Score\":300}]");
        AlarmReceiver receiver = receiverAfterAnAlarm();
        Cocos2dxLocalStorage.setItem("events_leaderboard.json", "{\"dataForSync\":\"{}\",\"userRank\":8,\"score\":300,\"userPutInLeaderBoard\":true}");
        AlarmReceiver.notifType = 0;
        receiver.handleEventNotif(3, "");

        // The refresh is asynchronous; the wait lasts until the rank from the server, 4, is taken
        // up, and the further 51 s give the receiver's later choice time to set type 14 for that
        // rank.
        TestApp.waitFor(() -> in.cardgame.solitaire.Event.getUserNewRank() == 4);
        Thread.sleep(51000);
        assertEquals(14, AlarmReceiver.notifType);
    }
}
