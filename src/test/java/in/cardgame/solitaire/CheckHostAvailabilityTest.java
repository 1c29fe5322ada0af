/*
 * Tests that a host check stores its result in Util.isPingWorking, and that a check started while
 * another is running returns false without touching that flag. setUp clears the static
 * checkInProgress field by reflection because that state would otherwise carry over between tests.
 */
package in.cardgame.solitaire;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import in.mellavo.TestApp;
import in.mellavo.Util;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class CheckHostAvailabilityTest {
    @Before
    public void setUp() throws Exception {
        TestApp.setUp();
        java.lang.reflect.Field inProgress = CheckHostAvailability.class.getDeclaredField("checkInProgress");
        inProgress.setAccessible(true);
        inProgress.setBoolean(null, false);
    }

    @Test
    public void aCheckStoresItsResultAndOneStartedMeanwhileLeavesIt() throws Exception {
        List<Runnable> background = new ArrayList<>();
        // Background work is collected rather than run, so the test chooses which check finishes
        // first.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        Util.isPingWorking = true;
        CheckHostAvailability first = new CheckHostAvailability();
        first.execute("host.invalid");
        CheckHostAvailability second = new CheckHostAvailability();
        second.execute("host.invalid");

        // The second task was started while the first was still pending, so it returns false and
        // leaves the flag as it was set.
        background.get(1).run();
        assertFalse(second.get());
        assertTrue(Util.isPingWorking);
        // The first check cannot reach the host, so it stores false.
        background.get(0).run();
        assertFalse(first.get());
        assertFalse(Util.isPingWorking);
    }

    @Test
    public void thePingChecksTheHostOfTheServerSetting() throws Exception {
        TestApp.startServer("[]");
        Util.isPingWorking = false;
        // The check runs in the background against the host of the server setting, which points at
        // TestApp's server, so the flag turns true once it finishes.
        Util.isPingWorking();

        assertTrue(TestApp.waitFor(() -> Util.isPingWorking));
    }
}
