// Stand-in for Firebase Crash Reporting (not served): reports go to the log only.
package com.google.firebase.crash;

public final class FirebaseCrash {
    private FirebaseCrash() {
    }

    public static void report(Throwable throwable) {
        System.err.println("FirebaseCrash.report: " + throwable);
    }
}
