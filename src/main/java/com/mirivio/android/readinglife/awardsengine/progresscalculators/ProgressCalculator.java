package com.mirivio.android.readinglife.awardsengine.progresscalculators;

import com.mirivio.android.readinglife.awardsengine.AwardType;

/**
 * Progress toward an award, 1.0 and above meaning done.
 */
public interface ProgressCalculator {
    double initProgress(AwardType type);

    double updateProgress(AwardType type);
}
