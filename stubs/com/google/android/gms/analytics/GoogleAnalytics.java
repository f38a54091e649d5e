/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics.GoogleAnalytics) at the version
 * the app calls, which is not served here: hands out trackers that send nothing.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Logger logger = new Logger();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    public void setLocalDispatchPeriod(int seconds) {
    }

    public void setDryRun(boolean dryRun) {
    }

    public Logger getLogger() {
        return logger;
    }
}
