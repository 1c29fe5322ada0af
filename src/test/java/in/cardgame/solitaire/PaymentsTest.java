/*
 * Tests the Payments singleton against the IabHelper store stub. Setup fills local prices, a
 * purchase that fails is tracked and grants nothing, a consumed purchase is granted once per
 * token, and queued grants are sent on the next consume. State lives in Cocos2dx local storage
 * under solitaire_native_payments.json: a userPurchases map of granted tokens and a
 * purchasesToGrant array. Grants reach native code as ShadowBridgeCpp calls.
 */
package in.cardgame.solitaire;

import static in.mellavo.TestApp.reachedGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import in.mellavo.ShadowBridgeCpp;
import in.mellavo.TestApp;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.cocos2dx.plugin.util.IabHelper;
import org.cocos2dx.plugin.util.Purchase;
import org.cocos2dx.plugin.util.SkuDetails;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {
    private static final String SKU = "in.cardgame.solitaire.coins_200";

    @Before
    public void setUp() {
        TestApp.setUp();
        // Clears the static singleton so that each test's get() runs billing setup again.
        TestApp.clear(Payments.class, "payments");
        // Analytics and Payments are each given their own freshly built activity.
        Analytics.init(Robolectric.buildActivity(Activity.class).setup().get());
        Payments.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
    }

    private static Purchase purchase(String token) throws Exception {
        // Builds a purchase JSON whose orderId is "o-" plus the token, with purchaseState 0 and
        // the signature "sig".
        return new Purchase("{\"orderId\":\"o-" + token + "\",\"productId\":\"" + SKU + "\",\"purchaseState\":0,\"token\":\"" + token + "\"}", "sig");
    }

    private static Payments start() throws Exception {
        Payments payments = Payments.get();
        // Setup finishes in the background; callers go on once billingSetupOk is true.
        TestApp.waitFor(() -> Payments.billingSetupOk);
        return payments;
    }

    @Test
    public void setUpFillsLocalePricesFromTheStore() throws Exception {
        // The store price uses a non-breaking space after "Rs."; the expected info below shows it
        // as the rupee sign with a plain space.
        IabHelper.store.addSkuDetails(new SkuDetails("{\"productId\":\"" + SKU + "\",\"price\":\"Rs.\u00A065.00\"}"));
        start();

        // An unknown SKU gives type 0; no_ads gives 3.
        assertEquals(0, Payments.getPkgType("in.cardgame.solitaire.unknown"));
        assertEquals(3, Payments.getPkgType("in.cardgame.solitaire.no_ads"));
        String info = Payments.getLocaleInfo();
        // The info ends with ';', and split drops the trailing empty part, so 9 means nine
        // entries.
        assertEquals(9, info.split(";").length);
        assertTrue(info.contains("coins_200:1:200:\u20B9 65.00:0.99;"));
    }

    @Test
    public void unpaidPurchaseIsTrackedAsFailedAndGrantsNothing() throws Exception {
        TestApp.storeUser("r1");
        in.mellavo.User.get();
        start();
        // The store holds no purchase for the SKU, so the purchase fails, the failure is tracked
        // with the product and placement, and nothing is granted.
        Payments.startPurchase(SKU, "coins", "p1");

        assertTrue(TestApp.waitFor(() -> reachedGame("store:coins:purchase:fail:1::p1:1:")));
        assertTrue(ShadowBridgeCpp.received.isEmpty());
    }

    @Test
    public void ownedPurchaseIsConsumedAndGrantedOncePerToken() throws Exception {
        Payments payments = start();
        IabHelper.store.addPurchase(purchase("t1"));
        payments.consumeItem();
        TestApp.waitFor(() -> ShadowBridgeCpp.received.size() == 1);
        // The same token again is consumed from the store but not granted, because userPurchases
        // already marks t1 as granted.
        IabHelper.store.addPurchase(purchase("t1"));
        payments.consumeItem();
        // An empty store shows that the second consume has finished before the count is checked.
        TestApp.waitFor(() -> IabHelper.store.getPurchase(SKU) == null);

        assertEquals(1, ShadowBridgeCpp.received.size());
        assertEquals("paymentsObj.grantItem", ShadowBridgeCpp.received.get(0)[0]);
        // The grant is sent to paymentsObj.grantItem with a JSON argument naming the SKU and
        // token.
        assertEquals("{\"name\":\"" + SKU + "\",\"token\":\"t1\"}", ShadowBridgeCpp.received.get(0)[1]);
        assertTrue(new JSONObject(Cocos2dxLocalStorage.getItem("solitaire_native_payments.json")).getJSONObject("userPurchases").getBoolean("t1"));
        assertTrue(reachedGame(":grant:o-t1:error:granted:"));
    }

    @Test
    public void pendingPurchaseIsGrantedOnTheNextConsume() throws Exception {
        // A grant is queued before setup, as if a previous run had been unable to send it.
        Cocos2dxLocalStorage.setItem("solitaire_native_payments.json", new JSONObject().put("userPurchases", new JSONObject())
                .put("purchasesToGrant", new JSONArray().put(purchase("t2").getOriginalJson())).toString());
        Payments payments = start();
        payments.consumeItem();

        assertTrue(TestApp.waitFor(() -> ShadowBridgeCpp.received.size() == 1));
        assertTrue(ShadowBridgeCpp.received.get(0)[1].contains("\"token\":\"t2\""));
        // Once granted, the entry is removed from the queue.
        assertEquals(0, new JSONObject(Cocos2dxLocalStorage.getItem("solitaire_native_payments.json")).getJSONArray("purchasesToGrant").length());
    }
}
