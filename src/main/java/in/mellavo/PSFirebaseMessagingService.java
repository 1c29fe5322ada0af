/*
 * Receives Firebase data messages, turns each one into a system notification, and leaves its
 * payload in shared preferences for the game activity to read when the user taps it.
 * onMessageReceived binds the game's storage and helper classes to the service context and reads
 * the payload into public fields. A request message (notif_type "3") may be dropped, depending on
 * an experiment variant or on whether a related app is installed. Otherwise two image URLs are
 * queued in mURLs, and loadNextImage and ProcessImagesForPushNotif download them one after the
 * other. The last callback posts a notification with both images, or a text-only one when a
 * download fails, reading the fields the parse step wrote, which keep their values until a later
 * message overwrites them.
 */
package in.mellavo;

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
import android.util.Log;
import android.widget.RemoteViews;

import androidx.annotation.RequiresApi;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import in.cardgame.solitaire.R;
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
    /**
     * Fetched again on each message, and triggerNotif relies on it, so nothing can be posted
     * before onMessageReceived has run.
     */
    private NotificationManager mManager;
    // Filled on the messaging thread and emptied on the main thread.
    public List<String> mURLs = Collections.synchronizedList(new LinkedList<String>());
    /**
     * Bitmap from the first queued URL (image_big, or the sender picture for requests), shown in
     * the expanded view.
     */
    public Bitmap firstImage = null;
    /**
     * Bitmap from the second queued URL (image_small), shown in the collapsed view; both stay set
     * until a later download replaces them.
     */
    public Bitmap secImage = null;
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
     * Stays -1 until a message sets it, and is copied to the screen_val preference by
     * triggerNotif.
     */
    public int showScreenVal = -1;
    public String showScreenQuestId = "";
    public String coinValue = "";
    public String timeStamp = "";

    /**
     * The fields from here down are filled only by setParameterForRequests and written to
     * preferences only for notif_type "3".
     */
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


    public PSFirebaseMessagingService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        mManager = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Creating the channel on every message does not duplicate it, because the system keeps
        // one channel per id.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(Constants.NOTIFICATION_CHANNEL, "WordTrek", NotificationManager.IMPORTANCE_HIGH);
            mManager.createNotificationChannel(mChannel);
        }

        Log.d("Solitaire", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("Solitaire", "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("Solitaire", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // Order matters: each helper below gets its context before Track.get, Game.get and
        // Experiment.get read from storage.
        Context context = getBaseContext();
        //Note: setting the cocos local storage context.
        Cocos2dxLocalStorage.setContext(context);
        boolean success = Cocos2dxLocalStorage.init("jsb.sqlite", "data");
        Log.i("Solitaire", "Cocos local storage init:" + success);
        Game.setContext(context);
        Flags.setContext(context);
        Util.setContext(context);
        Track.setContext(context);
        User.setContext(context);
        in.mellavo.common.Experiment.setContext(context);

        track = null;
        // If the lookups below throw, val stays "0"; track is loaded first and does not throw once
        // its context is set.
        String val = "0";
        try {
            track = Track.get();
            Game.get();
            in.mellavo.common.Experiment.get();
            val = in.mellavo.common.Experiment.getChosenVariant("wordwarsRequests");
        } catch (Exception ex) {
        }
        // getNotifType returns null when the payload has no notif_type; every check below uses
        // "3".equals and the like, so null falls through to the default quest branch.
        notifType = getNotifType(remoteMessage);


        // Request messages are dropped when the wordwarsRequests variant is "0", including when
        // the lookup threw and val kept its default; a null variant skips this gate and lets them
        // through.
        if(val!=null){
            if("3".equals(notifType)){
                if(val.equals("0")){
                    return;
                }
            }
        }

        if ("3".equals(notifType)) {
            Log.i("Solitaire", "this is notif type inside " + notifType);
            triggerRequestNotif(remoteMessage);
            return;
        } else {
            setTheRequestParameters(remoteMessage);
            String img1 = remoteMessage.getData().get("image_small");
            String img2 = remoteMessage.getData().get("image_big");
            // image_big is queued first, so it is downloaded first and ends up as firstImage,
            // while image_small becomes secImage.
            mURLs.add(img2);
            mURLs.add(img1);
            // loadNextImage returns as soon as the download is started; the tracking and field
            // writes below run while it is in progress.
            loadNextImage();
            if ("3".equals(notifType)) {
                Track.trackCounterImmediate("push", "sent", schedule_name, "0", questId, questName, redirect, "", "");
                try {
                    showScreenVal = 0;
                    showScreenQuestId = deepLink + ":" + coinValue;
                    Log.d("Solitaire", "The show screen quest id is" + deepLink + "  " + coinValue);
                    Util.setPushNotifType("0");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if ("2".equals(notifType)) {
                // For notif_type "2" the stored string has five colon-separated parts, e.g.
                // coin_value "50", deep_link "shop", redirect "home" give "2:50:shop:true:home"; a
                // missing key appears as "null".
                Track.trackCounterImmediate("push", "sent", schedule_name, "2", questId, questName, redirect, "", "");
                try {
                    showScreenVal = 0;
                    showScreenQuestId = deepLink + ":" + coinValue;
                    Log.d("Solitaire", "The show screen quest id is" + deepLink + "  " + coinValue);
                    String notifString = notifType + ":" + coinValue + ":" + deepLink + ":" + "true" + ":" + redirect;
                    Log.d("Solitaire", "The notif string" + notifString);
                    Util.setNotifString(notifString);
                    Util.setPushNotifType("2");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                // Any other type, including a missing one, takes the quest path: e.g. quest_id
                // "q7", deep_link "d", quest_name "n", schedule "s", redirect "r", title "t" give
                // showScreenQuestId "q7:d:n:s:r:t".
                Track.trackCounterImmediate("push", "sent", schedule_name, "1", questId, questName, redirect, "", "");
                try {
                    showScreenVal = 186;
                    showScreenQuestId = questId + ":" + deepLink + ":" + questName + ":" + schedule_name + ":" + redirect + ":" + title;
                    Util.setNotifString(notifType + ":" + questId + ":" + deepLink + ":" + questName + ":" + schedule_name + ":" + redirect + ":" + title);
                    Util.setPushNotifType("1");
                    Log.d("Solitaire", "The show screen quest id is " + showScreenQuestId);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // Reached only on the non-request path; request messages return above without saving the
        // tracking state here.
        track.save();
        track.syncTracking();

    }


    /// Load next image
    public void loadNextImage() {
        Log.i("Solitaire", "this is push load Next " + mURLs.get(0));

        if (mURLs.size() == 0) {
            return;
        }

        // The head is removed before downloading, so each URL is fetched once. A null URL, for
        // example from a missing payload key, ends the chain, empties the list and no notification
        // is posted.
        String url = mURLs.get(0);
        mURLs.remove(0);

        if (url != null) {
            // Each download gets a fresh task bound to the base context, and that task's callback
            // continues the chain.
            new ProcessImagesForPushNotif(getBaseContext()).execute(url);
        } else {
            mURLs.clear();
        }
    }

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
        // Tapping opens AppActivity with key_push_notif as its only extra; the payload itself
        // reaches the activity through the preferences written below.
        Intent resultIntent = new Intent(context, org.cocos2dx.javascript.AppActivity.class);
        resultIntent.putExtra("key_push_notif", "push_notif");
        // FLAG_ONE_SHOT lets this pending intent be sent only once.
        PendingIntent pending = PendingIntent.getActivity(context, 100, resultIntent, PendingIntent.FLAG_ONE_SHOT);

        Notification.Builder builder = new Notification.Builder(context)
                .setContentIntent(pending)
                .setSmallIcon(R.mipmap.icon_notif)
                .setContentTitle(title)
                .setContentText(message)
                .setCustomContentView(smallView)
                .setCustomBigContentView(bigView);
        // From Android O a notification must name an existing channel to be shown, which is why
        // the channel is created in onMessageReceived.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder.setChannelId(Constants.NOTIFICATION_CHANNEL);
        }
        Notification notification = builder.build();

        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        Track.trackCounter("push", "sent", notifType, schedule_name, "", "", "", "", "");


        // Each type writes its own keys to pushNotifPref and none clears the others, so keys from
        // an earlier message of a different type can remain.
        if ("3".equals(notifType)) {
            SharedPreferences.Editor sp1 = getSharedPreferences("pushNotifPref", 0).edit();
            sp1.putString("sRid",senderRid);
            sp1.putString("rRid",receiverRid);
            sp1.putString("gb",gb);
            sp1.putString("rGid",receiverGameId);
            sp1.putString("sName",senderName);
            sp1.putString("sScore",senderScore);
            sp1.putString("requestType",requestType);
            sp1.putString("sgid",senderGameId);
            sp1.putString("requestStatus",requestStatus);
            sp1.putString("reward",rewardValue);
            sp1.putString("bot",bot);
            sp1.putString("senderFBID",senderFBID);
            sp1.putString("notif_type","3");
            sp1.putString("notif_action_type","3");
            sp1.putString("schedule_name", schedule_name);
            sp1.putBoolean("isPushNotif", true);
            sp1.apply();
        } else if ("2".equals(notifType)) {
            SharedPreferences.Editor sp1 = getSharedPreferences("pushNotifPref", 0).edit();
            sp1.putBoolean("isPushNotif", true);
            sp1.putString("deep_link", deepLink);
            sp1.putString("coin_value", coinValue);
            sp1.putString("redirect", redirect);
            sp1.putString("notif_type", notifType);
            sp1.putString("notif_action_type", "2");
            sp1.putString("schedule_name", schedule_name);
            sp1.putString("timestamp", timeStamp);
            sp1.apply();
        } else {
            SharedPreferences.Editor sp1 = getSharedPreferences("pushNotifPref", 0).edit();
            sp1.putBoolean("isPushNotif", true);
            sp1.putString("quest_id", questId);
            sp1.putString("redirect", redirect);
            sp1.putString("schedule_name", schedule_name);
            sp1.putString("quest_name", questName);
            sp1.putString("deep_link", deepLink);
            sp1.putString("notif_type", notifType);
            sp1.putString("title", title);
            sp1.putString("notif_action_type", "1");
            sp1.putString("timestamp", timeStamp);
            sp1.apply();
        }

        // The fixed id 1 means each new notification replaces the one already shown.
        mManager.notify(1, notification);
        // The request path never assigns showScreenVal or showScreenQuestId, so for notif_type "3"
        // these keys get whatever the service instance held before (initially -1 and empty).
        SharedPreferences.Editor sp = getSharedPreferences("pushNotifPrefFlag", 0).edit();
        sp.putInt("screen_val", showScreenVal);
        sp.putString("show_screen_quest_id", showScreenQuestId);
        sp.apply();
        Log.d("Solitaire", "The screen val is " + showScreenQuestId + " " + showScreenVal);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void triggerPushNotification(Context context) {
        // The collapsed view shows secImage and the expanded view shows firstImage, each in the
        // spinner_info image view of its layout.
        triggerNotif(context, getTheRemoteView(context, R.layout.notif_daily_challenge_small, R.id.spinner_info, secImage),
                getTheRemoteView(context, R.layout.notif_daily_challenge_large, R.id.spinner_info, firstImage));
    }


    /**
     * Inflates the given layout for this app's package and puts the bitmap into the given image
     * view.
     */
    public RemoteViews getTheRemoteView(Context context, int layout, int imageViewId, Bitmap image) {
        RemoteViews custom = new RemoteViews(context.getPackageName(), layout);
        custom.setImageViewBitmap(imageViewId, image);
        return custom;
    }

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

    public String getNotifType(RemoteMessage remoteMessage) {
        String notifType = remoteMessage.getData().get("notif_type");
        return notifType;
    }


    public void triggerRequestNotif(RemoteMessage remoteMessage){
        setParameterForRequests(remoteMessage);
        // Maps sender game ids (sgid) to package names; if the sender's app is installed on this
        // device, no notification is shown. An sgid not in the map makes getString throw, and the
        // empty catch lets the notification go ahead.
        JSONObject jRef = new JSONObject();
        String packageId = "";
        try{
            jRef.put("9","in.mellavo.wordtrip");
            jRef.put("4","in.mellavo.word_up");
            jRef.put("10","com.littleengine.wordpal");
            jRef.put("8","in.crossy.daily_crossword");
            jRef.put("11","in.mellavo.tripcross");
            jRef.put("12","in.mellavo.guessup_emoji");

            packageId = jRef.getString(senderGameId);
            Log.i("Solitaire","this is package id "+packageId);

            if(Util.isAppInstalled(packageId)){
                return;
            }

        }catch(Exception ex){

        }
        Track.trackCounterImmediate("Xpromo","received",schedule_name,"wars_quest",rewardValue,"","","","");
        String imageUrl = "";
        // setParameterForRequests has already normalised bot to "0" or "1", so it is never null
        // here.
        if(bot.equals("0")){
            imageUrl = "https://graph.facebook.com/"+senderFBID+"/picture?type=normal&width=200&height=200";
        }else{
            // Bot pictures are numbered from sRid: ids up to 17 are shifted by one, e.g. sRid "5"
            // gives friendly_6.jpg while "20" gives friendly_20.jpg. A non-numeric sRid makes
            // parseInt throw NumberFormatException out of this method.
            int dx = Integer.parseInt(senderRid);
            if(Integer.parseInt(senderRid)<=17){
                dx = Integer.parseInt(senderRid)+1;
            }

            String temp = Integer.toString(dx);

            String imageName = "friendly_" + temp + ".jpg";
            imageUrl = "https://assets.example/misc_web_server/wordwars/Images/botProfiles/"+imageName;
            // The same picture is also handed to Util.downloadFileV1 under imageName, separately
            // from the notification download below.
            Util.downloadFileV1(imageName,imageUrl,"","","",getBaseContext());
        }

        Log.i("Solitaire","this is image name "+imageUrl);

        // The same URL is queued twice so the two-step chain in onPostExecute runs unchanged,
        // putting one picture in both the collapsed and expanded views.
        mURLs.add(imageUrl);
        mURLs.add(imageUrl);
        loadNextImage();

    }

    /**
     * Missing keys become null, except bot, which is "1" only for the exact string "true" and "0"
     * otherwise, including when the key is absent.
     */
    public void setParameterForRequests(RemoteMessage remoteMessage){
        title = remoteMessage.getData().get("header");
        message = remoteMessage.getData().get("ctaText");

        senderRid = remoteMessage.getData().get("sRid");
        receiverRid = remoteMessage.getData().get("rRid");
        gb = remoteMessage.getData().get("gb");
        receiverGameId = remoteMessage.getData().get("rGid");;
        senderName = remoteMessage.getData().get("sName");;
        senderScore = remoteMessage.getData().get("sScore");;
        requestType = remoteMessage.getData().get("requestType");;
        requestStatus = remoteMessage.getData().get("requestStatus");;
        senderGameId = remoteMessage.getData().get("sgid");;
        rewardValue = remoteMessage.getData().get("reward");;
        schedule_name = remoteMessage.getData().get("schedule_name");
        bot = remoteMessage.getData().get("bot");
        if("true".equals(bot)){
            bot = "1";
        }else{
            bot = "0";
        }
        senderFBID = remoteMessage.getData().get("senderFBID");;

    }

    @Override
    public void onDeletedMessages() {

        super.onDeletedMessages();
    }

    /**
     * Downloads one URL per instance; its callback on the main thread moves the chain forward
     * based on how many URLs remain in mURLs.
     */
    public class ProcessImagesForPushNotif extends AsyncTask<String, Void, Bitmap> {
        Context context;

        public ProcessImagesForPushNotif(Context c) {
            this.context = c;
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            Log.d("Solitaire", "Starting downloading of image for push notif 1");
            URL url = null;
            HttpURLConnection connection = null;
            try {
                url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                try (InputStream input = connection.getInputStream()) {
                    Bitmap myBitmap = BitmapFactory.decodeStream(input);
                    return myBitmap;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The stream is already closed by try-with-resources when the finally block
                // disconnects.
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return null;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        protected void onPostExecute(final Bitmap bitmap) {
            super.onPostExecute(bitmap);

            // Any missing bitmap falls back to a text-only notification, and the URLs left are
            // dropped.
            if (bitmap == null) {
                mURLs.clear();
                triggerTextNotif(context);
                Track.trackCounterImmediate("push", "sent", schedule_name, notifType, "no_image", "", "", "", "");
                return;
            }
            Log.d("Solitaire", "This is push notif trigger ");
            // After the first download one URL is left, so size 1 stores firstImage and fetches
            // the next; after the second the list is empty, so size 0 stores secImage and posts.
            // Any other size leaves the bitmap unused and posts nothing.
            if (mURLs.size() == 1) {
                firstImage = bitmap;
                loadNextImage();
            } else if (mURLs.size() == 0) {
                secImage = bitmap;
                triggerPushNotification(context);
            }
        }
    }
}
