/*
 * Caches one player's event leaderboard state in static fields, loaded from the
 * "events_leaderboard.json" entry in Cocos2dx local storage. refreshLeaderboard reloads that state
 * first, then posts the stored sync payload to the events server as a "refreshLeaderBoard"
 * request. respHandler takes the server's reply, ranks the cached userScore against every entry in
 * it, and stores the new rank and a member-to-score map for the getters. All methods share these
 * static fields, so any rank respHandler works out relies on the score from the most recent load.
 */
package in.cardgame.solitaire;

import android.util.Log;

import in.mellavo.Util;
import in.mellavo.common.Controller;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONArray;
import org.json.JSONObject;

public class Event {
    private static boolean isUserPutInLeaderboard = false;
    private static String dataForSync = "";
    private static int userRank = 0;
    private static int userScore = 0;
    /**
     * Set only by respHandler, never by load, so it stays 0 until a successful leaderboard reply
     * has been handled.
     */
    private static int userNewRank = 0;
    private static int eventEndTimestamp = 0;
    private static int eventExpireTimestamp = 0;
    /**
     * Starts as true, so when no stored event data exists the reward counts as already claimed.
     */
    private static boolean isEventRewardClaimed = true;
    private static HashMap<String,Integer> leaderboardHashMap = null;
    public static Controller eventController = null;

    /**
     * Missing or non-JSON storage throws, is caught and returns false, leaving every field at its
     * previous value. A key that is absent leaves only its own field unchanged, and a wrongly
     * typed value aborts the rest of the reads.
     */
    public static boolean load() {
        try {
            String strJson = Cocos2dxLocalStorage.getItem("events_leaderboard.json");
            JSONObject jsonObj = new JSONObject(strJson);
            if (jsonObj.has("dataForSync")) {
                dataForSync = jsonObj.getString("dataForSync");
            }
            if (jsonObj.has("userRank")) {
                userRank = jsonObj.getInt("userRank");
            }
            if (jsonObj.has("score")) {
                userScore = jsonObj.getInt("score");
            }
            if (jsonObj.has("eventEndTimeStamp")) {
                eventEndTimestamp = jsonObj.getInt("eventEndTimeStamp");
            }
            if (jsonObj.has("eventExpireTimestamp")) {
                eventExpireTimestamp = jsonObj.getInt("eventExpireTimestamp");
            }
            if (jsonObj.has("eventRewardClaimed")) {
                isEventRewardClaimed = jsonObj.getBoolean("eventRewardClaimed");
            }
            if (jsonObj.has("userPutInLeaderBoard")) {
                isUserPutInLeaderboard = jsonObj.getBoolean("userPutInLeaderBoard");
            }
            return true;
        } catch (Exception e) {
            Log.i("Solitaire", "No data for event yet.");
        }
        return false;
    }

    public static String getDataForSync() {
        return dataForSync;
    }
    public static int getUserRank() {
        return userRank;
    }
    public static int getUserNewRank() {
        return userNewRank;
    }
    public static int getUserScore() {
        return userScore;
    }
    public static int getEventEndTimestamp() {
        return eventEndTimestamp;
    }
    public static int getEventExpireTimestamp() {
        return eventExpireTimestamp;
    }
    public static boolean isEventRewardClaimed() {
        return isEventRewardClaimed;
    }
    public static boolean isUserPutInLeaderboard() {
        return isUserPutInLeaderboard;
    }
    public static HashMap<String,Integer> getLeaderboardHashMap() {
        return leaderboardHashMap;
    }

    public static void refreshLeaderboard() {
        HashMap<String, String> props = new HashMap<String, String>();
        // Without stored event data there is no payload to send, so no request is made.
        if (!Event.load()) {
            Log.e("Solitaire", "event notif log: unable to load file");
            return;
        }
        try {
            JSONObject data = new JSONObject();
            data.put("c", "events");
            data.put("a", "refreshLeaderBoard");
            // dataForSync must itself hold a JSON object string; otherwise the parse throws and
            // the refresh stops before any request is built.
            JSONObject rawDataJson = new JSONObject(Event.getDataForSync());
            data.put("d", rawDataJson);
            props.put("data", data.toString());
        } catch (Exception e) {
            Log.e("Solitaire","event notif log: json exception" + e.getMessage());
            return;
        }

        String eventServerUrl = "https://game-server.example:11016/rest";
        if (Util.isStaging()) {
            eventServerUrl = "https://game-server.example:13016/rest";
        }
        // Each refresh builds a new Controller and replaces the public eventController with it.
        eventController = new Controller(eventServerUrl);
        eventController.sendHttpRequest("events", "refreshLeaderBoard", props);
    }

    /**
     * Rank is one plus the number of entries with a strictly higher score, so tied players share a
     * rank. Example: userScore 50 against scores 80, 50, 30 gives 1 above, 1 below and new rank 2.
     */
    public static void respHandler(String action, JSONObject responseObj, Boolean success) {
        if (success) {
            int oldRank = Event.getUserRank();

            JSONArray eventLeaderBoardData;
            HashMap<String, Integer> hashMap = new HashMap<String, Integer>();
            int topUserRank = 0;
            int bottomUserRank = 0;
            try {
                String str = responseObj.getString("lb");
                eventLeaderBoardData = new JSONArray(str);
                for (int i = 0; i < eventLeaderBoardData.length(); i++) {
                    JSONObject scoreObject = eventLeaderBoardData.getJSONObject(i);
                    int scoreValue = scoreObject.getInt("Score");
                    // If a member name repeats, the later score replaces the earlier one in the
                    // map, but both entries still count toward the rank.
                    hashMap.put(scoreObject.getString("Member"), scoreValue);
                    if (getUserScore() > scoreValue) {
                        bottomUserRank += 1;
                    }
                    else if (getUserScore() < scoreValue) {
                        topUserRank += 1;
                    }
                }
            }
            catch (Exception e) {
                Log.e("Solitaire", "event notif log: exception while parsing the response from server");
                e.printStackTrace();
            }

            userNewRank = topUserRank + 1;
            leaderboardHashMap = hashMap;
            Log.e("Solitaire", "event notif log: the new rank after sync is: " + userNewRank + ", old rank is:" + oldRank +
                    ", above:" + topUserRank + ", below:" + bottomUserRank);
        }
        else {
            Log.e("Solitaire", "event notif log: request failure");
        }
    }
}
