/*
 * Tests rules of the awards engine directly, without any screen. signIn resets the app and sets a
 * user before each test. The tests cover three rules. Consecutive-day progress is built from
 * StatsProvider reading-day entries. Award.canBeCompleted depends on progress and event data. The
 * engine's earned count holds across events and reinitialization.
 */
package com.mirivio.android.readinglife.awardsengine;

import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.User;
import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.readinglife.awardsengine.awards.Award;
import com.mirivio.android.readinglife.awardsengine.progresscalculators.ConsecutiveReadingDaysProgressCalculator;
import com.mirivio.android.readinglife.eventengine.EventParameterKey;
import com.mirivio.android.readinglife.statsengine.StatType;
import com.mirivio.android.readinglife.statsengine.StatsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The awards engine's rules: progress, when an award may be granted, the earned count. */
@RunWith(RobolectricTestRunner.class)
public class AwardsRulesTest {

    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86400000L;

    @Before
    public void signIn() throws Exception {
        FreshApp.init();
        UserProvider.getInstance().setUser(new User("reader-3", "key-3", "w@example.com", false));
    }

    @Test
    public void aRunOfReadingDaysCountsEachDayOnceAndEndsAtAGap() {
        long now = System.currentTimeMillis();
        // Now and a minute ago fall on one day, one DAY back makes two, and three back leaves a
        // gap, so the run is 2 days.
        for (long date : new long[] {now, now - 60000, now - DAY, now - 3 * DAY}) {
            StatsProvider.instance().addReadingDayEntry("b", ContentType.Volume, date);
        }
        // With a run of 2, the expected 2/7 means DEDICATED_READER's target is seven days.
        assertEquals(2.0 / 7, ConsecutiveReadingDaysProgressCalculator.INSTANCE.updateProgress(AwardType.DEDICATED_READER), 1e-9);
    }

    @Test
    public void anAwardIsGrantedOnlyWithTheDataItsTextNames() {
        Award first = new Award(AwardType.FIRST_BOOK, 1.0);
        Map<EventParameterKey, Object> data = new HashMap<>();
        // Full progress alone is not enough: with no title in the data, the award cannot be
        // completed.
        assertFalse(first.canBeCompleted(data));
        data.put(EventParameterKey.EVENT_PARAMETER_TITLE, "Emma");
        assertTrue(first.canBeCompleted(data));
        // The same data with progress 0.5 is refused, so both conditions are needed.
        assertFalse(new Award(AwardType.FIRST_BOOK, 0.5).canBeCompleted(data));
    }

    @Test
    public void earningAnAwardAtStartCountsItAndIsKeptForTheUser() {
        // The stat is raised before reinitialize, so the award is earned while the engine loads,
        // not by an event.
        StatsProvider.instance().incrementStat(StatType.STAT_TYPE_NOTE_WITH_LOL, ContentType.Volume);
        AwardsEngine engine = AwardsEngine.instance();
        engine.reinitialize(false);
        assertEquals(1, engine.getCompletedAwardCount());
        assertTrue(AwardsProvider.instance().getAward(AwardType.LOL).isComplete());

        // A book-completed stat with empty data adds nothing; FIRST_BOOK needs a title, as the
        // test above shows.
        engine.onEventProcessed(Collections.singleton(StatType.STAT_TYPE_BOOK_COMPLETED), new HashMap<EventParameterKey, Object>());
        assertEquals(1, engine.getCompletedAwardCount());
        // Reloading keeps the count at 1: the earned award is stored, not counted again.
        engine.reinitialize(false);
        assertEquals(1, engine.getCompletedAwardCount());
    }
}
