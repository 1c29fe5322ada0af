/*
 * Tests Event.refreshLeaderboard. It reads the stored event JSON from Cocos2dx local storage under
 * events_leaderboard.json, posts its dataForSync to TestApp's server, and ranks the player from
 * the leaderboard the server returns. The server answers every request with the fixed LEADERBOARD.
 */
package in.cardgame.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import in.mellavo.TestApp;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EventTest {
    /**
     * Four members: "me" ties with b on 300, behind a's 500 and ahead of c's 100.
     */
    private static final String LEADERBOARD = "[{\"Member\":\"a\",\"Score\":500},{\"Member\":\"b\",\"Score\":300},"
            + "{\"Member\":\"me\",\"Score\":300},{\"Member\":\"c\",\"Score\":100}]";

    @Before
    public void setUp() throws Exception {
        TestApp.setUp();
        TestApp.startServer(LEADERBOARD);
    }

    @Test
    public void refreshPostsTheStoredSyncDataAndRanksByHigherScores() throws Exception {
        // dataForSync is itself a JSON string inside the stored JSON; it is sent as an object
        // under "d".
        Cocos2dxLocalStorage.setItem("events_leaderboard.json", "{\"dataForSync\":\"{\\\"eid\\\":7}\",\"userRank\":4,\"score\":300}");
        Event.refreshLeaderboard();

        assertTrue(TestApp.waitFor(() -> Event.getLeaderboardHashMap() != null && Event.getLeaderboardHashMap().size() == 4));
        assertTrue(TestApp.reachedServer("\"a\":\"refreshLeaderBoard\""));
        assertTrue(TestApp.reachedServer("\"d\":{\"eid\":7}"));
        // Only a's 500 beats 300, and the tie with b does not count, so the new rank is 2; the
        // stored userRank of 4 is kept separately.
        assertEquals(2, Event.getUserNewRank());
        assertEquals(4, Event.getUserRank());
    }

    @Test
    public void nothingIsSentWithoutAStoredEventOrWithSyncDataThatIsNoObject() throws Exception {
        // The first call has no stored item and the second has an empty dataForSync; neither may
        // post.
        Event.refreshLeaderboard();
        Cocos2dxLocalStorage.setItem("events_leaderboard.json", "{\"dataForSync\":\"\",\"userRank\":4}");
        Event.refreshLeaderboard();

        // There is nothing to wait for here, so a fixed sleep gives any stray request time to
        // arrive.
        Thread.sleep(300);
        assertTrue(TestApp.server.received.isEmpty());
    }

    @Test
    public void aFailedRequestIsLogged() throws Exception {
        // With the server stopped the request fails, and a failure line is logged under the
        // Solitaire tag.
        TestApp.server.stop();
        Cocos2dxLocalStorage.setItem("events_leaderboard.json", "{\"dataForSync\":\"{}\"}");
        Event.refreshLeaderboard();

        assertTrue(TestApp.waitFor(() -> ShadowLog.getLogsForTag("Solitaire").stream().anyMatch(l -> l.msg.equals("event notif log: request failure"))));
    }
}
