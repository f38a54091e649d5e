/*
 * Measures the time from startTimer to the first stopTimerAndSendEvent call and reports it once to
 * analytics, in whole seconds.
 */
package com.mirivio.android.screens;

import com.mirivio.android.analytics.Analytics;

final class AppStartTimer {

    private long mStartTimeMillis;
    private boolean mHasSentEvent;

    void startTimer() {
        mStartTimeMillis = System.currentTimeMillis();
    }

    void stopTimerAndSendEvent() {
        // Zero means startTimer was never called; the sent flag limits reporting to one event.
        if (mStartTimeMillis == 0 || mHasSentEvent) {
            return;
        }
        long endTime = System.currentTimeMillis();
        // Rounded to the nearest second: 2,600 ms gives 3, and 2,400 ms gives 2.
        long appStartTimeSeconds = Math.round((endTime - mStartTimeMillis) / 1000.0);

        Analytics.trackAppStartTime(appStartTimeSeconds);
        mHasSentEvent = true;
    }
}
