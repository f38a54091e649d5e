/*
 * Sends the whole chapter list as one batch. The first getNextBatch call marks it sent and returns
 * this same object, so hasNextBatch is false from then on.
 */
package com.mirivio.android.readinglife.synching;

import java.util.List;

/**
 * The chapters of a social reading request, sent together as one batch.
 */
class ChapterListBatchData implements BatchData<ChapterListBatchData> {
    private final List<ChapterSyncObject> chapterList;
    private boolean sent;

    ChapterListBatchData(List<ChapterSyncObject> chapterList) {
        this.chapterList = chapterList;
    }

    List<ChapterSyncObject> getChapterList() {
        return chapterList;
    }

    @Override
    public ChapterListBatchData getNextBatch() {
        sent = true;
        return this;
    }

    @Override
    public boolean hasNextBatch() {
        return !sent;
    }
}
