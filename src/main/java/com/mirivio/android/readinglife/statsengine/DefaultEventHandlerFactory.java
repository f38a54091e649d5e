package com.mirivio.android.readinglife.statsengine;

import com.garridex.readerlibrary.util.DateUtil;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.readinglife.eventengine.EventParameterKey;
import com.mirivio.android.readinglife.eventengine.EventType;
import com.mirivio.android.readinglife.statsengine.eventhandlers.SimpleEventHandler;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Gives the handler of each event type: a simple handler for events that count one stat (logged
 * once per content for books added, reading life started and Facebook sign-in), the reading
 * handler that also keeps reading days, reading time and this month's figures, and the share
 * handler that counts the share stat named by the event.
 */
public class DefaultEventHandlerFactory {

    public static final DefaultEventHandlerFactory INSTANCE = new DefaultEventHandlerFactory();

    private final AbstractEventHandler countingHandler = new SimpleEventHandler(false);
    private final AbstractEventHandler singleHandler = new SimpleEventHandler(true);
    private final AbstractEventHandler readingHandler = new ReadingEventHandler();
    private final AbstractEventHandler shareHandler = new ShareEventHandler();

    DefaultEventHandlerFactory() {
    }

    /**
     * Null for an event type that changes no stat.
     */
    public AbstractEventHandler getHandler(EventType eventType) {
        switch (eventType) {
            case EVENT_TYPE_ADD_NEW_BOOK:
            case EVENT_TYPE_START_READING_LIFE:
            case EVENT_TYPE_SIGN_INTO_FACEBOOK:
                return singleHandler;
            case EVENT_TYPE_TURN_PAGE:
            case EVENT_TYPE_READING_TIME_ELAPSED:
            case EVENT_TYPE_READ_HOUR:
            case EVENT_TYPE_COMPLETE_BOOK:
                return readingHandler;
            case EVENT_TYPE_SHARE_TO_FACEBOOK:
                return shareHandler;
            default:
                return countingHandler.handlesEventType(eventType) ? countingHandler : null;
        }
    }

    /**
     * Counts the simple stat of the event (reading time alone adds to the page-turn time without
     * a turn), a reading day for each hour read, and this month's reading time and finished books
     * under the content id "year.month" (month from 0) that the stat tile reads.
     */
    static class ReadingEventHandler extends SimpleEventHandler {
        ReadingEventHandler() {
            super(false);
        }

        @Override
        public boolean handlesEventType(EventType eventType) {
            return eventType == EventType.EVENT_TYPE_READING_TIME_ELAPSED || super.handlesEventType(eventType);
        }

        @Override
        protected void incrementStats(HashSet<StatType> affectedStats, EventType eventType, Map<EventParameterKey, Object> data) {
            super.incrementStats(affectedStats, eventType, data);
            ContentType contentType = Stat.DEFAULT_CONTENT_TYPE;
            if (data.get(EventParameterKey.EVENT_PARAMETER_CONTENT_TYPE) != null) {
                contentType = (ContentType) data.get(EventParameterKey.EVENT_PARAMETER_CONTENT_TYPE);
            }
            String contentId = data.containsKey(EventParameterKey.EVENT_PARAMETER_CONTENT_ID) ? (String) data.get(EventParameterKey.EVENT_PARAMETER_CONTENT_ID) : "";
            Integer elapsed = (Integer) data.get(EventParameterKey.EVENT_PARAMETER_ELAPSED_TIME);
            GregorianCalendar now = DateUtil.getDeviceCalendar();
            String monthId = now.get(Calendar.YEAR) + "." + now.get(Calendar.MONTH);

            switch (eventType) {
                case EVENT_TYPE_READING_TIME_ELAPSED:
                    affectedStats.add(StatType.STAT_TYPE_PAGE_TURNED);
                    getStatsProvider().incrementElapsedTimeForStat(StatType.STAT_TYPE_PAGE_TURNED, contentType, contentId, elapsed != null ? elapsed : 0);
                    // reading time of the month as well
                case EVENT_TYPE_TURN_PAGE:
                    if (elapsed != null && elapsed > 0) {
                        affectedStats.add(StatType.STAT_TYPE_READING_TIME_THIS_MONTH);
                        getStatsProvider().incrementElapsedTimeForStat(StatType.STAT_TYPE_READING_TIME_THIS_MONTH, contentType, monthId, elapsed);
                    }
                    break;
                case EVENT_TYPE_COMPLETE_BOOK:
                    affectedStats.add(StatType.STAT_TYPE_FINISHED_BOOKS_THIS_MONTH);
                    getStatsProvider().incrementStat(StatType.STAT_TYPE_FINISHED_BOOKS_THIS_MONTH, contentType, monthId);
                    break;
                case EVENT_TYPE_READ_HOUR:
                    getStatsProvider().addReadingDayEntry(contentId, contentType, DateUtil.getStandardDate());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Counts the share stat type the event names.
     */
    static class ShareEventHandler extends AbstractEventHandler {
        @Override
        public boolean handlesEventType(EventType eventType) {
            return eventType == EventType.EVENT_TYPE_SHARE_TO_FACEBOOK;
        }

        @Override
        protected Set<StatType> processEvent(EventType eventType, Map<EventParameterKey, Object> data) {
            HashSet<StatType> affectedStats = new HashSet<StatType>();
            StatType shareType = (StatType) data.get(EventParameterKey.EVENT_PARAMETER_SHARE_STAT_TYPE);
            if (shareType != null) {
                affectedStats.add(shareType);
                String contentId = data.containsKey(EventParameterKey.EVENT_PARAMETER_CONTENT_ID) ? (String) data.get(EventParameterKey.EVENT_PARAMETER_CONTENT_ID) : "";
                ContentType contentType = data.get(EventParameterKey.EVENT_PARAMETER_CONTENT_TYPE) != null
                        ? (ContentType) data.get(EventParameterKey.EVENT_PARAMETER_CONTENT_TYPE) : Stat.DEFAULT_CONTENT_TYPE;
                getStatsProvider().incrementStat(shareType, contentType, contentId);
            }
            return affectedStats;
        }
    }
}
