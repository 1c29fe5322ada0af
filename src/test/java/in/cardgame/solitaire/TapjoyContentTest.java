/*
 * Checks that TapjoyContent.get caches one instance per placement name and requests that placement
 * once, and that showContent requests it again and hands a positive currency balance to the game's
 * tapjoyObj as a JSON object with the currency name and balance.
 */
package in.cardgame.solitaire;

import static in.mellavo.TestApp.reachedGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tapjoy.Tapjoy;

import in.mellavo.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TapjoyContentTest {
    @Test
    public void contentIsRequestedOncePerPlacementShownAndAPositiveBalanceHandedOnAsTheTotal() {
        Context context = TestApp.setUp();
        Tapjoy.currencyBalance = 0;
        TapjoyContent content = TapjoyContent.get(context, "offerwall");

        assertSame(content, TapjoyContent.get(context, "offerwall"));
        assertEquals(1, content.placement.requests);
        assertTrue(content.isContentReady());
        // With a balance of zero nothing may be handed on yet, so no update line has reached the
        // game at this point.
        assertFalse(reachedGame("tapjoyObj.updateCurrencyBalance"));

        Tapjoy.currencyBalance = 50;
        content.showContent();
        assertEquals(2, content.placement.requests);
        assertTrue(reachedGame("tapjoyObj.updateCurrencyBalance(\"{\\\"currency\\\":\\\"coins\\\",\\\"balance\\\":50}\")"));
    }
}
