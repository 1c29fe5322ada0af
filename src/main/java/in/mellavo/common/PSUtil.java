/*
 * Keeps one context in a static field, replaced by each setContext call.
 */
package in.mellavo.common;

import android.content.Context;

/**
 * Holds the context for the shared helpers.
 */
public class PSUtil {
    private static Context context = null;

    public static void setContext(Context ctx) {
        context = ctx;
    }
}
