/*
 * Loads and shows AdMob interstitial ads keyed by ad unit id. Each ad object and its ready flag
 * live in static maps, so the state outlives the per-activity instance that get returns.
 * initAdMobInterstitial creates and loads an ad once per id, with a listener that sets the flag on
 * load, clears it and asks for the next ad on close, and counts failures.
 * requestNewAdMobInterstitial reloads or creates the ad unless recent failures call for a pause,
 * isAdMobInterstitialAvail reads the flag, and displayAdMobInterstitial shows the ad. Ad calls are
 * posted to the activity's UI thread.
 */
package in.cardgame.solitaire;

import android.app.Activity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import in.mellavo.Track;
import in.mellavo.Util;

import java.util.HashMap;

public class Interstitial {
    private static Interstitial interstitialObj = null;
    private static HashMap<String, InterstitialAd> adMobInterstitialsMap = new HashMap<String, InterstitialAd>();
    private static HashMap<String, Boolean> adMobInterstitialAvail = new HashMap<String, Boolean>();
    /**
     * Failures since the last successful load and the Util.getCurrentTimestamp value of the latest
     * failure, both read by requestNewAdMobInterstitial to pause requests.
     */
    private static int interstitialLoadFail = 0, interstitialLastFailTime = 0;
    private static int MAX_INTERSTITIAL_FAIL = 3;
    private Activity activity = null;

    public static Interstitial get(Activity activity) {
        // Replaced when another activity calls, so ads run on the activity that called last.
        if (interstitialObj == null || interstitialObj.activity != activity) {
            interstitialObj = new Interstitial();
            interstitialObj.activity = activity;
        }
        return interstitialObj;
    }

    /* Initialization method for admob ads */
    public void initAdMobInterstitial(final String adId) {
        // Returns early for a known id, so calling this again for an existing ad does nothing.
        if (adMobInterstitialsMap.containsKey(adId)) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    InterstitialAd tmp_ad_mob_interstitial = new InterstitialAd(activity);
                    tmp_ad_mob_interstitial.setAdUnitId(adId);
                    AdRequest adIn = new AdRequest.Builder().build();
                    tmp_ad_mob_interstitial.loadAd(adIn);
                    Track.trackCounter("ad_tracking", "interstitial", "Requested",
                            "", "", "admob", "" + Util.isOnline(), "", "");

                    tmp_ad_mob_interstitial.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            Track.trackCounter("ad_tracking", "interstitial", "closed",
                                    "", "", "admob", "" + Util.isOnline(), "", "");
                            Analytics.sendReport("Closing Intestitial Ads");
                            // Clearing the flag before asking for a new ad keeps
                            // isAdMobInterstitialAvail false until the next onAdLoaded.
                            adMobInterstitialAvail.put(adId, false);
                            requestNewAdMobInterstitial(adId);
                        }

                        @Override
                        public void onAdLoaded() {
                            Log.i("Solitaire", "interstitial ad:: ad loaded ready to be displayed");
                            // A successful load resets the failure count and so lifts any pause on
                            // requests.
                            interstitialLoadFail = 0;
                            Track.trackCounter("ad_tracking", "interstitial", "pulled",
                                    "", "", "admob", "" + Util.isOnline(), "", "");
                            Analytics.sendReport("Loading Intestitial Ads");
                            adMobInterstitialAvail.put(adId, true);
                        }

                        @Override
                        public void onAdFailedToLoad(int error) {
                            super.onAdFailedToLoad(error);
                            Track.trackCounter("ad_tracking", "interstitial", "failed",
                                    "", "", "admob", "error", "", "");
                            Analytics.sendReport("Failed to load Intestitial Ads");
                            // The count is not reset on failure, so from the third failure on,
                            // each later one restarts the pause window.
                            interstitialLoadFail++;
                            interstitialLastFailTime = (int) Util.getCurrentTimestamp();
                        }
                    });
                    adMobInterstitialsMap.put(adId, tmp_ad_mob_interstitial);
                    // A new ad starts as not ready; only onAdLoaded sets the flag to true.
                    adMobInterstitialAvail.put(adId, false);
                } catch(Exception e) {
                    Crashlytics.logException(e);
                }
            }
        });
    }

    /* This method is to refresh the admob interstitial */
    public void requestNewAdMobInterstitial(final String adId) {
        Log.i("Solitaire", "New Admob interstitial request");
        // Skips the request when three or more failures have happened and the last one is under
        // 120 timestamp units old; with 3 failures and the last at 1000, a request at 1100 returns
        // while one at 1130 goes ahead.
        if (interstitialLoadFail >= MAX_INTERSTITIAL_FAIL &&
                (int)Util.getCurrentTimestamp() - interstitialLastFailTime < 2*60) return;
        Analytics.sendReport("Requesting Intestitial Ads");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An existing ad that is not loaded is loaded again; a missing id goes to
                // initAdMobInterstitial, and so does an id whose ad is already loaded, where the
                // early return makes the call a no-op.
                if (adMobInterstitialsMap.containsKey(adId) && (!adMobInterstitialsMap.get(adId).isLoaded())) {
                    AdRequest adIn = new AdRequest.Builder().build();
                    Log.i("Solitaire", "New Admob interstitial request - load ad");
                    adMobInterstitialsMap.get(adId).loadAd(adIn);
                    Track.trackCounter("ad_tracking", "interstitial", "requested",
                            "", "", "admob", "" + Util.isOnline(), "", "");
                } else {
                    initAdMobInterstitial(adId);
                }
            }
        });
    }

    /* Check whether the admob ad is ready to be displayed */
    public boolean isAdMobInterstitialAvail(String adId) {
        Log.d("Solitaire", "interstitial availablity js "+adMobInterstitialsMap.containsKey(adId)
                +" "+adMobInterstitialAvail.containsKey(adId)+" "+adMobInterstitialAvail.get(adId));
        // Needs both the ad and its flag, so an id that was never initialized gives false instead
        // of unboxing a null flag.
        return (adMobInterstitialsMap.containsKey(adId) && adMobInterstitialAvail.containsKey(adId)
                && adMobInterstitialAvail.get(adId));
    }

    /* Display the admob ad */
    public void displayAdMobInterstitial(final String adId, final String source) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i("Solitaire", "Showing admob ad");
                    Track.trackCounter("ad_tracking", "interstitial", "view",
                            source, "", "admob", "" + Util.isOnline(), "", "");
                    Analytics.sendReport("Displaying Interstitial Ads");
                    // An id never initialized gives a null ad here; the exception is caught and
                    // the ad is created for later use. The ready flag is left as is and is cleared
                    // in onAdClosed.
                    adMobInterstitialsMap.get(adId).show();
                } catch(Exception e) {
                    Crashlytics.logException(e);
                    initAdMobInterstitial(adId);
                }
            }
        });
    }
}
