/*
 * Keeps tracking events in a JSON entry in Cocos2dx local storage, and formats and sends counter
 * events. setContext must run before get(), which creates the singleton and calls load() once to
 * restore the event list, sync time, origin and index counter; save() writes the same fields back.
 * Events are held wrapped as {trackId, data}, but only the inner data objects are persisted, so
 * trackIds are issued again on every load. trackCounterCpp filters engine log lines before calling
 * trackCounter, and trackCounterNative chooses trackCounter once Util.initJSComplete is set,
 * otherwise trackCounterImmediate, which posts one event over HTTP tagged with the User refId.
 */
package in.cardgame.solitaire;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import in.mellavo.Util;
import in.mellavo.common.Controller;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton that keeps tracking events persisted in local storage and sends counter events to the tracking server.
 */
public class Track {
	/**
	 * Restored by load and written by save; stays 0 when nothing was loaded.
	 */
	private long lastSync = 0;
	/**
	 * Zero means the package version has not been read yet; getVersionCode fills this cache.
	 */
	private int versionCode = 0;
	/**
	 * Drawn from Util.getRandomIntInRange(1, 100000) when storage has none, and persisted by save
	 * so a saved origin is reused in later sessions.
	 */
	private int origin = 0;
	/**
	 * Shared counter behind trackId values, advanced only through getNextTrackingIndex.
	 */
	private static int trackingIndex = 0;
	private static User user;
	private static boolean attemptImmediateSync = false;
	public static Context context;
	public static Track track;
	public static Controller trackController = null;
	/**
	 * Static and null until load runs; copy-on-write, so the iterator in save walks a snapshot
	 * even if events are added meanwhile.
	 */
	private static CopyOnWriteArrayList<JSONObject> trackingData;
	public final static String TRACKID = "trackId";
	public final static String DATA = "data";
	
	/**
	 * load runs only when the singleton is first created; later calls return the same instance
	 * without rereading storage.
	 */
	public static Track get () throws Exception {
		if ( context == null ) {
			throw new Exception("Tracking context needs to be set before getting tracking object.");
		}
		if ( track == null ) {
			track = new Track();
			track.load();
		}
		return track;
	}

	public static void setContext ( Context context) {
		Track.context = context;
	}
	
	public static boolean attemptSync() {
		return attemptImmediateSync;
	}
	
	private static void setAttemptSync ( boolean attemptSync ) {
		attemptImmediateSync = attemptSync; 
	}
	
	public long getLastSync () {
		return lastSync;
	}
	
	/**
	 * Hands out the shared list itself, so entries added by callers appear in the next save.
	 */
	public CopyOnWriteArrayList<JSONObject> getTrackingData() {
		return trackingData;
	}
	
	public int getNumEntries () {
		return trackingData.size();
	}
	
	/**
	 * If User has no context yet, User.get throws and user stays null; the failure is only logged.
	 */
	private Track () {
		try {
			user = User.get();
		} catch ( Exception e ) {
			Log.i("Solitaire","No tracking data yet");
		}
	}

	/**
	 * Loads persisted tracking data from local storage, creating a new origin if none was stored.
	 */
	private void load () {
		// Any parse error or missing required key lands in the catch block, which starts an empty
		// list and a new origin.
		try {
			String json = Cocos2dxLocalStorage.getItem("solitaire_native_track.json");
			JSONObject jData = new JSONObject(json);
			JSONArray trackingData = jData.getJSONArray(DATA);
			Track.trackingData = new CopyOnWriteArrayList<JSONObject>();
			for ( int index = 0; index< trackingData.length(); index++ ) {
				// Ids are issued before trackingIndex is restored below: on a first load three
				// stored events get "1", "2", "3", then the counter jumps to the saved value.
				JSONObject trackedEvent = new JSONObject().put(TRACKID, ""+getNextTrackingIndex()).put(DATA, (trackingData.getJSONObject(index)));
				Track.trackingData.add(trackedEvent);
			} 
			// getLong throws when lastSync is absent, so the events read above are replaced by an
			// empty list in the catch block.
			lastSync = jData.getLong("lastSync");
			if (!jData.has("origin")) {
				origin =  Util.getRandomIntInRange(1, 100000);
				Log.i("Solitaire","Creating new origin:"+origin);
			} else {
				origin = jData.getInt("origin");
			}
			if ( jData.has("trackingIndex")) {
				trackingIndex = jData.getInt("trackingIndex");
			}
			// Fills the versionCode cache while the context is known to be set.
			getVersionCode();
		} catch (Exception e) {
			Log.i("Solitaire","No tracking data yet.");
			trackingData = new CopyOnWriteArrayList<JSONObject>();
			origin =  Util.getRandomIntInRange(1, 100000);
			Log.i("Solitaire","Creating new origin:"+origin);
		}
	}

	/**
	 * On failure the cache stays 0, so the next call queries the package manager again.
	 */
	public int getVersionCode() {
		if ( versionCode == 0 ) {
			try {
				versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			} catch ( Exception e ) {
				versionCode = 0;
			}
		}
		return versionCode;
	}
	
	/**
	 * Persists the tracking data to local storage so it survives across sessions.
	 */
	public boolean save () {
		// Returns false after reporting the exception to Crashlytics; otherwise the stored entry
		// is replaced in full.
		try {
			JSONObject trackJson = new JSONObject();
			Iterator<JSONObject> iterator = trackingData.iterator();
			JSONArray trackingArray = new JSONArray();
			while (iterator.hasNext()) {
				trackingArray.put(iterator.next().getJSONObject(DATA));
			}
			trackJson.put(DATA, trackingArray);
			trackJson.put("lastSync",lastSync); 
			trackJson.put("origin",origin);
			trackJson.put("trackingIndex",trackingIndex);
			Cocos2dxLocalStorage.setItem("solitaire_native_track.json", trackJson.toString());
		} catch ( Exception e ) {
			Crashlytics.logException(e);
			return false;
		}
		return true;
	}
	
	/**
	 * Events whose text starts with a known engine or log prefix are dropped; a "Response failed,
	 * error buffer" line also sends utilObj.stopSyncs back to the script side.
	 */
	public static void trackCounterCpp ( String cat, String sCat, String evt, String from, String to, String version, String dur, String val, String extra ) {
		if ( evt.startsWith("cocos2d: fullPathForFilename:") ||  evt.startsWith("DEBUG::") || evt.startsWith("TRACE::") || evt.startsWith("INFO::") 
				|| evt.startsWith("WARNING::") || evt.startsWith("ERROR::") || evt.startsWith("\n") || evt.startsWith("Inner ") 
				|| evt.startsWith("Evaluating ") || evt.startsWith("offest ") || evt.startsWith("ScriptingCore:: evaluateScript fail:") 
				|| evt.startsWith("In the constructor of") || evt.startsWith("Number of") || evt.startsWith("cocos2d: SpriteBatchNode:") 
				|| evt.startsWith("jsbindings: finalizing JS") || evt.startsWith("debug info:") || evt.startsWith("basic_object_finalize") 
				|| evt.startsWith("[WebSocket::init]") || evt.startsWith("In the") || evt.startsWith("create rendererRecreatedListener for GLProgramState")
				|| evt.startsWith("cocos2d: QuadCommand: resizing index") || evt.startsWith("Cocos2d-JS v3.") || evt.startsWith("JS: <no filename=\"filename\">")
				|| evt.startsWith("reload all texture") || evt.startsWith("Dirty Uniform and Attributes of GLProgramState") 
				|| evt.startsWith("Response failed, error buffer") || evt.startsWith("if the index doesn")
				|| evt.startsWith("touchesBegan") || evt.startsWith("touchesEnded")
		) {
			// error was not a js file, but was a cocos-js warning instead not to be tracked.
			if (evt.startsWith("Response failed, error buffer")) Util.sendCppCallBack("utilObj.stopSyncs", "");
			return;
		}
		// else this is a js error. Track it.
		String filteredEvt = evt;
		// Cuts everything up to the first "assets/" (7 characters), so "x/assets/src/game.js:12"
		// becomes "src/game.js:12".
		int jsAssetIndex = evt.indexOf("assets/");
		if ( jsAssetIndex != -1 ) {
			filteredEvt = evt.substring(jsAssetIndex+7);
		}
		trackCounter(cat,sCat,filteredEvt,from,to,version,dur,val,extra);
		// The same trimmed text also goes to Analytics under the "jsError" name.
		Analytics.syncFabricEvent("jsError", filteredEvt);
	}
	
	/**
	 * Colon separates fields in the tracking string, so each colon becomes a dash and newlines are
	 * dropped: "a:b\n" gives "a-b".
	 */
	private static String sanitizeTrackingFields ( String field ) {
		return field.replace(":", "-").replace("\n", "");
	}
	
	/**
	 * An empty or null category drops the event; other null fields become "", except val, which
	 * defaults to "0".
	 */
	public static void trackCounter ( String cat, String sCat, String evt, String from, String to, String version, String dur, String val, String extra ) {
		try {
			if ( cat == null || cat.isEmpty() ) {
				return;
			}
			sCat = (sCat==null)?"":sCat;
			evt = (evt==null)?"":evt;
			from = (from==null)?"":from;
			to = (to==null)?"":to;
			version = (version==null)?"":version;
			dur = (dur==null)?"":dur;
			val = (val==null)?"0":val;
			extra = (extra==null)?"":extra;
			// cat is joined unsanitized; with sCat "menu" and evt "tap:ok" the string starts
			// "game:menu:tap-ok:".
			String appendStr = cat + ":" + sanitizeTrackingFields(sCat) + ":" + sanitizeTrackingFields(evt) + ":"+sanitizeTrackingFields(from) + ":"
					+ sanitizeTrackingFields(to) + ":" + sanitizeTrackingFields(version) + ":" + sanitizeTrackingFields(dur) + ":"
					+ sanitizeTrackingFields(val) + ":" + sanitizeTrackingFields(extra) ;
			Log.i("Solitaire","Sending back:"+appendStr);
			if ( !Util.initJSComplete ) {
				final Timer trackingSyncRand = new Timer();
				TimerTask timerTaskObj = new TimerTask() {
					@Override
					public void run() {
						trackingSyncRand.cancel();
					}
				};
				trackingSyncRand.schedule(timerTaskObj, 20000);
			}
		} catch ( Exception e ) {
			Crashlytics.logException(e);
		}
	}

	/**
	 * Picks the sender by whether the script side has finished initialising.
	 */
	public static void trackCounterNative ( final String cat, final String sCat, final String evt, final String from, final String to, final String version, final String dur, final String val, final String extra ) {
		if ( Util.initJSComplete ) {
			Track.trackCounter ( cat, sCat, evt, from, to,  version,  dur,  val,  extra );
		} else {
			trackCounterImmediate ( cat, sCat, evt, from, to,  version,  dur,  val,  extra );
		}
	}
	/**
	 * If User.get throws, the exception is reported and nothing is sent.
	 */
	public static void trackCounterImmediate ( final String cat, final String sCat, final String evt, final String from, final String to, final String version, final String dur, final String val, final String extra ) {
		try {
			final HashMap<String,String> data = new HashMap<String,String>();
			final JSONObject utilData = new JSONObject();
			utilData.put("c", "track");
			utilData.put("a", "sync");
			user = User.get();
			final JSONObject trackingJson = new JSONObject();
			final String clientId = ""+user.getRefId();
			trackingJson.put("tid", "1"); // tracking version id
			trackingJson.put("gid", "16"); // game id
			trackingJson.put("cli", "0"); // client id
			trackingJson.put("or", "1"); // android origin
			trackingJson.put("rid", clientId); // refid
			// Fields are joined raw, without sanitizeTrackingFields, in a different order from
			// trackCounter: version code, timestamp and extra come before val, and "^" ends the
			// record.
			trackingJson.put("tr", clientId
					+ ":"+cat+":"+sCat+":"+evt+":"+from+":"+to+":"+version+":"+dur+":"+Util.getVersionCode()+":"+Util.getCurrentTimestamp()+":"+extra+":"+val
					+ ":^");
			utilData.put("d", trackingJson);
			data.put("data",utilData.toString());	
			// A new Controller is built for every event and kept in the static field.
			trackController = new Controller ( "https://track.example:11000/rest" );
			trackController.sendHttpRequest("track", "sync", data);
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
	}
	/**
	 * Returns the next tracking index, wrapping around at 10000.
	 */
	private static int getNextTrackingIndex () {
		// Wraps after 9999: incrementing 9999 gives 10000 % 10000 = 0, so ids run 0 to 9999.
		trackingIndex++;
		trackingIndex = trackingIndex % 10000;
		return trackingIndex;
	}
	
	/**
	 * Only actions other than sync are logged; a sync response needs no handling here.
	 */
	public static void respHandler(String action,JSONObject jsonData, boolean error) {
		if ( !action.equals("sync") ) {
			Log.i("Solitaire","Unknown action received from server.Action:"+action+";Data:"+jsonData);
		}
	}
	
	/**
	 * Delegates with both flags false.
	 */
	public void syncTracking() {
		syncPendingTracking(false,false);
	}
	
	public void syncPendingTracking(boolean filter,boolean immediate) {
	}
}
