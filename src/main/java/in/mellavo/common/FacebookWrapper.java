/*
 * Reads the stored access token on each call, without caching it.
 */
package in.mellavo.common;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

/**
 * The Facebook sign-in the script keeps in solitaire_facebook.json.
 */
public class FacebookWrapper {
    /** The signed-in user's access token, "" when nobody is signed in. */
    public static String getAccessToken() {
        try {
            // No stored item or unparsable JSON ends in the catch, giving the same result as a
            // missing key.
            return new JSONObject(Cocos2dxLocalStorage.getItem("solitaire_facebook.json")).optString("accessToken");
        } catch (Exception e) {
            return "";
        }
    }
}
