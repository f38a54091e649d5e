/*
 * Returns, for each award type, the progress calculator that reads the right count. The three
 * counting calculators built here differ only in getCurrentCount, and the other awards use shared
 * singleton calculators. The AwardType passed in picks the trigger stat, so one calculator serves
 * several awards.
 */
package com.mirivio.android.readinglife.awardsengine;

import com.mirivio.android.content.ContentType;
import com.mirivio.android.readinglife.awardsengine.progresscalculators.ConsecutiveReadingDaysProgressCalculator;
import com.mirivio.android.readinglife.awardsengine.progresscalculators.DivisionProgressCalculator;
import com.mirivio.android.readinglife.awardsengine.progresscalculators.LibrarySizeProgressCalculator;
import com.mirivio.android.readinglife.awardsengine.progresscalculators.ProgressCalculator;
import com.mirivio.android.readinglife.awardsengine.progresscalculators.SameAuthorProgressCalculator;
import com.mirivio.android.readinglife.awardsengine.progresscalculators.SingleActionProgressCalculator;

/**
 * Gives each award type the calculator of its progress.
 */
class ProgressCalcFactory {

    static final ProgressCalcFactory INSTANCE = new ProgressCalcFactory();

    /** Books finished at least once. */
    private final ProgressCalculator booksCompleted = new DivisionProgressCalculator() {
        @Override
        protected double getCurrentCount(AwardType type) {
            // Counts ContentType.Volume only; FIRST_BOOK and BOOK_LOVER both read this same
            // figure.
            return getStatsProvider().getNumStats(type.getTriggerStat(), ContentType.Volume);
        }
    };

    /** All occurrences of the trigger stat. */
    private final ProgressCalculator totalCount = new DivisionProgressCalculator() {
        @Override
        protected double getCurrentCount(AwardType type) {
            // Uses getTotalCountForStat where the book calculator uses getNumStats; this also
            // counts Volume content only.
            return getStatsProvider().getTotalCountForStat(type.getTriggerStat(), ContentType.Volume);
        }
    };

    /** Awards earned besides this one. */
    private final ProgressCalculator awardsEarned = new DivisionProgressCalculator() {
        @Override
        protected double getCurrentCount(AwardType type) {
            // Ignores the type and its trigger stat, and reads the award engine's completed count.
            return AwardsEngine.instance().getCompletedAwardCount();
        }
    };

    ProgressCalculator getProgressCalc(AwardType type) {
        // Any type without a case (here MARATHON, LOL and SOCIALITE) falls to the default, and a
        // new AwardType constant lands there too unless a case is added.
        switch (type) {
            case FIRST_BOOK:
            case BOOK_LOVER:
                return booksCompleted;
            case PAGE_TURNER:
            case NOTE_TAKER:
            case HIGHLIGHTER:
                return totalCount;
            case LIBRARY_BUILDER:
                return LibrarySizeProgressCalculator.INSTANCE;
            case SUPERFAN:
                return SameAuthorProgressCalculator.INSTANCE;
            case DEDICATED_READER:
                return ConsecutiveReadingDaysProgressCalculator.INSTANCE;
            case SCOUT_LEADER:
                return awardsEarned;
            default:
                return SingleActionProgressCalculator.INSTANCE;
        }
    }
}
