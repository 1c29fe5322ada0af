/*
 * Requests an Amazon interstitial bid, then in either callback sets the MoPub interstitial
 * keywords and records the bid status on the Amazon ad unit. It then starts a MoPub interstitial
 * load with the given load type, so an interstitial load follows every bid outcome.
 * getAmazonInterstitialAdUnit picks that unit from PSMopubInterstitials' ad unit map.
 */
package in.mellavo.common.amazon;

import android.app.Activity;
import android.util.Log;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;

import in.mellavo.AdsGameSpecific;
import in.mellavo.Util;
import in.mellavo.common.AdUnit;
import in.mellavo.common.Track;
import in.mellavo.common.mopub.PSMopubAds;
import in.mellavo.common.mopub.PSMopubInterstitials;

import java.util.Map;

public class PSAmazonInterstitialAds {

    private static DTBAdRequest adLoader = null;
    private static String bidKeywords = "";

    private static Activity activity = null;

    public static void init(final Activity context) {
        activity = context;
    }

    public static void getAmazonInterstitialBids(final int moPubLoadAdType){
        if(AdsGameSpecific.isAmazonAdsEnabled()) {
            adLoader = new DTBAdRequest();
            adLoader.setSizes(new DTBAdSize.DTBInterstitialAdSize(""));
            // Only the local copy is cleared here; PSMopubInterstitials keeps its previous
            // keywords until a callback replaces them.
            bidKeywords = "";
            Log.e("Solitaire", "mopub log: amazon log: getting new bids for amazon interstitial and cleared previous keywords");
            Track.trackCounter( "ad_tracking", "interstitial", "bid_requested", "amazon_bid", "", "", "", "", "" );
            adLoader.loadAd( new DTBAdCallback() {
                @Override
                public void onFailure(AdError adError) {
                    Log.e("Solitaire", "mopub log: amazon log: amazon interstitial bids failed: " + adError.getMessage());
                    bidKeywords = "";
                    PSMopubInterstitials.setKeywords(bidKeywords);
                    // May be null when no ad unit in the map qualifies; it is passed on unchanged.
                    AdUnit amazonAdUnit = getAmazonInterstitialAdUnit();
                    // A failed bid is marked invalid with an expiry of 0.
                    PSMopubAds.updatePlacementBidStatus(amazonAdUnit, false, 0L);
                    PSMopubInterstitials.load(moPubLoadAdType);
                    Track.trackCounter( "ad_tracking", "interstitial", "bid_fail", "amazon_bid", "", "", "", "", "" );
                }

                @Override
                public void onSuccess(DTBAdResponse dtbAdResponse) {
                    Log.e("Solitaire", "mopub log: amazon log: amazon interstitial bid success with keywords: " + dtbAdResponse.getMoPubKeywords());
                    bidKeywords = dtbAdResponse.getMoPubKeywords();
                    PSMopubInterstitials.setKeywords(bidKeywords);
                    AdUnit amazonAdUnit = getAmazonInterstitialAdUnit();
                    // Expiry is now plus AMAZON_BID_VALID_DURATION; for example, a timestamp of
                    // 1000 gives 1600.
                    PSMopubAds.updatePlacementBidStatus(amazonAdUnit, true, Util.getCurrentTimestamp() + PSAmazonAds.AMAZON_BID_VALID_DURATION);
                    PSMopubInterstitials.load(moPubLoadAdType);
                    Track.trackCounter( "ad_tracking", "interstitial", "bid_success", "amazon_bid", ""
                            + bidKeywords, "", "", "", "" );
                }
            } );
        }
    }

    public static void stopAds() {
        if(adLoader != null){
            adLoader.stop();
        }
    }

    public static boolean isAmazonInterstitialBidsEnabled(){
        return AdsGameSpecific.isAPSInterstitialEnabled();
    }

    /**
     * Returns the first qualifying unit in the map's iteration order, or null if none qualifies.
     */
    public static AdUnit getAmazonInterstitialAdUnit(){
        for(Map.Entry<String, AdUnit> entry: PSMopubInterstitials.getAdUnitsMap().entrySet()) {
            AdUnit adUnit = entry.getValue();
            if(shouldSetKeywordsForInterstitialAdUnit(adUnit)){
                return adUnit;
            }
        }
        return null;
    }

    public static boolean shouldSetKeywordsForInterstitialAdUnit(AdUnit adUnit){
        // Only units whose psAdType is 1 get Amazon bid keywords.
        if(adUnit.getPsAdType() == 1){
            return true;
        }
        return false;
    }
}
