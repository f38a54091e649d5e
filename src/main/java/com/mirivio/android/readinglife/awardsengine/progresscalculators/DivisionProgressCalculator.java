/*
 * Base for calculators whose progress is a count supplied by a subclass divided by the award
 * type's target count; initial and updated progress are computed the same way.
 */
package com.mirivio.android.readinglife.awardsengine.progresscalculators;

import com.mirivio.android.readinglife.awardsengine.AwardType;
import com.mirivio.android.readinglife.statsengine.StatsProvider;

public abstract class DivisionProgressCalculator implements ProgressCalculator {

    @Override
    public double initProgress(AwardType type) {
        return updateProgress(type);
    }

    @Override
    public double updateProgress(AwardType type) {
        return getCurrentCount(type) / type.getTotalCountToAchieve();
    }


    protected StatsProvider getStatsProvider() {
        return StatsProvider.instance();
    }

    protected abstract double getCurrentCount(AwardType type);
}
