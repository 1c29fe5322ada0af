// Stand-in for the Play billing helper's sku details (see IabHelper), read from the store's JSON.
package org.cocos2dx.plugin.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String sku;
    private final String price;

    /**
     * Missing fields throw here, while the helper's SkuDetails reads them as empty text.
     */
    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        sku = o.getString("productId");
        price = o.getString("price");
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
