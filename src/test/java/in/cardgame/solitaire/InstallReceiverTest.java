/*
 * Tests InstallReceiver's handling of the install referrer. It passes the referrer to the Google
 * Analytics and Tapjoy receivers and reports an Answers install or react event built from the utm
 * fields. Adjust parses the referrer, and game messages arrive only after a delay on the main
 * looper. With a stored user, the code is also validated and the result posted to the tracking
 * server.
 */
package in.cardgame.solitaire;

import static in.mellavo.TestApp.answersEvent;
import static in.mellavo.TestApp.reachedGame;
import static in.mellavo.TestApp.reachedServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.crashlytics.android.answers.AnswersEvent;
import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.tapjoy.InstallReferrerReceiver;

import in.mellavo.TestApp;

import org.cocos2dx.javascript.AppActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class InstallReceiverTest {
    private Context context;

    @Before
    public void setUp() {
        TestApp.setUp();
        context = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    private void receive(String referrer) {
        // Builds the Play Store referrer intent and calls onReceive directly, without a broadcast.
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer);
        new InstallReceiver().onReceive(context, intent);
    }

    @Test
    public void installWithoutRefIdIsReportedAndQueuedToTheGame() {
        // Adjust saves the referrer in an AsyncTask and reads it on its own thread: the save goes first
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        receive("utm_source=google&utm_medium=cpc&utm_term=ref&utm_content=AB12&utm_campaign=spring");

        assertEquals("utm_source=google&utm_medium=cpc&utm_term=ref&utm_content=AB12&utm_campaign=spring", CampaignTrackingReceiver.referrer);
        assertEquals(CampaignTrackingReceiver.referrer, InstallReferrerReceiver.referrer);
        AnswersEvent<?> install = answersEvent("install");
        assertEquals("google", install.attributes.get("source"));
        assertEquals("spring", install.attributes.get("campaign"));
        // Nothing reaches the game at first; the messages come only after the main looper is
        // advanced 30 seconds below.
        assertFalse(reachedGame("install:google"));
        assertTrue(TestApp.waitFor(() -> TestApp.logged("Adjust", "Referrer to parse (utm_source=google&utm_medium=cpc") == 1));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Fields in order: source, medium, term, content, campaign, then the rest; with no stored
        // user, the content AB12 is also reported as code missing refid.
        assertTrue(reachedGame("install:google:cpc:ref:AB12:spring::0:"));
        assertTrue(reachedGame("install:code:missing:refid:AB12:::0:"));
    }

    @Test
    public void reactWithRefIdIsPostedToTheTrackingServerAndTheCodeValidated() throws Exception {
        // With a stored user the Answers event is react instead of install.
        TestApp.storeUser("r1");
        TestApp.startServer("[]");
        receive("utm_source=fb&utm_term=ref&utm_content=CODE9");

        assertEquals("fb", answersEvent("react").attributes.get("source"));
        // After 10 seconds the code is being validated; after 20 more the react line with the
        // user's id reaches the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(reachedGame("install:code:validating:server:CODE9:auto::0:"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(TestApp.waitFor(() -> reachedServer("r1:react:fb::ref:CODE9:")));
    }

    @Test
    public void encodedReferrerAndAPairWithoutValueStillReportTheOthers() {
        // The encoded referrer is decoded before splitting; the pair "bogus" has no '=', so it is
        // skipped and the others are still read.
        receive("utm_source%3Dgoogle%26bogus%26utm_medium%3Dcpc");

        AnswersEvent<?> install = answersEvent("install");
        assertEquals("google", install.attributes.get("source"));
        assertEquals("cpc", install.attributes.get("medium"));
        // A utm field that is absent is reported as an empty string.
        assertEquals("", install.attributes.get("term"));
    }
}
