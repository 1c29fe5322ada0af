/*
 * Checks User against a stored solitaire_user.json: the ids, payer flag and base map it reads, the
 * purchase token built from the refId and an amount, and that changes made through it reach the
 * game's userObj while showPrivacy opens the Flutter module on its privacy route.
 */
package in.mellavo;

import static in.mellavo.TestApp.reachedGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import in.mellavo.common.flutter.FlutterModule;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserTest {
    @Before
    public void setUp() {
        TestApp.setUp();
    }

    @Test
    public void storedUserGivesItsIdsBaseMapAndPurchaseToken() throws Exception {
        TestApp.storeUser("r1");
        // With no trackingRefId stored, both ids come from refId; the payer flag defaults to "0"
        // and, with no Facebook store, the access token is empty.
        User user = User.get();

        assertEquals("r1", user.getTrackingRefId());
        assertEquals("r1", user.getSyncId());
        assertEquals("0", user.getIsPayer());
        assertEquals("", User.getBaseMap().get("fbAccessToken"));
        assertEquals("ann@example.com", User.getBaseMap().get("email"));
        // Token for amount 200 begins "r1_200_".
        assertTrue(User.getPurchaseToken(200).startsWith("r1_200_"));

        Cocos2dxLocalStorage.setItem("solitaire_facebook.json", "{\"accessToken\":\"tok\"}");
        Cocos2dxLocalStorage.setItem("solitaire_user.json", new JSONObject(Cocos2dxLocalStorage.getItem("solitaire_user.json"))
                .put("trackingRefId", "t9").put("isPayer", "1").toString());
        // A second get sees the rewritten user and Facebook stores.
        user = User.get();
        assertEquals("t9", user.getTrackingRefId());
        assertEquals("1", user.getIsPayer());
        assertEquals("tok", User.getBaseMap().get("fbAccessToken"));
    }

    @Test
    public void choicesReachTheGameAndPrivacyTheFlutterModule() throws Exception {
        TestApp.storeUser("r1");
        User user = User.get();
        user.updateNameEmail("Ann B", "b@example.com");
        user.updateChosenCountry("IN");
        user.updateAgeRange("18", "24");
        user.acceptPrivacyPolicy();
        User.showPrivacy("dark", "r1", "t1", "IN", "1", "18");

        // Name and email go as JSON with keys cn and ce, escaped into a script string.
        assertTrue(reachedGame("userObj.updateNameEmail(\"{\\\"cn\\\":\\\"Ann B\\\",\\\"ce\\\":\\\"b@example.com\\\"}\")"));
        assertTrue(reachedGame("userObj.updateChosenCountry("));
        assertTrue(reachedGame("userObj.updateAgeRange("));
        assertTrue(reachedGame("userObj.acceptPrivacyPolicy(\"{}\")"));
        // The last message the module got; its tr is the third argument of showPrivacy.
        JSONObject privacy = new JSONObject(FlutterModule.received.get(FlutterModule.received.size() - 1));
        assertEquals("privacy", privacy.getString("route"));
        assertEquals("t1", privacy.getString("tr"));
        assertTrue(FlutterModule.opened);
    }
}
