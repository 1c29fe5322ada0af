/*
 * Keeps one Track instance that stores a queue of tracking entries in Cocos2dx local storage and
 * posts them to a tracking server, and also offers static methods that join event fields into a
 * colon-separated key and either hand it to the JS layer or send it straight over HTTP. setContext
 * must be called before get(), which builds the instance and loads the stored entries, sync time,
 * origin and running index. syncPendingTracking copies the queue into syncingData and sends it,
 * and respHandler removes that copy from the queue on a successful "syncPending" reply, then
 * saves. trackCounter and trackCounterImmediate share trackingMap to drop a repeated key that
 * arrives with the same timestamp value.
 */
package in.mellavo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import in.cardgame.solitaire.Analytics;
import in.mellavo.common.Controller;
import in.mellavo.common.Experiment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONArray;
import org.json.JSONObject;

public class Track {
    /**
     * Read through attemptSync and written only through the private setAttemptSync.
     */
    private static boolean attemptImmediateSync = false;
	public static Context context = null;
	public static Track track = null;
	public static Controller trackController;
	/**
	 * Each entry is wrapped as {trackId, data}; it stays null until get() has run load, which
	 * syncPendingTracking checks before use.
	 */
	private static CopyOnWriteArrayList<JSONObject> trackingData;
	/**
	 * Holds the same object references that were sent, so respHandler's removeAll drops exactly
	 * those entries and keeps any added to the queue after the copy was taken.
	 */
	private static ArrayList<JSONObject> syncingData = new ArrayList<JSONObject>();
	private static User user;
	private long lastSync = 0;
	private int versionCode = 0;
	private int origin = 0;
	/**
	 * Runs from 1 to 9999 and then wraps to 0; save stores it and load restores it, so ids carry
	 * on across runs.
	 */
	private static int trackingIndex;
    /**
     * Keys are the event key plus ":" plus the current timestamp, so an identical event is dropped
     * only when it repeats within the same timestamp value.
     */
    private static HashMap<String, Boolean> trackingMap = new HashMap<String, Boolean>();
	public static final String DATA = "data";
    public static final String TRACKID = "trackId";
    /**
     * Becomes 1 the first time a "Uniform not found: depth" message reaches trackCounterCpp, after
     * which later messages with that prefix are filtered out, so only the first one is reported.
     */
    public static int uniformError=0; 
    /**
     * Filled by loadJsTracking from the JS side's storage item; when the item or a field is
     * missing, the earlier values stay.
     */
    static String lastNJSTracking = "";
    static int lastNJSTrackingCount = 0;

	/**
	 * If User.get throws, user stays null and syncPendingTracking sends an empty "rid".
	 */
	private Track() {
		try {
			user = User.get();
		} catch (Exception e) {
			Log.i("Solitaire", "No tracking data yet");
		}
	}
	
	/**
	 * The first successful call creates the instance and runs load; later calls return the same
	 * instance.
	 */
	public static Track get() throws Exception {
		if (context == null) {
			throw new Exception("Tracking context needs to be set before getting tracking object.");
		} else if (track == null) {
			track = new Track();
			track.load();
		}
		return track;
	}
	
	public static void setContext(Context con) {
		context = con;
	}
    
    public static boolean attemptSync(){
    	return attemptImmediateSync;
    }
    
    private static void setAttemptSync(boolean val){
    	attemptImmediateSync = val;
    }

	public long getLastSync() {
		return lastSync;
	}
	
	public CopyOnWriteArrayList<JSONObject> getTrackingData() {
		return trackingData;
	}
	
	public int getNumEntries() {
		return trackingData.size();
	}

	//Load data from Local storage
	//Load:
	//1. trackingData
	//2. lastSync
	//3. origin
	private void load() {
		try {
			// If reading or parsing fails, the catch below starts an empty queue and picks a new
			// origin.
			String trackingObjStr = Cocos2dxLocalStorage.getItem("solitaire_native_track.json");
			JSONObject trackingObj = new JSONObject(trackingObjStr);
			JSONArray localTrackingData = trackingObj.getJSONArray(DATA);
			trackingData = new CopyOnWriteArrayList<JSONObject>();
			// Stored entries hold only their data part, so each gets a fresh trackId here; this
			// runs before trackingIndex is restored below, so with a fresh process these ids start
			// at 1.
			for (int i = 0; i < localTrackingData.length(); i++) {
				JSONObject lineWithId = new JSONObject().put(TRACKID,
						getNextTrackingIndex() + "").put(DATA,
						localTrackingData.getJSONObject(i));
				trackingData.add(lineWithId);
			}
			// getLong throws when "lastSync" is missing, which sends control to the catch and
			// replaces the queue just built with an empty one.
			lastSync = trackingObj.getLong("lastSync");
			if (trackingObj.has("origin")) {
				origin = trackingObj.getInt("origin");
			} else {
				// A stored item without an origin gets a new random one, which the next save
				// writes back.
				origin = Util.getRandomIntInRange(1, 100000);
				Log.i("Solitaire", "Creating new origin:" + origin);
			}
			if (trackingObj.has("trackingIndex")) {
				trackingIndex = trackingObj.getInt("trackingIndex");
			}
			this.getVersionCode();
		} catch (Exception e) {
			Log.i("Solitaire", "No tracking data yet.");
			trackingData = new CopyOnWriteArrayList<JSONObject>();
			origin = Util.getRandomIntInRange(1, 100000);
			Log.i("Solitaire", "Creating new origin:" + origin);
		}
	}

	/**
	 * A versionCode of 0 means not yet read, so a failed lookup keeps 0 and is tried again on the
	 * next call.
	 */
	public int getVersionCode() {
		if (versionCode == 0) {
			try {
				PackageInfo pInfo = context.getPackageManager()
						.getPackageInfo(context.getPackageName(), 0);
				versionCode = pInfo.versionCode;
			} catch (Exception e) {
				versionCode = 0;
			}
		}
		return versionCode;
	}
	
	/**
	 * Writes only each entry's data part, because trackIds are rebuilt on load; any JSON or
	 * storage exception is logged to Crashlytics and returns false.
	 */
	public boolean save() {
		try {
			JSONObject trackingObj = new JSONObject();
			Iterator<JSONObject> it = trackingData.iterator();
			JSONArray saveTrackingData = new JSONArray();
			while (it.hasNext()) {
				saveTrackingData.put(it.next().getJSONObject(DATA));
			}
			trackingObj.put(DATA, saveTrackingData);
			trackingObj.put("lastSync", lastSync);
			trackingObj.put("origin", origin);
			trackingObj.put("trackingIndex", trackingIndex);
			Cocos2dxLocalStorage.setItem("solitaire_native_track.json",
					trackingObj.toString());
			return true;
		} catch (Exception e) {
		    Crashlytics.logException(e);
			return false;
		}
	}
	
	public static void loadJsTracking() {
		try {
			String trackingObjStr = Cocos2dxLocalStorage.getItem("solitaire_track.json");
			JSONObject trackingObj = new JSONObject(trackingObjStr);
			if (trackingObj.has("lastNTracking")) {
				lastNJSTracking = trackingObj.getString("lastNTracking");
			}
			if (trackingObj.has("lastNTrackingCount")) {
				lastNJSTrackingCount = trackingObj.getInt("lastNTrackingCount");
			}
		} catch (Exception e) {
			Log.i("Solitaire", "No tracking data yet - js.");
		}
	}
	
	public static String getLastNJsTracking() {
		loadJsTracking();
		return lastNJSTracking;		
	}
	
	public static void trackCounterCpp(String gamificationid, String experimentVariant, String trackingId, String mData,
			 String LL, String RL, String MRL, String currency, String extraParams) {
		// Messages with these engine and log prefixes are not tracked; the depth-uniform prefix
		// joins the list only once uniformError is 1.
		if (trackingId.startsWith("cocos2d: fullPathForFilename:") || trackingId.startsWith("DEBUG::") || 
			trackingId.startsWith("TRACE::") || trackingId.startsWith("INFO::") || 
			trackingId.startsWith("WARNING::") || trackingId.startsWith("ERROR::") || 
			trackingId.startsWith("\n") || trackingId.startsWith("Inner ") || 
			trackingId.startsWith("Evaluating ") || trackingId.startsWith("offest ") ||
			trackingId.startsWith("ScriptingCore:: evaluateScript fail:") ||
			trackingId.startsWith("In the constructor of") || trackingId.startsWith("Number of") ||
			trackingId.startsWith("cocos2d: SpriteBatchNode:") ||
			trackingId.startsWith("jsbindings: finalizing JS") || 
			trackingId.startsWith("debug info:") || 
			trackingId.startsWith("basic_object_finalize") ||
			trackingId.startsWith("[WebSocket::init]") ||
			trackingId.startsWith("In the") ||
			trackingId.startsWith("create rendererRecreatedListener for GLProgramState") ||
			(trackingId.startsWith("cocos2d: warning: Uniform not found: depth")&&uniformError==1) ||
			trackingId.startsWith("cocos2d: ERROR: Failed to link program") ||
			trackingId.startsWith("cocos2d: QuadCommand: resizing index") ||
			trackingId.startsWith("Cocos2d-JS v3.") || trackingId.startsWith("JS: <no filename=\"filename\">") ||
			trackingId.startsWith("reload all texture") || trackingId.startsWith("Dirty Uniform and Attributes of GLProgramState") ||
			trackingId.startsWith("Response failed, error buffer") || trackingId.startsWith("if the index doesn") ||
			trackingId.startsWith("touchesBegan") || trackingId.startsWith("touchesEnded") ||
			trackingId.startsWith("OpenGL") || trackingId.startsWith("debug server") ||
			trackingId.startsWith("cocos_audioengine_focus_change") || trackingId.startsWith("cocos2d: SpriteFrameCache:") ||
			trackingId.startsWith("touchesMoved") || trackingId.startsWith("cocos2d: unsupported image format!")
		) {
			// Of the skipped messages, only a failed response also tells the JS side to stop its
			// syncs.
			if (trackingId.startsWith("Response failed, error buffer")) {
				Util.sendJSCallBack("utilObj.stopSyncs","");
			}
		} else {
			if (trackingId.startsWith("cocos2d: warning: Uniform not found: depth")) {
				uniformError = 1;
			}
			// Keeps only the text after the first "assets/", for example "at assets/src/game.js"
			// becomes "src/game.js".
			int index = trackingId.indexOf("assets/");
			if(index != -1) {
				trackingId = trackingId.substring(index+"assets/".length());	
			}
			trackCounter(gamificationid, experimentVariant, trackingId, mData,
					LL, RL, MRL, currency, extraParams);
			// Even version codes report under "jsError", odd ones under "jsErrorStaging".
			if (Util.getVersionCode() % 2 == 0) {
				Analytics.syncFabricEvent("jsError","" + Util.getBuildVersion() +" "+ trackingId);
			} else {
				Analytics.syncFabricEvent("jsErrorStaging","" + Util.getBuildVersion() +" "+ trackingId);				
			}
			try {
				// The alert shows only when the variant parses to 1; a missing or non-numeric
				// variant throws and is ignored.
				if (Integer.parseInt(Experiment.getChosenVariant("showJSPopup")) == 1) {
					Util.showAlert("JS Error", trackingId);
				}
			} catch(Exception e) {	
			}
			
		}
	}
	
	/**
	 * Colons are the key's field separator, so they become "-" and newlines are removed; for
	 * example "a:b\nc" becomes "a-bc".
	 */
	private static String sanitizeTrackingFields(String field) {
		field = field.replace(":", "-");
		field = field.replace("\n", "");
		return field;
	}
	
	public static void trackCounter(String gamificationid, String experimentVariant, String trackingId, String mData,
			 String LL, String RL, String MRL, String currency, String extraParams) {
		try {			
			// An event without a gamification id is dropped; other null fields become empty
			// strings, except currency, which becomes "0".
			if (gamificationid == null || gamificationid.isEmpty()) {
				return;
			}
			trackingId = trackingId == null ? "" : trackingId;
			mData = mData == null ? "" : mData;
			LL = LL == null ? "" : LL;
			RL = RL == null ? "" : RL;
			MRL = MRL == null ? "" : MRL;
			currency = currency == null ? "0" : currency;
			extraParams = extraParams == null ? "" : extraParams;
			experimentVariant = experimentVariant == null ? "" : experimentVariant;
			// Field order is id, variant, trackingId, mData, LL, RL, MRL, currency, extraParams;
			// the JS handler receives this string.
			String key = gamificationid
					+ ":" + sanitizeTrackingFields(experimentVariant)+ ":" + sanitizeTrackingFields(trackingId)
					+ ":" + sanitizeTrackingFields(mData) + ":" + sanitizeTrackingFields(LL)
					+ ":" + sanitizeTrackingFields(RL) + ":" + sanitizeTrackingFields(MRL)
					+ ":" + sanitizeTrackingFields(currency) + ":" + sanitizeTrackingFields(extraParams);
			String key2 = key + ":" + Util.getCurrentTimestamp();
			if (trackingMap.get(key2)!=null) {
				Log.i("Solitaire", "Not Sending back:"+key);
				return;
			} else {
				trackingMap.put(key2, true);
			}
			Log.i("Solitaire", "Sending back:"+key);
			// Before JS has initialised, the callback is retried once after 20 seconds on a new
			// Timer, with no check that JS is ready by then. The Timer's thread ends after it.
			if (Util.initJSComplete) {
				Util.sendJSCallBack("trackObj.processNativeTracking", key);
			} else {
				final Timer delay = new Timer();			
				final String key3 = key;
				delay.schedule(new TimerTask() {
					
					@Override
					public void run() {
						Util.sendJSCallBack("trackObj.processNativeTracking", key3);
						delay.cancel();
					}
				}, 20*1000);
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
	}
		
	/**
	 * Once JS is initialised the event takes trackCounter's JS path; before that it goes straight
	 * to the server through trackCounterImmediate instead of waiting on the 20-second timer.
	 */
	public static void trackCounterNative(String gamificationid, String experimentVariant, String trackingId, String mData,
			 String LL, String RL, String MRL, String currency, String extraParams) {
		Log.i("Solitaire", "this is force update tracking "+gamificationid+" "+experimentVariant+" "+trackingId+" "+mData+" "+LL+" "+RL+" "+MRL+" "+currency+" "+extraParams);
		if(Util.initJSComplete){
			trackCounter(gamificationid, experimentVariant, trackingId, mData, LL, RL, MRL, currency, extraParams);
			return;
		}
		trackCounterImmediate(gamificationid, experimentVariant, trackingId, mData,
				 LL, RL, MRL, currency, extraParams);
	}

	public static void trackCounterImmediate(String gamificationid, String experimentVariant, String trackingId, String mData,
 String LL, String RL, String MRL, String currency, String extraParams) {
		try {
			String category = "track";
			// Unlike trackCounter, fields are neither sanitized nor defaulted here, so a null
			// field appears as "null" through string concatenation.
			String key = gamificationid
					+ ":" + experimentVariant+ ":" + trackingId
					+ ":" + mData + ":" + LL
					+ ":" + RL + ":" + MRL
					+ ":" + currency + ":" + extraParams;
			long currentTime = Util.getCurrentTimestamp();
			String key2 = key + ":" + currentTime;
			if (trackingMap.get(key2)!=null) {
				Log.i("Solitaire", "Not Sending back:"+key);
				return;
			} else {
				trackingMap.put(key2, true);
			}
			HashMap<String,String> data = new HashMap<String, String>();
			JSONObject dataToSend = new JSONObject();
			dataToSend.put("c", "track");
			dataToSend.put("a", "sync");
			JSONObject parameters = new JSONObject();
			String trackingRefId = "";
			String gpsRefId = "";
			try {
				user = User.get();
				trackingRefId = user.getTrackingRefId()+"";
				gpsRefId = user.getRefId()+"";
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A first_launch event goes out with a placeholder ref id when none exists; any other
			// event without a tracking ref id is dropped without sending.
			if (gamificationid.equals("first_launch")) {
				if (trackingRefId.isEmpty()) {
					trackingRefId = "dummy_refid";
				}
			} else if (trackingRefId.isEmpty()) {
				return;
			}

			parameters.put("tid", "1");
			parameters.put("gid", "16");
			parameters.put("cli", "0");
			parameters.put("or", "1");
			parameters.put("rid", trackingRefId);
			parameters.put("gps", gpsRefId);
			// The sent line puts trackingRefId first, adds the version code and the time, and
			// moves currency to the end, then ":^" is appended.
			String toSend = trackingRefId + ":"+ gamificationid  + ":" + experimentVariant
					+ ":" + trackingId + ":" + mData + ":" + LL
					+ ":" + RL + ":" + MRL
					+ ":" + Util.getVersionCode() 
					+ ":" + currentTime + ":" + extraParams + ":" + currency;
			parameters.put("tr", toSend + ":^");
			dataToSend.put("d", parameters);
			data.put("data", dataToSend.toString());
			// The request uses action "sync", which respHandler takes no action on.
			trackController = new Controller("https://tracking.example:11000/rest");
			trackController.sendHttpRequest(category, "sync", data);			
		} catch (Exception e) {
		    Crashlytics.logException(e);
		}
	}
	/**
	 * For example, 9999 becomes 10000 % 10000 = 0, so the id after 9999 is 0.
	 */
	private static int getNextTrackingIndex() {
		trackingIndex++;
		trackingIndex = trackingIndex % 10000;
		return trackingIndex;
	}
	
	/**
	 * Runs only on a first launch and sends directly to the server without going through JS.
	 */
	public static void gameLoadTracking() {
		if (Game.isFirstLaunch) {
			trackCounterImmediate("first_launch", "screen_loaded", Util.getAdvertiserId(), Util.getDeviceId(), Util.getCurrentTimestamp()+"",
					Util.getOsVersion(), "", "", "");
		}
	}

	/**
	 * Sends the stored entries to the tracking server in one track/sync request under its own action,
	 * "syncPending"; respHandler clears them only when that reply says success.
	 */
	public void syncPendingTracking(boolean syncImmediate,final boolean startSyncFromBegining) {
		// Nothing is sent when the queue is empty or get() has not yet loaded it.
		if (trackingData == null || trackingData.isEmpty()) {
			return;
		}
		try {
			JSONArray entries = new JSONArray();
			// The copy fixes which entries this request covers, so respHandler later removes only
			// these.
			syncingData = new ArrayList<JSONObject>(trackingData);
			for (JSONObject entry : syncingData) {
				entries.put(entry.getJSONObject(DATA));
			}
			JSONObject parameters = new JSONObject();
			parameters.put("tid", "1");
			parameters.put("gid", "16");
			parameters.put("cli", "0");
			parameters.put("or", "1");
			parameters.put("rid", user == null ? "" : user.getTrackingRefId());
			parameters.put("origin", origin);
			parameters.put("td", entries);
			JSONObject dataToSend = new JSONObject();
			dataToSend.put("c", "track");
			dataToSend.put("a", "sync");
			dataToSend.put("d", parameters);
			HashMap<String,String> data = new HashMap<String, String>();
			data.put("data", dataToSend.toString());
			trackController = new Controller("https://tracking.example:11000/rest");
			trackController.sendHttpRequest("track", "syncPending", data);
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
	}

	/**
	 * A "syncPending" reply clears the sent entries only when isTracksynced is true, the reply's
	 * "success" is true (optBoolean gives false when it is absent) and the instance exists; it
	 * then stamps lastSync and saves.
	 */
	public static void respHandler(String action, JSONObject respData, boolean isTracksynced) {
		if (action.equals("sync")) {
		} else if (action.equals("syncPending")) {
			if (isTracksynced && respData.optBoolean("success") && track != null) {
				trackingData.removeAll(syncingData);
				track.lastSync = Util.getCurrentTimestamp();
				track.save();
			}
		} else {
			Log.i("Solitaire", "Unknown action received from server."+"Action:" + action + ";Data:" + respData);
		}
	}
	
	public void syncTracking() {
		syncPendingTracking(false, false);
	}
}
