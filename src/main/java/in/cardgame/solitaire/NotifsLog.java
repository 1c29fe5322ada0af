/*
 * Keeps a notification log string in a static field and persists it to Cocos2d-x local storage as
 * a JSON object with one key, notifsLogStr, under solitaire_notifs_log.json. setContext must be
 * called first. get then returns the one shared instance after reloading the stored value, and
 * save appends text to the loaded value and writes the result back.
 */
package in.cardgame.solitaire;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

public class NotifsLog {
    private static NotifsLog notifsLog;
    /**
     * Static, so every caller sees the last value loaded or set. It starts empty.
     */
    private static String notifsLogStr = "";
    private static Context context;

    private NotifsLog(){

    }

    public static NotifsLog get() throws Exception {
        if(context == null){
            throw new Exception("NotifsLog context must be initialized before asking for notifsLog object.");
        }
        if(notifsLog == null){
            notifsLog = new NotifsLog();
        }
        // Reloads on every call, so the string matches storage at the moment get returns.
        notifsLog.load();
        return notifsLog;
    }

    public static void setContext(Context ctx){
        context = ctx;
    }

    public boolean load(){
        String str = "";
        try{
            // A missing entry, or text not in this JSON shape, throws into the catch. notifsLogStr
            // then keeps its previous value and the method returns false.
            str = Cocos2dxLocalStorage.getItem("solitaire_notifs_log.json");
            Log.i("Solitaire", str);
            JSONObject obj = new JSONObject(str);
            notifsLogStr = obj.getString("notifsLogStr");
            return true;
        }
        catch(Exception e){
            Log.e("Solitaire", "No data for notifsLog yet." + str);
        }
        return false;
    }

    public boolean save(String data){
        JSONObject obj = new JSONObject();
        try{
            // Storage receives notifsLogStr plus data, but notifsLogStr itself is unchanged until
            // the next load. With "a" loaded, save("b") then save("c") stores "ab" and then "ac".
            obj.put("notifsLogStr", notifsLogStr.concat(data));
            Cocos2dxLocalStorage.setItem("solitaire_notifs_log.json", obj.toString());
            Log.i("Solitaire", "Saved notifsLog as:" + obj.toString());
            return true;
        }
        catch (Exception e){
            Crashlytics.logException(e);
            Log.i("Solitaire", "Exception when saving notifsLog");
        }
        return false;
    }

    public static String getNotifsLogStr(){
        return notifsLogStr;
    }

    public static void setNotifsLogStr(String str){
        notifsLogStr = str;
    }
}
