/*
 * Keeps three notification timestamps in Cocos2dx local storage as one JSON object under
 * solitaire_flags.json. get hands out one shared instance but reloads it from storage on every
 * call, so values set through the setters are lost unless save runs before the next get.
 * setContext must be called first, because get throws until then.
 */
package in.mellavo;

import android.content.Context;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

/**
 * The last notification times (seconds), kept in solitaire_flags.json.
 */
public class Flags {
    private static Flags flags = null;
    private static Context context = null;
    private long lastDailyNotif = 0;
    private long lastSenderNotif = 0;
    private long lastEventNotif = 0;

    private Flags() {
    }

    public static Flags get() throws Exception {
        if (context == null) {
            throw new Exception("Flags context must be initialized before asking for flags object.");
        }
        if (flags == null) {
            flags = new Flags();
        }
        flags.load();
        return flags;
    }

    public static void setContext(Context ctx) {
        context = ctx;
    }

    /**
     * A missing or unparsable stored string leaves obj empty, so all three times read 0; the
     * result tells whether any key was stored.
     */
    private boolean load() {
        JSONObject obj = new JSONObject();
        try {
            obj = new JSONObject(Cocos2dxLocalStorage.getItem("solitaire_flags.json"));
        } catch (Exception e) {
            Log.i("Solitaire", "No data for flags yet.");
        }
        lastDailyNotif = obj.optLong("lastDailyNotif");
        lastSenderNotif = obj.optLong("lastSenderNotif");
        lastEventNotif = obj.optLong("lastEventNotif");
        return obj.length() > 0;
    }

    /**
     * Writes all three times at once and returns false only when building the JSON or writing to
     * storage throws; the reason text only goes to the log.
     */
    public boolean save(String reason) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("lastDailyNotif", lastDailyNotif);
            obj.put("lastSenderNotif", lastSenderNotif);
            obj.put("lastEventNotif", lastEventNotif);
            Cocos2dxLocalStorage.setItem("solitaire_flags.json", obj.toString());
            Log.i("Solitaire", "Saved flags for " + reason);
            return true;
        } catch (Exception e) {
            Log.i("Solitaire", "Exception when saving flags for " + reason);
        }
        return false;
    }

    public long getLastDailyNotif() { return lastDailyNotif; }
    public long getLastSenderNotif() { return lastSenderNotif; }
    public long getLastEventNotif() { return lastEventNotif; }
    /**
     * lastSenderNotif has no setter, so save always writes back the value last loaded.
     */
    public void setLastDailyNotif(long time) { lastDailyNotif = time; }
    public void setLastEventNotif(long time) { lastEventNotif = time; }
}
