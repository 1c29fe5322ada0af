/*
 * Fetches an Amazon banner bid sized for the device and hands its MoPub keywords to
 * PSMopubBanners. The first bid outcome, success or failure, can trigger the first MoPub banner
 * load, while later bids only refresh the keywords. init should run first so the slot id matches
 * the device type.
 */
package in.mellavo.common.amazon;

import android.util.Log;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.mopub.mobileads.MoPubView;

import in.mellavo.AdsGameSpecific;
import in.mellavo.Util;
import in.mellavo.common.Track;
import in.mellavo.common.mopub.PSMopubBanners;

public class PSAmazonBannerAds {

    private static DTBAdRequest adLoader = null;
    private static String bidKeywords = "";
    private static MoPubView moPubView = null;
    private static String AMAZON_BANNER_SLOT_ID = "";
    /**
     * Set to true after the first bid outcome and never reset here, even when shouldLoad was
     * false, so later bids never start a load.
     */
    private static boolean isBannerLoaded = false;

    public static void init() {
        if (Util.isTablet()) {
            AMAZON_BANNER_SLOT_ID = "";
        } else {
            AMAZON_BANNER_SLOT_ID = "";
        }
    }

    public static void getAmazonBannerBids(final boolean shouldLoad){
        if(AdsGameSpecific.isAmazonAdsEnabled()) {
            // Clearing the keywords first stops the previous bid's keywords from applying to
            // banners while the new bid is pending.
            bidKeywords = "";
            PSMopubBanners.setKeywords(bidKeywords);
            adLoader = new DTBAdRequest();

            // Phone banners use 320x50 and tablet banners use 728x90.
            int width = 320;
            int height = 50;
            if(Util.isTablet()) {
                width = 728;
                height = 90;
            }
            adLoader.setSizes(new DTBAdSize(width, height, AMAZON_BANNER_SLOT_ID));
            Log.e("Solitaire", "mopub log: amazon log: getting new bids for amazon banner and cleared previous keywords");
            Track.trackCounter( "ad_tracking", "banner", "bid_requested", "amazon_bid", "", "", "", "", "" );
            adLoader.loadAd( new DTBAdCallback() {
                @Override
                public void onFailure(AdError adError) {
                    // On failure the banner is left with empty keywords, so it loads without an
                    // Amazon bid.
                    bidKeywords = "";
                    PSMopubBanners.setKeywords(bidKeywords);
                    Log.e("Solitaire", "mopub log: amazon log: amazon banner bid failed with keywords:");
                    if(!isBannerLoaded) {
                        checkAndLoadBanner(shouldLoad);
                        isBannerLoaded = true;
                    }
                    Track.trackCounter( "ad_tracking", "banner", "bid_fail", "amazon_bid", "", "", "", "", "" );
                }

                @Override
                public void onSuccess(DTBAdResponse dtbAdResponse) {
                    Log.e("Solitaire", "mopub log: amazon log: amazon banner bid success with keywords: " + dtbAdResponse.getMoPubKeywords());
                    bidKeywords = dtbAdResponse.getMoPubKeywords();
                    PSMopubBanners.setKeywords(bidKeywords);
                    if(!isBannerLoaded) {
                        checkAndLoadBanner(shouldLoad);
                        isBannerLoaded = true;
                    }
                    Track.trackCounter( "ad_tracking", "banner", "bid_success", "amazon_bid", ""
                            + bidKeywords, "", "", "", "" );
                }
            } );
        }
    }

    /**
     * When shouldLoad is false, only the keywords get updated and no banner request is made.
     */
    private static void checkAndLoadBanner(boolean shouldLoad) {
        if(!shouldLoad) {
            return;
        }
        PSMopubBanners.load();
    }

    public static void stopAds() {
        if(adLoader != null){
            adLoader.stop();
        }
    }

    public static boolean isAmazonBannerBidsEnabled(){
        return AdsGameSpecific.isAPSBannerEnabled();
    }
}
