/*
 * Stand-in for Firebase Crash Reporting, which no registry here serves: the two calls the app
 * makes, written to android.util.Log instead of a crash service.
 */
package com.google.firebase.crash;

import android.util.Log;

public final class FirebaseCrash {
    private static final String TAG = "FirebaseCrash";

    /**
     * Reaches logcat, whereas Firebase's log only joins later crash reports.
     */
    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void report(Throwable throwable) {
        Log.e(TAG, "report", throwable);
    }
}
