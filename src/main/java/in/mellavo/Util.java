/*
 * Collects static helpers for the native side: clock and date readings, package and device
 * details, a connectivity check and an asynchronous host check, a background download, an alert
 * dialog, and calls into the script and C++ bridges. Daily notification limits are kept as
 * date-tagged counters in SharedPreferences files named by the caller's key. A counter reads as 0
 * once its stored date is not today, so caps reset at the first check of a new day with no
 * scheduled reset. setContext must run before the context-based helpers, and only isOnline checks
 * for a null context.
 */
package in.mellavo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import in.cardgame.solitaire.CheckHostAvailability;
import in.mellavo.common.Controller;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

/**
 * Device, time and bridge helpers shared by the native side, and the per-day notification caps,
 * kept in SharedPreferences named by the caller's key.
 */
public class Util {
    /** Set by the script once its bridge is ready; until then tracking is delayed or sent over HTTP. */
    public static boolean initJSComplete = false;
    /** Written by CheckHostAvailability. */
    public static boolean isPingWorking = false;
    public static String pushNotifType = "";
    public static String notifString = "";
    private static final String SERVER_HOST = "game-server.example";
    private static Context context;

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static long getCurrentTimestamp() {
        return System.currentTimeMillis() / 1000;
    }

    public static long getCurrentTimestampMs() {
        return System.currentTimeMillis();
    }

    public static String getTodaysDate() {
        // A new formatter per call keeps this usable from any thread, as SimpleDateFormat
        // instances are not thread-safe. It uses the default time zone, so today changes at local
        // midnight, and every daily cap below rests on this string.
        return new SimpleDateFormat("dd/MM/yyyy").format(Calendar.getInstance().getTime());
    }

    public static int getDayOfYear() {
        return Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    }

    public static int getRandomIntInRange(int min, int max) {
        // Both bounds are included: min 3 and max 5 give nextInt(3), so 0 to 2, plus 3, which
        // makes 3 to 5. A max below min makes the bound non-positive, and nextInt throws.
        return new Random().nextInt(max - min + 1) + min;
    }

    public static boolean isOnline() {
        if (context == null) {
            return false;
        }
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Returns the last check's result and starts a new check of the server host (or the setting's). */
    public static boolean isPingWorking() {
        String server = System.getProperty(Controller.SERVER_PROPERTY);
        // The check runs asynchronously, so the returned value comes from an earlier check and
        // stays false until one has set it. Only the host part of an overriding URL is checked.
        new CheckHostAvailability().execute(server == null ? SERVER_HOST : Uri.parse(server).getHost());
        return isPingWorking;
    }

    private static PackageInfo getPackageInfo() {
        try {
            // Any lookup failure returns null, which the two getters below turn into 0 and an
            // empty name.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static int getVersionCode() {
        PackageInfo info = getPackageInfo();
        return info == null ? 0 : info.versionCode;
    }

    public static String getBuildVersion() {
        PackageInfo info = getPackageInfo();
        return info == null ? "" : info.versionName;
    }

    /** Odd version codes are staging builds. */
    public static boolean isStaging() {
        // Version code 41 is staging and 42 is not; a failed lookup gives 0 and so counts as not
        // staging.
        return getVersionCode() % 2 == 1;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** Empty when Play services cannot give one, or when asked on the main thread. */
    public static String getAdvertiserId() {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            Log.i("Solitaire", "No advertiser id: " + e.getMessage());
            return "";
        }
    }

    public static boolean isAppInstalled(String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Saves the url's bytes as fileName in the app's files, off the calling thread. */
    public static void downloadFileV1(final String fileName, final String url, String callback, String extra, String extra2, final Context ctx) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // try-with-resources closes both streams whether the copy finishes or throws, and
                // errors are only logged.
                try (InputStream in = new URL(url).openStream();
                     FileOutputStream out = ctx.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                } catch (Exception e) {
                    Log.i("Solitaire", "Download failed for " + url + ": " + e.getMessage());
                }
            }
        }).start();
    }

    public static void showAlert(final String title, final String message) {
        // Returns quietly when no activity is registered. The dialog is built inside
        // runOnUiThread, since Android views must be created on the UI thread.
        final Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
            }
        });
    }

    public static void setPushNotifType(String type) {
        pushNotifType = type;
    }

    public static void setNotifString(String str) {
        notifString = str;
    }

    public static String getAdmobBannerError(int errorCode) {
        // Each known AdMob error code maps to a short tracking label, and any other code gives
        // unknown.
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                return "internal_error";
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                return "invalid_request";
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                return "network_error";
            case AdRequest.ERROR_CODE_NO_FILL:
                return "no_fill";
            default:
                return "unknown";
        }
    }

    /** Evaluates func(data) in the script, data passed as a string. */
    public static void sendJSCallBack(String func, String data) {
        // JSONObject.quote makes data a single script string literal, so quotes inside it cannot
        // end the call: data {"a":1} becomes func("{\"a\":1}").
        Cocos2dxJavascriptJavaBridge.evalString(func + "(" + JSONObject.quote(data) + ")");
    }

    public static void sendCppCallBack(String func, String data) {
        BridgeCpp.nativeCallback(func, data);
    }

    private static SharedPreferences prefs(String key) {
        // Each key names its own preferences file, so counters under different keys never share
        // values.
        return context.getSharedPreferences(key, Context.MODE_PRIVATE);
    }

    public static boolean getNotifTriggeredOrClicked(String key, String name, Context ctx) {
        return ctx.getSharedPreferences(key, Context.MODE_PRIVATE).getBoolean(name, false);
    }

    public static void setNotifTriggeredOrClicked(String key, boolean value, String name, Context ctx) {
        ctx.getSharedPreferences(key, Context.MODE_PRIVATE).edit().putBoolean(name, value).apply();
    }

    /** The morning and evening slots can each be used once a day. */
    public static boolean canSetMorningNotifTriggered(String key) {
        // The morning slot is free unless morning_date holds today's date.
        // setMorningNotifTriggered stores today, which closes the slot until the date changes. The
        // evening pair works the same way with evening_date.
        return !getTodaysDate().equals(prefs(key).getString("morning_date", ""));
    }

    public static void setMorningNotifTriggered(String key) {
        prefs(key).edit().putString("morning_date", getTodaysDate()).apply();
    }

    public static boolean canSetEveningNotifTriggered(String key) {
        return !getTodaysDate().equals(prefs(key).getString("evening_date", ""));
    }

    public static void setEveningNotifTriggered(String key) {
        prefs(key).edit().putString("evening_date", getTodaysDate()).apply();
    }

    /** Today's count under name, 0 when it was last counted on another day. */
    private static int getCountToday(String key, String name) {
        SharedPreferences p = prefs(key);
        // With overall_date equal to today and overall_count 3, this gives 3; if the date was
        // stored on an earlier day, it gives 0 whatever the count.
        return getTodaysDate().equals(p.getString(name + "_date", "")) ? p.getInt(name + "_count", 0) : 0;
    }

    private static void incrementCountToday(String key, String name) {
        // On a new day the stale count reads 0, so the first increment writes 1 and today's date
        // together.
        int count = getCountToday(key, name) + 1;
        prefs(key).edit().putString(name + "_date", getTodaysDate()).putInt(name + "_count", count).apply();
    }

    /** True while today's notifications are under the overall cap. */
    public static boolean canShowOverallNotifCapReached() {
        // Always reads the notification file, so it sees only increments made with that key:
        // counts 0 to 4 give true, and 5 gives false.
        return getCountToday("notification", "overall") < Constants.OVERALL_NOTIF_CAP;
    }

    public static void incrementOverallNotif(String key) {
        incrementCountToday(key, "overall");
    }

    public static boolean canPowerUpNotifTrigger(String key) {
        // With a cap of 1, the first power-up notification of the day passes, and after one
        // increment the rest are refused until the date changes.
        return getCountToday(key, "power_up") < Constants.POWER_UP_NOTIF_CAP;
    }

    public static void incrementPowerUpNotif(String key) {
        incrementCountToday(key, "power_up");
    }

    public static int getNotifsRecievedCount() {
        // A running total with no date tag, so unlike the caps it does not reset each day.
        return prefs("notification").getInt("received_count", 0);
    }

    public static void setNotifsRecievedCount(int count) {
        prefs("notification").edit().putInt("received_count", count).apply();
    }
}
