/*
 * Sends one Mixpanel event per notification action, attributed to the user given by syncId.
 */
package in.mellavo;

import android.content.Context;
import android.util.Log;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONObject;

/**
 * Hands the notification events to Mixpanel.
 */
public class MixpanelEvents {
    private static Context context = null;

    public static void setContext(Context ctx) {
        context = ctx;
    }

    /**
     * The event name is notif_ followed by the action, so action clicked gives notif_clicked.
     * identify runs before track so the event lands on syncId's profile, and any exception is only
     * logged.
     */
    public static void trackForNotifs(String action, String day, String notifName, long installTimeStamp, String syncId) {
        try {
            MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, Constants.MIXPANEL_TOKEN);
            mixpanel.identify(syncId);
            JSONObject props = new JSONObject();
            props.put("day", day);
            props.put("notifName", notifName);
            props.put("installTimeStamp", installTimeStamp);
            mixpanel.track("notif_" + action, props);
        } catch (Exception e) {
            Log.i("Solitaire", "Mixpanel tracking failed: " + e.getMessage());
        }
    }
}
