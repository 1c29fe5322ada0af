/*
 * Starts FirebaseRuntime on a Robolectric activity, waits for its fetch to fail, and checks what
 * checkAndTrack then reports. The flags whose defaults are true, not_churn and not_spend, reach
 * the game as true, while firebase:churn: and firebase:spend: do not.
 */
package in.cardgame;

import static in.mellavo.TestApp.reachedGame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import in.mellavo.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FirebaseRuntimeTest {
    @Test
    public void defaultsStayWhenTheFetchFailsAndTrueFlagsAreTracked() throws Exception {
        TestApp.setUp();
        FirebaseRuntime.init(Robolectric.buildActivity(Activity.class).setup().get());
        // Waiting for the failure log makes sure the fetch has finished before checkAndTrack reads
        // the defaults.
        TestApp.waitFor(() -> ShadowLog.getLogsForTag("Solitaire").stream().anyMatch(l -> l.msg.equals("Firebase runtime fetch failed")));
        FirebaseRuntime.checkAndTrack();

        assertTrue(ShadowLog.getLogsForTag("Solitaire").stream().anyMatch(l -> l.msg.equals("Firebase runtime fetch failed")));
        assertTrue(reachedGame("firebase:not_churn:true"));
        assertTrue(reachedGame("firebase:not_spend:true"));
        assertFalse(reachedGame("firebase:churn:"));
        assertFalse(reachedGame("firebase:spend:"));
    }
}
