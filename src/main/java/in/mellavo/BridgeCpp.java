/*
 * Declares a JNI method passing an event name and data to native code.
 */
package in.mellavo;

public class BridgeCpp {
	public static native void nativeCallback(String evt, String data);
}
