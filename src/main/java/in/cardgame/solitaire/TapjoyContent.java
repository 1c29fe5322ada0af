/*
 * Keeps one TapjoyContent per Tapjoy placement ID, each wrapping a TJPlacement that requests
 * content as soon as it is built. get() creates and caches entries on first use and returns the
 * cached one afterwards, while showContent and isContentReady forward to the placement. The
 * placement listener checks the Tapjoy currency balance after a successful request, after a reward
 * request and on dismissal, and dismissal also requests fresh content so the next show has
 * something loaded.
 */
package in.cardgame.solitaire;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.util.HashMap;

public class TapjoyContent {
    TJPlacement placement;
    String key;

    static HashMap<String,TapjoyContent> contentMap;

    private TapjoyContent(){
    }

    public void showContent(){
        Log.d("Solitaire", "showing tapjoy content");
        placement.showContent();
    }

    /**
     * A new entry is built, which already requests content, then stored under its ID.
     * requestContent() then asks again only if content is not yet available. Later calls with the
     * same ID return the cached entry without any new request.
     */
    public static TapjoyContent get(Context ctx,String placementId){
        if(contentMap==null){
                contentMap = new HashMap<String,TapjoyContent>();
        }

        if(!contentMap.containsKey(placementId)){
            TapjoyContent tjc = new TapjoyContent(ctx,placementId);
            contentMap.put(placementId,tjc);
            tjc.key = placementId;
            tjc.requestContent();
        }

        return contentMap.get(placementId);
    }

    public void requestContent(){
        // Skips the request when content is already available, so repeated calls don't start
        // overlapping loads.
        if(!placement.isContentAvailable() ){
            placement.requestContent();
        }
    }

    public boolean isContentReady(){
        return placement.isContentReady();
    }

    private TapjoyContent(Context ctx,String placementId){
        TJPlacementListener listener = new TJPlacementListener() {
            @Override
            public void onRequestSuccess(TJPlacement tjPlacement) {
                Log.d("Solitaire", "content available succesfull");
                checkTapjoyCash();
            }

            @Override
            public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
                Log.d("Solitaire","no content available - failure");
            }

            @Override
            public void onContentReady(TJPlacement tjPlacement) {
                Log.d("Solitaire", "Tapjoy content ready ");
            }

            @Override
            public void onContentShow(TJPlacement tjPlacement) {

            }

            @Override
            public void onContentDismiss(TJPlacement tjPlacement) {
                try {
                    placement.requestContent();
                    Tapjoy.getCurrencyBalance(new CustomCurrencyBalanceListener());
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }

            @Override
            public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s) {

            }


            @Override
            public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s, int i) {
                checkTapjoyCash();
            }
        };
        // The listener has to exist before the placement, because the constructor requests content
        // at once and its callbacks go to this listener.
        placement = new TJPlacement(ctx, placementId, listener);
        placement.requestContent();
    }

    public static void checkTapjoyCash() {
        Tapjoy.getCurrencyBalance(new CustomCurrencyBalanceListener());
    }
}
