/*
 * Runs Google Play in-app billing, through the IabHelper wrapper, for the game's coin, spin and
 * ad-removal packages, using one lazily created instance. The constructor turns the pkgInfo table
 * into PACKAGES and a separate copy, PACKAGES_LOCALE, then starts billing setup. When setup
 * succeeds it fetches store SKU details to replace the copy's prices and calls consumeItem. A
 * purchase flows startPurchase → mPurchaseFinishedListener → consumeItem →
 * mReceivedInventoryListener → consumeAsync → mConsumeFinishedListener → verifyFromServer →
 * consumeFinish, which sends the grant to native code, records the token and calls consumeItem
 * again to handle the next owned item. The constructor reads the static activity, so setActivity
 * must run before the first get().
 */
package in.cardgame.solitaire;

import android.app.Activity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import in.mellavo.Track;
import in.mellavo.User;
import in.mellavo.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.cocos2dx.plugin.util.IabHelper;
import org.cocos2dx.plugin.util.IabResult;
import org.cocos2dx.plugin.util.Inventory;
import org.cocos2dx.plugin.util.Purchase;
import org.json.JSONArray;
import org.json.JSONObject;

public class Payments {
    /**
     * Set true only in the setup-success callback; until then consumeItem returns at once without
     * doing anything.
     */
    public static boolean billingSetupOk = false;
    /**
     * purchaseComplete starts false and purchaseGranted starts true, so attemptConsumeItem
     * schedules no retry until a purchase result sets complete=true and granted=false.
     */
    private static boolean purchaseComplete, purchaseGranted = true;
    public static final int Coin = 1;
    private static Activity activity;
    private static Payments payments = null;
    /**
     * Request code handed to launchPurchaseFlow to tag this purchase flow.
     */
    private static final int BUY_REQ_CODE = 10001;
    private static final String TOKEN = "token";
    /**
     * Prepended to every short name from pkgInfo to form the full SKU; getLocaleInfo strips it off
     * again by its length.
     */
    private static final String PACKAGE_PREFIX = "in.cardgame.solitaire.";
    /**
     * PACKAGES keeps the fixed defaults used for quantity, type and numeric price. PACKAGES_LOCALE
     * holds independent copies whose price string is overwritten with the store's localised price,
     * so the defaults are never changed.
     */
    public static final HashMap<String,JSONObject> PACKAGES = new HashMap<>();
    public static final HashMap<String,JSONObject> PACKAGES_LOCALE = new HashMap<>();
    static final String PRICE = "price";
    static final String NAME = "name";
    static final String QTY = "qty";
    static final String TYPE = "type";
    public static String currency = "USD";
    static final String PRICE_NUMERIC = "priceNumeric";
    /**
     * Maps each purchase token already granted to true; consumeFinish checks it so one token is
     * never granted twice, and save() persists it.
     */
    private static JSONObject userPurchases = new JSONObject();
    /**
     * Serialized Purchase JSON strings still awaiting a grant; consumeItem handles index 0 before
     * it queries the store inventory.
     */
    private static JSONArray purchasesToGrant = new JSONArray();
    /**
     * Name of the native callback that Util.sendCppCallBack receives, with a JSON payload holding
     * the package name and purchase token.
     */
    private final static String CALLBACK_FUNCTION
            = "paymentsObj.grantItem";
    public boolean purchaseSuccess = false;
    /**
     * Both are set by the latest startPurchase call and reused as tracking labels by every later
     * callback, including grants of older pending purchases.
     */
    private static String pkgTypeStr = "", curPuzzle = "";

    /**
     * The first call builds the instance, which starts billing setup, then loads the persisted
     * state; every later call returns that same instance.
     */
    public static Payments get(){
        if(payments == null){
            payments = new Payments();
            payments.load();
        }
        return payments;
    }

    /**
     * Any failure, such as missing storage data or malformed JSON, leaves the in-memory defaults
     * and returns false. userPurchases is assigned before purchasesToGrant is read, so a file
     * lacking only the array still replaces userPurchases.
     */
    private boolean load(){
        try{
            String fileName = "solitaire_native_payments.json";
            String dataForAds = Cocos2dxLocalStorage.getItem(fileName);
            JSONObject dataObj= new JSONObject(dataForAds);
            userPurchases = dataObj.getJSONObject("userPurchases");
            purchasesToGrant = dataObj.getJSONArray("purchasesToGrant");
        }catch (Exception e){
            Log.i("Solitaire","No data for payments yet.");
            return false;
        }
        return true;
    }

    /**
     * Writes both structures under the same storage key that load() reads; consumeFinish calls it
     * after each successful grant.
     */
    public boolean save(){
        String fileName = "solitaire_native_payments.json";
        try{
            JSONObject obj = new JSONObject();
            obj.put("userPurchases",userPurchases);
            obj.put("purchasesToGrant",purchasesToGrant);
            Cocos2dxLocalStorage.setItem(fileName,obj.toString());
        }catch (Exception e){
            Crashlytics.logException(e);
            return false;
        }
        return true;
    }

    public static void setActivity(Activity _activity){
        activity = _activity;
    }

    /**
     * Returns 0 when the SKU is unknown or has no type; every pkgInfo entry has type 1, 2 or 3, so
     * 0 marks a lookup failure.
     */
    static public int getPkgType(String sku){
        JSONObject pkgDetails = PACKAGES.get(sku);
        if(pkgDetails!=null){
            try{
                return pkgDetails.getInt(TYPE);
            }catch (Exception e){
                Crashlytics.logException(e);
            }
        }
        return 0;
    }

    static private float getNumericPrice(String sku){
        JSONObject pkgDetails = PACKAGES.get(sku);
        if(pkgDetails!=null){
            try{
                return (float)pkgDetails.getDouble(PRICE_NUMERIC);
            }catch (Exception e){
                Crashlytics.logException(e);
            }
        }
        return 0.0f;
    }

    /**
     * Returns 0 for an unknown SKU; mPurchaseFinishedListener treats a 0 quantity as a failed
     * purchase and consumes nothing.
     */
    static private int getQty(String sku){
        JSONObject pkgDetails = PACKAGES.get(sku);
        if(pkgDetails!=null){
            try{
                return pkgDetails.getInt(QTY);
            }catch (Exception e){
                Crashlytics.logException(e);
            }
        }
        return 0;
    }

    /**
     * Builds one "shortSku:type:qty:price:priceNumeric;" entry per package. For example,
     * in.cardgame.solitaire.coins_200 with the default price gives "coins_200:1:200:$ 0.99:0.99;".
     * Entries follow HashMap iteration order, not pkgInfo order, and an exception returns whatever
     * entries were built so far.
     */
    public static String getLocaleInfo(){
        Log.i("Solitaire","Getting pricing locale info");
        String sJson = "";
        try{
         Set keys = PACKAGES_LOCALE.keySet();
         for (Object obj: keys){
             String sku = (String)obj;
             JSONObject product = PACKAGES_LOCALE.get(sku);
             String shortSku = sku.substring(PACKAGE_PREFIX.length(),sku.length());
             int type = product.getInt(TYPE);
             int qty = product.getInt(QTY);
             float priceNumeric = (float)product.getDouble(PRICE_NUMERIC);
             String price = product.getString(PRICE);
             String entry = shortSku + ":" + type + ":" + qty + ":" + price + ":" + priceNumeric + ";";
             sJson += entry;
         }
        }catch (Exception e){
            Crashlytics.logException(e);
            Log.i("Solitaire","Exception while getting locale info");
        }

        return sJson;
    }

    public IabHelper mHelper;

    /**
     * Colon-separated fields: short name, a field the constructor never reads, type, quantity,
     * numeric price and currency prefix.
     */
    static final String[] pkgInfo = new String[]{
            "coins_200:0:1:200:0.99:$",
            "coins_500:0:1:500:1.99:$",
            "coins_1600:0:1:1600:4.99:$",
            "coins_4100:0:1:4100:9.99:$",
            "coins_10000:0:1:10000:19.99:$",
            "spins_60:0:2:60:1.99:$",
            "no_ads:0:3:1:1.99:$",
            "no_ads_1:0:3:1:1.49:$",
            "no_ads_2:0:3:1:0.99:$"
    };


    /**
     * Private, so instances come only from get(). It registers every package, then starts billing
     * setup, whose callbacks finish asynchronously.
     */
    private Payments(){
        try{
        //Add the package into the association array
        for(int i=0;i<pkgInfo.length;i++){
            String d=pkgInfo[i];
            // For example, "coins_500:0:1:500:1.99:$" gives name in.cardgame.solitaire.coins_500,
            // type 1, qty 500, priceNumeric 1.99 and price "$ 1.99".
            String[] data=d.split(":");
            JSONObject assocObj = new JSONObject();
            String name=data[0];
            String pkgType=data[2];
            String qty=data[3];
            String price=data[4];
            String curPrefix=data[5];
            name=PACKAGE_PREFIX+name;
            assocObj.put(NAME, name);
            assocObj.put(TYPE, Integer.parseInt(pkgType));
            assocObj.put(QTY,Integer.parseInt(qty));
            assocObj.put(PRICE_NUMERIC,Float.parseFloat(price));
            assocObj.put(PRICE,curPrefix + " " + price);
            PACKAGES.put(name, assocObj);
            // Re-parsing the serialized object gives the locale map a separate copy, so price
            // updates there leave PACKAGES untouched.
            PACKAGES_LOCALE.put(name,new JSONObject(assocObj.toString()));
        }
        } catch (Exception e) {
            // A malformed entry ends the whole loop, so the packages after it are never
            // registered.
            Log.i("Solitaire","Exception with pkg declaration");
            Crashlytics.logException(e);
        }

        try {
            mHelper = new IabHelper(activity, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        Log.d("Solitaire", "In-app Billing setup failed: " + result);
                    } else {
                        Log.d("Solitaire", "In-app Billing is set up OK");

                        // Prepare the list of sku that would be checked as inventory
                        ArrayList<String> skuList = new ArrayList<>();

                        // Every registered SKU is requested, so the store returns details, and
                        // prices, for all packages.
                        Set keys = PACKAGES.keySet();
                        for (Object obj : keys) {
                            skuList.add((String) obj);
                            String sku = (String) obj;
                            Log.i("Solitaire", "Sku list:" + sku);
                        }

                        // Set before consumeItem so that its billingSetupOk check passes. Items
                        // already owned when the app starts are consumed and granted from here.
                        billingSetupOk = true;
                        mHelper.queryInventoryAsync(true, skuList,
                                mReceivedSKUListener);
                        consumeItem();
                    }
                }
            });
        }catch (Exception e){
            Crashlytics.logException(e);
        }
    }

    /**
     * Stores the tracking labels, then launches the purchase flow on the UI thread with a payload
     * built from the package quantity. An unknown SKU makes the lookup null, the exception is
     * caught, and no flow starts. purchaseBegin analytics fires right away, without waiting for
     * the flow result.
     */
    public static void startPurchase(String sku,String pkgTypeStr,String curPuzzle){
        Log.i("Solitaire","Attempting to purchase:"+sku);
        Payments.pkgTypeStr = pkgTypeStr;
        Payments.curPuzzle = curPuzzle;
        try{
                    JSONObject obj=PACKAGES.get(sku);
                    final int quantityVal=obj.getInt(QTY);
                    int typeVal=obj.getInt(TYPE);
                    Log.i("Solitaire","Attempting to purchase:"+quantityVal+"; "+sku);
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            try{
                                payments.mHelper.launchPurchaseFlow(
                                        activity, sku,BUY_REQ_CODE,
                                        payments.mPurchaseFinishedListener,
                                        User.getPurchaseToken(quantityVal));

                            }catch (Exception e){
                                Crashlytics.logException(e);
                            }
                        }
                    });
                    Analytics.purchaseBegin(getNumericPrice(sku), currency, sku,
                            ""+typeVal, sku);
        }catch (Exception e){
            Crashlytics.logException(e);
            Log.d("Solitaire","Failure in purchase attempt");
        }
    }

    // Callback when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Success with a known SKU, or the failure response 7, marks the purchase complete but
        // ungranted and calls consumeItem so the owned item is consumed and granted. Other
        // failures are only tracked.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.i("Solitaire","Purchase result:"+result+";"+result.isFailure());
            String purchaseSku = "";
            if(purchase!=null){
                purchaseSku = purchase.getSku();
                purchase.getOrderId();
                purchase.getOriginalJson();
                purchase.getSignature();

            }

            if (result.isFailure()) {
                if(result.getResponse()==7){
                    // complete=true with granted=false lets attemptConsumeItem retry if the
                    // following inventory query or consume fails.
                    purchaseComplete = true;
                    purchaseGranted = false;
                    consumeItem();
                }
                Log.i("Solitaire","Purchase failed" + purchase);
                Track.trackCounter("store", pkgTypeStr,"purchase","fail",result.getResponse() + "", "", curPuzzle,"1","");

            }else{
                purchaseComplete = true;
                purchaseGranted = false;
                // A SKU outside PACKAGES returns 0 here and is tracked as a failure without being
                // consumed.
                if(getQty(purchaseSku)!=0){
                    Track.trackCounter("store",pkgTypeStr,"purchase","success","","",curPuzzle,"1","");
                    purchaseSuccess = true;
                    Log.i("Solitaire","Purchase success callback rcvd.");
                    Analytics.syncFabricEvent("wotr_purchase","success");
                    consumeItem();
                }else {
                    Log.i("Solitaire","Purchase failed");
                    Track.trackCounter("store",pkgTypeStr,"purchase","fail","","",curPuzzle,"1","");
                }
            }
        }
    };

    // Listener that's called when we finish querying the sku details,
    // used to fill in the localized prices
    IabHelper.QueryInventoryFinishedListener mReceivedSKUListener = new IabHelper.QueryInventoryFinishedListener() {
        // On success it overwrites the PRICE string of every PACKAGES_LOCALE entry with the store
        // price. Each SKU has its own try, so one that has no details only logs an exception and
        // the rest still update.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.i("Solitaire","On query (sku) inventory finished:"+result+";"+result.isFailure()+";"+inventory);
            if(inventory!=null){
                Log.i("Solitaire","(sku) Inventory purchase is not null");
            }
            if (result.isFailure()) {
                Track.trackCounter("debug","inventory","fail","query","","",curPuzzle,"1","");
                // Handle failure
                Log.i("Solitaire","Failure in querying (sku) inventory");
            } else {
                Log.i("Solitaire","(sku)"+inventory.toString());
                Set keys = PACKAGES_LOCALE.keySet();
                for (Object obj : keys) {
                    try {
                        String sku = (String)obj;
                        JSONObject skuLocaleInfo= PACKAGES_LOCALE.get(sku);
                        String price = inventory.getSkuDetails(sku).getPrice();
                        price = price.replace("Rs.", "\u20B9");
                        price = price.replace("\u00A0", " ");
                        skuLocaleInfo.put(PRICE, price);
                        PACKAGES_LOCALE.put(sku, skuLocaleInfo);
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
            }
        }
    };

    /**
     * Handles one item per call. If a pending grant exists, it parses entry 0 and grants it, and
     * consumeFinish then calls back in for the next. Otherwise it asks the store for owned items.
     * If parsing fails, it falls through to the inventory query.
     */
    public synchronized void consumeItem() {
        if(!billingSetupOk){
            Log.i("Solitaire","Billing setup not ok when attempting to consume item.");
            return;
        }
        Log.i("Solitaire","Attempting to consume item:"+ Util.getCurrentTimestampMs());
        if(purchasesToGrant.length()>0){
            Log.i("Solitaire","Attempting pending verification from server");
            int curIndex = 0;
            // Recorded so consumeFinish removes exactly this entry from purchasesToGrant once it
            // is handled.
            curPurchaseIndex = curIndex;
            try {
                String sJson = purchasesToGrant.getString(curIndex);
                Purchase purchase = Purchase.getObjFromJson(sJson);
                Log.i("Solitaire","Purchase data after parsing:"+purchase);
                verifyFromServer(purchase);
                return;
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

        try {
            mHelper.queryInventoryAsync(mReceivedInventoryListener);
        } catch (Exception e) {
            Crashlytics.logException(e);
            Log.d("Solitaire","Failed to consume item:"+e.getMessage());
        }
        Log.i("Solitaire", "Consume item method done:" + Util.getCurrentTimestampMs());
    }

    // Listener that's called when we finish querying the items and
    // subscriptions we own query
    IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // A failed query schedules a retry through attemptConsumeItem. A successful one consumes
        // only the first owned purchase found in state 0, one at a time. The consume chain ends in
        // consumeItem, which queries again for the next one. If none is found, the chain stops
        // here.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.i("Solitaire","On query inventory finished:"+result+";"+result.isFailure()+";"+inventory);
            if(inventory!=null){
                Log.i("Solitaire","Inventory purchase is not null");
            }
            if (result.isFailure()) {
                Track.trackCounter("debug","inventory","fail","query","","",curPuzzle,"1","");
                // Handle failure
                Log.i("Solitaire","Failure in querying inventory");
                attemptConsumeItem();
            } else {
                 boolean itemExistentToConsume = false;

                Set keys = PACKAGES.keySet();
                for (Object obj : keys) {
                    String sku = (String)obj;
                    int qtyVal=getQty(sku);
                    Purchase purchase = inventory.getPurchase(sku);
                    if(purchase!=null) {
                        int purchaseState = purchase.getPurchaseState();
                        Log.i("Solitaire", "Purchase state:" + purchaseState);
                        if (purchaseState == 0) {
                            Track.trackCounter("debug","inventory","consume",""+qtyVal,"","",curPuzzle,"1","");
                            Log.i("Solitaire", "Attempting to consume asynchronously:" + purchase.getSku());
                            itemExistentToConsume = true;
                            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                            break;
                        }
                    }
                }

                if(itemExistentToConsume){
                    return;
                }
            }
        }
    };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Response 0 grants the purchase; any other response schedules a retry, which runs only
        // while a purchase is complete but ungranted.
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            int response = result.getResponse();

            Log.i("Solitaire","Purchase consume res:"+response);

            if ( response == 0) {
                verifyFromServer(purchase);
                if(purchase!=null){
                    purchase.getSku();
                    purchase.getOrderId();
                    purchase.getOriginalJson();
                    purchase.getSignature();
                }
            }else{
                attemptConsumeItem();
                Track.trackCounter("debug", "inventory", "fail", "consume", "", "", curPuzzle, "1", "");
                Log.i("Solitaire", "Failure in consuming product:" + result.getResponse() + "; " + result.getMessage());
            }

        }
    };

    /**
     * -1 means the grant being handled came from a fresh inventory consume rather than from
     * purchasesToGrant.
     */
    private int curPurchaseIndex = -1;

    /**
     * Makes no network request: it passes the purchase's SKU and the purchase straight to
     * consumeFinish.
     */
    private void verifyFromServer(Purchase purchase){
        String pkgName = purchase.getSku();
        consumeFinish(pkgName,purchase);
    }

    /**
     * Grants once per token. A token already in userPurchases is only tracked as a duplicate. A
     * new one goes to native code, and if that throws, purchaseGranted turns false so the token is
     * not recorded. Either way the handled pending entry is removed and consumeItem runs again.
     */
    private synchronized void consumeFinish(String pkgName,Purchase purchase){
        Log.i("Solitaire","Purchased and consumed sku:"+pkgName);
        try{
            // Set first so that attemptConsumeItem schedules no retry while this grant is in
            // progress.
            purchaseGranted = true;
            purchaseComplete = false;
            String token = purchase.getToken();
            Log.i("Solitaire","Token for purchase:"+token);
            if(userPurchases.has(token)){
                Log.i("Solitaire","Grant already made for purchase token");
                Track.trackCounter("store",pkgTypeStr,"grant",""+purchase.getOrderId(),"error","granted",curPuzzle,"1","");
            }else{
                try{
                    JSONObject grantDataObj = new JSONObject();
                    grantDataObj.put(NAME, pkgName);
                    grantDataObj.put(TOKEN, token);
                    Util.sendCppCallBack(CALLBACK_FUNCTION, grantDataObj.toString());
                    Analytics.syncFabricEvent("wotr_purchase","granted");
                    Log.d("Solitaire","native callback for cash grant:"+pkgName+";"+token);
                } catch(Exception e){
                    Crashlytics.logException(e);
                    purchaseGranted = false;
                    Track.trackCounter("store",pkgTypeStr,"grant",""+purchase.getOrderId(),"error","",curPuzzle,"1","");
                    Log.i("Solitaire","Something went wrong with the purchase index");
                }

                consumeFinishTracking(pkgName,purchase,true);
            }

            // -1 clears the whole pending list. Otherwise the list is rebuilt without the handled
            // index; for example, size 3 with index 0 keeps entries 1 and 2. A size of 1 skips the
            // loop and leaves the list empty.
            if(curPurchaseIndex == -1){
                purchasesToGrant = new JSONArray();
            }else{
                JSONArray newPurchasesToGrant = new JSONArray();
                int size = purchasesToGrant.length();
                if(size>1){
                    for(int i=0;i<size;i++){
                        if(i!=curPurchaseIndex){
                            newPurchasesToGrant.put(purchasesToGrant.get(i));
                        }
                    }
                }
                purchasesToGrant = newPurchasesToGrant;
                curPurchaseIndex = -1;
            }

            // The token is recorded and saved only when the grant went through. A duplicate token
            // also reaches this point and is simply stored again.
            if(purchaseGranted){
                userPurchases.put(token,true);
                payments.save();
            }
            // Continues the drain. The chain stops once nothing is pending and the inventory has
            // no state-0 purchase.
            consumeItem();
        } catch(Exception e){
            Track.trackCounter("store",pkgTypeStr,"grant",""+purchase.getOrderId(),"error_save",e.toString(),curPuzzle,"1","");
          Log.i("Solitaire","Failure in purchase grant:"+e.toString());
        }
    }

    /**
     * The success path reports revenue analytics with the package's numeric price, type and
     * purchase signature data, and logs a grant event.
     */
    private void consumeFinishTracking(String pkgName,Purchase purchase,boolean success){
        if(success){
            Analytics.purchase(success, getNumericPrice(pkgName),
                    currency, pkgName, ""+ getPkgType(pkgName), pkgName, purchase.getOrderId(),
                    purchase.getOriginalJson(), purchase.getSignature());
            Track.trackCounter("store",pkgTypeStr,"grant",""+purchase.getOrderId(),pkgName,"",curPuzzle,"1","");
        }else{
            Track.trackCounter("debug","inventory","fail","consume","","",curPuzzle,"1","");
        }
    }

    /**
     * Retries only while a purchase is complete but not yet granted. Each call makes a new Timer
     * that runs consumeItem on the UI thread after 2000 ms, so repeated failures retry every two
     * seconds until the flags change.
     */
    private void attemptConsumeItem(){
        if(!purchaseComplete || purchaseGranted){
            Log.d("Solitaire","Unable to schedule "+purchaseComplete+","+purchaseGranted);
        }else{
            // Retry consuming on the UI thread after a short delay
            Timer timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    try {

                        Log.i("Solitaire","attempt consume item");
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                consumeItem();
                            }
                        });
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
            };
            timer.schedule(timerTask,2000);
        }

    }

}
