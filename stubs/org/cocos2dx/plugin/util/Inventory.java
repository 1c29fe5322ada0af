// Stand-in for the Play billing helper's inventory (see IabHelper): sku details and owned purchases.
package org.cocos2dx.plugin.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Inventory {
    private final Map<String, SkuDetails> skuMap = new ConcurrentHashMap<>();
    private final Map<String, Purchase> purchaseMap = new ConcurrentHashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    /**
     * Public here, while Google's Inventory keeps addSkuDetails and addPurchase package-private.
     */
    public void addSkuDetails(SkuDetails details) {
        skuMap.put(details.getSku(), details);
    }

    public void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }

    public void erasePurchase(String sku) {
        purchaseMap.remove(sku);
    }

    @Override
    public String toString() {
        return "Inventory: skus " + skuMap.keySet() + ", purchases " + purchaseMap.keySet();
    }
}
