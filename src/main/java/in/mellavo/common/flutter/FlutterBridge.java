/*
 * Forwards the data and the open flag unchanged to FlutterModule.receive.
 */
package in.mellavo.common.flutter;

/**
 * Hands data to the Flutter module; open asks it to show its screen.
 */
public class FlutterBridge {
    public static void sendDataToFlutterModule(String data, boolean open) {
        FlutterModule.receive(data, open);
    }
}
