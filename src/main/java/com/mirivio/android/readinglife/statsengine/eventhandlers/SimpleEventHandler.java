/*
 * Turns an event into at most one stat update. handlesEventType accepts an event only when
 * StatType maps it to a simple stat. processEvent collects that stat type, while incrementStats
 * reads content type, content id and elapsed time from the event data, falls back to defaults, and
 * hands them to the stats provider. The constructor flag chooses whether the provider ensures the
 * stat is logged or increments it.
 */
package com.mirivio.android.readinglife.statsengine.eventhandlers;

import com.mirivio.android.content.ContentType;
import com.mirivio.android.readinglife.eventengine.EventParameterKey;
import com.mirivio.android.readinglife.eventengine.EventType;
import com.mirivio.android.readinglife.statsengine.AbstractEventHandler;
import com.mirivio.android.readinglife.statsengine.Stat;
import com.mirivio.android.readinglife.statsengine.StatType;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SimpleEventHandler extends AbstractEventHandler {

    /**
     * When true, every matching event goes through ensureStatLogged instead of incrementStat;
     * fixed once at construction.
     */
    private boolean singleIncrement = false;
    public SimpleEventHandler(boolean singleIncrement) {
        this.singleIncrement = singleIncrement;
    }

    @Override
    public boolean handlesEventType(EventType eventType){
        return StatType.simpleStatType(eventType) != null;
    }

    @Override
    protected Set<StatType> processEvent(EventType eventType, Map<EventParameterKey, Object> data) {

        // A fresh set is made per event, so the returned set holds zero or one stat type.
        HashSet<StatType> affectedStats = new HashSet<StatType>();
        incrementStats(affectedStats, eventType, data);
        return affectedStats;
    }

    protected void incrementStats(HashSet<StatType> affectedStats, EventType eventType, Map<EventParameterKey, Object> data) {
        // The mapping is looked up again because incrementStats is protected and may receive any
        // event type; a null mapping leaves the set empty and sends nothing to the provider.
        StatType statType = StatType.simpleStatType(eventType);
        if (statType != null) {
            affectedStats.add(statType);

            // values for the stat
            ContentType contentType = Stat.DEFAULT_CONTENT_TYPE;
            // An absent content id is passed on as the empty string rather than null.
            String contentId = "";
            Integer timeElapsed = Stat.DEFAULT_TIME_ELAPSED;

            // extract values from 'data', if present
            if (data != null && data.containsKey(EventParameterKey.EVENT_PARAMETER_CONTENT_TYPE))  {
                contentType = (ContentType) data.get(EventParameterKey.EVENT_PARAMETER_CONTENT_TYPE);
            }

            if (data != null && data.containsKey(EventParameterKey.EVENT_PARAMETER_CONTENT_ID))  {
                contentId = (String) data.get(EventParameterKey.EVENT_PARAMETER_CONTENT_ID);
            }

            // Each value overrides its default only when its key is present, and the casts expect
            // a ContentType, String and Integer under these keys, otherwise a ClassCastException
            // is thrown.
            if (data != null && data.containsKey(EventParameterKey.EVENT_PARAMETER_ELAPSED_TIME)) {
                timeElapsed = (Integer) data.get(EventParameterKey.EVENT_PARAMETER_ELAPSED_TIME);

            }

            if(singleIncrement) {
                getStatsProvider().ensureStatLogged(statType, contentType, contentId, timeElapsed.intValue());
            } else {
                getStatsProvider().incrementStat(statType, contentType, contentId, timeElapsed.intValue());
            }

        }
    }

}
