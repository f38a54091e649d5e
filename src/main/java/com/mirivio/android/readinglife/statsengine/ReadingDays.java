/*
 * Holds one content item's id and type plus the read dates gathered for it. Dates are kept in the
 * order addDate was called, with duplicates kept. The event submission body writes each collected
 * date inside the item's entry.
 */
package com.mirivio.android.readinglife.statsengine;

import com.mirivio.android.content.ContentType;

import java.util.ArrayList;
import java.util.List;

/**
 * The dates on which one content item was read.
 */
public class ReadingDays {
    private final String contentId;
    private final ContentType contentType;
    private final List<Long> dates = new ArrayList<Long>();

    public ReadingDays(String contentId, ContentType contentType) {
        this.contentId = contentId;
        this.contentType = contentType;
    }

    public String getContentId() {
        return contentId;
    }

    public ContentType getContentType() {
        return contentType;
    }

    /**
     * Returns the live list itself, so a caller holding it sees dates added later through addDate.
     */
    public List<Long> getDates() {
        return dates;
    }

    public void addDate(long date) {
        dates.add(date);
    }

    @Override
    public String toString() {
        return contentId + ": " + dates;
    }
}
