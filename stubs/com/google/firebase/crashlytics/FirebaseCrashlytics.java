// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), a crash-report
// service that no registry here serves: it writes the exception to the log.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    /**
     * Nothing is sent, unlike Crashlytics, which uploads reports.
     */
    public void recordException(Throwable throwable) {
        Log.w("Crashlytics", "Recorded exception", throwable);
    }
}
