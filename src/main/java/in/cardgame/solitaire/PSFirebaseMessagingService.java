/*
 * Turns Firebase Cloud Messaging data payloads into system notifications and leaves the payload
 * where the launched activity can read it. onMessageReceived sets up the notification channel and
 * the storage and tracking helpers, then branches on notif_type. Request messages ("3") go through
 * triggerRequestNotif; all others fill the payload fields and track a "sent" counter. A path that
 * goes on to show a notification queues two image URLs in mURLs. loadNextImage downloads them one
 * at a time through an AsyncTask whose callback fills firstImage, then secImage, and finally posts
 * a notification with custom views, or a text-only one if a download returns nothing. triggerNotif
 * writes the payload to SharedPreferences as it posts.
 */
package in.cardgame.solitaire;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import in.mellavo.Constants;
import in.mellavo.Flags;
import in.mellavo.Game;
import in.mellavo.Track;
import in.mellavo.User;
import in.mellavo.Util;
import in.mellavo.common.Experiment;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

public class PSFirebaseMessagingService extends FirebaseMessagingService {

    // Filled on the messaging thread and emptied on the main thread.
    public List<String> mURLs = Collections.synchronizedList(new LinkedList<String>());
    /**
     * Set from the first finished download and shown in the expanded view. secImage holds the
     * second download and goes in the collapsed view.
     */
    public Bitmap firstImage = null;
    public Bitmap secImage = null;

    // all the push notif related data
    public String title = "";
    public String message = "";
    public String notifType = "";
    public String deepLink = "";
    public String packageId = "";
    public String questName = "";
    public String questId = "";

    public String schedule_name = "";
    public String redirect = "";
    public Track track = null;
    /**
     * Starts at -1 and is set only by the branches for types other than "3". triggerNotif writes
     * whatever the field holds.
     */
    public int showScreenVal = -1;
    public String showScreenQuestId = "";
    public String coinValue = "";
    public String timeStamp = "";


    /**
     * Assigned again on each message in onMessageReceived. triggerNotif posts through it, so a
     * message must have arrived first.
     */
    private NotificationManager mManager;

    // all the variable for requests

    public String senderRid = "";
    public String receiverRid = "";
    public String gb = "";
    public String receiverGameId = "";
    public String senderName = "";
    public String senderScore = "";
    public String requestType = "";
    public String requestStatus = "";
    public String senderGameId = "";
    public String rewardValue = "";
    public String bot = "";
    public String senderFBID = "";

    /**
     * Runs for every incoming message. Fields set here stay on the service instance and are read
     * later by the AsyncTask callbacks after this method has returned.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        mManager = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 (O). Creating a channel with an id that
        // already exists does not add a second one, so this can run on every message.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(Constants.NOTIFICATION_CHANNEL,"WordTrek", NotificationManager.IMPORTANCE_HIGH);
            mManager.createNotificationChannel(channel);
        }

        Log.d("Solitaire", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if ( remoteMessage.getData().size() > 0 ) {
            Log.d("Solitaire", "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if ( remoteMessage.getNotification() != null ) {
            Log.d("Solitaire", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // Local storage and each helper's context are set before Track, Game and Experiment are
        // loaded below, because those loads read through them.
        Context context = getBaseContext();
        Cocos2dxLocalStorage.setContext(context);
        Log.i("Solitaire", "Cocos local storage init:" + Cocos2dxLocalStorage.init("jsb.sqlite", "data"));
        Game.setContext(context);
        Flags.setContext(context);
        Util.setContext(context);
        Track.setContext(context);
        User.setContext(context);
        Experiment.setContext(context);
        track = null;
        // Stays "0" if any load in the try throws, since the catch discards the exception.
        String wordwarsChoseVariant = "0";
        try {
            track = Track.get();
            Game.get();
            Experiment.get();
            wordwarsChoseVariant = Experiment.getChosenVariant("wordwarsRequests");
        }
        catch (Exception e) {}

        // Read before the other payload fields so the request checks can run first.
        // setTheRequestParameters reads it again.
        notifType = getNotifType(remoteMessage);
        // Request messages (type "3") are dropped when the chosen wordwarsRequests variant is "0".
        // That also happens when loading failed, because the variant starts at "0". A null variant
        // lets the message through.
        if ( wordwarsChoseVariant != null && "3".equals(notifType) && wordwarsChoseVariant.equals("0") ) {
            return;
        }

        // Type "3" takes its own path, with request fields, a profile image and an early return.
        // The tracking and save at the end of this method never run for it.
        if ( "3".equals(notifType) ) {
            Log.i("Solitaire", "this is notif type inside " + notifType );
            triggerRequestNotif(remoteMessage);
            return;
        }

        // Copies title, body, deep link, quest data, coin value and timestamp from the payload
        // into the fields that triggerNotif reads later.
        setTheRequestParameters(remoteMessage);

        String imageName = "";
        String imageUrl = "";

        imageUrl = remoteMessage.getData().get("image_small");
        imageName = remoteMessage.getData().get("image_big");

        // The order matters. image_big is queued first and ends up in firstImage for the expanded
        // view; image_small goes second into secImage for the collapsed view. If either key is
        // missing, a null is queued, which ends the chain, and no notification is posted.
        mURLs.add(imageName);
        mURLs.add(imageUrl);

        // Only starts the first download. The notification is posted later from the AsyncTask
        // callback.
        loadNextImage();

        if ( "3".equals(notifType) ) {
            Track.trackCounterImmediate("push", "sent", schedule_name, "0", questId, questName , redirect,"", "");
            try {
                showScreenVal = 0;
                showScreenQuestId = deepLink + ":" + coinValue;
                Log.d("Solitaire", "The show screen quest id is"+deepLink+"  "+ coinValue);
                Util.setPushNotifType("0");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if ( "2".equals(notifType) ) {
            // Type "2" is tracked as "2" and stores a colon-joined string. For example, coin "50",
            // deep link "shop" and redirect "home" give "2:50:shop:true:home".
            Track.trackCounterImmediate("push", "sent", schedule_name, "2", questId, questName , redirect,"", "");
            try {
                showScreenVal = 0;
                showScreenQuestId = deepLink + ":" + coinValue;
                Log.d("Solitaire", "The show screen quest id is"+deepLink+"  "+ coinValue);
                String notifStr = notifType + ":" + coinValue + ":" + deepLink + ":" + "true" + ":" + redirect;
                Log.d("Solitaire", "The notif string"+notifStr);
                Util.setNotifString(notifStr);
                Util.setPushNotifType("2");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else{
            Track.trackCounterImmediate("push", "sent", schedule_name, "1", questId, questName, redirect,"", "");
            try {
                // Any other type, including a missing notif_type, is tracked as "1" and uses
                // screen value 186 with six quest fields joined by colons. A null field joins as
                // the text "null".
                showScreenVal = 186;
                showScreenQuestId = questId + ":" + deepLink + ":" + questName + ":" + schedule_name + ":" + redirect + ":" + title;
                Util.setNotifString(notifType + ":" + questId + ":" + deepLink + ":" + questName + ":" + schedule_name + ":" + redirect + ":" + title);
                Util.setPushNotifType("1");
                Log.d("Solitaire", "The show screen quest id is "+showScreenQuestId);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Persists and syncs the counters recorded above, using the Track instance loaded at the
        // start.
        track.save();
        track.syncTracking();
    }

    /**
     * Takes and removes the head of the queue. A null URL ends the chain without posting a
     * notification and empties the queue.
     */
    public void loadNextImage() {
        Log.i("Solitaire", "this is push load Next "+ mURLs.get(0));
        if ( mURLs.size() == 0) { return; }
        String imageUrl = mURLs.get(0);
        // The head is removed before its download starts. This lets showResult tell which image
        // just finished from the remaining size: one left means the first, none left means the
        // second.
        mURLs.remove(0);
        if (imageUrl != null) {
            new PSFirebaseMessagingService.ProcessImagesForPushNotif(getBaseContext()).execute(imageUrl);
        } else {
            mURLs.clear();
        }
    }

    /**
     * Null views leave the builder's standard layout, showing only title and message.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void triggerTextNotif(Context context) {
        triggerNotif(context, null, null);
    }

    /**
     * Posts the notification, with the given custom small and expanded views when they are not
     * null, and stores the payload for the activity.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void triggerNotif(Context context, RemoteViews smallView, RemoteViews bigView) {
        // The key_push_notif extra marks the activity launch as coming from a notification. With
        // request code 100 and FLAG_ONE_SHOT, the pending intent can be sent once.
        Intent intent = new Intent(context, AppActivity.class);
        intent.putExtra("key_push_notif", "push_notif");
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 100, intent, PendingIntent.FLAG_ONE_SHOT);
        Notification.Builder notification = new Notification.Builder(context)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.icon_notif)
                .setContentTitle(title)
                .setContentText(message)
                .setCustomContentView(smallView)
                .setCustomBigContentView(bigView);
        // From API 26 a notification goes to a channel; this is the channel created in
        // onMessageReceived.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            notification.setChannelId(Constants.NOTIFICATION_CHANNEL);
        }
        Notification notificationInflated = notification.build();
        // FLAG_AUTO_CANCEL removes the notification when the user taps it.
        notificationInflated.flags |= Notification.FLAG_AUTO_CANCEL;
        Track.trackCounter("push", "sent", notifType, schedule_name, "", "", "", "", "");
        // Each type writes its own keys to pushNotifPref, and keys left by an earlier message of
        // another type are not cleared. Every branch writes notif_action_type ("3", "2" or "1") to
        // identify which set it wrote.
        if ( "3".equals(notifType) ) {
            SharedPreferences.Editor prefs = getSharedPreferences(
                    "pushNotifPref", Context.MODE_PRIVATE).edit();
            prefs.putString("sRid", senderRid);
            prefs.putString("rRid", receiverRid);
            prefs.putString("gb", gb);
            prefs.putString("rGid", receiverGameId);
            prefs.putString("sName", senderName);
            prefs.putString("sScore", senderScore);
            prefs.putString("requestType", requestType);
            prefs.putString("sgid", senderGameId);
            prefs.putString("requestStatus", requestStatus);
            prefs.putString("reward", rewardValue);
            prefs.putString("bot", bot);
            prefs.putString("senderFBID", senderFBID);
            prefs.putString("notif_type","3");
            prefs.putString("notif_action_type","3");
            prefs.putString("schedule_name",schedule_name);
            prefs.putBoolean("isPushNotif", true);
            prefs.apply();
        }
        else if ( "2".equals(notifType) ) {
            SharedPreferences.Editor prefs = getSharedPreferences(
                    "pushNotifPref", Context.MODE_PRIVATE).edit();
            prefs.putBoolean("isPushNotif", true);
            prefs.putString("deep_link", deepLink);
            prefs.putString("coin_value", coinValue);
            prefs.putString("redirect", redirect);
            prefs.putString("notif_type", notifType);
            prefs.putString("notif_action_type", "2");
            prefs.putString("schedule_name",schedule_name);
            prefs.putString("timestamp",timeStamp);
            prefs.apply();
        }
        else {
            SharedPreferences.Editor prefs = getSharedPreferences(
                    "pushNotifPref", Context.MODE_PRIVATE).edit();
            prefs.putBoolean("isPushNotif", true);
            prefs.putString("quest_id", questId);
            prefs.putString("redirect", redirect);
            prefs.putString("schedule_name", schedule_name);
            prefs.putString("quest_name", questName);
            prefs.putString("deep_link", deepLink);
            prefs.putString("notif_type", notifType);
            prefs.putString("title", title);
            prefs.putString("notif_action_type", "1");
            prefs.putString("timestamp",timeStamp);
            prefs.apply();
        }

        // A fixed id of 1 means each new notification replaces the one currently shown.
        mManager.notify(1, notificationInflated);
        // The screen value and quest id go to the separate pushNotifPrefFlag store. For type "3",
        // onMessageReceived sets neither field, so the values the instance already holds are
        // written.
        SharedPreferences.Editor prefs = getSharedPreferences(
                "pushNotifPrefFlag", Context.MODE_PRIVATE).edit();
        prefs.putInt("screen_val", showScreenVal);
        prefs.putString("show_screen_quest_id", showScreenQuestId);
        prefs.apply();
        Log.d("Solitaire", "The screen val is "+showScreenQuestId + " " +showScreenVal);
    }

    /**
     * Downloads one image off the main thread and returns the bitmap on the main thread. As an
     * inner class, it reads and updates the service's URL queue and image fields.
     */
    public class ProcessImagesForPushNotif extends AsyncTask<String, Integer, Bitmap> {

        Context context;

        public ProcessImagesForPushNotif(Context context) {
            this.context = context;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return downloadImage(params);
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showResult(bitmap);
        }

        /**
         * Connects to params[0] and decodes the response body. A bad URL, an I/O failure or a body
         * BitmapFactory cannot decode all give null. The connection is closed on every path
         * through the finally block.
         */
        protected Bitmap downloadImage(String... params) {
            Log.d("Solitaire", "Starting downloading of image for push notif "+"1");
            HttpURLConnection connection = null;
            try {
                URL url = new URL(params[0]);
                connection = (HttpURLConnection) url
                        .openConnection();
                connection.setDoInput(true);
                connection.connect();
                try (InputStream input = connection.getInputStream()) {
                    return BitmapFactory.decodeStream(input);
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) connection.disconnect();
            }
            return null;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        protected void showResult(Bitmap result) {
            super.onPostExecute(result);

            if (result == null) {
                // no image: fall back to a plain text notification, and drop the rest of the chain
                mURLs.clear();
                triggerTextNotif(context);
                Track.trackCounterImmediate("push", "sent", schedule_name, notifType, "no_image","","","", "");
            } else {
                Log.d("Solitaire", "This is push notif trigger ");
                // After the first download one URL remains, so the bitmap goes to firstImage and
                // the second download starts. After the second download none remain, so both views
                // are built and posted.
                if ( mURLs.size() == 1) {
                    firstImage = result;
                    loadNextImage();
                }
                else if ( mURLs.size() == 0) {
                    secImage = result;
                    triggerPushNotification(context);
                }
            }
        }
    }

    /**
     * The collapsed view gets secImage (the second URL queued) and the expanded view gets
     * firstImage. Both place the bitmap in the spinner_info image view of their layout.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void triggerPushNotification(Context context) {
        triggerNotif(context, getTheRemoteView(context, R.layout.notif_daily_challenge_small, R.id.spinner_info, secImage),
                getTheRemoteView(context, R.layout.notif_daily_challenge_large, R.id.spinner_info, firstImage));
    }

    /**
     * Builds a RemoteViews from the given layout in this app's package, with the bitmap set on
     * imageViewId.
     */
    public RemoteViews getTheRemoteView(Context context, int layout, int imageViewId, Bitmap bitmap) {
        RemoteViews rView = new RemoteViews(context.getPackageName(), layout);
        rView.setImageViewBitmap(imageViewId,bitmap);
        return rView;
    }

    /**
     * Each field takes the payload value, or null when the key is absent, replacing whatever the
     * previous message left.
     */
    public void setTheRequestParameters(RemoteMessage remoteMessage) {
        title = remoteMessage.getData().get("title");
        message = remoteMessage.getData().get("body");
        deepLink = remoteMessage.getData().get("deep_link");
        notifType = remoteMessage.getData().get("notif_type");
        packageId = remoteMessage.getData().get("package_id");
        questName = remoteMessage.getData().get("quest_name");
        questId = remoteMessage.getData().get("quest_id");
        schedule_name = remoteMessage.getData().get("schedule_name");
        redirect = remoteMessage.getData().get("redirect");
        coinValue = remoteMessage.getData().get("coin_value");
        timeStamp = remoteMessage.getData().get("timestamp");
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    /**
     * Returns null when the payload has no notif_type. Callers compare with "3".equals(...), so
     * null falls to the default branch.
     */
    public String getNotifType(RemoteMessage remoteMessage) {
        return remoteMessage.getData().get("notif_type");
    }

    /**
     * Skips the notification when the sender's game, looked up by sgid in a fixed id-to-package
     * table, is already installed. An unknown or missing sgid throws into the empty catch, and the
     * notification goes ahead.
     */
    public void triggerRequestNotif(RemoteMessage remoteMessage) {
        setParameterForRequests(remoteMessage);
        JSONObject gameIdPackageIdMap = new JSONObject();
        try {
            gameIdPackageIdMap.put("9", "in.gamestudio.wordtrip");
            gameIdPackageIdMap.put("4", "in.gamestudio.word_up");
            gameIdPackageIdMap.put("10", "com.partnerstudio.wordpal");
            gameIdPackageIdMap.put("8", "in.crossy.daily_crossword");
            gameIdPackageIdMap.put("11", "in.gamestudio.tripcross");
            gameIdPackageIdMap.put("12", "in.gamestudio.guessup_emoji");
            String pacId = gameIdPackageIdMap.getString(senderGameId);
            Log.i("Solitaire", "this is package id " +  pacId );
            boolean isAppInstalled = Util.isAppInstalled(pacId);
            if (isAppInstalled) {
                return;
            }
        }
        catch (Exception e) {
        }
        // Counted as received before the image chain starts, so it is tracked even if the download
        // later fails.
        Track.trackCounterImmediate("Xpromo", "received", schedule_name, "wars_quest", rewardValue, "", "", "", "");
        String imageUrl = "";
        // When bot is "0", the picture URL is built from senderFBID. Otherwise it is built from a
        // numbered bot image named from senderRid.
        if ( bot.equals("0") ) {
            imageUrl = "https://graph.facebook.com/" + senderFBID + "/picture?type=normal&width=200&height=200";
        }
        else {
            // Ids up to 17 are shifted up by one: sRid "5" gives friendly_6.jpg, while "20" gives
            // friendly_20.jpg. A non-numeric sRid throws NumberFormatException here.
            int senderRidInt = Integer.parseInt(senderRid);
            if ( Integer.parseInt(senderRid) <= 17 ) {
                senderRidInt++;
            }
            String urlName = "friendly_" + Integer.toString(senderRidInt)+".jpg";
            imageUrl= "https://assets.example/misc_web_server/wordwars/Images/botProfiles/" + urlName;
            Util.downloadFileV1(urlName, imageUrl, "", "", "", getBaseContext());
        }
        Log.i("Solitaire", "this is image name " +  imageUrl );
        // The same URL is queued twice, so it is downloaded twice and the collapsed and expanded
        // views show the same picture.
        mURLs.add(imageUrl);
        mURLs.add(imageUrl);
        loadNextImage();
    }

    /**
     * Fills the request fields from the payload. header and ctaText replace title and message,
     * which triggerNotif shows as the notification text.
     */
    public void setParameterForRequests(RemoteMessage remoteMessage) {
        title = remoteMessage.getData().get("header");
        message = remoteMessage.getData().get("ctaText");
        senderRid = remoteMessage.getData().get("sRid");
        receiverRid = remoteMessage.getData().get("rRid");
        gb = remoteMessage.getData().get("gb");
        receiverGameId = remoteMessage.getData().get("rGid");
        senderName = remoteMessage.getData().get("sName");
        senderScore = remoteMessage.getData().get("sScore");
        requestType = remoteMessage.getData().get("requestType");
        requestStatus = remoteMessage.getData().get("requestStatus");
        senderGameId = remoteMessage.getData().get("sgid");
        rewardValue = remoteMessage.getData().get("reward");
        schedule_name = remoteMessage.getData().get("schedule_name");
        bot = remoteMessage.getData().get("bot");
        // Only "true" becomes "1". Any other value, including "false" or none, becomes "0".
        if ( "true".equals(bot) ) {
            bot = "1";
        }
        else {
            bot = "0";
        }
        senderFBID = remoteMessage.getData().get("senderFBID");
    }
}
