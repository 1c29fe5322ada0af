/*
 * Receives scheduled alarms and turns them into local game notifications, deciding whether to post
 * one, which text and art to use, and how to record it. onReceive sets up Cocos local storage and
 * the game-state singletons, reads the alarm type from the "info" JSON extra, and applies
 * quiet-hour, cap, new-user and consecutive-versus-lapsed rules that can rewrite or drop the type.
 * It passes the surviving types to handleDailyNotif, which picks a string resource from the type
 * and the days since the last login and calls sendNotif. sendNotif applies per-day limits,
 * event-running rules and channel checks, then builds a text or RemoteViews image notification and
 * posts it. State is shared through static fields and through SharedPreferences keyed by today's
 * date, so the context, singletons and createNotificationChannel must be set up before any
 * sending, and exitApp may end the process a minute after handling.
 */
package in.mellavo;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import in.cardgame.solitaire.Analytics;
import in.cardgame.solitaire.Event;
import in.cardgame.solitaire.NotifsLog;
import in.cardgame.solitaire.R;
import in.mellavo.common.Experiment;
import in.mellavo.common.Friends;
import in.mellavo.common.PSUtil;
import in.mellavo.pspn.Quests;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Type codes carried in the alarm's "type" field and passed through the handlers as
     * notifTrigger or alarmNo. The same numbers are compared as plain literals elsewhere (2, 11,
     * 12, 15, 16, 17), so a changed value must be changed in both places.
     */
    private static final int NOTIF_ORDINARY = 0;
    private static final int NOTIF_PUZZLE_PREVIEW = 1;
    private static final int NOTIF_DAILY_BONUS = 2;
    private static final int NOTIF_SPINNER = 4;
    private static final int NOTIF_WORD_HINT = 5;
    private static final int NOTIF_LETTER_HINT = 6;
    private static final int NOTIF_COUNTRY = 7;
    private static final int NOTIF_BOOSTER = 8;
    private static final int NOTIF_DAILY_QUEST = 9;
    private static final int NOTIF_STARTER = 10;
    private static final int NOTIF_DAILY_BONUS_CALENDAR = 11;
    private static final int NOTIF_GENERAL_DAILY_BONUS_CALENDAR = 12;
    /**
     * Shared across receiver instances and assigned only in createNotificationChannel, so it stays
     * null until that method has run once in this process; sendNotif and
     * checkIfNotificationChannelIsEnabled depend on it.
     */
    public static NotificationManager notificationManager;
    /**
     * Tracking label, either "text" or "image", sent with the counters and click bundle. Being
     * static, it is overwritten by getNotif, commonNotif, imageNotif and sendNotif, so its value
     * at any point reflects the most recent of those calls.
     */
    public static String textOrImage = "image";
    /**
     * Day label for tracking: "C" plus the consecutive-login count, or "L" plus the days lapsed,
     * set in handleDailyNotif.
     */
    public static String trackDayValue = "";
    /**
     * Test-mode overrides: -1 means unset, and onReceive switches on test mode whenever testDays
     * is not -1.
     */
    public static int consDays = -1;
    public static int testDays = -1;
    /**
     * Replaces the computed consecutive-player flag while in test mode; testingNotif does not set
     * it, so it keeps its last assigned value.
     */
    public static boolean testCurPlayer;
    public static boolean inTestMode = false;
    /**
     * Extras of the most recently posted notification, kept so other code can read what was last
     * sent.
     */
    public static Bundle lastNotifBundle;
    /**
     * Type chosen by the event handlers, including the 50-second timer task in handleEventNotif.
     */
    public static int notifType;
    public static boolean isLapserNotif;
    /**
     * Three parallel arrays ordered from the power closest to unlocking (slot 0) to the farthest,
     * filled by putValuesInArrays when onReceive handles a new-user alarm of type 17.
     */
    public static int[] unlockValues = new int[3];
    public static String[] notifNames = new String[3];
    public static boolean isPowerUnlock[] = new boolean[3];
    /**
     * Set from outside through setAppLive and setAppPaused; onReceive only does work when the app
     * is not live or is paused, and exitApp only ends the process while appLive is false.
     */
    private static boolean appLive;
    private static boolean appPaused;
    private static final int NOTIF_SPELLING_BEE = 21;
    /**
     * Delay in milliseconds (60 seconds) before exitApp re-checks appLive and ends the process.
     */
    private static final int APP_STOP_INTERVAL = 60000;
    private static final int NOTIF_VIP = 22;
    private static final int NOTIF_EVENT_PODIUM = 13;
    private static final int NOTIF_EVENT_CLOSE_PODIUM = 14;
    private static final int NOTIF_EVENT_OVERTAKE = 15;
    private static final int NOTIF_EVENT_CONTINUE = 16;
    private static final int NOTIF_EVENT_CAN_OVERTAKE = 17;
    private static final int NOTIF_EVENT_ENDING = 18;
    private static final int NOTIF_EVENT_OVER = 19;
    private static final int NOTIF_EVENT_EXPIRE = 20;
    /**
     * Per-instance handles to the game-state singletons, assigned in onReceive or testingNotif;
     * every handler uses them, so the handlers must not run before that setup.
     */
    private Game game = null;
    private User user = null;
    private Quests quests = null;
    private Flags flags = null;
    private NotifsLog notifsLog = null;
    private Track track = null;
    private Context context = null;
    /**
     * Set at the start of onReceive; logCrashlyticsException forwards exceptions only while this
     * is true, so failures before it is set are not reported.
     */
    private boolean isCrashlyticsInitSuccessful = false;
    /**
     * Day of the year of the last login, read in onReceive and reused by handleDailyNotif. In a
     * receiver built by testingNotif it stays 0, which handleDailyNotif treats as consecutive.
     */
    private int lastLogin = 0;
    private Experiment experiment = null;

    /**
     * Reports whether the app may draw overlays. Below Lollipop the answer is always true, on
     * Lollipop up to but not including M it is always false, and from M on it asks
     * Settings.canDrawOverlays, falling back to the reflective AppOps check when that method is
     * missing at run time.
     */
    public static boolean canDrawOverlayViews(Context mContext) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                return Settings.canDrawOverlays(mContext);
            } catch (NoSuchMethodError e) {
                return canDrawOverlaysUsingReflection(mContext);
            }
        } else {
            return false;
        }
    }

    /**
     * Calls AppOpsManager.checkOp(int, int, String) by reflection with op code 24, the calling uid
     * and the package name, and returns true only when the mode is MODE_ALLOWED. Any reflection or
     * invocation failure is swallowed, and the method returns false.
     */
    public static boolean canDrawOverlaysUsingReflection(Context context) {
        try {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Class clazz = AppOpsManager.class;
            Method dispatchMethod = clazz.getMethod("checkOp", new Class[]{Integer.TYPE, Integer.TYPE, String.class});
            int mode = (int) dispatchMethod.invoke(manager, new Object[]{24, Binder.getCallingUid(), context.getApplicationContext().getPackageName()});

            return (AppOpsManager.MODE_ALLOWED == mode);

        } catch (Exception e) {
            // ignore
        }
        return false;
    }

    public static String getTrackDayValue() {
        return trackDayValue;
    }

    public static void setTrackDayValue(String trackDay) {
        trackDayValue = trackDay;
    }

    /**
     * Runs the daily-notification path on demand with injected values. It builds a fresh receiver
     * on the Cocos activity context, turns test mode on with the given day counts, sets up
     * channels and singletons, and then calls handleDailyNotif directly, skipping every gate in
     * onReceive. In test mode handleDailyNotif ignores quiet hours and replaces daysLapsed,
     * consLogins and isConsecutive with the static test values.
     */
    public static void testingNotif(int testNotifType, String notifPowerupType, String notifPowerUnlock, int testD, int consD) {
        Log.i("Solitaire", "handling Daily Notification: testing");

        AlarmReceiver receiver = new AlarmReceiver();
        receiver.context = Cocos2dxActivity.getContext();
        inTestMode = true;

        testDays = testD;
        consDays = consD;

        // Channels must be created before sending, because that call is what assigns the static
        // notificationManager that sendNotif uses.
        receiver.createNotificationChannel();

        try {
            User.setContext(receiver.context);
            Game.setContext(receiver.context);
            Quests.setContext(receiver.context);
            Flags.setContext(receiver.context);
            Track.setContext(receiver.context);
            Util.setContext(receiver.context);
            Friends.setContext(receiver.context);
            NotifsLog.setContext(receiver.context);
            Experiment.setContext(receiver.context);
            MixpanelEvents.setContext(receiver.context);
            PSUtil.setContext(receiver.context);

            receiver.game = Game.get();
            receiver.flags = Flags.get();
            receiver.track = Track.get();
            receiver.notifsLog = NotifsLog.get();
            receiver.quests = Quests.get();
            receiver.user = User.get();
            Friends.get();

            Analytics.init(receiver.context);
            receiver.experiment = Experiment.get();

        } catch (Exception e) {
            Log.i("Solitaire", "Exception when attempting to init in alarm");
            Track.trackCounterNative("local", "error", "", "alarm_init", "", "", "", "1", "");
        }
        receiver.handleDailyNotif(testNotifType, notifPowerupType, notifPowerUnlock);
    }

    /**
     * Fills slot i of the three parallel arrays at once so the unlock count, notification name and
     * unlocked flag for one power stay aligned; i must be 0, 1 or 2.
     */
    public static void putValuesInArrays(int i, int unlockValue, String notifName, boolean isPowerUnlocked) {
        unlockValues[i] = unlockValue;
        notifNames[i] = notifName;
        isPowerUnlock[i] = isPowerUnlocked;
    }

    public static void setAppLive(boolean isAppLive) {
        appLive = isAppLive;
    }

    public static void setAppPaused(boolean isAppPaused) {
        appPaused = isAppPaused;
    }

    /**
     * Marks whether the posted notification belongs to an event, meaning one of the eight codes 13
     * to 20. Every call writes either true or false under the "eventNotif" key, so a later
     * non-event notification clears a flag set by an event one.
     */
    public static void setNotifTriggered(int notifType, Context context) {
        boolean isEventNotif = false;
        final int[] NOTIF_EVENT_TYPES = {NOTIF_EVENT_CAN_OVERTAKE, NOTIF_EVENT_CLOSE_PODIUM, NOTIF_EVENT_OVERTAKE, NOTIF_EVENT_PODIUM,
                NOTIF_EVENT_CONTINUE, NOTIF_EVENT_ENDING, NOTIF_EVENT_EXPIRE, NOTIF_EVENT_OVER};
        for (int eventType : NOTIF_EVENT_TYPES) {
            if (notifType == eventType) {
                isEventNotif = true;
                break;
            }
        }
        if (isEventNotif)
            Util.setNotifTriggeredOrClicked("notification", true, "eventNotif", context);
        else
            Util.setNotifTriggeredOrClicked("notification", false, "eventNotif", context);
    }

    /**
     * Forwards to the crash reporter only once onReceive has set the init flag; earlier exceptions
     * are dropped here.
     */
    private void logCrashlyticsException(Exception e) {
        if (isCrashlyticsInitSuccessful) {
            Analytics.logException(e);
        }
    }

    /**
     * On Android O and later, returns false and counts CHANNEL_BLOCKED when the user has set the
     * named channel to IMPORTANCE_NONE; below O it always returns true. It needs
     * notificationManager assigned and the channel already created.
     */
    private boolean checkIfNotificationChannelIsEnabled(String channelName, String notifTriggerTime, String part) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel(channelName).getImportance() == NotificationManager.IMPORTANCE_NONE) {
                Track.trackCounterNative("local", Constants.CHANNEL_BLOCKED, notifTriggerTime, part, notificationManager.getNotificationChannel(channelName).getName() + "", "", "", "1", "");
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps the "calander_sent" flag in calanderPrefs scoped to today. The flag is cleared when
     * the stored date is not today, and forced to true when the calendar notification should show,
     * the next claim time has not arrived and the next reward day is past 1. Today's date is then
     * written back with the result, so the first run with the default "01/01/2000" starts the day
     * at false.
     */
    private void checkDailyBonusClaimedOrSent() {
        SharedPreferences settings = context.getSharedPreferences("calanderPrefs", Context.MODE_PRIVATE);

        boolean calTimerSet = settings.getBoolean("calander_sent", false);
        String dateLimitSet = settings.getString("date_sent", "01/01/2000");
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        String formattedDate = df.format(c.getTime());

        if (null != dateLimitSet && !dateLimitSet.equals(formattedDate))
            calTimerSet = false;

        long curTime = Util.getCurrentTimestamp();
        // A negative curTime minus getNextdailyClaimTime means the next claim is still in the
        // future, so the bonus counts as already handled for today.
        if ((game.shouldShowDailyBonusCalendarNotif() && (curTime - game.getNextdailyClaimTime() < 0) && game.getNextDailyRewardDay() > 1))
            calTimerSet = true;

        settings.edit()
                .putString("date_sent", formattedDate)
                .putBoolean("calander_sent", calTimerSet)
                .apply();
    }

    /**
     * Registers six channels, all at IMPORTANCE_HIGH, on Android O and later. Creating a channel
     * whose id already exists does not reset a user's importance choice, so this can run on every
     * alarm. The manager is fetched on every version because later code uses it below O as well.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            List<NotificationChannel> channels = new ArrayList<>();
            channels.add(new NotificationChannel(Constants.NOTIFICATION_CHANNEL_1, Constants.NOTIFICATION_CHANNEL_1_NAME, NotificationManager.IMPORTANCE_HIGH));
            channels.add(new NotificationChannel(Constants.NOTIFICATION_CHANNEL_2, Constants.NOTIFICATION_CHANNEL_2_NAME, NotificationManager.IMPORTANCE_HIGH));
            channels.add(new NotificationChannel(Constants.NOTIFICATION_CHANNEL_3, Constants.NOTIFICATION_CHANNEL_3_NAME, NotificationManager.IMPORTANCE_HIGH));
            channels.add(new NotificationChannel(Constants.NOTIFICATION_CHANNEL_4, Constants.NOTIFICATION_CHANNEL_4_NAME, NotificationManager.IMPORTANCE_HIGH));
            channels.add(new NotificationChannel(Constants.NOTIFICATION_CHANNEL_5, Constants.NOTIFICATION_CHANNEL_5_NAME, NotificationManager.IMPORTANCE_HIGH));
            channels.add(new NotificationChannel(Constants.NOTIFICATION_CHANNEL_6, Constants.NOTIFICATION_CHANNEL_6_NAME, NotificationManager.IMPORTANCE_HIGH));

            notificationManager.createNotificationChannels(channels);
        }
    }

    /**
     * Text notification path used by sendNotif. The body shown is secondContent, which
     * handleDailyNotif passes as the same string as notifText; the label is set to "text" before
     * delegating to commonNotif.
     */
    private Notification getNotif(PendingIntent notifyIntent, String gameName, String notifText, String secondContent, int notifType, int nextPossibleOpening) {
        textOrImage = "text";
        return commonNotif(notifyIntent, gameName, secondContent, notifType);
    }

    /**
     * Builds a text notification with the launcher bitmap as large icon, BigTextStyle so the full
     * text shows when expanded, auto-cancel on tap and the current time as its timestamp. On O and
     * later the channel set in the builder is replaced by type: booster and starter go to channel
     * 5, the eight event codes 13 to 20 to channel 4, and all others to channel 1.
     */
    private Notification commonNotif(PendingIntent notifyIntent, String gameName, String notifText, int notifType) {

        Resources res = context.getResources();
        Bitmap largeIcon = BitmapFactory.decodeResource(res, R.drawable.ic_launcher);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Constants.NOTIFICATION_CHANNEL_1);
        builder.setContentTitle(gameName)
                .setContentText(notifText)
                .setContentIntent(notifyIntent)
                .setLargeIcon(largeIcon);

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(notifText);
        builder.setStyle(bigStyle);

        builder.setSmallIcon(R.mipmap.icon_notif)
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(context, R.color.icon_notif_color))
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notifType == NOTIF_BOOSTER || notifType == NOTIF_STARTER)
                builder.setChannelId(Constants.NOTIFICATION_CHANNEL_5);
            else if (notifType == NOTIF_EVENT_PODIUM || notifType == NOTIF_EVENT_CLOSE_PODIUM ||
                    notifType == NOTIF_EVENT_OVERTAKE || notifType == NOTIF_EVENT_CONTINUE ||
                    notifType == NOTIF_EVENT_CAN_OVERTAKE || notifType == NOTIF_EVENT_ENDING ||
                    notifType == NOTIF_EVENT_OVER || notifType == NOTIF_EVENT_EXPIRE)
                builder.setChannelId(Constants.NOTIFICATION_CHANNEL_4);
            else
                builder.setChannelId(Constants.NOTIFICATION_CHANNEL_1);
        }
        Notification notif = builder.build();
        // The label is left as "text" after building, whatever sendNotif had set before.
        textOrImage = "text";
        return notif;
    }

    /**
     * True only when at least three notifications were counted and the stored date is today. A
     * count left over from an earlier day never blocks, so the cap of three resets at the first
     * check of each new day.
     */
    private boolean isDailyNotifLimitReached() {
        SharedPreferences settings = this.context.getSharedPreferences("notifsLimitPrefs", Context.MODE_PRIVATE);
        int times_sent = settings.getInt("times_sent", -1);
        String dateLimitSet = settings.getString("date_sent", "01/01/2000");
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        String formattedDate = df.format(c.getTime());

        if (times_sent >= 3) {
            return (null != dateLimitSet && dateLimitSet.equals(formattedDate));
        }
        return false;
    }

    /**
     * Pairs with isDailyNotifLimitReached on the same prefs file. The count restarts at 0 whenever
     * the stored date is not today and then goes up by one, so the first send of a day stores 1.
     * For example, two sends already today become 3, after which the limit check returns true for
     * the rest of the day.
     */
    private void incDailyNotifSent() {
        SharedPreferences settings = this.context.getSharedPreferences("notifsLimitPrefs", Context.MODE_PRIVATE);
        int times_sent = settings.getInt("times_sent", -1);

        String dateLimitSet = settings.getString("date_sent", "01/01/2000");
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        String formattedDate = df.format(c.getTime());

        if (null != dateLimitSet && !dateLimitSet.equals(formattedDate))
            times_sent = 0;

        times_sent = times_sent + 1;

        settings.edit()
                .putString("date_sent", formattedDate)
                .putInt("times_sent", times_sent)
                .apply();
    }

    /**
     * Checks whether an event-over notification applies: it returns and counts "not_sent" when the
     * event cannot load or the user has no leaderboard place, and otherwise sets the static
     * notifType to NOTIF_EVENT_OVER and marks it as not a lapser notification.
     */
    public void handleEventEndNotif(int alarmNo, String s) {
        Log.i("Solitaire", "Handling Event End Notification");
        if (!Event.load()) {
            Track.trackCounterNative("local", "not_sent", "", "event_end", "event_others", textOrImage, "", "1", "");
            return;
        }
        if (!Event.isUserPutInLeaderboard()) {
            Track.trackCounterNative("local", "not_sent", "", "event_end", "event_others", textOrImage, "", "1", "");
            return;
        }
        String gameName = context.getResources().getString(R.string.game_name);
        String notifText = context.getResources().getString(R.string.event_notif_end);

        notifType = NOTIF_EVENT_OVER;
        isLapserNotif = false;
    }

    /**
     * Same checks as handleEventEndNotif, except that an already claimed event reward is what
     * stops it; when it passes, the static notifType becomes NOTIF_EVENT_EXPIRE.
     */
    public void handleEventExpireNotif(int alarmNo, String s) {
        Log.i("Solitaire", "Handling Event Expire Notification");
        if (!Event.load()) {
            Track.trackCounterNative("local", "not_sent", "", "event_expire", "event_others", textOrImage, "", "1", "");
            return;
        }
        if (Event.isEventRewardClaimed()) {
            Track.trackCounterNative("local", "not_sent", "", "event_expire", "event_others", textOrImage, "", "1", "");
            return;
        }
        String gameName = context.getResources().getString(R.string.game_name);
        String notifText = context.getResources().getString(R.string.event_notif_expire);

        notifType = NOTIF_EVENT_EXPIRE;
        isLapserNotif = false;
    }

    /**
     * Decides on a rank-based event notification. It first brings the calendar flag up to date,
     * then stops at two event notifications per day and at less than three hours since the last
     * one; alarm 7 is exempt from the three-hour rule. The leaderboard refresh starts at once, and
     * the ranks are read on a Timer thread 50 seconds later.
     */
    public void handleEventNotif(int alarmNo, String s) {
        Log.d("Solitaire", "Event Notification: event alarm received");
        checkDailyBonusClaimedOrSent();
        SharedPreferences settings = context.getSharedPreferences("eventPrefs", Context.MODE_PRIVATE);

        int timesSent = settings.getInt("times_sent", -1);
        String dateLimitSet = settings.getString("date_sent", "01/01/2000");
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        String formattedDate = df.format(c.getTime());
        long eventLastNotif = flags.getLastEventNotif();
        long curTime = Util.getCurrentTimestamp();

        // The cap needs both a count of two or more and a stored date of today, so a count from an
        // earlier day does not block.
        if (timesSent >= 2 && (null != dateLimitSet && dateLimitSet.equals(formattedDate))) {
            Track.trackCounterNative("local", "not_sent", "", "", "event_notif_cap", textOrImage, "", "1", "");
            return;
        }

        // 10800 is three hours on the seconds-based timestamps used here. Alarm 7, the ending-soon
        // alarm, bypasses the spacing so it can still go out near the close.
        if ((curTime - eventLastNotif) < 10800 && alarmNo != 7) {
            Track.trackCounterNative("local", "not_sent", "", "", "event_time_cap", textOrImage, "", "1", "");
            return;
        }

        // The refresh runs in the background, so the ranks are read only in the delayed task;
        // reading them straight away could return the old standings.
        Event.refreshLeaderboard();

        Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                int userRank = Event.getUserRank();
                int nearUserRank = Event.getUserNewRank();

                // A rank of 0 means the user has no place yet, so nothing is chosen.
                if (userRank == 0) {
                    Track.trackCounterNative("local", "not_sent", "", "", "event_others", textOrImage, "", "1", "");
                    return;
                }

                Log.d("Solitaire", "Event Notification: the new data on refresh in background is: " + userRank + " " + nearUserRank);

                String gameName = context.getResources().getString(R.string.game_name);
                String notifText;
                // Checked in this order, and the first match wins: alarm 7, then user rank 5 or
                // better, then near rank 5 or better, then user rank above near rank, then rank
                // above 10, else can-overtake. For example, rank 8 with near rank 7 is an
                // overtake, rank 12 with near rank 15 is continue, and rank 9 with near rank 11 is
                // can-overtake.
                if (alarmNo == 7) {
                    notifType = NOTIF_EVENT_ENDING;
                    notifText = context.getResources().getString(R.string.event_ending_soon);
                } else if (userRank <= 5) {
                    notifType = NOTIF_EVENT_PODIUM;
                    notifText = context.getResources().getString(R.string.event_notif_podium);
                } else if (nearUserRank <= 5) {
                    notifType = NOTIF_EVENT_CLOSE_PODIUM;
                    notifText = context.getResources().getString(R.string.event_notif_near_podium);
                } else if (userRank > nearUserRank) {
                    notifType = NOTIF_EVENT_OVERTAKE;
                    notifText = context.getResources().getString(R.string.event_notif_overtake);
                } else if (userRank > 10) {
                    notifType = NOTIF_EVENT_CONTINUE;
                    notifText = context.getResources().getString(R.string.event_notif_continue);
                } else {
                    notifType = NOTIF_EVENT_CAN_OVERTAKE;
                    notifText = context.getResources().getString(R.string.event_notif_can_overtake);
                }
                isLapserNotif = false;
            }
        }, 50000);
    }

    /**
     * Chooses the text for the daily-type alarms 2, 11, 12, 15, 16 and 17 and hands off to
     * sendNotif. It uses lastLogin as left by onReceive to label the player consecutive ("C") or
     * lapsed ("L"), drops the alarm between 23:00 and 07:00 unless in test mode, and then picks a
     * string resource by trigger, further varied for lapsed players by daysLapsed parity and
     * remainder mod 4.
     */
    public void handleDailyNotif(int notifTrigger, String notifPowerUpType, String notifPowerUnlock) {
        String notifName = notifPowerUnlock;

        Log.i("Solitaire", "handling Daily Notification: " + notifTrigger);

        int consLogins = game.getConsecutiveLogins();
        game.getPersistentNotifsVariant();

        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        Calendar c = Calendar.getInstance();
        df.format(c.getTime());
        int today = Util.getDayOfYear();

        long dailyLastNotif = flags.getLastDailyNotif();
        long senderLastNotif = flags.getLastSenderNotif();
        Util.getCurrentTimestamp();

        Log.i("Solitaire", "handling Daily Notification: here t" + notifTrigger);

        canDrawOverlayViews(context);

        // Days missed between the last login and yesterday; a negative result means the last login
        // fell in the previous year, so 365 is added. For example, today 3 and lastLogin 364 give
        // 3 - 364 - 1 = -362, then 3.
        int daysLapsed = today - lastLogin - 1;
        if (daysLapsed < 0)
            daysLapsed += 365;

        // Consecutive means never logged, logged today, logged yesterday, or yesterday across a
        // year boundary. For example, today 1 and lastLogin 365 give daysLapsed 0, which the
        // daysLapsed == 0 term catches.
        boolean isConsecutive = lastLogin == 0 || lastLogin == today || lastLogin == today - 1 || daysLapsed == 0 ? true : false;
        // A login exactly yesterday extends the streak to include today; the year-wrap case above
        // does not add one here.
        if (lastLogin == today - 1) consLogins += 1;

        Log.i("Solitaire", "handling Daily Notification: here y" + notifTrigger);

        // Test values replace the computed ones, so testingNotif and test alarms can force any C
        // or L label.
        if (AlarmReceiver.inTestMode) {
            daysLapsed = AlarmReceiver.testDays;
            consLogins = AlarmReceiver.consDays;
            isConsecutive = AlarmReceiver.testCurPlayer;
        }

        if (isConsecutive) {
            // For example, five consecutive logins give "C5" and three missed days give "L3"; the
            // label goes to analytics, tracking and the click bundle.
            trackDayValue = "C" + consLogins;
        } else {
            trackDayValue = "L" + daysLapsed;
        }

        Analytics.alarmEventFor(trackDayValue, "" + notifTrigger);

        // Hours 23 to 6 count as too early or too late; the skip is tracked with the last daily
        // and sender timestamps for diagnosis.
        if (!AlarmReceiver.inTestMode)
            if (c.get(Calendar.HOUR_OF_DAY) >= 23 || c.get(Calendar.HOUR_OF_DAY) < 7) {
                Track.trackCounterNative("local", "not_sent", trackDayValue, "early_or_late", "" + notifTrigger, "" + dailyLastNotif, "" + senderLastNotif, "0", "");
                Analytics.notifNotSentEventFor(trackDayValue, "" + notifTrigger, "early_or_late");
                return;
            }

        Log.i("Solitaire", "handling Daily Notification: here w " + notifTrigger);
        String gameName = context.getResources().getString(R.string.game_name);
        context.getResources().getString(R.string.daily_bonus);
        context.getResources().getString(R.string.daily_bonus_full);
        int nextDailyRewardDay = game.getNextDailyRewardDay();

        int notifTextId;

        Log.i("Solitaire", "this is power up notif trigger q");

        // For new-user alarms (17), the name chosen in onReceive selects the text, and any name
        // not listed falls back to the morning text. Every other trigger is logged under
        // "daily_notif" with the morning text as a starting point.
        if (notifTrigger == 17) {
            switch (notifPowerUnlock) {
                case "shuffle_unlock":
                    notifTextId = R.string.shuffle_unlock_text;
                    break;
                case "dc_unlock":
                    notifTextId = R.string.dc_unlock_text;
                    break;
                case "tut_unfinished":
                    notifTextId = R.string.tut_unfinished_text;
                    break;
                case "new_user":
                    notifTextId = R.string.new_user_text;
                    break;
                case "tut_skipped":
                    notifTextId = R.string.tut_skipped_text;
                    break;
                // This label must match exactly the string onReceive stores for the magic power,
                // including its trailing character, or the default morning text is used.
                case "magic_unlock\ufe0f":
                    notifTextId = R.string.magic_unlock_text;
                    break;
                default:
                    notifTextId = R.string.daily_notif_morning_text;
                    break;
            }
        } else {
            notifName = "daily_notif";
            notifTextId = R.string.daily_notif_morning_text;
        }

        // Power-up alarms (12) choose text by the power-up type from the alarm JSON, and an
        // unknown type gets the all-power-ups text. compareTo needs a non-null string; onReceive
        // passes "" when the field is absent.
        if (notifTrigger == 12) {
            if (notifPowerUpType.compareTo("both_powerups") == 0) {
                notifTextId = R.string.all_power_up_notif;
            } else if (notifPowerUpType.compareTo("magic_powerup") == 0) {
                notifTextId = R.string.magic_power_up_notif;
            } else if (notifPowerUpType.compareTo("super_powerup") == 0) {
                notifTextId = R.string.super_power_up_notif;
            } else {
                notifTextId = R.string.all_power_up_notif;
            }
        }

        // These assignments run after the 17 and 12 blocks, so for 15, 16, 2 and 11 they set the
        // text for consecutive players, and the lapser branch below may replace it.
        if (notifTrigger == 15) {
            notifTextId = R.string.mystery_reward_notif_text;
        } else if (notifTrigger == 16) {
            notifTextId = R.string.daily_notif_morning_text;
        } else if (notifTrigger == NOTIF_DAILY_BONUS) {
            notifTextId = R.string.daily_notif_evening_text;
        } else if (notifTrigger == NOTIF_DAILY_BONUS_CALENDAR) {
            notifTextId = R.string.daily_challenge_notif;
        }

        String notifText;
        int codeToTrack;

        Log.i("Solitaire", "handling Daily Notification: here e " + notifTrigger);

        // Consecutive players keep the text chosen above, and codeToTrack of -1 adds no extra code
        // to tracking.
        if (isConsecutive) {
            notifText = context.getResources().getString(notifTextId);
            isLapserNotif = false;
            codeToTrack = -1;
        }
        //lapser notifs
        else {
            // Only reachable when test mode supplied a negative lapse; the label is rebuilt so
            // tracking matches the corrected count.
            if (daysLapsed < 0) {
                daysLapsed += 365;
                trackDayValue = "L" + daysLapsed;
            }

            // Even lapses switch the calendar (11) and morning (16) alarms to their second
            // variants. Odd lapses split on the remainder mod 4: 1 gives calendar text 1 and the
            // first mystery text, and 3 gives calendar text 3 and the second mystery text. Every
            // odd lapse uses the second evening text for alarm 2. For example, daysLapsed 5 leaves
            // remainder 1, and 7 leaves remainder 3.
            if (daysLapsed % 2 == 0) {
                //even days
                if (notifTrigger == NOTIF_DAILY_BONUS_CALENDAR) {
                    notifTextId = R.string.daily_challenge_notif_text_2;
                }

                if (notifTrigger == 16) {
                    notifTextId = R.string.daily_notif_morning_text_2;
                }
            } else {
                int odd = daysLapsed % 4;
                if (odd == 1) {
                    if (notifTrigger == NOTIF_DAILY_BONUS_CALENDAR) {
                        notifTextId = R.string.daily_challenge_notif_text_1;
                    }
                    if (notifTrigger == 15) {
                        notifTextId = R.string.mystery_reward_notif_text;
                    }
                } else if (odd == 3) {
                    if (notifTrigger == NOTIF_DAILY_BONUS_CALENDAR) {
                        notifTextId = R.string.daily_challenge_notif_text_3;
                    }
                    if (notifTrigger == 15) {
                        notifTextId = R.string.mystery_reward_notif_text_2;
                    }
                }

                if (notifTrigger == NOTIF_DAILY_BONUS) {
                    notifTextId = R.string.daily_notif_evening_text_2;
                }
            }

            Log.i("Solitaire", "Lapsed Days:" + daysLapsed);
            notifText = context.getResources().getString(notifTextId);
            // The lapser flag and codeToTrack of 0 mark this path; codeToTrack only turns into a
            // tracked code when it is positive, which sendNotif sets for calendar alarms.
            isLapserNotif = true;
            codeToTrack = 0;
        }

        int buildVersion = Build.VERSION.SDK_INT;

        Log.i("Solitaire", "handling Daily Notification: here r " + notifTrigger);

        // The trigger is passed as alarmNo, with 0 (NOTIF_ORDINARY) as notifTrigger and false as
        // isLapser. Inside sendNotif, the notification name, channel check and image art follow
        // alarmNo, while the checks written against notifTrigger (daily set, calendar, spelling
        // bee, text label, event type) see 0.
        sendNotif(trackDayValue, notifName, notifTrigger, gameName, notifTextId, notifText, notifText, 0, false, nextDailyRewardDay, codeToTrack);
    }

    public void handleDailyQuestNotif(int notifTrigger, String notifPowerUpType, boolean isLife) {

    }

    public void handleEarlyEveningNotification(int notifTrigger, String notifPowerUpType, boolean isLife, int beginerNotifUnlock) {

    }

    public void handleLateEveningNotification(int notifTrigger, String notifPowerUpType, boolean isLife, int beginerNotifUnlock) {

    }

    /**
     * Ends the process after APP_STOP_INTERVAL when the app is not live. appLive is read again
     * when the timer fires, so if the app becomes live during the delay the exit does not happen.
     */
    private void exitApp() {
        Log.i("Solitaire", "exit application :: appLive: " + appLive);
        if (!appLive) {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (!appLive) /* killing the application after APP_STOP_INTERVAL ms background delay */ {
                            System.exit(0);
                        }
                    } catch (Exception e) {
                        logCrashlyticsException(e);
                    }
                }
            }, APP_STOP_INTERVAL);
        }
    }

    /**
     * Final gate and poster. It refreshes today's calendar flag, then works only in test mode or
     * when the app is not live or is paused. The checks run in this order: the three-per-day limit
     * (ending types are exempt), spelling bee once per day, suppression while an event runs, and
     * event notifications waiting for the calendar one. It then builds the click intent and
     * bundle, maps alarmNo to a name and channel, checks that notifications and the channel are
     * enabled, picks a text or image layout from experiments, posts, and records counts, logs,
     * timestamps and tracking. It returns true only when a notification was posted.
     */
    private boolean sendNotif(String curDate, String notifName, int alarmNo, String gameName, int notifTextId, String notifText, String secondContent, int notifTrigger, boolean isLapser, int nextDailyRewardDay, int codeToTrack) {

        Log.i("Sqflite", "handling Daily Notification: here o " + alarmNo);

        Log.d("Solitaire", "this is notif trigger 3 " + curDate + " " + notifName + " " + notifText);

        SharedPreferences calanderPrefs = context.getSharedPreferences("calanderPrefs", Context.MODE_PRIVATE);
        boolean calTimerSet = calanderPrefs.getBoolean("calander_sent", false);
        String calTimeStamp = calanderPrefs.getString("date_sent", "01/01/2000");

        SharedPreferences spellingBeePrefs = context.getSharedPreferences("spellingBeePrefs", Context.MODE_PRIVATE);
        int sbTimerExpire = spellingBeePrefs.getInt("notif_sent", 0);
        String sbTimeStamp = spellingBeePrefs.getString("date_sent", "01/01/2000");

        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        String formattedDate = df.format(c.getTime());

        // Clears a flag left from an earlier day and stores today's date before any return below,
        // so later checks in this run see a flag that belongs to today.
        if (null != calTimeStamp && !calTimeStamp.equals(formattedDate))
            calTimerSet = false;

        calanderPrefs
                .edit()
                .putString("date_sent", formattedDate)
                .putBoolean("calander_sent", calTimerSet)
                .apply();

        Log.i("Sqflite", "handling Daily Notification: here p " + alarmNo);

        if (AlarmReceiver.inTestMode || !appLive || appPaused) {
            Log.i("Sqflite", "handling Daily Notification: here a " + alarmNo + " " + notifTrigger);
            // Types 2 and 4 count as daily notifications for the event-running and calendar-flag
            // rules below.
            final int[] NOTIF_DAILY_NOTIF_TYPES = {2, 4};
            boolean isDailyNotif = false;

            for (int dailyNotifType : NOTIF_DAILY_NOTIF_TYPES) {
                if (notifTrigger == dailyNotifType) {
                    isDailyNotif = true;
                    break;
                }
            }

            Log.i("Sqflite", "handling Daily Notification: here b " + alarmNo);

            boolean isCalendarNotif = (notifTrigger == NOTIF_DAILY_BONUS_CALENDAR);
            // Expire and over notifications may still go out after the daily limit is reached, so
            // an event's closing message is not lost to the cap.
            boolean isEndingNotif = (notifTrigger == NOTIF_EVENT_EXPIRE || notifTrigger == NOTIF_EVENT_OVER);

            if (!AlarmReceiver.inTestMode && isDailyNotifLimitReached() && !isEndingNotif) {
                Track.trackCounterNative("local", "not_sent", curDate, notifName, "limit_reached", textOrImage, "", "1", "");
                return false;
            }

            int sbNextTimer = sbTimerExpire;
            // Spelling bee goes out at most once per date. Its rotating counter steps 0, 1, 2, 3,
            // 0 through (x + 1) % 4 and is saved only after a successful post.
            if (notifTrigger == NOTIF_SPELLING_BEE) {
                if (null != sbTimeStamp && (sbTimeStamp.equals(formattedDate))) {
                    return false;
                } else {
                    sbNextTimer = (sbTimerExpire + 1) % 4;
                }

            }
            Log.i("Sqflite", "handling Daily Notification: here c " + alarmNo);

            boolean isEventNotif = false;
            // An event counts as running when it loads, the user is on its leaderboard and its end
            // time (seconds multiplied by 1000 to compare with the millisecond clock) is non-zero
            // and still ahead.
            if (Event.load() && Event.isUserPutInLeaderboard()) {
                long eventEndTime = Event.getEventEndTimestamp() * 1000L;
                if (eventEndTime != 0 && Util.getCurrentTimestampMs() < eventEndTime) {
                    final int[] NOTIF_EVENT_TYPES = {NOTIF_EVENT_CAN_OVERTAKE, NOTIF_EVENT_CLOSE_PODIUM, NOTIF_EVENT_OVERTAKE,
                            NOTIF_EVENT_PODIUM, NOTIF_EVENT_CONTINUE, NOTIF_EVENT_ENDING};
                    for (int eventType : NOTIF_EVENT_TYPES) {
                        if (notifTrigger == eventType) {
                            isEventNotif = true;
                            break;
                        }
                    }

                    // The calendar is treated as active when the calendar variant is 0 or the next
                    // reward day is 1.
                    boolean paiedCalendarActive = false;
                    if (game.getDBCVariant() == 0 || (game.getNextDailyRewardDay() == 1))
                        paiedCalendarActive = true;

                    // While an event runs, only ending, event and calendar types pass, plus daily
                    // types when the calendar is active and today's calendar notification has not
                    // yet gone out. For example, type 2 with variant 0 and the flag false passes,
                    // while the same type with the flag already true is dropped as "event_on".
                    if (!isEndingNotif && !isEventNotif && !(isDailyNotif && paiedCalendarActive && !calTimerSet) && !isCalendarNotif) {
                        Track.trackCounterNative("local", "not_sent", curDate, notifName, "event_on", textOrImage, "", "1", "");
                        Log.d("Solitaire", "Event Notification:  notif limit: event running, not sending any other notifs");
                        return false;
                    } else {
                        Log.d("Solitaire", "Event Notification:  proceeding as the condition is met " + isEndingNotif + " " + isEventNotif + " " + isDailyNotif + " " + isCalendarNotif + " " + calTimerSet + " " + paiedCalendarActive);
                    }
                }
            }

            Log.i("Sqflite", "handling Daily Notification: here g " + alarmNo);

            // Event notifications are held back until today's daily or calendar notification has
            // set the flag, so that one goes out first.
            if (isEventNotif && calTimerSet == false) {
                Log.d("Solitaire", "Event Notification: cancelling event notif on waiting for dbc notif");
                Track.trackCounterNative("local", "not_sent", curDate, notifName, "event_others", textOrImage, "", "1", "");
                return false;
            }

            // A daily or calendar send sets today's flag, which releases event notifications; it
            // is saved before posting.
            if(isDailyNotif || isCalendarNotif)
                calTimerSet = true;

            calanderPrefs
                    .edit()
                    .putString("date_sent", formattedDate)
                    .putBoolean("calander_sent", calTimerSet)
                    .apply();

            // SINGLE_TOP lets the tap reach the running activity rather than stacking a new copy
            // when AppActivity is already on top.
            Intent notificationIntent = new Intent(context, AppActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            Bundle bundle = new Bundle();
            bundle.putString("from", "local");

            Log.i("Sqflite", "handling Daily Notification: here h " + alarmNo);
            textOrImage = "image";
            // The default is image; ordinary, booster and starter kit types are tracked as text. The experiment checks
            // below can switch it back to image.
            if (notifTrigger == NOTIF_ORDINARY)
                textOrImage = "text";
            if (notifTrigger == NOTIF_BOOSTER || notifTrigger == NOTIF_STARTER)
                textOrImage = "text";
            // For calendar sends the next reward day becomes the tracked code, carried as the
            // "dayType" extra.
            if (notifTrigger == NOTIF_DAILY_BONUS_CALENDAR) {
                codeToTrack = nextDailyRewardDay;
            }

            // The name gets the counter value plus one, for example a stored 2 gives the suffix
            // "3"; the stored value itself changes only after posting.
            if (notifTrigger == NOTIF_SPELLING_BEE) {
                sbTimerExpire++;
                notifName += String.valueOf(sbTimerExpire);
            }

            // Every alarm except 17 is renamed "morning" and then possibly renamed again: 2
            // becomes evening, 11 dc, 12 powerup, 15 mystery_reward, 13 personalization and 14
            // quests. The event constants here stand only for their numeric values. The channel
            // picked here is used for the enabled checks, while the posted notification's channel
            // is set by commonNotif or imageNotif.
            String channelId = Constants.NOTIFICATION_CHANNEL_1;
            if (alarmNo != 17) {
                notifName = "morning";
            }
            if (alarmNo == NOTIF_DAILY_BONUS) {
                notifName = "evening";
            } else if (alarmNo == NOTIF_DAILY_BONUS_CALENDAR) {
                channelId = Constants.NOTIFICATION_CHANNEL_2;
                notifName = "dc";
            } else if (alarmNo == NOTIF_GENERAL_DAILY_BONUS_CALENDAR) {
                channelId = Constants.NOTIFICATION_CHANNEL_3;
                notifName = "powerup";
            } else if (alarmNo == NOTIF_EVENT_OVERTAKE) {
                channelId = Constants.NOTIFICATION_CHANNEL_4;
                notifName = "mystery_reward";
            } else if (alarmNo == NOTIF_EVENT_PODIUM) {
                channelId = Constants.NOTIFICATION_CHANNEL_5;
                notifName = "personalization";
            } else if (alarmNo == NOTIF_EVENT_CLOSE_PODIUM) {
                channelId = Constants.NOTIFICATION_CHANNEL_6;
                notifName = "quests";
            }
            Log.i("Sqflite", "handling Daily Notification: here l " + alarmNo);
            // On O and later, a notification is not sent when notifications are off for the whole
            // app (GAME_BLOCKED) or the selected channel is set to IMPORTANCE_NONE
            // (CHANNEL_BLOCKED); otherwise CHANNEL_ACTIVE is counted. The channel is looked up by
            // id, so it must already exist.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (notificationManager != null) {
                    String notifTriggerTime = "";

                    if (!notificationManager.areNotificationsEnabled()) {
                        Track.trackCounterNative("local", Constants.GAME_BLOCKED, curDate, notifTriggerTime + notificationManager.getNotificationChannel(channelId).getName(), "", "text", "", "", "");
                        return false;
                    }
                    if (notificationManager.getNotificationChannel(channelId).getImportance() == NotificationManager.IMPORTANCE_NONE) {
                        Track.trackCounterNative("local", Constants.CHANNEL_BLOCKED, curDate, notifTriggerTime + notificationManager.getNotificationChannel(channelId).getName(), "", "text", "", "", "");
                        return false;
                    } else {
                        Track.trackCounterNative("local", Constants.CHANNEL_ACTIVE, curDate, notifTriggerTime + notificationManager.getNotificationChannel(channelId).getName(), "", "", "", "", "");
                    }
                }
            }

            int dailyCalendarExpVariant = 0;
            int imageNotifExpVariant = 0;

            // Any failure leaves both variants at 0: if the first parse fails the second is never
            // reached, and if only the second fails the first is reset in the catch.
            try {
                dailyCalendarExpVariant = Integer.parseInt(Experiment.getChosenVariant(Constants.EXP_DAILY_CALENDAR_NEW));
                imageNotifExpVariant = Integer.parseInt(Experiment.getChosenVariant(Constants.EXP_IMAGE_NOTIFS));
            } catch (Exception e) {
                dailyCalendarExpVariant = 0;
            }

            // A non-zero calendar variant marks calendar sends as image; a non-zero image variant
            // marks all other sends as image.
            if (alarmNo == NOTIF_DAILY_BONUS_CALENDAR && dailyCalendarExpVariant != 0)
                textOrImage = "image";

            if (alarmNo != NOTIF_DAILY_BONUS_CALENDAR && imageNotifExpVariant != 0)
                textOrImage = "image";

            String errorCodeSkipText = "";
            if (codeToTrack > 0)
                errorCodeSkipText = codeToTrack + "";
            // These extras reach AppActivity on tap and identify the notification for click
            // tracking: source, day label, name, alarm number, text or image, and the optional
            // code.
            bundle.putString("day", curDate);
            bundle.putString("notifName", notifName);
            bundle.putString("alarmNo", alarmNo + "");
            bundle.putString("textOrImage", textOrImage);
            bundle.putString("dayType", errorCodeSkipText);
            notificationIntent.putExtras(bundle);

            // The action lets the activity tell a calendar tap apart from other notification taps.
            if(alarmNo == NOTIF_DAILY_BONUS_CALENDAR){
                notificationIntent.setAction("dailyChallenge");
            }

            lastNotifBundle = bundle;
            Log.i("Sqflite", "handling Daily Notification: here f " + alarmNo);
            Log.i("Solitaire", "Click tracking - on send:" + curDate + ":" + notifName + ":" + alarmNo + ":" + textOrImage + ":" + notifTrigger + ":" + errorCodeSkipText);

            // The current timestamp is the request code, so each notification gets its own
            // PendingIntent and FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier
            // one; two sends within the same second share one.
            PendingIntent contentIntent = PendingIntent.getActivity(context, (int) Util.getCurrentTimestamp(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Util.setNotifsRecievedCount(Util.getNotifsRecievedCount() + 1);

            setNotifTriggered(notifTrigger, this.context);

            Notification notif;
            Log.i("Sqflite", "handling Daily Notification: here q " + alarmNo);
            // Calendar alarms use the weekday-themed image when their experiment is on, and other
            // alarms use the per-type image when the image experiment is on; otherwise the text
            // layout is used.
            if (alarmNo == NOTIF_DAILY_BONUS_CALENDAR) {
                if (dailyCalendarExpVariant != 0) {
                    Log.i("Sqflite", "handling Daily Notification: here c " + alarmNo);
                    notif = getDailyChallengeImageNotif(contentIntent, notifTrigger, notifTextId);
                } else {
                    notif = getNotif(contentIntent, gameName, notifText, secondContent, notifTrigger, nextDailyRewardDay);
                }
            } else {
                if (imageNotifExpVariant == 0)
                    notif = getNotif(contentIntent, gameName, notifText, secondContent, notifTrigger, nextDailyRewardDay);
                else
                    notif = getImageNotif(contentIntent, notifTrigger, notifTextId, alarmNo);
            }
            Log.i("Sqflite", "handling Daily Notification: here z " + notif);
            // The fixed id 10009 means each post replaces any earlier notification from this code
            // that is still showing.
            notificationManager.notify(10009, notif);
            // Counted only after posting, so alarms that were skipped never use up one of the
            // three daily sends.
            incDailyNotifSent();

            Log.i("Sqflite", "handling Daily Notification: here m " + notif);

            // The spelling-bee date and next counter value are stored only once a spelling-bee
            // notification was actually posted.
            if (notifTrigger == NOTIF_SPELLING_BEE) {
                spellingBeePrefs.edit()
                        .putString("date_sent", formattedDate)
                        .putInt("notif_sent", sbNextTimer)
                        .apply();
            }

            // The entry is "day-name-timestamp"; when a log already exists the entry gets a
            // leading ':' separator, and save receives only this new entry.
            String notifsLogString = NotifsLog.getNotifsLogStr();

            if (notifsLogString.length() == 0) {
                notifsLogString = curDate + "-" + notifName + "-" + Util.getCurrentTimestamp();
            } else {
                notifsLogString = ":" + curDate + "-" + notifName + "-" + Util.getCurrentTimestamp();
            }

            try {
                notifsLog.save(notifsLogString);
            } catch (Exception e) {
                e.printStackTrace();
            }

            long curTimestamp = Util.getCurrentTimestamp();

            // The daily timestamp feeds wasSentRecently's 12-hour check; handleDailyNotif always
            // passes false for isLapser, so its sends always update it.
            try {
                if (!isLapser)
                    flags.setLastDailyNotif(curTimestamp);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The event timestamp feeds the three-hour spacing in handleEventNotif; it is set only
            // when an event was running and the type was one of the six event codes.
            try {
                if(isEventNotif)
                    flags.setLastEventNotif(curTimestamp);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            flags.save("alarm");

            // Both counters carry the same day, name, label and code so sends and triggers can be
            // matched in reports.
            Track.trackCounterNative("local", "sent", curDate, notifName, "" + alarmNo, textOrImage, "" + errorCodeSkipText, "1", "");
            Track.trackCounterNative("local", "trigger_notif", curDate, notifName, "", textOrImage, "" + errorCodeSkipText, "1", "");

            Util.incrementOverallNotif("notification");

            MixpanelEvents.trackForNotifs("sent", curDate, notifName, game.getInstallTimeStamp(), user.getSyncId());
            MixpanelEvents.trackForNotifs("trigger_notif", curDate, notifName, game.getInstallTimeStamp(), user.getSyncId());

            Analytics.notifSentEventFor(curDate, "" + alarmNo, notifName, textOrImage);

            return true;
        } else {
            // The app is in the foreground and not paused, so nothing is shown and the skip is
            // counted as "app_open".
            Track.trackCounterNative("local", "not_sent", curDate, notifName, "app_open", textOrImage, "", "1", "");
            return false;
        }
    }

    /**
     * Builds an image notification with the platform builder: the collapsed view comes from
     * notifSmallPreview and the expanded view is set through the bigContentView field after
     * building. On O and later it always goes to channel 1, whatever the type.
     */
    private Notification imageNotif(PendingIntent notifyIntent, String gameName, RemoteViews customBigContentView, RemoteViews notifSmallPreview, int notifType) {
        textOrImage = "image";

        Resources res = context.getResources();
        Bitmap largeIcon = BitmapFactory.decodeResource(res, R.drawable.compass_word);

        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(gameName)
                .setContentIntent(notifyIntent)
                .setAutoCancel(true)
                .setLargeIcon(largeIcon)
                .setSmallIcon(R.mipmap.icon_notif)
                .setColor(ContextCompat.getColor(context, R.color.icon_notif_color));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            builder.setChannelId(Constants.NOTIFICATION_CHANNEL_1);

        if (notifSmallPreview != null)
            builder.setContent(notifSmallPreview);

        Notification notif = builder.build();

        if (customBigContentView != null) {
            notif.bigContentView = customBigContentView;
        }

        return notif;
    }

    /**
     * Fills the large and small image layouts for the non-calendar image notifications. Art is
     * chosen by alarmNo and then by the text id picked in handleDailyNotif; any unmatched case
     * falls back to the evening timer art. The title is the generic spelling-bee string, not the
     * game name.
     */
    private Notification getImageNotif(PendingIntent notifyIntent, int notifType, int notifTextId, int alarmNo) {

        Resources res = context.getResources();
        RemoteViews customBigContentView = new RemoteViews(context.getPackageName(), R.layout.notif_daily_challenge_large);
        RemoteViews notifSmallPreview = new RemoteViews(context.getPackageName(), R.layout.notif_daily_challenge_small);
        String gameName = res.getString(R.string.spelling_bee_generic);

        Log.i("Solitaire", "notifs: image notif trigger : " + alarmNo + " " + notifTextId);

        // New-user alarms show art for the tutorial state, new-user text or the power about to
        // unlock.
        if (alarmNo == 17) {
            switch (notifTextId) {
                case R.string.tut_skipped_text:

                    customBigContentView.setImageViewResource(R.id.spinner_info, R.drawable.notif_nu_bg_tut_skipped);
                    customBigContentView.setImageViewResource(R.id.notif_preview, R.drawable.notif_nu_icon_tut_skipped);
                    customBigContentView.setImageViewResource(R.id.notif_icon, R.drawable.notif_nu_large_tut_skipped);

                    notifSmallPreview.setImageViewResource(R.id.spinner_info, R.drawable.notif_nu_bg_small_tut_skipped);
                    notifSmallPreview.setImageViewResource(R.id.notif_preview, R.drawable.notif_nu_icon_tut_skipped);
                    notifSmallPreview.setImageViewResource(R.id.notif_preview_1, R.drawable.notif_nu_small_tut_skipped);

                    break;
                case R.string.tut_unfinished_text:

                    customBigContentView.setImageViewResource(R.id.spinner_info, R.drawable.notif_nu_bg_tut_unfinished);
                    customBigContentView.setImageViewResource(R.id.notif_preview, R.drawable.notif_nu_icon_tut_unfinished);
                    customBigContentView.setImageViewResource(R.id.notif_icon, R.drawable.notif_nu_large_tut_unfinished);

                    notifSmallPreview.setImageViewResource(R.id.spinner_info, R.drawable.notif_nu_bg_tut_unfinished);
                    notifSmallPreview.setImageViewResource(R.id.notif_preview, R.drawable.notif_nu_icon_tut_unfinished);
                    notifSmallPreview.setImageViewResource(R.id.notif_preview_1, R.drawable.notif_nu_small_tut_unfinished);

                    break;

                case R.string.new_user_text:

                    customBigContentView.setImageViewResource(R.id.spinner_info, R.drawable.notif_nu_bg_new_user);
                    customBigContentView.setImageViewResource(R.id.notif_preview, R.drawable.notif_nu_icon_new_user);
                    customBigContentView.setImageViewResource(R.id.notif_icon, R.drawable.notif_nu_large_new_user);

                    notifSmallPreview.setImageViewResource(R.id.spinner_info, R.drawable.notif_nu_bg_new_user);
                    notifSmallPreview.setImageViewResource(R.id.notif_preview, R.drawable.notif_nu_icon_new_user);
                    notifSmallPreview.setImageViewResource(R.id.notif_preview_1, R.drawable.notif_nu_small_new_user);

                    break;
                case R.string.magic_unlock_text:

                    customBigContentView.setImageViewResource(R.id.spinner_info, R.drawable.notif_nu_bg_magic);
                    customBigContentView.setImageViewResource(R.id.notif_preview, R.drawable.notif_nu_icon_magic);
                    customBigContentView.setImageViewResource(R.id.notif_icon, R.drawable.notif_nu_large_magic);

                    notifSmallPreview.setImageViewResource(R.id.spinner_info, R.drawable.notif_nu_bg_magic);
                    notifSmallPreview.setImageViewResource(R.id.notif_preview, R.drawable.notif_nu_icon_magic);
                    notifSmallPreview.setImageViewResource(R.id.notif_preview_1, R.drawable.notif_nu_small_magic);

                    break;
                case R.string.dc_unlock_text:

                    customBigContentView.setImageViewResource(R.id.spinner_info, R.drawable.notif_nu_bg_calendar);
                    customBigContentView.setImageViewResource(R.id.notif_preview, R.drawable.notif_nu_icon_calendar);
                    customBigContentView.setImageViewResource(R.id.notif_icon, R.drawable.notif_nu_large_calendar);

                    notifSmallPreview.setImageViewResource(R.id.spinner_info, R.drawable.notif_nu_bg_calendar);
                    notifSmallPreview.setImageViewResource(R.id.notif_preview, R.drawable.notif_nu_icon_calendar);
                    notifSmallPreview.setImageViewResource(R.id.notif_preview_1, R.drawable.notif_nu_small_calendar);

                    break;
                case R.string.shuffle_unlock_text:

                    customBigContentView.setImageViewResource(R.id.spinner_info, R.drawable.notif_nu_bg_shuffle);
                    customBigContentView.setImageViewResource(R.id.notif_preview, R.drawable.notif_nu_icon_shuffle);
                    customBigContentView.setImageViewResource(R.id.notif_icon, R.drawable.notif_nu_large_shuffle);

                    notifSmallPreview.setImageViewResource(R.id.spinner_info, R.drawable.notif_nu_bg_shuffle);
                    notifSmallPreview.setImageViewResource(R.id.notif_preview, R.drawable.notif_nu_icon_shuffle);
                    notifSmallPreview.setImageViewResource(R.id.notif_preview_1, R.drawable.notif_nu_small_shuffle);

                    break;
                default:

                    customBigContentView.setImageViewResource(R.id.spinner_info, R.drawable.notif_dbc_bg_timer_evening);
                    customBigContentView.setImageViewResource(R.id.notif_preview, R.drawable.notif_dbc_icon_timer_evening);
                    customBigContentView.setImageViewResource(R.id.notif_icon, R.drawable.notif_dbc_large_timer_evening);

                    notifSmallPreview.setImageViewResource(R.id.spinner_info, R.drawable.notif_dbc_bg_timer_evening);
                    notifSmallPreview.setImageViewResource(R.id.notif_preview, R.drawable.notif_dbc_icon_timer_evening);
                    notifSmallPreview.setImageViewResource(R.id.notif_preview_1, R.drawable.notif_dbc_small_timer_evening);

                    break;
            }
        } else if (alarmNo == 12) {
            switch (notifTextId) {

                case (R.string.all_power_up_notif):

                    customBigContentView.setImageViewResource(R.id.spinner_info, R.drawable.notif_power_bg_all);
                    customBigContentView.setImageViewResource(R.id.notif_preview, R.drawable.notif_power_icon_all);
                    customBigContentView.setImageViewResource(R.id.notif_icon, R.drawable.notif_power_large_all);

                    notifSmallPreview.setImageViewResource(R.id.spinner_info, R.drawable.notif_power_bg_all);
                    notifSmallPreview.setImageViewResource(R.id.notif_preview, R.drawable.notif_power_icon_all);
                    notifSmallPreview.setImageViewResource(R.id.notif_preview_1, R.drawable.notif_power_small_all);
                    break;

                case (R.string.magic_power_up_notif):

                    customBigContentView.setImageViewResource(R.id.spinner_info, R.drawable.notif_power_bg_magic);
                    customBigContentView.setImageViewResource(R.id.notif_preview, R.drawable.notif_power_icon_magic);
                    customBigContentView.setImageViewResource(R.id.notif_icon, R.drawable.notif_power_large_magic);

                    notifSmallPreview.setImageViewResource(R.id.spinner_info, R.drawable.notif_power_bg_magic);
                    notifSmallPreview.setImageViewResource(R.id.notif_preview, R.drawable.notif_power_icon_magic);
                    notifSmallPreview.setImageViewResource(R.id.notif_preview_1, R.drawable.notif_power_small_magic);

                    break;
                case R.string.super_power_up_notif:

                    customBigContentView.setImageViewResource(R.id.spinner_info, R.drawable.notif_power_bg_shuffle);
                    customBigContentView.setImageViewResource(R.id.notif_preview, R.drawable.notif_power_icon_shuffle);
                    customBigContentView.setImageViewResource(R.id.notif_icon, R.drawable.notif_power_large_shuffle);

                    notifSmallPreview.setImageViewResource(R.id.spinner_info, R.drawable.notif_power_bg_shuffle);
                    notifSmallPreview.setImageViewResource(R.id.notif_preview, R.drawable.notif_power_icon_shuffle);
                    notifSmallPreview.setImageViewResource(R.id.notif_preview_1, R.drawable.notif_power_small_shuffle);

                    break;
                default:

                    customBigContentView.setImageViewResource(R.id.spinner_info, R.drawable.notif_dbc_bg_timer_evening);
                    customBigContentView.setImageViewResource(R.id.notif_preview, R.drawable.notif_dbc_icon_timer_evening);
                    customBigContentView.setImageViewResource(R.id.notif_icon, R.drawable.notif_dbc_large_timer_evening);

                    notifSmallPreview.setImageViewResource(R.id.spinner_info, R.drawable.notif_dbc_bg_timer_evening);
                    notifSmallPreview.setImageViewResource(R.id.notif_preview, R.drawable.notif_dbc_icon_timer_evening);
                    notifSmallPreview.setImageViewResource(R.id.notif_preview_1, R.drawable.notif_dbc_small_timer_evening);

                    break;
            }
        } else if (alarmNo == 15) {

            customBigContentView.setImageViewResource(R.id.spinner_info, R.drawable.notif_mystery_bg_1);
            customBigContentView.setImageViewResource(R.id.notif_preview, R.drawable.notif_mystery_icon_1);
            customBigContentView.setImageViewResource(R.id.notif_icon, R.drawable.notif_mystery_large_1);
            customBigContentView.setImageViewResource(R.id.lets_play, R.drawable.notif_dbc_cta_claim);

            notifSmallPreview.setImageViewResource(R.id.spinner_info, R.drawable.notif_mystery_bg_1);
            notifSmallPreview.setImageViewResource(R.id.notif_preview, R.drawable.notif_mystery_icon_1);
            notifSmallPreview.setImageViewResource(R.id.notif_preview_1, R.drawable.notif_mystery_small_1);
            notifSmallPreview.setImageViewResource(R.id.lets_play, R.drawable.notif_dbc_cta_claim);
        } else if (alarmNo == 16) {
            switch (notifTextId) {
                case R.string.daily_notif_morning_text:

                    customBigContentView.setImageViewResource(R.id.spinner_info, R.drawable.notif_morning_bg_1);
                    customBigContentView.setImageViewResource(R.id.notif_preview, R.drawable.notif_morning_icon_1);
                    customBigContentView.setImageViewResource(R.id.notif_icon, R.drawable.notif_morning_large_1);

                    notifSmallPreview.setImageViewResource(R.id.spinner_info, R.drawable.notif_morning_bg_1);
                    notifSmallPreview.setImageViewResource(R.id.notif_preview, R.drawable.notif_morning_icon_1);
                    notifSmallPreview.setImageViewResource(R.id.notif_preview_1, R.drawable.notif_morning_small_1);

                    break;
                case R.string.daily_notif_morning_text_2:

                    customBigContentView.setImageViewResource(R.id.spinner_info, R.drawable.notif_morning_bg_2);
                    customBigContentView.setImageViewResource(R.id.notif_preview, R.drawable.notif_morning_icon_2);
                    customBigContentView.setImageViewResource(R.id.notif_icon, R.drawable.notif_morning_large_2);

                    notifSmallPreview.setImageViewResource(R.id.spinner_info, R.drawable.notif_morning_bg_2);
                    notifSmallPreview.setImageViewResource(R.id.notif_preview, R.drawable.notif_morning_icon_2);
                    notifSmallPreview.setImageViewResource(R.id.notif_preview_1, R.drawable.notif_morning_small_2);

                    break;
                default:

                    customBigContentView.setImageViewResource(R.id.spinner_info, R.drawable.notif_dbc_bg_timer_evening);
                    customBigContentView.setImageViewResource(R.id.notif_preview, R.drawable.notif_dbc_icon_timer_evening);
                    customBigContentView.setImageViewResource(R.id.notif_icon, R.drawable.notif_dbc_large_timer_evening);

                    notifSmallPreview.setImageViewResource(R.id.spinner_info, R.drawable.notif_dbc_bg_timer_evening);
                    notifSmallPreview.setImageViewResource(R.id.notif_preview, R.drawable.notif_dbc_icon_timer_evening);
                    notifSmallPreview.setImageViewResource(R.id.notif_preview_1, R.drawable.notif_dbc_small_timer_evening);

                    break;
            }
        } else if (alarmNo == 2) {
            switch (notifTextId) {
                case R.string.daily_notif_evening_text:

                    customBigContentView.setImageViewResource(R.id.spinner_info, R.drawable.notif_evening_bg_1);
                    customBigContentView.setImageViewResource(R.id.notif_preview, R.drawable.notif_evening_icon_1);
                    customBigContentView.setImageViewResource(R.id.notif_icon, R.drawable.notif_evening_large_1);

                    notifSmallPreview.setImageViewResource(R.id.spinner_info, R.drawable.notif_evening_bg_1);
                    notifSmallPreview.setImageViewResource(R.id.notif_preview, R.drawable.notif_evening_icon_1);
                    notifSmallPreview.setImageViewResource(R.id.notif_preview_1, R.drawable.notif_evening_small_1);

                    break;
                case R.string.daily_notif_evening_text_2:

                    customBigContentView.setImageViewResource(R.id.spinner_info, R.drawable.notif_evening_bg_2);
                    customBigContentView.setImageViewResource(R.id.notif_preview, R.drawable.notif_evening_icon_2);
                    customBigContentView.setImageViewResource(R.id.notif_icon, R.drawable.notif_evening_large_2);

                    notifSmallPreview.setImageViewResource(R.id.spinner_info, R.drawable.notif_evening_bg_2);
                    notifSmallPreview.setImageViewResource(R.id.notif_preview, R.drawable.notif_evening_icon_2);
                    notifSmallPreview.setImageViewResource(R.id.notif_preview_1, R.drawable.notif_evening_small_2);

                    break;
                default:

                    customBigContentView.setImageViewResource(R.id.spinner_info, R.drawable.notif_dbc_bg_timer_evening);
                    customBigContentView.setImageViewResource(R.id.notif_preview, R.drawable.notif_dbc_icon_timer_evening);
                    customBigContentView.setImageViewResource(R.id.notif_icon, R.drawable.notif_dbc_large_timer_evening);

                    notifSmallPreview.setImageViewResource(R.id.spinner_info, R.drawable.notif_dbc_bg_timer_evening);
                    notifSmallPreview.setImageViewResource(R.id.notif_preview, R.drawable.notif_dbc_icon_timer_evening);
                    notifSmallPreview.setImageViewResource(R.id.notif_preview_1, R.drawable.notif_dbc_small_timer_evening);

                    break;
            }
        } else {

            customBigContentView.setImageViewResource(R.id.spinner_info, R.drawable.notif_dbc_bg_timer_evening);
            customBigContentView.setImageViewResource(R.id.notif_preview, R.drawable.notif_dbc_icon_timer_evening);
            customBigContentView.setImageViewResource(R.id.notif_icon, R.drawable.notif_dbc_large_timer_evening);

            notifSmallPreview.setImageViewResource(R.id.spinner_info, R.drawable.notif_dbc_bg_timer_evening);
            notifSmallPreview.setImageViewResource(R.id.notif_preview, R.drawable.notif_dbc_icon_timer_evening);
            notifSmallPreview.setImageViewResource(R.id.notif_preview_1, R.drawable.notif_dbc_small_timer_evening);
        }

        Log.i("Sqflite", "handling Daily Notification: here x " + alarmNo);

        return imageNotif(notifyIntent, gameName, customBigContentView, notifSmallPreview, notifType);
    }

    /**
     * Builds the calendar image notification with art chosen by weekday and time of day.
     * Date.getDay gives 0 for Sunday, which uses the surprise theme; odd days (Monday, Wednesday,
     * Friday) use moves, and even days (Tuesday, Thursday, Saturday) use timer. For example,
     * Wednesday is 3, and 3 % 2 = 1 selects moves.
     */
    private Notification getDailyChallengeImageNotif(PendingIntent notifyIntent, int notifType, int notifTextId) {

        Resources res = context.getResources();
        RemoteViews customBigContentView = new RemoteViews(context.getPackageName(), R.layout.notif_daily_challenge_large);
        RemoteViews notifSmallPreview = new RemoteViews(context.getPackageName(), R.layout.notif_daily_challenge_small);
        String gameName = res.getString(R.string.spelling_bee_generic);
        // Only calendar texts 1 and 3, the odd-lapse variants from handleDailyNotif, count as
        // morning; every other calendar text gets the evening art.
        boolean isDailyChallengeMorningNotif = (notifTextId == R.string.daily_challenge_notif_text_1 || notifTextId == R.string.daily_challenge_notif_text_3);
        //ie 0 for sunday, 1 for monday
        int day = new Date().getDay();
        int theme = 0;

        if (day == 0) {
            theme = 2;
        } else if (day % 2 == 1) {
            theme = 1;
        }

        // Timer-morning defaults; every theme branch below assigns all four images anyway.
        int backImage = R.drawable.notif_dbc_bg_timer_morning;
        int previewImage = R.drawable.notif_dbc_icon_timer_morning;
        int iconImage = R.drawable.notif_dbc_large_timer_morning;
        int sideImage = R.drawable.notif_dbc_small_timer_morning;

        if (theme == 2) {

            if (!isDailyChallengeMorningNotif) {
                backImage = R.drawable.notif_dbc_bg_surprise_evening;
                previewImage = R.drawable.notif_dbc_icon_surprise_morning;
                iconImage = R.drawable.notif_dbc_large_surprise_evening;
                sideImage = R.drawable.notif_dbc_small_surprise_evening;
            } else {

                backImage = R.drawable.notif_dbc_bg_surprise_morning;
                previewImage = R.drawable.notif_dbc_icon_surprise_morning;
                iconImage = R.drawable.notif_dbc_large_surprise_morning;
                sideImage = R.drawable.notif_dbc_small_surprise_morning;
            }

        } else if (theme == 0) {

            if (!isDailyChallengeMorningNotif) {
                backImage = R.drawable.notif_dbc_bg_timer_evening;
                previewImage = R.drawable.notif_dbc_icon_timer_evening;
                iconImage = R.drawable.notif_dbc_large_timer_evening;
                sideImage = R.drawable.notif_dbc_small_timer_evening;
            } else {

                backImage = R.drawable.notif_dbc_bg_timer_morning;
                previewImage = R.drawable.notif_dbc_icon_timer_morning;
                iconImage = R.drawable.notif_dbc_large_timer_morning;
                sideImage = R.drawable.notif_dbc_small_timer_morning;
            }

        } else {

            if (!isDailyChallengeMorningNotif) {
                backImage = R.drawable.notif_dbc_bg_moves_evening;
                previewImage = R.drawable.notif_dbc_icon_moves_evening;
                iconImage = R.drawable.notif_dbc_large_moves_evening;
                sideImage = R.drawable.notif_dbc_small_moves_evening;
            } else {

                backImage = R.drawable.notif_dbc_bg_moves_morning;
                previewImage = R.drawable.notif_dbc_icon_moves_morning;
                iconImage = R.drawable.notif_dbc_large_moves_morning;
                sideImage = R.drawable.notif_dbc_small_moves_morning;
            }

        }

        customBigContentView.setImageViewResource(R.id.spinner_info, backImage);
        customBigContentView.setImageViewResource(R.id.notif_preview, previewImage);
        customBigContentView.setImageViewResource(R.id.notif_icon, iconImage);

        notifSmallPreview.setImageViewResource(R.id.spinner_info, backImage);
        notifSmallPreview.setImageViewResource(R.id.notif_preview, previewImage);
        notifSmallPreview.setImageViewResource(R.id.notif_preview_1, sideImage);


        Log.i("Sqflite", "handling Daily Notification: here v ");
        return imageNotif(notifyIntent, gameName, customBigContentView, notifSmallPreview, notifType);
    }

    /**
     * Skip-reason labels; SENT_RECENTLY and EARLY_OR_LATE match the "sent_recently" and
     * "early_or_late" strings tracked in this class.
     */
    public enum ERRORS {
        SENT_RECENTLY,
        C_0,
        C_NO_MATCH,
        C_SENT_RECENTLY,

        L_0,
        L_NO_MATCH,
        L_SENT_RECENTLY,

        NO_LIVES,
        DB_GRANTED,
        PU_DIFFERENT,
        EARLY_OR_LATE;
    }

    /**
     * True when less than 12 hours (43200 seconds) have passed since the last daily notification;
     * the skip is then tracked with the consecutive-login count and both last timestamps.
     */
    private boolean wasSentRecently(int notifType) {
        int consLogins = game.getConsecutiveLogins();
        long dailyLastNotif = flags.getLastDailyNotif();
        long senderLastNotif = flags.getLastSenderNotif();

        if ((Util.getCurrentTimestamp() - dailyLastNotif) < (12 * 60 * 60)) {
            Track.trackCounterNative("local", "not_sent", consLogins + "", "sent_recently", "" + notifType, "" + dailyLastNotif, "" + senderLastNotif, "0", "");
            return true;

        }
        return false;
    }

    /**
     * Entry point for every alarm. It sets up local storage, context, singletons and channels,
     * ignores the alarm when there are no extras or the app is live and not paused, and parses the
     * type. It then rewrites or drops the type through caps, new-user selection and consecutive or
     * lapsed rules, hands daily types to handleDailyNotif, flushes tracking and schedules exitApp.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {

        Log.i("Solitaire", "Alarm receiver triggered");

        try {
            // The flag is set directly, so later exceptions are always forwarded to the crash
            // reporter.
            isCrashlyticsInitSuccessful = true;
        } catch (Exception ex) {
            Log.i("Solitaire", "Alarm log: Exception while trying to init Crashlytics Fabric: " + ex.getMessage());
        }

        boolean localStorageInit;
        try {
            // Singletons read from the Cocos sqlite store, so an exception here ends the alarm
            // before any state is touched.
            Cocos2dxLocalStorage.setContext(context);
            localStorageInit = Cocos2dxLocalStorage.init("jsb.sqlite", "data");
        } catch (Exception ex) {
            logCrashlyticsException(ex);
            Log.i("Solitaire", "Alarm log: Cocos local storage init failed due to exception: " + ex.getMessage());
            return; //we don't want to go further as local storage init failed.
        }
        Log.i("Solitaire", "Cocos local storage init:" + localStorageInit);

        // Stored before the singletons and channels are set up, since createNotificationChannel
        // and every handler read this field.
        this.context = context;

        try {
            User.setContext(context);
            Game.setContext(context);
            Quests.setContext(context);
            Flags.setContext(context);
            Track.setContext(context);
            Util.setContext(context);
            Friends.setContext(context);
            NotifsLog.setContext(context);
            Experiment.setContext(context);
            MixpanelEvents.setContext(context);
            PSUtil.setContext(context);

            game = Game.get();
            flags = Flags.get();
            track = Track.get();
            notifsLog = NotifsLog.get();
            quests = Quests.get();
            user = User.get();
            Friends.get();

            Analytics.init(context);
            experiment = Experiment.get();

        } catch (Exception e) {
            logCrashlyticsException(e);

            Log.i("Solitaire", "Exception when attempting to init in alarm");
            Track.trackCounterNative("local", "error", "", "alarm_init", "", "", "", "1", "");
        }

        // Runs on every alarm so notificationManager is assigned before any send in this process.
        createNotificationChannel();

        Bundle extras = intent.getExtras();
        String notifName = "";

        // Without extras there is no type to act on; the error is reported and the process may
        // still be ended.
        if (null == extras) {
            Log.i("Solitaire", "Alarm triggered without bundle.");

            Analytics.alarmErrorEvent("");
            exitApp();
            return;
        }
        Log.i("Solitaire", "notifs: power notifs app live -> " + appLive + " app paused -> " + appPaused);
        // Work happens only while the app is not live or is paused; a live foreground app makes
        // the receiver return at the end without exitApp.
        if (!appLive || appPaused) {
            String info = extras.getString("info");
            JSONObject bundledInfo = null;
            int notifType = 0;
            String notifPowerUpType = "";
            // The "info" extra is a JSON object whose "type" is required and whose
            // "powerUpNotifType" is optional. Missing or invalid JSON is tracked as
            // "missing_type", pending tracking is flushed, and the process may be ended.
            try {
                bundledInfo = new JSONObject(info);
                notifType = bundledInfo.getInt("type");
                if (bundledInfo.has("powerUpNotifType"))
                    notifPowerUpType = bundledInfo.getString("powerUpNotifType");
            } catch (Exception ex) {
                logCrashlyticsException(ex);

                Log.i("Solitaire", "Type param missing from bundled info in AlarmReceiver");

                Track.trackCounterNative("local", "not_sent", "", "missing_type", "", "", "", "1", "");
                if (null != track) {
                    track.save();
                    track.syncTracking();
                }
                Analytics.alarmErrorEvent("");
                exitApp();
                return;
            }

            /* Calculation Starts here */

            Calendar c = Calendar.getInstance();
            // The hour is read now because the same Calendar is later moved back one day to build
            // the previous day's key.
            int currentHour = c.get(Calendar.HOUR_OF_DAY);

            // Stored in the field so handleDailyNotif can compute its own day label from the same
            // login day.
            lastLogin = game.getLastLogin();
            int consLogins = game.getConsecutiveLogins();

            int today = Util.getDayOfYear();
            int puzCompleted = game.getPuzCompleted();
            int puzTotal = game.getTotalPuzzles();

            int countDcShown = game.getIsDailyChallengePopupShown();

            long dailyLastNotif = flags.getLastDailyNotif();
            long senderLastNotif = flags.getLastSenderNotif();
            String lastMysteryShownTime = game.getMysteryLastShownTime();

            // Both variants must be non-zero for mystery rewards to count as available today.
            int financialRewardsVariant = Integer.parseInt(Experiment.getChosenVariant(Constants.EXP_ECONOMY));
            int mysteryRewardVariant = Integer.parseInt(Experiment.getChosenVariant(Constants.EXP_MYSTERY_REWARD));

            // handleDailyNotif repeats this test with an extra daysLapsed == 0 term and sets its
            // own label from that result.
            boolean isConsecutive = lastLogin == 0 || lastLogin == today || lastLogin == today - 1 ? true : false;

            // Date keys join day, zero-based month and year without separators; for example, day 5
            // of month index 2 gives "52" followed by the year. The same format is built for 24
            // hours ago, and both keys look up the triggered-or-clicked marks.
            String today_date = Integer.toString(c.get(Calendar.DAY_OF_MONTH)) + Integer.toString(c.get(Calendar.MONTH)) + Integer.toString(c.get(Calendar.YEAR));
            Timestamp tsOneDayAgo = new Timestamp(System.currentTimeMillis() - (1000L * 60 * 60 * 24));
            c.setTimeInMillis(tsOneDayAgo.getTime());
            String oneday_ago = Integer.toString(c.get(Calendar.DAY_OF_MONTH)) + Integer.toString(c.get(Calendar.MONTH)) + Integer.toString(c.get(Calendar.YEAR));

            // No year-wrap correction here, unlike handleDailyNotif; this value drives the parity
            // rules below.
            int daysLapsed = today - lastLogin - 1;
            if (lastLogin == today - 1) consLogins += 1;
            // Test mode follows testDays on every alarm, and testDays is used for both the login
            // count and the lapse.
            inTestMode = false;
            if (AlarmReceiver.testDays != -1) {
                inTestMode = true;

                isConsecutive = AlarmReceiver.testCurPlayer;
                consLogins = AlarmReceiver.testDays;
                daysLapsed = AlarmReceiver.testDays;
            }

            // Mystery (15) and calendar (11) alarms each take their morning or evening slot here,
            // before the later checks, so a notification dropped further on still uses its slot.
            if (notifType == 15) {
                if (!Util.canSetMorningNotifTriggered("notification"))
                    return;
                else {
                    Util.setMorningNotifTriggered("notification");
                }
            }

            if (notifType == NOTIF_DAILY_BONUS_CALENDAR) {
                if (!Util.canSetEveningNotifTriggered("notification"))
                    return;
                else {
                    Util.setEveningNotifTriggered("notification");
                }
            }

            // Nothing goes out once the overall notification cap has been reached.
            if (!Util.canShowOverallNotifCapReached()) {
                return;
            }

            /* To handle Notifications from New User notifications */
            Log.i("Solitaire", "'notifs: alarm type " + notifType + " total games won : " + game.getTotalGamesWon());
            // New-user alarms choose what to promote. A player with no wins gets a tutorial
            // reminder; a player with a win is steered toward the power nearest to unlocking,
            // going by games played against each power's unlock count.
            if (notifType == 17) {
                Log.i("Solitaire", "notifs: this is new user Power unlock values : " + game.getDcToUnlock() + ", " + game.getMagicToUnlock() + ", " + game.getSuperShuffleToUnlock());
                int totalGamesPlayedByNewUser = game.getShuffleNum();
                int totalGamesWonByNewUser = game.getTotalGamesWon();
                Log.i("Solitaire", "notifs: this is new user notif, total games played : " + game.getShuffleNum() + "total games won : " + game.getTotalGamesWon() + " Skipped Tutorial : " + game.getSkipTutorial());
                if (totalGamesWonByNewUser >= 1) {
                    int magicPowerUnlock = game.getMagicToUnlock();
                    int dcUnlock = game.getDcToUnlock();
                    int superShuffleUnlock = game.getSuperShuffleToUnlock();

                    int hintRemovingVar = 0;

                    try {
                        hintRemovingVar = Integer.parseInt(Experiment.getChosenVariant(Constants.EXP_REMOVING_SHUFFLE));
                    } catch (Exception e) {

                    }

                    // With variant 0, all three powers are ranked by games needed to unlock. On
                    // ties dc beats magic and magic beats shuffle, because the magic test needs to
                    // be strictly below dc. For example, magic 5, dc 5 and shuffle 8 rank dc,
                    // magic, shuffle.
                    if (hintRemovingVar == 0) {
                        if (magicPowerUnlock < dcUnlock && magicPowerUnlock <= superShuffleUnlock) /* magic power closest to unlock */ {
                            putValuesInArrays(0, magicPowerUnlock, "magic_unlock\ufe0f", game.getIsMagicPowerUnlocked());
                            if (dcUnlock <= superShuffleUnlock) /* dc power second closest */ {
                                putValuesInArrays(1, dcUnlock, "dc_unlock", game.getIsDcUnlocked());
                                putValuesInArrays(2, superShuffleUnlock, "shuffle_unlock", game.getIsSuperShuffleUnlocked());
                            } else /* shuffle power second closest */ {
                                putValuesInArrays(1, superShuffleUnlock, "shuffle_unlock", game.getIsSuperShuffleUnlocked());
                                putValuesInArrays(2, dcUnlock, "dc_unlock", game.getIsDcUnlocked());
                            }

                        } else if (dcUnlock <= magicPowerUnlock && dcUnlock <= superShuffleUnlock) /* dc power closest to unlock */ {
                            putValuesInArrays(0, dcUnlock, "dc_unlock", game.getIsDcUnlocked());
                            if (magicPowerUnlock <= superShuffleUnlock) /* magic power second closest */ {
                                putValuesInArrays(1, magicPowerUnlock, "magic_unlock\ufe0f", game.getIsMagicPowerUnlocked());
                                putValuesInArrays(2, superShuffleUnlock, "shuffle_unlock", game.getIsSuperShuffleUnlocked());
                            } else /* shuffle power second closest */ {
                                putValuesInArrays(1, superShuffleUnlock, "shuffle_unlock", game.getIsSuperShuffleUnlocked());
                                putValuesInArrays(2, magicPowerUnlock, "magic_unlock\ufe0f", game.getIsMagicPowerUnlocked());
                            }
                        } else /* shuffle power closest to unlock */ {
                            putValuesInArrays(0, superShuffleUnlock, "shuffle_unlock", game.getIsSuperShuffleUnlocked());
                            if (magicPowerUnlock < dcUnlock) /* magic power second closest */ {
                                putValuesInArrays(1, magicPowerUnlock, "magic_unlock\ufe0f", game.getIsMagicPowerUnlocked());
                                putValuesInArrays(2, dcUnlock, "dc_unlock", game.getIsDcUnlocked());
                            } else /* dc power second closest */ {
                                putValuesInArrays(1, dcUnlock, "dc_unlock", game.getIsDcUnlocked());
                                putValuesInArrays(2, magicPowerUnlock, "magic_unlock\ufe0f", game.getIsMagicPowerUnlocked());
                            }
                        }

                        Log.i("Solitaire", "notifs: this is new user notif, total games played : " + game.getShuffleNum() + "total games won : " + game.getTotalGamesWon() + ", 1st unlock value : " + unlockValues[0] + ", 1st notif name : " + notifNames[0] + ", 2nd unlock value : " + unlockValues[1] + ", 2nd notif name : " + notifNames[1] + ", 3rd unlock value : " + unlockValues[2] + ", 3rd notif name : " + notifNames[2] + " 1st power Unlocked " + isPowerUnlock[0] + " 2nd power Unlocked " + isPowerUnlock[1] + " 3rd power Unlocked " + isPowerUnlock[2]);

                        // A power is promoted once games played come within two of its unlock
                        // count and it is still locked, and later powers only once the earlier
                        // ones are unlocked. For example, a first unlock at 10 gives "new_user" at
                        // 7 games and the first power's name at 8; if none applies, no
                        // notification is sent.
                        if (totalGamesPlayedByNewUser < unlockValues[0] - 2)
                            notifName = "new_user";
                        else if (totalGamesPlayedByNewUser >= unlockValues[0] - 2 && !isPowerUnlock[0]) {
                            notifName = notifNames[0];
                        } else if (isPowerUnlock[0] && (totalGamesPlayedByNewUser >= unlockValues[1] - 2) && !isPowerUnlock[1]) {
                            notifName = notifNames[1];
                        } else if (isPowerUnlock[0] && isPowerUnlock[1] && (totalGamesPlayedByNewUser >= unlockValues[2] - 2) && !isPowerUnlock[2])
                            notifName = notifNames[2];
                        else
                            return;
                    } else {
                        // With any other variant only magic and dc are ranked; slot 2 is not
                        // written and keeps whatever the static arrays already held.
                        if (magicPowerUnlock < dcUnlock) /* magic power closest to unlock */ {
                            boolean isPowerUnlockedMagic = game.getIsMagicPowerUnlocked();
                            putValuesInArrays(0, magicPowerUnlock, "magic_unlock\ufe0f", isPowerUnlockedMagic);
                            putValuesInArrays(1, dcUnlock, "dc_unlock", game.getIsDcUnlocked());

                        } else if (dcUnlock <= magicPowerUnlock) /* dc power closest to unlock */ {
                            putValuesInArrays(0, dcUnlock, "dc_unlock", game.getIsDcUnlocked());
                            putValuesInArrays(1, magicPowerUnlock, "magic_unlock\ufe0f", game.getIsMagicPowerUnlocked());
                        }

                        if (totalGamesPlayedByNewUser < unlockValues[0] - 2)
                            notifName = "new_user";
                        else if (totalGamesPlayedByNewUser >= unlockValues[0] - 2 && !isPowerUnlock[0]) {
                            notifName = notifNames[0];
                        } else if (isPowerUnlock[0] && (totalGamesPlayedByNewUser >= unlockValues[1] - 2) && !isPowerUnlock[1]) {
                            notifName = notifNames[1];
                        } else
                            return;
                    }
                } else {
                    // A skip value of 0 means the tutorial was started but not finished.
                    if (game.getSkipTutorial() == 0)
                        notifName = "tut_unfinished";
                    else
                        notifName = "tut_skipped";
                }

                Log.i("Solitaire", "notifs: this is new user notif " + notifName);
            }

            boolean isMysteryPopupRewardToday;
            boolean isDCShowToday;

            // Mystery counts as available today when it was not already shown today, both
            // experiments are on and the current DAU day has reached the first surfacing day.
            isMysteryPopupRewardToday = !lastMysteryShownTime.equals(Util.getTodaysDate()) && financialRewardsVariant != 0 && mysteryRewardVariant != 0 && (game.getCurrentDauDay() >= game.getDbFirstSurfacingDay());
            // The daily challenge counts as available when its popup has been shown and today's
            // progress is not 2.
            isDCShowToday = countDcShown != 0 && game.getDcProgress(Util.getTodaysDate()) != 2;

            String dayType = "";
            Log.i("Solitaire", "get current DAU day " + game.getCurrentDauDay());

            // Consecutive players swap mystery (15) for morning (16) when no mystery is available,
            // and calendar (11) for evening (2) when no challenge is available.
            if (isConsecutive) {
                dayType = "C" + consLogins;

                Log.i("Solitaire", "Notifs: mystery reward popup " + notifType + " " + lastMysteryShownTime);
                if (!isMysteryPopupRewardToday && notifType == 15) {
                    notifType = 16;
                }

                Log.i("Solitaire", "Notifs: notif type dc " + notifType + " " + countDcShown + " " + game.getDcProgress(Util.getTodaysDate()));

                if (!isDCShowToday && notifType == 11)
                    notifType = 2;
            } else {
                dayType = "L" + daysLapsed;

                // Lapsed players on even days swap mystery for morning and drop calendar alarms
                // when no challenge is available. On odd days calendar becomes evening, and
                // mystery without a reward becomes calendar if a challenge is available, or is
                // dropped. For example, daysLapsed 3 with type 15, no mystery and a challenge ends
                // as 11.
                if ((daysLapsed % 2) == 0) {
                    if (notifType == 15) {
                        notifType = 16;
                    }

                    if (notifType == 11 && !isDCShowToday)
                        return;

                } else {
                    Log.i("Solitaire", "notifs: triggering " + notifType + " " + isMysteryPopupRewardToday + " " + isDCShowToday);
                    if (notifType == 11) {
                        notifType = 2;
                    }

                    if (notifType == 15) {
                        if (!isMysteryPopupRewardToday) {
                            if (!isDCShowToday)
                                return;
                            else
                                notifType = 11;
                        }
                    }

                }
            }

            Log.i("Solitaire", "Notifs: trackDay " + dayType);

            Log.d("Solitaire", "this is notif trigger 1 " + (((currentHour >= 23 || currentHour < 7) && !inTestMode) + " " + (puzCompleted >= puzTotal && !inTestMode) + " " + inTestMode));
            // Quiet hours, 23:00 to 06:59, drop the alarm unless in test mode.
            if ((currentHour >= 23 || currentHour < 7) && !inTestMode) {
                Track.trackCounterNative("local", "not_sent", dayType, "early_or_late", "" + notifType, "" + dailyLastNotif, "" + senderLastNotif, "0", "");
                Analytics.notifNotSentEventFor(dayType, "" + notifType, "early_or_late");
                return;
            }

            // Type 1 is skipped when a notification was triggered or clicked yesterday or today,
            // and type 2 marks today's key so later type 1 alarms today are skipped.
            if (notifType == 1 && (Util.getNotifTriggeredOrClicked("notification", oneday_ago, context) || Util.getNotifTriggeredOrClicked("notification", today_date, context)))
                return;
            else if (notifType == 2 && !Util.getNotifTriggeredOrClicked("notification", today_date, context))
                Util.setNotifTriggeredOrClicked("notification", true, today_date, context);

            Log.i("Solitaire", "Notifs: notif type " + notifType + " " + notifPowerUpType);

            // A power-up notification is counted against its own cap before sending, so a later
            // skip in handleDailyNotif still uses the slot.
            if (notifType == 12) {
                //Send the powerup notif only if the powerup notif cap allows it
                Log.i("Solitaire", "Notifs: notif type conditions " + notifType + " " + Util.canPowerUpNotifTrigger("notification") + " " + game.getCountMagicRemaining() + " " + game.getCountShuffleRemaining());
                if (Util.canPowerUpNotifTrigger("notification")) {
                    Log.i("Solitaire", "this is power up notif trigger t");
                    Util.incrementPowerUpNotif("notification");
                } else {
                    Log.i("Solitaire", "this is power up notif trigger r");
                    return;
                }
            }
            Analytics.alarmEvent("" + notifType);
            Log.d("Solitaire", "this is notif trigger 2 " + notifType);
            // The "info" extra is replaced with only the final type, so the power-up type is no
            // longer in the intent after this point.
            JSONObject newBundledInfo = new JSONObject();
            try {
                newBundledInfo.put("type", notifType);
            } catch (Exception e) {
                Analytics.logException(e);
            }

            extras.putString("info", newBundledInfo.toString());
            intent.putExtras(extras);

            // Only 2, 11, 12, 15, 16 and 17 lead to a notification through handleDailyNotif; the
            // other listed types, and any type not listed, do nothing more here.
            switch (notifType) {
                case 1:
                    break;
                case 2:
                    handleDailyNotif(notifType, notifPowerUpType, notifName);
                    break;
                case 4:
                case 5:
                    break;
                case 6:
                    break;
                case 7:
                    break;
                case 8:
                    break;
                case 9:
                    break;
                case 10:
                    break;
                case 11:
                    handleDailyNotif(notifType, notifPowerUpType, notifName);
                    break;
                case 12:
                    handleDailyNotif(notifType, notifPowerUpType, notifName);
                    break;
                case 13:
                    break;
                case 14:
                    break;
                case 15:
                    handleDailyNotif(notifType, notifPowerUpType, notifName);
                    break;
                case 16:
                    handleDailyNotif(notifType, notifPowerUpType, notifName);
                    break;
                case 17:
                    handleDailyNotif(notifType, notifPowerUpType, notifName);
                    break;
                case 18:
                    break;
                case 19:
                    break;
            }

            // Tracking is saved and synced before exitApp may end the process.
            if (null != track) {
                track.save();
                track.syncTracking();
            }

            exitApp();

        } else {
            // App is live and not paused: nothing is sent, tracked or scheduled for exit.
            return;
        }
    }
}
