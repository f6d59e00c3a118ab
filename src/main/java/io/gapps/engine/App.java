/*
 * Holds process-wide app state in static fields, reached through the single AppState instance
 * built in the static initializer. In onCreate it asks PermissionHelper for the labels of denied
 * permissions and stores them, paired with a flag for runtime-permission SDKs, in that shared
 * state. The active flag starts true and is cleared by any trim-memory callback.
 */
package io.gapps.engine;

import android.app.Application;
import android.os.Build;
import android.util.Log;

import io.gapps.engine.main.permission.PermissionHelper;

import java.util.Set;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

public final class App extends Application {

    public static final AppState appState;
    private static final String tag = App.class.getSimpleName();
    private static int sdkVersion = Build.VERSION.SDK_INT;

    private static boolean active = true;
    /**
     * Stays (null, false) until checkPermissions runs from onCreate, so a reader before then sees
     * a null set.
     */
    private static Pair<? extends Set<String>, Boolean> permissions = new Pair<>(null, false);

    public App() {
        // appState is already non-null here, because the static initializer runs before any
        // instance is constructed.
        Log.i(appState.getTag(), "On INIT myApp Event " + this);
    }

    public static final class AppState {
        private final String getTag() {
            return tag;
        }

        public final int getSdkVersion() {
            return sdkVersion;
        }

        public final void setPermissions(Pair<? extends Set<String>, Boolean> permissions) {
            Intrinsics.checkParameterIsNotNull(permissions, "<set-?>");
            App.permissions = permissions;
        }

        public final void setActive(boolean active) {
            App.active = active;
        }

        public final boolean isActive() {
            return active;
        }

        public final Pair<Set<String>, Boolean> getPermissions() {
            return (Pair) permissions;
        }

        private AppState() {
        }

    }

    private void initialize() {
        this.checkPermissions();
    }

    private void checkPermissions() {
        Set<String> permNames = new PermissionHelper().getDeniedPermissionLabels(this);
        // Logged only when the helper returns a set; a null result is still stored below.
        if (permNames != null) {
            Log.i(appState.getTag(), "myApp Permissions not set set.toString: " + permNames);
        }

        // True on API 23 and later, where dangerous permissions are granted at runtime rather than
        // at install.
        boolean permissionsToRequest = appState.getSdkVersion() >= Build.VERSION_CODES.M;
        appState.setPermissions(new Pair<>(permNames, permissionsToRequest));

    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.initialize();
    }

    @Override
    public void onTrimMemory(int level) {
        // Any trim level clears the flag, not only background levels.
        if(appState.isActive()) {
            appState.setActive(false);
        }

        super.onTrimMemory(level);
    }

    static {
        appState = new AppState();
    }
}
