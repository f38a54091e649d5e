package com.mirivio.android.readinglife.synching;

/**
 * One chapter of one volume whose social data is synced.
 */
public class ChapterSyncObject {
    private final String volumeId;
    private final String chapterPath;

    public ChapterSyncObject(String volumeId, String chapterPath) {
        this.volumeId = volumeId;
        this.chapterPath = chapterPath;
    }

    public String getVolumeId() {
        return volumeId;
    }

    public String getChapterPath() {
        return chapterPath;
    }
}
