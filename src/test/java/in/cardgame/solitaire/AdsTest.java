/*
 * Tests the ad code under Robolectric. One part is the banner custom event, which puts an AdView
 * in the game layout and passes SDK callbacks on to mediation. The other is the interstitial
 * singleton, which tracks per ad unit whether an ad is ready and stops requesting after repeated
 * failures. Each test starts from TestApp.setUp and a fresh Cocos2dxActivity. Results are observed
 * through the strings the code sends to the game, checked with reachedGame, and through reflection
 * on Interstitial's private static map and its activity field.
 */
package in.cardgame.solitaire;

import static in.mellavo.TestApp.reachedGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import in.mellavo.TestApp;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private Cocos2dxActivity activity;

    @Before
    public void setUp() {
        TestApp.setUp();
        activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
        // Analytics receives the activity only after setUp has built it, so analytics calls made
        // by the ad code run against the same activity the ads are placed in.
        Analytics.init(activity);
    }

    /** AdMob's mediation, which hands the adapter its listener. */
    static class Mediation implements CustomEventBannerListener {
        /**
         * Load and failure callbacks are appended in arrival order, so index 0 is the first
         * relayed callback and index 1 the second; the other callbacks are ignored.
         */
        final List<Object> calls = new ArrayList<>();
        public void onAdLoaded(View view) { calls.add(view); }
        public void onAdFailedToLoad(int errorCode) { calls.add(errorCode); }
        public void onAdClicked() { }
        public void onAdOpened() { }
        public void onAdClosed() { }
        public void onAdLeftApplication() { }
    }

    @Test
    public void bannerLoadsInTheGameLayoutAndIsHandedToMediation() {
        // The activity is handed to init before the request, and the banner is later found under
        // that same activity's frame layout.
        AdmobCustomEvent.init(activity);
        AdmobCustomEvent event = new AdmobCustomEvent();
        Mediation mediation = new Mediation();
        // The string is the server parameter that mediation passes in; the two nulls are the
        // mediation request and the extras bundle.
        event.requestBannerAd(activity, mediation, "ca-app-pub-3940256099942544/6300978111", AdSize.BANNER, null, null);

        assertTrue(reachedGame("ad_tracking:banner:requested"));
        // The structure the code must build: a RelativeLayout as the frame layout's first child,
        // with the AdView as the holder's first child; its listener is the one the SDK itself
        // would call.
        RelativeLayout holder = (RelativeLayout) activity.getmFrameLayout().getChildAt(0);
        AdView adView = (AdView) holder.getChildAt(0);
        AdListener sdk = adView.getAdListener();

        // A failure with SDK code 2 must reach mediation as 0, detach the holder from the layout
        // and report fail_network_error to the game.
        sdk.onAdFailedToLoad(2);
        assertEquals(0, mediation.calls.get(0));
        assertNull(holder.getParent());
        assertTrue(reachedGame("ad_tracking:banner:fail_network_error"));

        // A load after the failure hands mediation the AdView itself, and the AdView must have no
        // parent by then.
        sdk.onAdLoaded();
        assertSame(adView, mediation.calls.get(1));
        assertNull(adView.getParent());
        assertTrue(reachedGame("ad_tracking:banner:shown_from"));
        event.onDestroy();
    }

    @Test
    public void interstitialIsAvailableBetweenLoadAndCloseAndPausesAfterThreeFailures() throws Exception {
        // Registering unit-a starts a load in the background; the request is reported with a
        // capital R, while the one after a close, checked below, is lowercase.
        Interstitial interstitial = Interstitial.get(activity);
        interstitial.initAdMobInterstitial("unit-a");
        TestApp.waitFor(() -> reachedGame("interstitial:Requested"));
        // Availability turns true only after onAdLoaded; an id that was never registered is simply
        // false.
        assertFalse(interstitial.isAdMobInterstitialAvail("unit-a"));
        assertFalse(interstitial.isAdMobInterstitialAvail("unknown"));

        AdListener sdk = adListenerOf("unit-a");
        sdk.onAdLoaded();
        assertTrue(interstitial.isAdMobInterstitialAvail("unit-a"));
        // Showing with the placement "menu" is reported as interstitial:view:menu.
        interstitial.displayAdMobInterstitial("unit-a", "menu");
        TestApp.waitFor(() -> reachedGame("interstitial:view:menu"));
        // Closing makes the unit unavailable again and starts a new request.
        sdk.onAdClosed();
        assertFalse(interstitial.isAdMobInterstitialAvail("unit-a"));
        assertTrue(TestApp.waitFor(() -> reachedGame("interstitial:requested")));

        // Displaying an unregistered unit creates a map entry for it, seen here as a listener that
        // appears for unit-b.
        interstitial.displayAdMobInterstitial("unit-b", "menu");
        assertTrue(TestApp.waitFor(() -> adListenerOf("unit-b") != null));

        // Three failures in a row on unit-a; after them a new request for that unit must not be
        // reported.
        sdk.onAdFailedToLoad(2);
        sdk.onAdFailedToLoad(2);
        sdk.onAdFailedToLoad(2);
        // Clears the record of game calls, so the assertion below can only see what the next
        // request produces.
        org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge.evaluated.clear();
        interstitial.requestNewAdMobInterstitial("unit-a");
        // Runs any work posted to the main thread before checking that no request was reported.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertFalse(reachedGame("interstitial:requested"));
    }

    @Test
    public void interstitialsRunOnTheActivityThatCallsLast() throws Exception {
        // The first activity calls get and is then destroyed; a later get from another activity
        // must replace the stored activity.
        org.robolectric.android.controller.ActivityController<Cocos2dxActivity> first = Robolectric.buildActivity(Cocos2dxActivity.class).setup();
        Interstitial.get(first.get());
        first.destroy();

        java.lang.reflect.Field shown = Interstitial.class.getDeclaredField("activity");
        shown.setAccessible(true);
        assertSame(activity, shown.get(Interstitial.get(activity)));
    }

    /**
     * Reads Interstitial's static map from ad unit id to InterstitialAd, hence get(null) on the
     * field; returns null when the unit has no entry and turns a reflection error into a test
     * failure.
     */
    private static AdListener adListenerOf(String adId) {
        try {
            java.lang.reflect.Field f = Interstitial.class.getDeclaredField("adMobInterstitialsMap");
            f.setAccessible(true);
            com.google.android.gms.ads.InterstitialAd ad = ((java.util.Map<String, com.google.android.gms.ads.InterstitialAd>) f.get(null)).get(adId);
            return ad == null ? null : ad.getAdListener();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
