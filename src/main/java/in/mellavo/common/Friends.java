/*
 * Holds the friends JSON in one shared instance that get reloads from storage on every call; get
 * throws until setContext has run.
 */
package in.mellavo.common;

import android.content.Context;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

/**
 * The friends list the script keeps in solitaire_friends.json.
 */
public class Friends {
    private static Friends friends = null;
    private static Context context = null;
    private JSONObject data = new JSONObject();

    private Friends() {
    }

    public static Friends get() throws Exception {
        if (context == null) {
            throw new Exception("Friends context must be initialized before asking for friends object.");
        }
        if (friends == null) {
            friends = new Friends();
        }
        friends.load();
        return friends;
    }

    public static void setContext(Context ctx) {
        context = ctx;
    }

    private boolean load() {
        try {
            data = new JSONObject(Cocos2dxLocalStorage.getItem("solitaire_friends.json"));
            return true;
        } catch (Exception e) {
            // A failed load keeps the previous data instead of clearing it; before any successful
            // load, that is an empty object.
            Log.i("Solitaire", "No data for friends yet.");
        }
        return false;
    }
}
