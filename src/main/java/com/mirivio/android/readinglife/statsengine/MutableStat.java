/*
 * Stores every IStat field in a plain field and can copy any IStat. Package code can change the
 * stat type, content, occurrence times, elapsed time and total count through setters. The two
 * synched fields have no setter and change only through the copy constructor.
 */
package com.mirivio.android.readinglife.statsengine;

import com.mirivio.android.content.ContentType;

/**
 * A stat being built or updated before it is stored.
 */
class MutableStat implements IStat {
    private StatType statType;
    private ContentType contentType;
    private String contentID;
    private long firstOccurrence;
    private long lastOccurrence;
    private long timeElapsed;
    /**
     * Zero on a stat from the no-argument constructor; copied values otherwise.
     */
    private long synchedTimeElapsed;
    private int totalCount;
    private int synchedCount;

    MutableStat() {
    }

    /**
     * Copies all nine values field by field; the stat passed in is read, not kept, so later edits
     * here leave it unchanged.
     */
    MutableStat(IStat stat) {
        statType = stat.getStatType();
        contentType = stat.getContentType();
        contentID = stat.getContentID();
        firstOccurrence = stat.getFirstOccurrence();
        lastOccurrence = stat.getLastOccurrence();
        timeElapsed = stat.getTimeElapsed();
        synchedTimeElapsed = stat.getSynchedTimeElapsed();
        totalCount = stat.getTotalCount();
        synchedCount = stat.getSynchedCount();
    }

    @Override
    public String getName() {
        // Uses statType.name(), so on a stat from the no-argument constructor it throws
        // NullPointerException until setStatType runs.
        return statType.name();
    }

    @Override
    public StatType getStatType() {
        return statType;
    }

    /**
     * Also changes what getName returns, since the name comes from the type.
     */
    void setStatType(StatType statType) {
        this.statType = statType;
    }

    @Override
    public ContentType getContentType() {
        return contentType;
    }

    void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    @Override
    public String getContentID() {
        return contentID;
    }

    void setContentID(String contentID) {
        this.contentID = contentID;
    }

    @Override
    public long getFirstOccurrence() {
        return firstOccurrence;
    }

    void setFirstOccurrence(long firstOccurrence) {
        this.firstOccurrence = firstOccurrence;
    }

    @Override
    public long getLastOccurrence() {
        return lastOccurrence;
    }

    void setLastOccurrence(long lastOccurrence) {
        this.lastOccurrence = lastOccurrence;
    }

    @Override
    public long getTimeElapsed() {
        return timeElapsed;
    }

    void setTimeElapsed(long timeElapsed) {
        this.timeElapsed = timeElapsed;
    }

    @Override
    public long getSynchedTimeElapsed() {
        return synchedTimeElapsed;
    }

    @Override
    public int getTotalCount() {
        return totalCount;
    }

    void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    @Override
    public int getSynchedCount() {
        return synchedCount;
    }
}
