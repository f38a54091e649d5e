/*
 * Serves as the base for stat event handlers, turning one event into a change to stats and a
 * notice to listeners. handleEvent first checks that the subclass accepts the event type, and
 * rejects any other type with a KoboException. It then lets the subclass's processEvent update
 * stats and report which stat types changed. That set either goes to SocialRequestHelper for
 * delayed handling or is sent straight to every listener.
 */
package com.mirivio.android.readinglife.statsengine;

import com.mirivio.android.KoboException;
import com.mirivio.android.library.sync.LibrarySyncManager;
import com.mirivio.android.readinglife.eventengine.EventParameterKey;
import com.mirivio.android.readinglife.eventengine.EventType;
import com.mirivio.android.readinglife.synching.SocialRequestHelper;

import java.util.Map;
import java.util.Set;

public abstract class AbstractEventHandler
{
    public AbstractEventHandler()
    {
    }

    public void handleEvent(EventType eventType, Map<EventParameterKey, Object> paramsMap, Set<StatsEngineListener> listeners)
    {
        if (handlesEventType(eventType))
        {
            Set<StatType> affectedStats = processEvent(eventType, paramsMap);
            // Handling is delayed only when a library sync is running and the changed stats
            // include STAT_TYPE_BOOK_ADDED; in every other case listeners are notified at once.
            final boolean libSyncing = LibrarySyncManager.INSTANCE.isSyncInProgress();
            if (libSyncing && affectedStats.contains(StatType.STAT_TYPE_BOOK_ADDED))
            {
                // delay handling of stat events while a library sync is in progress
                SocialRequestHelper.getInstance().delayStatEventHandling(affectedStats, paramsMap, listeners);
            }
            else
            {
                notifyListeners(listeners, affectedStats, paramsMap);
                // The flag is optional: a missing key reads as null and skips sending, and sending
                // happens only after listeners have been notified.
                Boolean triggerSendStats = (Boolean) paramsMap.get(EventParameterKey.EVENT_PARAMETER_TRIGGER_SEND_STATS);
                if (triggerSendStats != null && triggerSendStats)
                {
                    SocialRequestHelper.getInstance().sendStatsAndAwards();
                }
            }
        }
        else
        {
            throw new KoboException("Cannot handle an event of type " + eventType.name());
        }
    }

    private void notifyListeners(Set<StatsEngineListener> listeners, Set<StatType> affectedStats, Map<EventParameterKey, Object> paramsMap)
    {
        for (StatsEngineListener listener : listeners)
        {
            listener.onEventProcessed(affectedStats, paramsMap);
        }
    }

    public StatsProvider getStatsProvider()
    {
        return StatsProvider.instance();
    }

    public abstract boolean handlesEventType(EventType eventType);

    /**
     * The returned set is read with contains and passed to listeners, so returning null would fail
     * in handleEvent.
     */
    protected abstract Set<StatType> processEvent(EventType eventType, Map<EventParameterKey, Object> paramsMap);
}
