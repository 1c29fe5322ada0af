// Stand-in for the InMobi SDK's logger (an ad service, not served here).
package com.inmobi.media;

import android.util.Log;

public class gr {
    public static void a(byte level, String tag, String message) {
        Log.println(level == 2 ? Log.ERROR : Log.DEBUG, tag, message);
    }
}
