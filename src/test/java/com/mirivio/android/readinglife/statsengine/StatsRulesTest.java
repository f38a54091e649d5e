/*
 * Tests rules of the stats engine by firing events through EventEngine and reading StatsProvider.
 * The rules covered are: which stat each event counts, how elapsed time adds up, and which stats
 * are picked for syncing. They also cover how a server copy merges with local gains, and a handler
 * refusing an event type it does not take. book builds the event data each test passes.
 */
package com.mirivio.android.readinglife.statsengine;

import com.mirivio.android.KoboException;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.User;
import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.readinglife.eventengine.EventEngine;
import com.mirivio.android.readinglife.eventengine.EventParameterKey;
import com.mirivio.android.readinglife.eventengine.EventType;
import com.mirivio.android.readinglife.statsengine.eventhandlers.SimpleEventHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** The stats engine's rules: what each event counts, what is sent, how a server copy merges. */
@RunWith(RobolectricTestRunner.class)
public class StatsRulesTest {

    private final User user = new User("reader-2", "key-2", "s@example.com", false);
    /**
     * Fetched when JUnit builds the test instance, which happens before signIn runs.
     */
    private final StatsProvider stats = StatsProvider.instance();

    @Before
    public void signIn() throws Exception {
        FreshApp.init();
        UserProvider.getInstance().setUser(user);
    }

    /**
     * Event data for a Volume; the elapsed time key is added only when seconds is non-null, so
     * null leaves it absent.
     */
    private static Map<EventParameterKey, Object> book(String id, Integer seconds) {
        Map<EventParameterKey, Object> data = new HashMap<>();
        data.put(EventParameterKey.EVENT_PARAMETER_CONTENT_ID, id);
        data.put(EventParameterKey.EVENT_PARAMETER_CONTENT_TYPE, ContentType.Volume);
        if (seconds != null) {
            data.put(EventParameterKey.EVENT_PARAMETER_ELAPSED_TIME, seconds);
        }
        return data;
    }

    @Test
    public void eachEventCountsItsOwnStat() {
        EventEngine.instance().fireEvent(EventType.EVENT_TYPE_START_READING_LIFE);
        // Fired twice but counted once: the reading-life start stat stays at 1.
        EventEngine.instance().fireEvent(EventType.EVENT_TYPE_START_READING_LIFE);
        assertEquals(1, stats.getTotalCountForStat(StatType.STAT_TYPE_READING_LIFE_STARTED, ContentType.Volume));

        EventEngine.instance().fireEvent(EventType.EVENT_TYPE_TURN_PAGE, book("b", 30));
        EventEngine.instance().fireEvent(EventType.EVENT_TYPE_READING_TIME_ELAPSED, book("b", 90));
        Stat turns = stats.getStat(StatType.STAT_TYPE_PAGE_TURNED, ContentType.Volume, "b");
        assertEquals(1, turns.getTotalCount());
        // Elapsed time adds up across both events, 30 + 90 = 120, while the turn count stays 1, so
        // the elapsed event adds time without a turn.
        assertEquals(120, turns.getTimeElapsed());
        assertEquals(120, stats.getAggregateStat(StatType.STAT_TYPE_READING_TIME_THIS_MONTH, ContentType.Volume).getTimeElapsed());
    }

    @Test
    public void onlyServerKnownStatsOfStoreBooksAreSentAndServerTotalsKeepLocalGains() {
        EventEngine.instance().fireEvent(EventType.EVENT_TYPE_START_READING_LIFE);
        EventEngine.instance().fireEvent(EventType.EVENT_TYPE_ADD_HIGHLIGHT, book("S-side", null));
        EventEngine.instance().fireEvent(EventType.EVENT_TYPE_ADD_NOTE, book("b", null));
        // Of the three events, only the note on "b" is picked: neither the reading-life start nor
        // the highlight on "S-side" is sent.
        List<Stat> toSend = stats.getStatsForSynching(user);
        assertEquals(1, toSend.size());
        assertEquals(StatType.STAT_TYPE_NOTE_ADDED, toSend.get(0).getStatType());

        stats.markStatsAsSynched(user, toSend);
        // Once marked as synced, the same stats are no longer picked.
        assertEquals(0, stats.getStatsForSynching(user).size());
        EventEngine.instance().fireEvent(EventType.EVENT_TYPE_ADD_NOTE, book("b", null));
        stats.syncStatsFromServer(user, Collections.singletonList(
                new Stat(StatType.STAT_TYPE_NOTE_ADDED.name(), ContentType.Volume, "b", 1, 2, 0, 0, 5, 5)));
        // The expected 6 is the server's 5 plus the one note added locally after the last sync.
        assertEquals(6, stats.getStat(StatType.STAT_TYPE_NOTE_ADDED, ContentType.Volume, "b").getTotalCount());
    }

    @Test
    public void aBookReadButAtNoProgressHasNoTimeLeft() {
        EventEngine.instance().fireEvent(EventType.EVENT_TYPE_TURN_PAGE, book("b", 30));
        EventEngine.instance().fireEvent(EventType.EVENT_TYPE_READING_TIME_ELAPSED, book("b", 90));
        // Even with 120 seconds read, progress 0.0 gives 0 seconds left.
        assertEquals(0.0, stats.getReadingTimeRemaining("b", ContentType.Volume, 0.0), 0.0);
    }

    @Test(expected = KoboException.class)
    public void aHandlerRefusesAnEventItDoesNotTake() {
        // The handler is given the share-to-Facebook event with an empty listener set and must
        // throw.
        new SimpleEventHandler(false).handleEvent(EventType.EVENT_TYPE_SHARE_TO_FACEBOOK, book("b", null), new HashSet<StatsEngineListener>());
    }
}
