// Stand-in for Crashlytics' core (see Crashlytics): it keeps the log lines it is given.
package com.crashlytics.android.core;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CrashlyticsCore {
    public final List<String> lines = new CopyOnWriteArrayList<>();

    public void log(int priority, String tag, String msg) {
        Log.println(Math.max(priority, Log.VERBOSE), tag, msg);
        lines.add(msg);
    }
}
