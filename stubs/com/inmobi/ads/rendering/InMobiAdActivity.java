// Stand-in for the InMobi SDK's full-screen ad activity (an ad service, not served here): a close
// click marks the close, and its ad container's close finishes the activity.
package com.inmobi.ads.rendering;

import android.app.Activity;

public class InMobiAdActivity extends Activity {
    static final String g = "InMobiAdActivity";
    boolean closeClicked = false;
    final AdContainer k = new AdContainer();

    static void access$22800(InMobiAdActivity activity) {
        activity.closeClicked = true;
    }

    final class AdContainer {
        void b() {
            finish();
        }
    }
}
