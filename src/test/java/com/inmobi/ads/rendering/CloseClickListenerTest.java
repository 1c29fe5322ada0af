/*
 * Launches InMobiAdActivity under Robolectric, clicks its close button, and checks that the click
 * is recorded and the activity starts finishing.
 */
package com.inmobi.ads.rendering;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloseClickListenerTest {
    @Test
    public void closeClickMarksTheCloseAndClosesTheAd() {
        InMobiAdActivity activity = Robolectric.buildActivity(InMobiAdActivity.class).setup().get();
        activity.closeButton.performClick();

        assertTrue(activity.closeClicked);
        assertTrue(activity.isFinishing());
    }
}
