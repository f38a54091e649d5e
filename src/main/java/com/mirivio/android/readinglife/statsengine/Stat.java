/*
 * Holds one stat as stored: its name, the content it belongs to, first and last occurrence, and
 * running totals of count and time next to the parts already synced. All fields are final and set
 * once by the constructor. The unsynched getters subtract the synced part from the total, and the
 * event submission body sends those differences together with the occurrence dates.
 */
package com.mirivio.android.readinglife.statsengine;

import com.mirivio.android.content.ContentType;

/**
 * A stored stat, read only.
 */
public class Stat implements IStat {
    public static final ContentType DEFAULT_CONTENT_TYPE = ContentType.Volume;
    public static final int DEFAULT_TIME_ELAPSED = 0;

    private final String name;
    private final ContentType contentType;
    private final String contentId;
    private final long firstOccurrence;
    private final long lastOccurrence;
    private final long timeElapsed;
    private final long synchedTimeElapsed;
    private final int totalCount;
    private final int synchedCount;

    public Stat(String name, ContentType contentType, String contentId, long firstOccurrence, long lastOccurrence,
                long timeElapsed, long synchedTimeElapsed, int totalCount, int synchedCount) {
        this.name = name;
        this.contentType = contentType;
        this.contentId = contentId;
        this.firstOccurrence = firstOccurrence;
        this.lastOccurrence = lastOccurrence;
        this.timeElapsed = timeElapsed;
        this.synchedTimeElapsed = synchedTimeElapsed;
        this.totalCount = totalCount;
        this.synchedCount = synchedCount;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public StatType getStatType() {
        // The type is looked up by name on each call, so a name that is null or names no StatType
        // yields null instead of throwing.
        return StatType.safeValueOf(name);
    }

    @Override
    public ContentType getContentType() {
        return contentType;
    }

    @Override
    public String getContentID() {
        return contentId;
    }

    @Override
    public long getFirstOccurrence() {
        return firstOccurrence;
    }

    @Override
    public long getLastOccurrence() {
        return lastOccurrence;
    }

    @Override
    public long getTimeElapsed() {
        return timeElapsed;
    }

    @Override
    public long getSynchedTimeElapsed() {
        return synchedTimeElapsed;
    }

    @Override
    public int getTotalCount() {
        return totalCount;
    }

    @Override
    public int getSynchedCount() {
        return synchedCount;
    }

    /**
     * Time counted on the device and not yet sent.
     */
    public long getUnsynchedTimeElapsed() {
        // Takes the synced share from the total: with 300 counted and 120 already sent, 180 is
        // returned. It can come out negative if the synced part was stored larger than the total.
        return timeElapsed - synchedTimeElapsed;
    }

    public int getUnsynchedCount() {
        // Same subtraction for occurrences: a total of 5 with 3 synced gives 2 to send.
        return totalCount - synchedCount;
    }

    @Override
    public String toString() {
        return name + "/" + contentType + "/" + contentId + ": " + totalCount + " (" + timeElapsed + " s)";
    }
}
