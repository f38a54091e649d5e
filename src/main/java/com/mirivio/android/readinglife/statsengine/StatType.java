package com.mirivio.android.readinglife.statsengine;

import com.mirivio.android.readinglife.eventengine.EventType;

/**
 * The countable stats. A stat with a simple event is counted once per such event; the event id is
 * the one the event service knows (-1: kept on the device only); share stats have a share type id.
 */
public enum StatType {
    STAT_TYPE_BOOK_ADDED(EventType.EVENT_TYPE_ADD_NEW_BOOK, 1, 0),
    STAT_TYPE_BOOK_COMPLETED(EventType.EVENT_TYPE_COMPLETE_BOOK, 2, 0),
    STAT_TYPE_PAGE_TURNED(EventType.EVENT_TYPE_TURN_PAGE, 3, 0),
    STAT_TYPE_READING_SESSION_STARTED(EventType.EVENT_TYPE_START_READING_SESSION, 4, 0),
    STAT_TYPE_NOTE_ADDED(EventType.EVENT_TYPE_ADD_NOTE, 5, 0),
    STAT_TYPE_HIGHLIGHT_ADDED(EventType.EVENT_TYPE_ADD_HIGHLIGHT, 6, 0),
    STAT_TYPE_NOTE_WITH_LOL(EventType.EVENT_TYPE_NOTE_WITH_LOL, 7, 0),
    STAT_TYPE_READ_FOR_TWO_HOURS(EventType.EVENT_TYPE_READ_FOR_TWO_HOURS, 8, 0),
    STAT_TYPE_READ_HOUR(EventType.EVENT_TYPE_READ_HOUR, 9, 0),
    STAT_TYPE_SIGNED_INTO_FACEBOOK(EventType.EVENT_TYPE_SIGN_INTO_FACEBOOK, 10, 0),
    STAT_TYPE_SIDELOADED_BOOK(EventType.EVENT_TYPE_SIDELOAD_BOOK, 11, 0),
    STAT_TYPE_FLEPUB_OPENED(EventType.EVENT_TYPE_FLEPUB_OPENED, 12, 0),
    STAT_TYPE_AWARD_EARNED(EventType.EVENT_TYPE_EARN_AWARD, 13, 0),
    STAT_TYPE_READING_LIFE_STARTED(EventType.EVENT_TYPE_START_READING_LIFE, -1, 0),
    STAT_TYPE_SHARED_AWARD(null, 14, 1),
    STAT_TYPE_SHARED_HIGHLIGHT(null, 15, 2),
    STAT_TYPE_SHARED_RECOMMENDATION(null, 16, 3),
    STAT_TYPE_FINISHED_BOOKS_THIS_MONTH(null, -1, 0),
    STAT_TYPE_READING_TIME_THIS_MONTH(null, -1, 0);

    private final EventType simpleEventType;
    private final int eventId;
    private final int shareTypeId;

    StatType(EventType simpleEventType, int eventId, int shareTypeId) {
        this.simpleEventType = simpleEventType;
        this.eventId = eventId;
        this.shareTypeId = shareTypeId;
    }

    public int getEventId() {
        return eventId;
    }

    public int getShareTypeId() {
        return shareTypeId;
    }

    public boolean isShareType() {
        return shareTypeId > 0;
    }

    /**
     * The stat that one event of this type counts, or null when the event counts none by itself.
     */
    public static StatType simpleStatType(EventType eventType) {
        if (eventType != null) {
            for (StatType type : values()) {
                if (type.simpleEventType == eventType) {
                    return type;
                }
            }
        }
        return null;
    }

    /**
     * Null for a name that is no StatType.
     */
    public static StatType safeValueOf(String name) {
        try {
            return name == null ? null : valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
