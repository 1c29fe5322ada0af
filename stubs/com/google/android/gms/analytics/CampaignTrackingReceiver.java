// Stand-in for Google Analytics' install-referrer receiver (the served play-services-analytics
// no longer holds it): it keeps the referrer.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    public static String referrer = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only stores the referrer; Google Analytics' receiver passes it on for campaign tracking.
        referrer = intent.getStringExtra("referrer");
    }
}
