/*
 * Receives Tapjoy balance callbacks, logs each one, and forwards positive balances to the script's
 * tapjoyObj.updateCurrencyBalance as JSON text.
 */
package in.cardgame.solitaire;

import android.util.Log;

import com.tapjoy.TJGetCurrencyBalanceListener;

import in.mellavo.Util;

import org.json.JSONObject;

/**
 * Hands a positive Tapjoy currency balance, the user's running total, to the game as that total.
 */
public class CustomCurrencyBalanceListener implements TJGetCurrencyBalanceListener {
    @Override
    public void onGetCurrencyBalanceResponse(String currencyName, int balance) {
        Log.d("Solitaire", "Tapjoy balance: " + balance + " " + currencyName);
        // Zero and negative balances stop here, so the script is only called for a balance of at
        // least 1.
        if (balance <= 0) {
            return;
        }
        try {
            JSONObject data = new JSONObject();
            data.put("currency", currencyName);
            data.put("balance", balance);
            // sendJSCallBack quotes the JSON text, so the script receives a string that it must
            // parse itself.
            Util.sendJSCallBack("tapjoyObj.updateCurrencyBalance", data.toString());
        } catch (Exception e) {
            Log.e("Solitaire", "Tapjoy balance could not be handed on: " + e.getMessage());
        }
    }

    @Override
    public void onGetCurrencyBalanceResponseFailure(String error) {
        Log.e("Solitaire", "Tapjoy balance check failed: " + error);
    }
}
