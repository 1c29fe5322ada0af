/*
 * Starts the AppActivity itself under Robolectric and checks that its startup brings up local
 * storage, remote config, billing with the listed products, and the Firebase Analytics and Adjust
 * SDKs, with no exception reported to Crashlytics.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.crashlytics.android.Crashlytics;

import in.cardgame.FirebaseRuntime;
import in.cardgame.solitaire.Payments;
import in.mellavo.TestApp;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.cocos2dx.plugin.util.IabHelper;
import org.cocos2dx.plugin.util.SkuDetails;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The start: the activity created and resumed as Android does it, its log printed (README). */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void startsStorageAnalyticsRemoteConfigBillingAndAds() throws Exception {
        // Prints the log to standard output.
        ShadowLog.stream = System.out;
        // the store's listings, which the Play Store would hold
        for (String sku : new String[]{"coins_200", "coins_500", "coins_1600", "coins_4100", "coins_10000", "spins_60", "no_ads", "no_ads_1", "no_ads_2"}) {
            // The price carries a non-breaking space; the locale info below shows it as "₹ 80.00"
            // for coins_200.
            IabHelper.store.addSkuDetails(new SkuDetails("{\"productId\":\"in.cardgame.solitaire." + sku + "\",\"price\":\"Rs.\u00A080.00\"}"));
        }
        // Permissions are granted before the activity is built, so the SDKs it starts find them.
        TestApp.install(RuntimeEnvironment.getApplication());
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Runs the startup work the activity posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity, Cocos2dxActivity.getContext());
        Cocos2dxLocalStorage.setItem("k", "v");
        assertEquals("v", Cocos2dxLocalStorage.getItem("k"));
        assertTrue(FirebaseRuntime.getNotChurn());
        assertTrue(Payments.billingSetupOk);
        assertTrue(Payments.getLocaleInfo().contains("coins_200:1:200:\u20B9 80.00:0.99;"));
        assertTrue(Crashlytics.exceptions.isEmpty());
        // Each SDK logs from its own work, so the test waits; app_open and the first session
        // package must each appear exactly once.
        assertTrue(TestApp.waitFor(() -> TestApp.logged("FA", "Logging event (FE): app_open") == 1));
        assertTrue(TestApp.waitFor(() -> TestApp.logged("Adjust", "Added package 1 (session)") == 1));
    }
}
