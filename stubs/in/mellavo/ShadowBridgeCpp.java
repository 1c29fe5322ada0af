// Stand-in for the game's native library behind BridgeCpp.nativeCallback, as a Robolectric shadow
// (robolectric.properties names it): it keeps each callback it receives.
package in.mellavo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(BridgeCpp.class)
public class ShadowBridgeCpp {
    public static final List<String[]> received = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void nativeCallback(String evt, String data) {
        received.add(new String[]{evt, data});
    }
}
