/*
 * Sets up the Amazon ads SDK, then the banner slot; stopAds halts both Amazon bid loaders. Each
 * call does nothing unless AdsGameSpecific enables Amazon ads.
 */
package in.mellavo.common.amazon;

import android.app.Activity;

import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.MRAIDPolicy;

import in.mellavo.AdsGameSpecific;

public class PSAmazonAds {
	/**
	 * Validity window added to the current timestamp to give the expiry of a successful
	 * interstitial bid.
	 */
	public static int AMAZON_BID_VALID_DURATION = 600;
	public static void init(final Activity context) {
		if(!AdsGameSpecific.isAmazonAdsEnabled()) {
			return;
		}
		AdRegistration.getInstance("", context);
		AdRegistration.enableLogging(true);
		AdRegistration.enableTesting(false);
		AdRegistration.setMRAIDPolicy(MRAIDPolicy.MOPUB);
		PSAmazonBannerAds.init();
	}

	public static void stopAds() {
		if(!AdsGameSpecific.isAmazonAdsEnabled()) {
			return;
		}
		PSAmazonBannerAds.stopAds();
		PSAmazonInterstitialAds.stopAds();
	}

	public static void grantConsent() {
	}
	public static void revokeAPSConsent() {
	}

}
