/*
 * Tests the two Firebase messaging services, this package's and in.mellavo's, as they turn data
 * messages into notifications. Image pushes fetch both images from a local HttpServer that serves
 * a generated PNG, and fall back to a text notification when a fetch fails. Friend requests (type
 * 3) are filtered by installed packages and an experiment flag. Token refresh and the alarm job
 * are also covered. setUp stores user r1, starts the tracking server and turns wordwarsRequests
 * on; every notification is expected under id 1.
 */
package in.cardgame.solitaire;

import static in.mellavo.TestApp.reachedGame;
import static in.mellavo.TestApp.reachedServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import in.mellavo.TestApp;
import in.mellavo.Util;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Context context;
    /**
     * Bound to port 0 on loopback, so the system picks a free port; stopped in tearDown.
     */
    private HttpServer images;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        context = TestApp.setUp();
        TestApp.storeUser("r1");
        TestApp.startServer("[]");
        // Friend requests are enabled here; one test switches the flag to 0.
        Cocos2dxLocalStorage.setItem("solitaire_experiment.json", "{\"variants\":{\"wordwarsRequests\":\"1\"}}");
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        byte[] png = png();
        images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request to /img gets status 200 with the exact length and the same bytes.
        images.createContext("/img", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        images.start();
    }

    @After
    public void tearDown() {
        images.stop(0);
    }

    /** A 2x2 red PNG. */
    private static byte[] png() throws Exception {
        // The PNG signature, then IHDR, IDAT and IEND chunks in the order PNG requires.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[]{0, 0, 0, 2, 0, 0, 0, 2, 8, 2, 0, 0, 0});
        // The pixel rows are compressed with a default Deflater, which writes the zlib stream that
        // PNG image data uses.
        Deflater deflater = new Deflater();
        deflater.setInput(new byte[]{0, (byte) 255, 0, 0, (byte) 255, 0, 0, 0, (byte) 255, 0, 0, (byte) 255, 0, 0});
        deflater.finish();
        // n is the number of compressed bytes written, and copyOf keeps only those.
        byte[] idat = new byte[64];
        int n = deflater.deflate(idat);
        chunk(out, "IDAT", java.util.Arrays.copyOf(idat, n));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
        // Each chunk is a 4-byte big-endian length (ByteBuffer's default order), the type, the
        // data, and a CRC-32 over type and data.
        out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        out.write(type.getBytes());
        out.write(data);
        // The cast keeps the low 32 bits of the CRC, which is all a CRC-32 has, written
        // big-endian.
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private String image() {
        // Uses the port the server actually bound.
        return "http://127.0.0.1:" + images.getAddress().getPort() + "/img";
    }

    private Notification posted() {
        // Null until a notification with id 1 has been posted.
        return shadowOf(notifications).getNotification(1);
    }

    private static RemoteMessage.Builder message(String type) {
        // The fields shared by every message; tests add the images or request fields they need.
        return new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("notif_type", type).addData("title", "Deal")
                .addData("body", "New deal").addData("quest_id", "q1").addData("deep_link", "shop").addData("coin_value", "50")
                .addData("schedule_name", "s1").addData("redirect", "home").addData("quest_name", "Quest");
    }

    @Test
    public void imagePushPostsBothImagesWithThePayloadForTheActivity() throws Exception {
        // The image fetch and posting happen asynchronously, so the test waits for the
        // notification.
        Robolectric.setupService(PSFirebaseMessagingService.class)
                .onMessageReceived(message("1").addData("image_big", image()).addData("image_small", image()).build());

        assertTrue(TestApp.waitFor(() -> posted() != null));
        // Type 1 with both images gives a custom collapsed view and the large layout as the
        // expanded view.
        assertNotNull(posted().contentView);
        assertEquals(R.layout.notif_daily_challenge_large, posted().bigContentView.getLayoutId());
        SharedPreferences prefs = context.getSharedPreferences("pushNotifPref", 0);
        // The payload is stored in pushNotifPref for the activity to read on launch.
        assertEquals("1", prefs.getString("notif_action_type", ""));
        assertEquals("q1", prefs.getString("quest_id", ""));
        // A value stored in a separate preferences file.
        assertEquals(186, context.getSharedPreferences("pushNotifPrefFlag", 0).getInt("screen_val", 0));
        // Joined with ':' in this order: type, quest_id, deep_link, quest_name, schedule_name,
        // redirect, title.
        assertEquals("1:q1:shop:Quest:s1:home:Deal", Util.notifString);
        assertTrue(reachedGame("push:sent:1:s1"));
        assertTrue(TestApp.waitFor(() -> reachedServer("r1:push:sent:s1:1:q1:Quest:home")));
    }

    @Test
    public void theOtherVersionsServicePostsTheImagesTheSameWay() {
        Robolectric.setupService(in.mellavo.PSFirebaseMessagingService.class)
                .onMessageReceived(message("2").addData("image_big", image()).addData("image_small", image()).build());

        assertTrue(TestApp.waitFor(() -> posted() != null));
        assertEquals(R.layout.notif_daily_challenge_small, posted().contentView.getLayoutId());
        // The other service builds a different string for type 2: type, coin_value, deep_link,
        // "true" and redirect.
        assertEquals("2:50:shop:true:home", Util.notifString);
        assertEquals("2", Util.pushNotifType);
        assertEquals("2", context.getSharedPreferences("pushNotifPref", 0).getString("notif_action_type", ""));
    }

    @Test
    public void anImageThatCannotBeFetchedGivesTheTextNotification() {
        Robolectric.setupService(PSFirebaseMessagingService.class)
                .onMessageReceived(message("1").addData("image_big", "http://127.0.0.1:1/none").addData("image_small", image()).build());

        assertTrue(TestApp.waitFor(() -> posted() != null));
        // No custom view means the text notification was used, and the server is told no_image.
        assertNull(posted().contentView);
        assertTrue(TestApp.waitFor(() -> reachedServer(":push:sent:s1:1:no_image:")));
    }

    @Test
    public void aPushWithoutATypeIsAQuestNotificationInBothVersions() {
        // With no notif_type, both services treat the message as type 1.
        RemoteMessage untyped = new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("title", "Deal")
                .addData("image_big", image()).addData("image_small", image()).build();
        Robolectric.setupService(PSFirebaseMessagingService.class).onMessageReceived(untyped);
        assertTrue(TestApp.waitFor(() -> posted() != null));

        // Cleared between the two services so that posted() sees the second one's notification.
        notifications.cancelAll();
        Robolectric.setupService(in.mellavo.PSFirebaseMessagingService.class).onMessageReceived(untyped);
        assertTrue(TestApp.waitFor(() -> posted() != null));
        assertEquals("1", context.getSharedPreferences("pushNotifPref", 0).getString("notif_action_type", ""));
    }

    private static RemoteMessage.Builder request(String senderGame) {
        // Type 3 with sender details; sgid selects the sender's game, which the filtering test
        // uses.
        return message("3").addData("header", "Ann").addData("ctaText", "Play back").addData("sRid", "5").addData("sgid", senderGame)
                .addData("reward", "20").addData("bot", "false").addData("senderFBID", "fb9");
    }

    @Test
    public void friendRequestFallsBackToTextWhenThePictureCannotBeFetched() {
        // The sender's picture cannot be fetched, so a text notification is posted.
        Robolectric.setupService(PSFirebaseMessagingService.class).onMessageReceived(request("99").build());

        assertTrue(TestApp.waitFor(() -> posted() != null));
        assertEquals("3", context.getSharedPreferences("pushNotifPref", 0).getString("notif_action_type", ""));
        assertEquals("fb9", context.getSharedPreferences("pushNotifPref", 0).getString("senderFBID", ""));
        // The receipt is reported to the server as an Xpromo line with the reward of 20.
        assertTrue(TestApp.waitFor(() -> reachedServer("r1:Xpromo:received:s1:wars_quest:20:")));
    }

    @Test
    public void friendRequestIsDroppedWhenTheSendersGameIsInstalledOrRequestsAreOff() throws Exception {
        // With this package installed, the request with sgid 9 is dropped.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "in.gamestudio.wordtrip";
        shadowOf(context.getPackageManager()).installPackage(installed);
        Robolectric.setupService(PSFirebaseMessagingService.class).onMessageReceived(request("9").build());
        // With the flag set to 0, the request with sgid 99 is dropped as well.
        Cocos2dxLocalStorage.setItem("solitaire_experiment.json", "{\"variants\":{\"wordwarsRequests\":\"0\"}}");
        Robolectric.setupService(PSFirebaseMessagingService.class).onMessageReceived(request("99").build());

        // Nothing should happen, so a fixed sleep and a main-looper idle give any stray work the
        // chance to run first.
        Thread.sleep(500);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertNull(posted());
        assertFalse(reachedServer("Xpromo"));
    }

    @Test
    public void refreshedTokenGoesToTheGame() {
        // Firebase is initialised through its provider before the instance id service starts.
        Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class);
        Robolectric.buildService(PSInstanceIdService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);

        // The refreshed token is passed to the game through gameObj.setParseId.
        assertTrue(reachedGame("gameObj.setParseId(\"{}\")"));
    }

    @Test
    public void alarmWorkIsEnqueuedAsJob1000() {
        // enqueueWork schedules the alarm through JobScheduler under job id 1000.
        AlarmIntentService.enqueueWork(context, new Intent("alarm"));

        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(jobs.getPendingJob(1000));
    }
}
