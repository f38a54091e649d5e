/*
 * Progress for awards earned by doing one action once.
 */
package com.mirivio.android.readinglife.awardsengine.progresscalculators;

import com.mirivio.android.content.ContentType;
import com.mirivio.android.readinglife.awardsengine.AwardType;
import com.mirivio.android.readinglife.statsengine.StatsProvider;

public class SingleActionProgressCalculator implements ProgressCalculator {

    public static final ProgressCalculator INSTANCE = new SingleActionProgressCalculator();

    private SingleActionProgressCalculator() {}

    @Override
    public double initProgress(AwardType type) {
        // Caps the trigger stat's total at 1, so an action done three times gives 1 and one never
        // done gives 0.
        return Math.min(StatsProvider.instance().getTotalCountForStat(type.getTriggerStat(), ContentType.Volume), 1);
    }

    @Override
    public double updateProgress(AwardType type) {
        return 1.0;
    }
}
