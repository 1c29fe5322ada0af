/*
 * Sends game events to several analytics back ends: Firebase Analytics, Crashlytics and its
 * Answers events, GameAnalytics, Tapjoy and Adjust, with Track counting crashes. All state is
 * static. An init overload must run before the logging methods, since most of them call answers or
 * mFirebaseAnalytics with no null check. Only the Activity overload sets the activity that the
 * Adjust helpers read GamePrefs from. Those helpers fire an event once per reference id and event
 * name by storing a boolean flag in that preference file.
 */
package in.cardgame.solitaire;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.AddToCartEvent;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.InviteEvent;
import com.crashlytics.android.answers.LevelEndEvent;
import com.crashlytics.android.answers.LevelStartEvent;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.PurchaseEvent;
import com.crashlytics.android.answers.RatingEvent;
import com.crashlytics.android.answers.ShareEvent;
import com.crashlytics.android.answers.SignUpEvent;
import com.crashlytics.android.answers.StartCheckoutEvent;
import com.gameanalytics.sdk.GAProgressionStatus;
import com.gameanalytics.sdk.GameAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.tapjoy.Tapjoy;

import in.mellavo.Track;
import in.mellavo.Util;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Map;

public class Analytics {
    /**
     * Set by init together with the other two SDK handles, and null until then.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;
    private static Answers answers;
    private static Crashlytics crashlytics;
    private static Activity activity;

    public static void init(Activity act) {
        // answers is the guard, so repeated init calls do not fetch the instances again. If an
        // exception is swallowed before answers is set, answers stays null and the next init tries
        // again.
        if (answers == null) {
            try {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(act);
                answers = Answers.getInstance();
                crashlytics = Crashlytics.getInstance();
            } catch (Exception e) {
            }
        }
        // Assigned on every call, even when the SDK handles already exist.
        activity = act;
    }

    /**
     * Same as the Activity overload but never sets activity, so installEvent and
     * triggerAdjustCustomEvent still depend on init(Activity).
     */
    public static void init(Context ctx) {
        if (answers == null) {
            try {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
                answers = Answers.getInstance();
                crashlytics = Crashlytics.getInstance();
            } catch (Exception e) {
            }

        }

    }

    public static void setAppOpen() {
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, new Bundle());
    }

    /**
     * One id serves as the Firebase user id and as the Crashlytics key rid.
     */
    public static void setUserId(String id) {
        mFirebaseAnalytics.setUserId(id);
        Crashlytics.setString("rid", id);
    }

    /**
     * Only Crashlytics keys are set, so these values accompany later crash reports. The "" +
     * concatenation turns a null argument into the text null.
     */
    public static void setDeviceInfo(String cpuArch, String deviceWidth, String deviceHeight, String deviceModel, String deviceId, String country, String online) {
        Crashlytics.setString("cpu_arch", cpuArch);
        Crashlytics.setString("device_width", "" + deviceWidth);
        Crashlytics.setString("device_height", "" + deviceHeight);
        Crashlytics.setString("device_model", deviceModel);
        Crashlytics.setString("device_id", deviceId);
        Crashlytics.setString("country", country);
        Crashlytics.setString("online", "" + online);
    }

    public static void screenView(String screenName) {
        // The Crashlytics key keeps only the latest screen, while Answers and Firebase log each
        // view as a separate event.
        Crashlytics.setString("screen", screenName);
        answers.logContentView(new ContentViewEvent().putContentName(screenName));
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, screenName);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
    }


    public static void purchase(boolean success, float price, String currency, String itemName, String itemType, String itemId, String transactionId, String name2, String type2) {
        // Failed purchases are logged nowhere, so putSuccess below always receives true.
        if (!success)
            return;

        // The price goes through its decimal text, so 0.99f stays 0.99. Currency.getInstance throws
        // for null or a code that is not ISO 4217, and nothing here catches it.
        answers.logPurchase(new PurchaseEvent()
                .putItemPrice(new BigDecimal(Float.toString(price)))
                .putCurrency(Currency.getInstance(currency))
                .putItemName(itemName)
                .putItemType(itemType)
                .putItemId(itemId)
                .putSuccess(success));

        // Tapjoy gets the raw float price and the currency code unchanged.
        Tapjoy.trackPurchase(itemId, currency, price, null);
        Bundle params = new Bundle();
        // Going through Float.toString keeps the short decimal: 0.99f becomes the double 0.99,
        // where direct widening would give 0.9900000095367432.
        params.putDouble(FirebaseAnalytics.Param.VALUE,Double.parseDouble(Float.toString(price)));
        params.putString(FirebaseAnalytics.Param.CURRENCY, currency);
        params.putString(FirebaseAnalytics.Param.TRANSACTION_ID,transactionId);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE,params);
    }

    public static void purchaseBegin(float price, String currency, String itemName, String itemType, String itemId) {
        // One item produces two Answers events, add-to-cart and start-checkout with a count of 1,
        // plus Firebase begin_checkout.
        answers.logAddToCart(new AddToCartEvent()
                .putCustomAttribute("name", itemName)
                .putCustomAttribute("type", itemType)
                .putCustomAttribute("itemId", itemId)
                .putCurrency(Currency.getInstance(currency)));

        answers.logStartCheckout(new StartCheckoutEvent()
                .putCustomAttribute("name", itemName)
                .putCustomAttribute("type", itemType)
                .putCustomAttribute("itemId", itemId)
                .putTotalPrice(new BigDecimal(Float.toString(price)))
                .putCurrency(Currency.getInstance(currency))
                .putItemCount(1));

        Bundle params = new Bundle();
        // Here the float is widened directly, so 0.99f arrives in Firebase as 0.9900000095367432.
        params.putDouble(FirebaseAnalytics.Param.VALUE,price);
        params.putString(FirebaseAnalytics.Param.CURRENCY, currency);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT,params);
    }

    public static void spendVirtualCurrency(String itemName, String currencyName, int count) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        params.putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, currencyName);
        // The count is widened to long for the Firebase value; Answers receives it as a number
        // attribute.
        params.putLong(FirebaseAnalytics.Param.VALUE, count);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY, params);


        answers.logCustom(
                new CustomEvent("spend").putCustomAttribute("item", itemName)
                        .putCustomAttribute("currency", currencyName)
                        .putCustomAttribute("val", count));

    }


    public static void share(String type, String itemName, String itemType, String itemId) {
        answers.logShare(new ShareEvent()
                .putMethod(type)
                .putContentName(itemName)
                .putContentType(itemType)
                .putContentId(itemId));

    }

    public static void rating(int count, String itemName) {
        answers.logRating(new RatingEvent()
                .putRating(count)
                .putContentName(itemName));
    }

    public static void signUp(String type, String id, boolean success) {
        answers.logSignUp(new SignUpEvent()
                .putMethod(type)
                .putCustomAttribute("rid", id)
                .putSuccess(success));
    }

    public static void login(String type, String itemName, boolean success) {
        answers.logLogin(new LoginEvent()
                .putMethod(type)
                .putCustomAttribute("screen", itemName)
                .putSuccess(success));
        Bundle params = new Bundle();
        params.putString("screen", itemName);
        params.putBoolean("success", success);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN,params);
    }

    public static void invite(String type, String itemName, int count) {
        answers.logInvite(new InviteEvent()
                .putMethod(type)
                .putCustomAttribute("screen", itemName)
                .putCustomAttribute("count", count));
    }

    public static void levelStart(String levelName) {
        answers.logLevelStart(new LevelStartEvent()
                .putLevelName(levelName));
        Crashlytics.setString("level_start", levelName);
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.LEVEL, levelName);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START,params);

        // GameAnalytics takes up to three progression levels; only the first carries the level
        // name and the other two are empty.
        GameAnalytics.addProgressionEventWithProgressionStatus(GAProgressionStatus.Start, levelName, "","");
    }

    public static void levelEnd(String levelName, int count, boolean success) {
        answers.logLevelEnd(new LevelEndEvent()
                .putLevelName(levelName)
                .putScore(count)
                .putSuccess(success));
        Crashlytics.setString("level_end", levelName);
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.LEVEL, levelName);
        params.putInt(FirebaseAnalytics.Param.SCORE, count);
        params.putBoolean("success", success);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_END,params);

        // success chooses Complete or Fail, and count becomes the progression score.
        GameAnalytics.addProgressionEventWithProgressionStatus(success ? GAProgressionStatus.Complete : GAProgressionStatus.Fail, levelName, "","",count);
    }

    /**
     * Answers gets one event named Track with the arguments under short keys. name is not among
     * them and reaches only the Crashlytics log line.
     */
    public static void customEvent(String name, String type, String subType, String subType1, String subType2, String subType3, String result, String subType4, int count, String subType5) {
        answers.logCustom(
                new CustomEvent("Track")
                        .putCustomAttribute("k", type)
                        .putCustomAttribute("p", subType)
                        .putCustomAttribute("c", subType1)
                        .putCustomAttribute("o", subType2)
                        .putCustomAttribute("f", subType3)
                        .putCustomAttribute("g", result)
                        .putCustomAttribute("s", subType4)
                        .putCustomAttribute("co", count)
                        .putCustomAttribute("oppId", subType5));

        // Joins the same fields with semicolons, so null arguments appear as the text null. For
        // example, count 3 makes the ninth field read 3.
        sendReport(name + ";" + type + ";" + subType + ";" + subType1 + ";" + subType2 + ";" + subType3 + ";" + result + ";" + subType4 + ";" + count + ";" + subType5);
    }

    public static void logException(Exception e) {
        Crashlytics.logException(e);
    }

    public static void sendBreadcrumb(String simpleText) {
    }

    public static void sendReport(String simpleText) {
        // Writes the text to the Crashlytics log under the Solitaire tag instead of sending an
        // event, and needs init to have set crashlytics.
        crashlytics.core.log(1,"Solitaire",simpleText);
    }

    /**
     * Without a source nothing is logged. The other attribution fields fall back to empty strings
     * so every attribute has a value.
     */
    public static void install(String eventName, String source, String medium, String term, String content, String campaign) {
        if (source == null)
            return;
        if (medium == null)
            medium = "";
        if (term == null)
            term = "";
        if (content == null)
            content = "";
        if (campaign == null)
            campaign = "";
        try {
            // Unlike most methods here, this one checks the SDK handles and skips logging when
            // init has not set them.
            if (answers == null || mFirebaseAnalytics == null) {
                Log.i("Solitaire", "Null objects while tracking installs");
                return;
            }

            answers.logCustom(
                    new CustomEvent(eventName)
                            .putCustomAttribute("source", source)
                            .putCustomAttribute("medium", medium)
                            .putCustomAttribute("term", term)
                            .putCustomAttribute("content", content)
                            .putCustomAttribute("campaign", campaign));

            Bundle params = new Bundle();
            params.putString("source", source);
            params.putString("medium", medium);
            params.putString("term", term);
            params.putString("content", content);
            params.putString("campaign", campaign);
            // eventName is used as the Firebase event name exactly as given.
            mFirebaseAnalytics.logEvent(eventName, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void userSyncStart(boolean hasRefId) {
        // Answers gets the flag as text, while the Firebase bundle below stores the boolean
        // itself.
        answers.logCustom(
                new CustomEvent("SyncStartUser")
                        .putCustomAttribute("hasRefId", hasRefId + ""));

        Bundle params = new Bundle();
        params.putBoolean("hasRefId", hasRefId);
        mFirebaseAnalytics.logEvent("SyncStartUser", params);
    }

    public static void userSyncEnd(boolean hasRefId, String action, boolean success) {
        answers.logCustom(
                new CustomEvent("SyncEndUser")
                        .putCustomAttribute("hasRefId", hasRefId + "")
                        .putCustomAttribute("action", action)
                        .putCustomAttribute("success", success + ""));


        Bundle params = new Bundle();
        params.putBoolean("hasRefId", hasRefId);
        params.putString("action", action);
        params.putBoolean("success", success);
        mFirebaseAnalytics.logEvent("SyncEndUser", params);

    }

    public static void refIdMissing(int level) {
        // Both network states are read once, so Answers and Firebase receive the same values.
        boolean online = Util.isOnline();
        boolean ping = Util.isPingWorking();
        answers.logCustom(
                new CustomEvent("RefIdMissing")
                        .putCustomAttribute("level", level)
                        .putCustomAttribute("online", online + "")
                        .putCustomAttribute("ping", ping + ""));

        Bundle params = new Bundle();
        params.putInt("level", level);
        params.putBoolean("online", online);
        params.putBoolean("ping", ping);
        mFirebaseAnalytics.logEvent("RefIdMissing", params);
    }


    public static void installEvent(String refId) {

        // activity must have been set by init(Activity); the Context overload leaves it unset.
        SharedPreferences prefs = activity.getSharedPreferences("GamePrefs", Context.MODE_PRIVATE);

        String trackKey = "install_" + refId;
        String evty = "install";

        Map<String,?> keys = prefs.getAll();
        // If any stored key contains the event token, evty becomes logout instead of install, and
        // the scan stops at the first match.
        for(Map.Entry<String,?> entry : keys.entrySet()){
            String key = entry.getKey();
            if (key.contains("k5v5sd")) {
                evty = "logout";
                break;
            }
        }
        // The flag key is install_ plus refId, so the event goes out at most once per refId.
        if ((prefs != null) && !prefs.getBoolean(trackKey, false)) {
            // trigger adjust event
            AdjustEvent event = new AdjustEvent("k5v5sd");
            // The partner parameters match those of triggerAdjustEvent, except that this event
            // adds evty and carries no ts.
            event.addPartnerParameter("refid", refId);
            event.addPartnerParameter("gid", "16");
            event.addPartnerParameter("cli", "0");
            event.addPartnerParameter("b", Util.getVersionCode()+"");
            event.addPartnerParameter("evty", "" + evty);
            Adjust.trackEvent(event);
            Log.i("Solitaire", "firing custom install event with refid::" + refId);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(trackKey, true);
            // The flag is written only after trackEvent returns, and apply saves it in the
            // background.
            editor.apply();
        }
    }


    public static void incentLevelComplete(String refId, String ts) {

        // Fires at most once per refId through the once-only path, under its own event token.
        triggerAdjustCustomEvent(refId, "wdft80", ts);
    }

    public static void triggerAdjustCustomEvent(String refId, String adjustEventName, String ts) {

        SharedPreferences prefs = activity.getSharedPreferences("GamePrefs", Context.MODE_PRIVATE);

        // The flag key is the event name, an underscore and refId; for example, event t with refId
        // 42 gives t_42, and a later call with the same pair sends nothing.
        String trackKey = adjustEventName + "_" + refId;
        if ((prefs != null) && !prefs.getBoolean(trackKey, false)) {
            // trigger adjust event
            triggerAdjustEvent(refId, adjustEventName, ts);
            // log flag locally to avoid double firing
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(trackKey, true);
            editor.apply();
        }
    }

    public static void triggerAdjustEvent(String refId, String adjustEventName, String ts) {
        // Sends the event on every call. Callers that need once-only behaviour go through
        // triggerAdjustCustomEvent.
        AdjustEvent event = new AdjustEvent(adjustEventName);
        event.addPartnerParameter("refid", refId);
        event.addPartnerParameter("gid", "16");
        event.addPartnerParameter("cli", "0");
        event.addPartnerParameter("b", Util.getVersionCode()+"");
        // ts is attached both as a callback parameter and as a partner parameter.
        event.addCallbackParameter("ts", ts);
        event.addPartnerParameter("ts", ts);
        Adjust.trackEvent(event);
        Log.i("Solitaire", "firing adjust event with refid::" + refId);

    }


    public static void syncFabricEvent(String name, String status) {
        answers.logCustom(
                new CustomEvent(name)
                        .putCustomAttribute("status", status)
                        .putCustomAttribute("buildNum", Util.getVersionCode()+""));
    }

    public static void crashEvent(String name, String reason, String version) {
        // In Track the crash category comes first, then name, reason and version, with the text 1
        // as the eighth argument.
        Track.trackCounter("crash", name, reason, version, "", "", "", "1", "");
        answers.logCustom(
                new CustomEvent("crash")
                        .putCustomAttribute("name", name)
                        .putCustomAttribute("reason", reason)
                        .putCustomAttribute("version", version));
    }

    public static void alarmErrorEvent(String type) {
        answers.logCustom(
                new CustomEvent("alarm_error")
                        .putCustomAttribute("type", type));
    } public static void alarmEvent(String type) {
        answers.logCustom(
                new CustomEvent("alarm")
                        .putCustomAttribute("type", type));
    }


    public static void alarmEventFor(String category, String type) {
        // The event name is built from the category, so category daily gives alarm_daily, and each
        // category becomes a separate Answers event.
        answers.logCustom(
                new CustomEvent("alarm_"+category)
                        .putCustomAttribute("type", type));
    }
    /**
     * desc is stored under the graphic attribute.
     */
    public static void notifSentEventFor(String category, String type, String name, String desc) {
        answers.logCustom(
                new CustomEvent("alarm_sent_"+category)
                        .putCustomAttribute("type", type)
                        .putCustomAttribute("name", name)
                        .putCustomAttribute("graphic", desc)
        );
    }
    /**
     * name is stored under the reason attribute.
     */
    public static void notifNotSentEventFor(String category, String type, String name) {
        answers.logCustom(
                new CustomEvent("alarm_not_sent_"+category)
                        .putCustomAttribute("type", type)
                        .putCustomAttribute("reason", name)
        );
    }


    /**
     * Each ad format has a fixed event name with a single status attribute; the offerwall helper
     * also records its type.
     */
    public static void bannerEventFor(String category) {
        answers.logCustom(
                new CustomEvent("BannerAds")
                        .putCustomAttribute("status", category)
        );
    }

    public static void interstitialEventFor(String category) {
        answers.logCustom(
                new CustomEvent("interstitialAds")
                        .putCustomAttribute("status", category)
        );
    }

    public static void videoEventFor(String category) {
        answers.logCustom(
                new CustomEvent("videoAds")
                        .putCustomAttribute("status", category)
        );
    }

    public static void offerwallEventFor(String category, String offerwallType) {
        answers.logCustom(
                new CustomEvent("offerwallAds")
                        .putCustomAttribute("status", category)
                        .putCustomAttribute("offerwallType", offerwallType)
        );
    }
}
