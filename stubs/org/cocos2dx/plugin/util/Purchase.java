// Stand-in for the Play billing helper's purchase (see IabHelper), read from the store's purchase JSON.
package org.cocos2dx.plugin.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String orderId;
    private final String sku;
    private final int purchaseState;
    private final String token;
    private final String originalJson;
    private final String signature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        orderId = o.optString("orderId");
        // A missing productId throws here, while the helper's Purchase reads it with optString, as
        // empty text.
        sku = o.getString("productId");
        purchaseState = o.optInt("purchaseState");
        token = o.optString("token", o.optString("purchaseToken"));
        originalJson = jsonPurchaseInfo;
        this.signature = signature;
    }

    /** A purchase kept as its JSON, as Payments keeps the ones still to grant. */
    public static Purchase getObjFromJson(String json) throws JSONException {
        return new Purchase(json, new JSONObject(json).optString("signature"));
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo:" + originalJson;
    }
}
