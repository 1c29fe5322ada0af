// Stand-in for Google Analytics' install-referrer (campaign tracking) receiver, under the name
// InstallReceiver calls (play-services-analytics is not served here): it keeps the referrer.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class a_2 extends BroadcastReceiver {
    public static String referrer = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        referrer = intent.getStringExtra("referrer");
    }
}
