/*
 * Passes each refreshed messaging token to the JavaScript side. onTokenRefresh reads the current
 * token, and sendRegistrationToServer wraps it in a JSON object under "token" and sends it through
 * Util.sendJSCallBack to gameObj.setParseId.
 */
package in.cardgame.solitaire;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import in.mellavo.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class PSInstanceIdService extends FirebaseInstanceIdService {

    private static final String TAG = "PSInstanceIdService";
    private final static  String funcName = "gameObj.setParseId";

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token received");
        sendRegistrationToServer(refreshedToken);
    }

    /**
     * If building the JSON fails, jsonString stays empty and the callback is still sent with it.
     */
    private void sendRegistrationToServer(String token) {
        JSONObject jsonObj = new JSONObject();
        String jsonString = "";
        try {
            jsonObj.put("token", token);
            jsonString = jsonObj.toString();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d("Solitaire", "making bridge call");
        Util.sendJSCallBack(funcName, jsonString);
    }
}
