// Stand-in for GameAnalytics (an analytics service, not served here), under the name Analytics calls:
// it keeps each progression event, as "status:progression01:progression02:progression03[:score]".
package com.gameanalytics.sdk;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class b_2 {
    public static final List<String> events = new CopyOnWriteArrayList<>();

    public static void a(GAProgressionStatus status, String progression01, String progression02, String progression03) {
        Log.i("GameAnalytics", "progression " + status + " " + progression01);
        events.add(status + ":" + progression01 + ":" + progression02 + ":" + progression03);
    }

    public static void a(GAProgressionStatus status, String progression01, String progression02, String progression03, int score) {
        a(status, progression01, progression02, progression03 + ":" + score);
    }
}
