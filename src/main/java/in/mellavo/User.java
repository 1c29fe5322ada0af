/*
 * Holds the player's profile as a single User instance, filled from the "solitaire_user.json"
 * entry in Cocos2dx local storage. setContext must run before get(), which creates the instance on
 * its first call and reloads it from storage on every call. The static helpers getBaseMap and
 * getPurchaseToken read that shared instance directly. The update and privacy methods build small
 * JSON payloads and pass them to the JS callback bridge or the Flutter module.
 */
package in.mellavo;

import android.content.Context;
import android.util.Log;

import in.mellavo.common.FacebookWrapper;
import in.mellavo.common.flutter.FlutterBridge;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

public class User {
	
	// User related data
    private String refId = "";
    private String trackingRefId = "";
    private String name = "";
    private String email = "";
    private String gender = "";
    private String fbid = "";
    private String curDevice = "";
    private String deviceHash = "";
    private String infoHash = "";
    private String created = "";
    private String chosenName = "";
    private String chosenEmail = "";
    private String isPayer = "";
    /**
     * Set through setContext; get() only checks that it is non-null.
     */
    private static Context context = null;

    private static User user = null;
    private User() {
    }

    /**
     * Reloads on every call, so the fields follow the latest stored JSON; if the load fails, the
     * previous values, or empty strings on first use, remain.
     */
    public static User get() throws Exception {
    	if(context == null) {
    		throw new Exception("User context must be initialized before asking for user object.");
    	}
        if (user == null) {
            // Get User object.
        	user = new User();
        }
        user.load();
		return user;
    }
    
    public static void setContext(Context ctx) {
    	context = ctx;
    }
    
    
    /**
     * The nine keys from refId to created are required: a missing one throws, and the method
     * returns false with the earlier fields already overwritten. isPayer, trackingRefId,
     * chosenName and chosenEmail are optional.
     */
    private boolean load() {
		try {
			
			String strJson = Cocos2dxLocalStorage.getItem("solitaire_user.json");
			JSONObject jsonObj = new JSONObject(strJson);			
			this.refId = jsonObj.getString("refId");
			this.name = jsonObj.getString("name");
			this.email = jsonObj.getString("email");
			this.gender = jsonObj.getString("gender");
			this.fbid = jsonObj.getString("fbid");
			this.curDevice = jsonObj.getString("curDevice");
			this.deviceHash = jsonObj.getString("deviceHash");
			this.infoHash = jsonObj.getString("infoHash");
			this.created = jsonObj.getString("created");
			if(jsonObj.has("isPayer")) {
				this.isPayer = jsonObj.getString("isPayer");
			}
			if(jsonObj.has("trackingRefId")){
				this.trackingRefId = jsonObj.getString("trackingRefId");
			}
			else {
				// Without a separate tracking id, the player is tracked under refId.
				this.trackingRefId = this.refId;
			}
			if(jsonObj.has("chosenName")){
				this.chosenName = jsonObj.getString("chosenName");
			}
			if(jsonObj.has("chosenEmail")){
				this.chosenEmail = jsonObj.getString("chosenEmail");
			}
			
			
			return true;
		} catch (Exception e) {
			Log.i("Solitaire", "No data for user yet.");
		}
		return false;
    }
    
    public String getRefId() {
		// If no refId has been filled yet, the method reloads from storage first, so a profile
		// saved after get() can still be picked up.
		if(refId == null || refId == "")
			load();
		return refId;
    }
    
    /** The id the user syncs under. */
    public String getSyncId() {
    	return getRefId();
    }

    public String getTrackingRefId() {
    	// Falls back to refId, which may itself trigger a reload, when no tracking id was stored.
    	if(trackingRefId == null || trackingRefId == "") {
    		return getRefId();
    	}
    	return trackingRefId;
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
    
    /***
     * Generate unique purchase token using user:refId, IAPId, and timestamp
     */
    public static String getPurchaseToken(int iapId){
    	// Example: refId "abc", iapId 3 and timestamp T give "abc_3_T". Before any get() has
    	// created the instance, "unknown" takes the place of refId.
    	String purchaseToken, refId;
    	refId = "unknown";
    	User user = User.user;
    	if (user != null) {
    		refId = user.getRefId();
    	}
    	purchaseToken = refId + "_" + iapId + "_" + Util.getCurrentTimestamp();
    	return purchaseToken;
    }

    
    /***
     * This will generate common elements in all functional calls made to server
     */
    public static HashMap<String, String> getBaseMap() {
		// Reads the static instance, so get() must have run before this is called. The Facebook
		// access token is fetched fresh on each call rather than stored on the user.
		HashMap<String, String> props = new HashMap<String, String>();
		String fba = FacebookWrapper.getAccessToken();
		props.put("refId", user.getRefId());
		props.put("name", user.getName());
		props.put("email", user.getEmail());
		props.put("gender", user.getGender());
		props.put("fbid", user.getFbid());
		props.put("fbAccessToken", fba);
		props.put("curDevice", user.getCurDevice());
		props.put("infoHash", user.getInfoHash());
		props.put("deviceHash", user.getDeviceHash());
		props.put("createdAt", user.getCreated());
		return props;
    }
    
    public String getChosenName() {
		return chosenName;
    }
    public String getChosenEmail() {
		return chosenEmail;
    }
    /**
     * Only the in-memory fields change here and nothing is written back to storage. A JSON put
     * failure is ignored, and whatever object was built is still sent.
     */
    public void updateNameEmail(String cn, String ce) {
    	this.chosenName = cn;
    	this.chosenEmail =ce;
    	
    	JSONObject jsonObject = new JSONObject();
    	try {
    		jsonObject.put("cn", this.chosenName);
    		jsonObject.put("ce", this.chosenEmail);
    	}
    	catch (Exception e){
    	}
    	Util.sendJSCallBack("userObj.updateNameEmail", jsonObject.toString());
    }
    
    public static void showPrivacy(String theme, String refId, String trackingRefId, String country, String selfPlay, String age) {
    	JSONObject obj = new JSONObject();
    	try {
    		obj.put("route", "privacy");
    		obj.put("theme", theme);
    		obj.put("r", refId);
    		obj.put("tr", trackingRefId);
    		// The "g" and "c" values are fixed for every call; only the remaining fields come from
    		// the arguments.
    		obj.put("g", "16");
    		obj.put("c", "0");
    		obj.put("cc", country);
    		obj.put("su", selfPlay);
    		obj.put("law", age);
		} catch (Exception e) {
			
		}
    	FlutterBridge.sendDataToFlutterModule(obj.toString(), true);
	}

    
    public void updateChosenCountry(String cc) {
    	JSONObject jsonObject = new JSONObject();
    	try {
    		jsonObject.put("cc", cc);
    	}
    	catch (Exception e){
    	}
    	Util.sendJSCallBack("userObj.updateChosenCountry", jsonObject.toString());
    }

	public void updateAgeRange(String minAge, String maxAge) {
    	JSONObject jsonObject = new JSONObject();
    	try {
    		jsonObject.put("cmin", minAge);
    		jsonObject.put("cmax", maxAge);
    	}
    	catch (Exception e){
    	}
    	Util.sendJSCallBack("userObj.updateAgeRange", jsonObject.toString());
	}

	public void acceptPrivacyPolicy() {
    	JSONObject jsonObject = new JSONObject();
    	Util.sendJSCallBack("userObj.acceptPrivacyPolicy", jsonObject.toString());
	}

	public String getIsPayer() {
		// An absent isPayer key leaves the empty default, which is reported as "0".
		if(isPayer.equals("")) {
			return  "0";
		}
		return isPayer;
	}
}
