/*
 * Reads four boolean flags from Firebase Remote Config and sends a tracking counter for each flag
 * that is on. init must run first: it stores the activity, sets up the config with the XML
 * defaults and starts a fetch. fetchConfig activates the fetched values when the fetch succeeds.
 * Each getter then returns the active value, and checkAndTrack calls all four getters for their
 * tracking side effect.
 */
package in.cardgame;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import in.cardgame.solitaire.R;
import in.mellavo.Track;

public class FirebaseRuntime {
    public static final String CHURN = "churn";
    public static final String NOT_CHURN = "not_churn";
    public static final String SPEND = "spend";
    public static final String NOT_SPEND = "not_spend";

    /**
     * Set only by init, and every other method reads it. init must run before fetchConfig or any
     * getter is called.
     */
    private static FirebaseRemoteConfig mFirebaseRemoteConfig;
    private static Activity activity;

    // cache expiration in seconds
    private static long cacheExpiration = 12 * 60 * 60;

    public static void init(Activity _activity){
        activity = _activity;
        FirebaseApp.initializeApp(activity);
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .build();

        mFirebaseRemoteConfig.setConfigSettings(configSettings);
        // The getters return the values in remote_config_defaults until a fetched result has been
        // activated.
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);

        // In developer mode the expiry drops from 43200 seconds (12 × 60 × 60, or 12 hours) to 0.
        // Each fetch then goes to the server instead of using a cached result.
        if(mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }
        Log.i("Solitaire", "Firebase cache expiration duration:" + cacheExpiration);
        // Starts an asynchronous fetch. Values from it become visible only after the callback
        // below activates them.
        fetchConfig();
    }

    public static void fetchConfig() {
        // The listener is scoped to the stored activity, so the Tasks API removes it if that
        // activity stops before the fetch completes.
        mFirebaseRemoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            Log.i("Solitaire", "Firebase runtime fetch succeeded");
                            // After config data is successfully fetched, it must be activated before newly fetched
                            // values are returned.
                            mFirebaseRemoteConfig.activateFetched();
                        } else {
                            // On failure, the values last activated (or the XML defaults) stay in
                            // use.
                            Log.i("Solitaire", "Firebase runtime fetch failed");
                        }
                    }
                });
    }

    /**
     * The four return values are discarded. The only effect is the tracking counters sent for
     * flags that are true.
     */
    public static void checkAndTrack(){
        getChurn();
        getNotChurn();
        getSpend();
        getNotSpend();
    }

    /**
     * Each getter returns the active boolean for its key. Only when that value is true does it
     * send a "firebase" counter with the key name, the text "true" and a count of "1", so false
     * values are never tracked.
     */
    public static boolean getChurn(){
        boolean val = mFirebaseRemoteConfig.getBoolean(CHURN);
        if(val){
            Track.trackCounter("firebase", CHURN, "" + val, "", "", "", "", "1", "");
        }
        return val;
    }

    public static boolean getNotChurn(){
        boolean val = mFirebaseRemoteConfig.getBoolean(NOT_CHURN);
        if(val){
            Track.trackCounter("firebase", NOT_CHURN, "" + val, "", "", "", "", "1", "");
        }
        return val;
    }

    public static boolean getSpend(){
        boolean val = mFirebaseRemoteConfig.getBoolean(SPEND);
        if(val){
            Track.trackCounter("firebase", SPEND, "" + val, "", "", "", "", "1", "");
        }
        return val;
    }

    public static boolean getNotSpend(){
        boolean val = mFirebaseRemoteConfig.getBoolean(NOT_SPEND);
        if(val){
            Track.trackCounter("firebase", NOT_SPEND, "" + val, "", "", "", "", "1", "");
        }
        return val;
    }
}
