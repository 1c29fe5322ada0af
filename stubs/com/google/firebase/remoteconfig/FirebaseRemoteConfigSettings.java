// Stand-in for Firebase Remote Config's settings (see FirebaseRemoteConfig).
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    private final boolean developerModeEnabled;

    private FirebaseRemoteConfigSettings(boolean developerModeEnabled) {
        this.developerModeEnabled = developerModeEnabled;
    }

    public boolean isDeveloperModeEnabled() {
        return developerModeEnabled;
    }

    public static class Builder {
        public FirebaseRemoteConfigSettings build() {
            // Firebase's Builder has a developer-mode setter, but this one does not, so developer
            // mode is always off.
            return new FirebaseRemoteConfigSettings(false);
        }
    }
}
