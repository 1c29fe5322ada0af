/*
 * Serves banner ads to the mediation layer as a custom event. requestBannerAd builds a
 * smart-banner AdView, places it in a temporary RelativeLayout on the game activity's frame
 * layout, and loads the ad unit named by the server parameter. The AdView's listener forwards
 * load, open, click, close and leave-app callbacks to the mediation listener, and counts
 * requested, shown, failed, clicked and closed banners through Track. init must run before any
 * request, since each request reads the static activity that init stores. The most recent AdView
 * is kept in a field so onDestroy can release it.
 */
package in.cardgame.solitaire;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import in.mellavo.Track;
import in.mellavo.Util;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxActivity;

public class AdmobCustomEvent implements CustomEventBanner {
    /**
     * Holds only the latest AdView, because each request overwrites it, so onDestroy releases just
     * that one.
     */
    private AdView adView;

    /**
     * Shared by all instances and null until init runs; requestBannerAd dereferences it without a
     * check.
     */
    private static Cocos2dxActivity activity;

    public static void init(Cocos2dxActivity myActivity){
        activity = myActivity;
        Log.d("Solitaire", "custom admob init");
    }

    @Override
    public void requestBannerAd(Context context,
                                CustomEventBannerListener
                                        customEventBannerListener,
                                String serverParameter, AdSize size, MediationAdRequest mediationAdRequest, Bundle
                                        customEventExtras) {
        // The request is counted before any view is built, so it is recorded even when the load
        // later fails.
        Track.trackCounter("ad_tracking", "banner", "requested", Ads.screen,
                Util.isOnline()+"", "admob", Ads.puzzleInfo, "", "");

        final CustomEventBannerListener listener =
                customEventBannerListener;
        // The size that mediation asks for is ignored, and every banner is a smart banner.
        AdSize adMobAdSize = AdSize.SMART_BANNER;
        // The view is built from AppActivity's context, not from the context passed in.
        adView = new AdView(AppActivity.getContext());
        adView.setAdSize(adMobAdSize);
        Log.d("Solitaire", "custom admob init final");

        // Each request adds a new RelativeLayout to the activity's frame layout. It holds the
        // AdView while it loads and is removed when the load ends.
        final RelativeLayout adHolder = new RelativeLayout(activity);
        activity.getmFrameLayout().addView(adHolder);
        // Create layout params for the AdView
        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Together with the next rule, this pins the AdView to the bottom centre of the holder
        // while it loads.
        adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        // Add the AdView to the layout.
        adHolder.addView(adView, adParams);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                listener.onAdClosed();
                Track.trackCounter("ad_tracking", "banner", "closed", Ads.screen,
                        Util.isOnline()+"", "admob", Ads.puzzleInfo, "", "");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // Mediation always receives the internal-error code. The real code only picks the
                // tracking label.
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
                // On failure only the holder leaves the frame layout; the AdView stays inside it
                // and is not destroyed here.
                activity.getmFrameLayout().removeView(adHolder);
                Track.trackCounter("ad_tracking", "banner", "fail_"+Util.getAdmobBannerError(errorCode), Ads.screen,
                        Util.isOnline()+"", "admob", Ads.puzzleInfo, "", "");
                Log.d("Solitaire", "admobs ban failed");
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                listener.onAdLeftApplication();
            }

            @Override
            public void onAdClicked() {
                listener.onAdClicked();
                Track.trackCounter("ad_tracking", "banner", "click", Ads.screen,
                        Util.isOnline()+"", "admob", Ads.puzzleInfo, "", "");
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                listener.onAdOpened();
                Log.e("Solitaire", "admobs ban custom open");
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Track.trackCounter("ad_tracking", "banner", "shown_from", Ads.screen,
                        Util.isOnline()+"", "admob", Ads.puzzleInfo, "", "");
                Log.d("Solitaire", "admobs ban custom onAdLoaded");
                // The AdView leaves the holder first because Android will not add a view that
                // still has a parent to another layout, and the receiver of onAdLoaded needs to
                // add it.
                ViewGroup viewGroup = (ViewGroup) adView.getParent();
                if (viewGroup != null)
                    viewGroup.removeView(adView);
                // The holder has served its purpose, so it is dropped from the frame layout before
                // the view is handed over.
                activity.getmFrameLayout().removeView(adHolder);
                listener.onAdLoaded(adView);
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        // The ad unit id is the mediation server parameter, and it is set before loadAd is called.
        adView.setAdUnitId(serverParameter);
        adView.loadAd(adRequest);

    }

    @Override
    public void onDestroy() {
        // The field is null when this instance has not made a request yet.
        if (adView != null) {
            adView.destroy();
        }
    }

    /**
     * Pause and resume are not passed on to the AdView.
     */
    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }
}
