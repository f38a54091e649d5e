package com.mirivio.android.readinglife.statsengine;

import com.mirivio.android.content.ContentType;

/**
 * One row of countable stats: totals for one stat type and content, with the part sent to the
 * server.
 */
public interface IStat {
    String getName();

    StatType getStatType();

    ContentType getContentType();

    String getContentID();

    long getFirstOccurrence();

    long getLastOccurrence();

    long getTimeElapsed();

    long getSynchedTimeElapsed();

    int getTotalCount();

    int getSynchedCount();
}
