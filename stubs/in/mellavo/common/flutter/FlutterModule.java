// Stand-in for the Flutter module (its engine is a host, not rebuilt here): it keeps each message it
// is handed and whether the module's screen was asked to open.
package in.mellavo.common.flutter;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FlutterModule {
    public static final List<String> received = new CopyOnWriteArrayList<>();
    public static boolean opened = false;

    public static void receive(String data, boolean open) {
        Log.i("FlutterModule", "received: " + data + " open: " + open);
        received.add(data);
        opened = opened || open;
    }
}
