// Stand-in for Crashlytics (a crash-reporting service, not served here): it keeps the exceptions,
// keys and log lines it is given, and logs them.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Crashlytics {
    private static final Crashlytics instance = new Crashlytics();
    public static final List<Throwable> exceptions = new CopyOnWriteArrayList<>();
    public static final Map<String, String> keys = new ConcurrentHashMap<>();
    public final CrashlyticsCore core = new CrashlyticsCore();

    public static Crashlytics getInstance() {
        return instance;
    }

    /**
     * Only logs the throwable and keeps it in the list, unlike Crashlytics, which records it as a
     * non-fatal report to upload.
     */
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logged exception", throwable);
        exceptions.add(throwable);
    }

    public static void setString(String key, String value) {
        keys.put(key, String.valueOf(value));
    }
}
