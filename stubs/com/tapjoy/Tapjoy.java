// Stand-in for the Tapjoy SDK (an offerwall and ad service, not served here): it keeps the purchases
// it is told of and the user's virtual-currency balance, which it reports to balance listeners.
package com.tapjoy;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Tapjoy {
    public static final List<String> purchases = new CopyOnWriteArrayList<>();
    public static String currencyName = "coins";
    public static int currencyBalance = 0;

    public static void trackPurchase(String productId, String currencyCode, double price, String campaignId) {
        Log.i("Tapjoy", "trackPurchase " + productId + " " + price + " " + currencyCode);
        purchases.add(productId);
    }

    /**
     * Answers at once from the static fields, whereas Tapjoy asks its server.
     */
    public static void getCurrencyBalance(TJGetCurrencyBalanceListener listener) {
        listener.onGetCurrencyBalanceResponse(currencyName, currencyBalance);
    }
}
