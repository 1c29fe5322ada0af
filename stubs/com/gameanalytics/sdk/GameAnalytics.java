// Stand-in for the GameAnalytics SDK (an analytics service, not served here):
// it keeps each progression event, as "status:progression01:progression02:progression03[:score]".
package com.gameanalytics.sdk;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameAnalytics {
    public static final List<String> events = new CopyOnWriteArrayList<>();

    public static void addProgressionEventWithProgressionStatus(GAProgressionStatus status, String progression01, String progression02, String progression03) {
        // Unlike the real SDK, this sends nothing to GameAnalytics' servers; the event is only
        // written to the Android log.
        Log.i("GameAnalytics", "progression " + status + " " + progression01);
        events.add(status + ":" + progression01 + ":" + progression02 + ":" + progression03);
    }

    public static void addProgressionEventWithProgressionStatus(GAProgressionStatus status, String progression01, String progression02, String progression03, int score) {
        addProgressionEventWithProgressionStatus(status, progression01, progression02, progression03 + ":" + score);
    }
}
