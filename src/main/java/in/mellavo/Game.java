/*
 * Gives the native side read-only access to the game state the script stores as JSON. get returns
 * one shared instance and reloads it from storage on every call, so each getter reflects the
 * script's last save and isFirstLaunch is refreshed too. Nothing here writes the JSON back; each
 * load replaces data wholesale. setContext must run before get, which throws otherwise.
 */
package in.mellavo;

import android.content.Context;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

/**
 * The game state the script saves in solitaire_game.json. A missing key reads as 0, false or "".
 */
public class Game {
    /** True when no game state was stored yet at the last load. */
    public static boolean isFirstLaunch = false;
    private static Game game = null;
    private static Context context = null;
    private JSONObject data = new JSONObject();

    private Game() {
    }

    public static Game get() throws Exception {
        if (context == null) {
            throw new Exception("Game context must be initialized before asking for game object.");
        }
        if (game == null) {
            game = new Game();
        }
        game.load();
        return game;
    }

    public static void setContext(Context ctx) {
        context = ctx;
    }

    private boolean load() {
        String str = Cocos2dxLocalStorage.getItem("solitaire_game.json");
        // Only a null stored item counts as a first launch; a stored string that fails to parse is
        // not a first launch, but it still leaves data empty.
        isFirstLaunch = str == null;
        try {
            // A null string also fails here and lands in the catch, so data is always a usable
            // object after load.
            data = new JSONObject(str);
            return true;
        } catch (Exception e) {
            data = new JSONObject();
            Log.i("Solitaire", "No data for game yet.");
        }
        return false;
    }

    public int getLastLogin() { return data.optInt("lastLogin"); }
    public int getConsecutiveLogins() { return data.optInt("consecutiveLogins"); }
    public int getPuzCompleted() { return data.optInt("puzCompleted"); }
    public int getTotalPuzzles() { return data.optInt("totalPuzzles"); }
    /**
     * This flag is read as an int, not with optBoolean like the unlock flags below.
     */
    public int getIsDailyChallengePopupShown() { return data.optInt("isDailyChallengePopupShown"); }
    public String getMysteryLastShownTime() { return data.optString("mysteryLastShownTime"); }
    public int getTotalGamesWon() { return data.optInt("totalGamesWon"); }
    public int getShuffleNum() { return data.optInt("shuffleNum"); }
    public int getSkipTutorial() { return data.optInt("skipTutorial"); }
    public int getDcToUnlock() { return data.optInt("dcToUnlock"); }
    public int getMagicToUnlock() { return data.optInt("magicToUnlock"); }
    public int getSuperShuffleToUnlock() { return data.optInt("superShuffleToUnlock"); }
    public boolean getIsDcUnlocked() { return data.optBoolean("isDcUnlocked"); }
    public boolean getIsMagicPowerUnlocked() { return data.optBoolean("isMagicPowerUnlocked"); }
    public boolean getIsSuperShuffleUnlocked() { return data.optBoolean("isSuperShuffleUnlocked"); }
    public int getCurrentDauDay() { return data.optInt("currentDauDay"); }
    public int getDbFirstSurfacingDay() { return data.optInt("dbFirstSurfacingDay"); }
    public int getCountMagicRemaining() { return data.optInt("countMagicRemaining"); }
    public int getCountShuffleRemaining() { return data.optInt("countShuffleRemaining"); }
    public int getPersistentNotifsVariant() { return data.optInt("persistentNotifsVariant"); }
    public int getNextDailyRewardDay() { return data.optInt("nextDailyRewardDay"); }
    /**
     * The key is nextDailyClaimTime with a capital D, unlike the method name.
     */
    public long getNextdailyClaimTime() { return data.optLong("nextDailyClaimTime"); }
    public boolean shouldShowDailyBonusCalendarNotif() { return data.optBoolean("showDailyBonusCalendarNotif"); }
    public int getDBCVariant() { return data.optInt("dbcVariant"); }
    public long getInstallTimeStamp() { return data.optLong("installTimeStamp"); }

    /** Today's daily-challenge progress for the date (dd/MM/yyyy), kept in the dcProgress map. */
    public int getDcProgress(String date) {
        // A missing or non-object dcProgress gives 0, as does a date with no entry. Keys are
        // matched as exact strings, so pass a date formatted like Util.getTodaysDate.
        JSONObject progress = data.optJSONObject("dcProgress");
        return progress == null ? 0 : progress.optInt(date);
    }
}
