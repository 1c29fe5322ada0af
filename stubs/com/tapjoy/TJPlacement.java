// Stand-in for the Tapjoy SDK's content placement (see Tapjoy): a request makes its content
// available and ready; showing it shows it and, as the user closes it, dismisses it; the listener
// hears each step as the SDK tells it.
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TJPlacement {
    public final String name;
    private final TJPlacementListener listener;
    private boolean contentAvailable = false;
    private boolean contentReady = false;
    public int requests = 0;

    public TJPlacement(Context context, String placementName, TJPlacementListener listener) {
        this.name = placementName;
        this.listener = listener;
    }

    /**
     * Both callbacks fire at once on the caller's thread, while Tapjoy answers later, after a
     * network request.
     */
    public void requestContent() {
        requests++;
        Log.i("Tapjoy", "requestContent " + name);
        contentAvailable = true;
        listener.onRequestSuccess(this);
        contentReady = true;
        listener.onContentReady(this);
    }

    public boolean isContentAvailable() {
        return contentAvailable;
    }

    public boolean isContentReady() {
        return contentReady;
    }

    public void showContent() {
        if (!contentReady) {
            return;
        }
        listener.onContentShow(this);
        contentAvailable = false;
        contentReady = false;
        listener.onContentDismiss(this);
    }
}
