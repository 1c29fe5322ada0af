/*
 * Reads the experiment variants the script stored, from a static map that load replaces on every
 * get and every getChosenVariant call. getChosenVariant is static and loads on its own, so it does
 * not check the context that get requires.
 */
package in.mellavo.common;

import android.content.Context;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

/**
 * The experiment variants chosen for this user, kept by the script in solitaire_experiment.json as
 * {"variants": {name: variant}}.
 */
public class Experiment {
    private static Experiment experiment = null;
    private static Context context = null;
    private static JSONObject variants = new JSONObject();

    private Experiment() {
    }

    public static Experiment get() throws Exception {
        if (context == null) {
            throw new Exception("Experiment context must be initialized before asking for experiment object.");
        }
        if (experiment == null) {
            experiment = new Experiment();
        }
        load();
        return experiment;
    }

    public static void setContext(Context ctx) {
        context = ctx;
    }

    private static boolean load() {
        try {
            // A missing item, bad JSON or a missing variants key all fall to the catch and empty
            // the map.
            variants = new JSONObject(Cocos2dxLocalStorage.getItem("solitaire_experiment.json")).getJSONObject("variants");
            return true;
        } catch (Exception e) {
            variants = new JSONObject();
            Log.i("Solitaire", "No data for experiment yet.");
        }
        return false;
    }

    /** The stored variant of the experiment, null when none is stored. */
    public static String getChosenVariant(String name) {
        load();
        // has tells an absent name, which gives null, from a stored one; a stored number such as 2
        // comes back as the string 2.
        return variants.has(name) ? variants.optString(name) : null;
    }
}
