/*
 * Holds the player's profile as a singleton read from the "solitaire_user.json" local-storage
 * entry. setContext must run before get(), which reloads the fields from storage on every call; a
 * failed load keeps earlier values. Track reads getRefId to tag events, getBaseMap packs the
 * profile with a Facebook access token into a request map, and getPurchaseToken builds an id from
 * refId, amount and time.
 */
package in.cardgame.solitaire;

import android.content.Context;
import android.util.Log;

import in.mellavo.Util;
import in.mellavo.common.FacebookWrapper;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

/**
 * User data persisted in local storage across sessions.
 */
public class User {

	/**
	 * Fields start as empty strings and change only through load.
	 */
	private String refId = "";
	private String name = "";
	private String email = "";
	private String gender = "";
	private String fbid = "";
	private String curDevice = "";
	private String deviceHash = "";
	private String infoHash = "";
	private String created = "";
	private static User user;
	private static Context context;
	private User () {}
	
	/**
	 * Unlike Track.get, storage is reread on every call, not only when the instance is created.
	 */
	public static User get() throws Exception {
		if ( context == null ) {
			throw new Exception("User context must be initialized before asking for user object.");
		}
		if ( null == user ) {
			user = new User();
		}
		user.load();
		return user;
	}
	
	public static void setContext( Context context ) {
		User.context = context;
	}

	/**
	 * Loads user object from persisted storage. This is local storage that is persisted across sessions.
	 * Returns false in exception. Do not throw exception. Let that be The job of The caller.
	 */
	private boolean load () {
		// getString throws on the first missing key, so fields read before it keep their new
		// values and later ones keep their old ones.
		try {
			String userData = Cocos2dxLocalStorage.getItem("solitaire_user.json");
			JSONObject userJson = new JSONObject(userData);
			refId = userJson.getString("refId");
			name = userJson.getString("name");
			email = userJson.getString("email");
			gender = userJson.getString("gender");
			fbid = userJson.getString("fbid");
			curDevice = userJson.getString("curDevice");
			deviceHash = userJson.getString("deviceHash");
			infoHash = userJson.getString("infoHash");
			created = userJson.getString("created");
		} catch (Exception e) {
			Log.i("Solitaire","No data for user yet.");
			return false;
		}
		return true;
	}
	
	/**
	 * Retries the load when empty; the result can still be empty if storage has no profile.
	 */
	public String getRefId() {
		if ( refId == null || refId.isEmpty() ) {
			load();
		}
		return refId;
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}

	public String getGender() {
		return gender;
	}

	public String getFbid() {
		return fbid;
	}

	public String getCurDevice() {
		return curDevice;
	}

	public String getDeviceHash() {
		return deviceHash;
	}

	public String getInfoHash() {
		return infoHash;
	}

	public String getCreated() {
		return created;
	}

	/**
	 * Purchase token helps identify a purchase uniquely, built from the user's refId, the amount and the timestamp.
	 */
	public static String getPurchaseToken(int amount) {
		// refId "42" and amount 99 give "42_99_" followed by the timestamp; "unknown" is used
		// until get() has created the user.
		String uid = (user!=null)?user.getRefId():"unknown";
		return uid+"_"+amount+"_"+Util.getCurrentTimestamp();
	}

	/**
	 * Requires get() to have created the instance, since it reads the static user directly.
	 */
	public static HashMap<String,String> getBaseMap() {
		HashMap<String,String> data = new HashMap<String,String>();
		String accessToken = FacebookWrapper.getAccessToken();
		data.put("refId",user.getRefId());
		data.put("name",user.getName());
		data.put("email",user.getEmail());
		data.put("gender",user.getGender());
		data.put("fbid",user.getFbid());
		data.put("fbAccessToken",accessToken);
		data.put("curDevice",user.getCurDevice());
		data.put("infoHash",user.getInfoHash());
		data.put("deviceHash",user.getDeviceHash());
		data.put("createdAt", user.getCreated());
		return data;
	}

}
