/*
 * Holds the quests JSON in one shared instance that get reloads from storage on every call; get
 * throws until setContext has run.
 */
package in.mellavo.pspn;

import android.content.Context;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

/**
 * The quests list the script keeps in solitaire_quests.json.
 */
public class Quests {
    private static Quests quests = null;
    private static Context context = null;
    private JSONObject data = new JSONObject();

    private Quests() {
    }

    public static Quests get() throws Exception {
        if (context == null) {
            throw new Exception("Quests context must be initialized before asking for quests object.");
        }
        if (quests == null) {
            quests = new Quests();
        }
        quests.load();
        return quests;
    }

    public static void setContext(Context ctx) {
        context = ctx;
    }

    private boolean load() {
        try {
            data = new JSONObject(Cocos2dxLocalStorage.getItem("solitaire_quests.json"));
            return true;
        } catch (Exception e) {
            // A failed load keeps the previous data instead of clearing it; before any successful
            // load, that is an empty object.
            Log.i("Solitaire", "No data for quests yet.");
        }
        return false;
    }
}
