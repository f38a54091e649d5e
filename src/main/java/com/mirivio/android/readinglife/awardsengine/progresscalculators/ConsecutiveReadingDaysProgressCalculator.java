package com.mirivio.android.readinglife.awardsengine.progresscalculators;

import com.garridex.readerlibrary.util.DateUtil;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.readinglife.awardsengine.AwardType;
import com.mirivio.android.readinglife.statsengine.StatsProvider;

import java.util.List;

/**
 * Progress toward an award for reading on a run of consecutive days, counted from the first date
 * in the returned list.
 */
public class ConsecutiveReadingDaysProgressCalculator implements ProgressCalculator {
    public static final ConsecutiveReadingDaysProgressCalculator INSTANCE = new ConsecutiveReadingDaysProgressCalculator();

    ConsecutiveReadingDaysProgressCalculator() {
    }

    @Override
    public double initProgress(AwardType type) {
        return updateProgress(type);
    }

    @Override
    public double updateProgress(AwardType type) {
        int numConsecutiveDays = 0;
        int totalConsecutiveDays = type.getTotalCountToAchieve();

        //only looking for at most totalConsecutiveDays worth of consecutive reading days
        List<Long> mostRecentReadingDates = getStatsProvider().getAllReadingDayDates(totalConsecutiveDays, ContentType.Volume);

        long prevDate = 0;

        long timeZoneOffset = DateUtil.getTimeZoneOffset();

        // Dates on the same day neither add to the count nor end the run. Example: a run of 3 days
        // and then a gap, with a target of 5, gives 0.6. An empty list gives 0.
        for (int i = 0; i < mostRecentReadingDates.size(); ++i) {
            if (i == 0) {
                prevDate = mostRecentReadingDates.get(i).longValue();
                numConsecutiveDays++; //always consider the first item in the list as the start of the consecutive run
            } else {
                long currentDate =  mostRecentReadingDates.get(i).longValue();
                if (DateUtil.isConsecutiveDay(currentDate, prevDate, timeZoneOffset)) {
                    //dates are consecutive so update the count and use this date as the reference for the next comparison
                    numConsecutiveDays++;
                } else if (DateUtil.isDifferentDay(currentDate, prevDate, timeZoneOffset)) {
                    //dates are not consecutive, so break out of this loop
                    break;
                }

                //dates could be the same day so reset the prevDate and continue
                prevDate =  currentDate;
            }
        }

        return ((double)numConsecutiveDays) / ((double)totalConsecutiveDays);
    }

    /**
     * Package-private so a subclass can supply a different stats source.
     */
    StatsProvider getStatsProvider() {
        return StatsProvider.instance();
    }
}
