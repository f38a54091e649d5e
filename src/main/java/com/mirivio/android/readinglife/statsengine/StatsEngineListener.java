package com.mirivio.android.readinglife.statsengine;

import com.mirivio.android.readinglife.eventengine.EventParameterKey;

import java.util.Map;
import java.util.Set;

/**
 * Told of the stats an event changed, with the event's data.
 */
public interface StatsEngineListener {
    void onEventProcessed(Set<StatType> affectedStats, Map<EventParameterKey, Object> data);
}
