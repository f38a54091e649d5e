package com.mirivio.android.reading.data;

/**
 * The reading pulse of a chapter: how much readers are talking about it, as the level text the
 * social server sends, with the time it was fetched.
 */
public class ChapterPulseData {
    private final String volumeID;
    private final String chapterPath;
    private String pulseLevelString;
    private final long lastUpdateTime;

    public ChapterPulseData(String volumeID, String chapterPath, long lastUpdateTime) {
        this(volumeID, chapterPath, null, lastUpdateTime);
    }

    public ChapterPulseData(String volumeID, String chapterPath, String pulseLevelString, long lastUpdateTime) {
        this.volumeID = volumeID;
        this.chapterPath = chapterPath;
        this.pulseLevelString = pulseLevelString;
        this.lastUpdateTime = lastUpdateTime;
    }

    public String getVolumeID() {
        return volumeID;
    }

    public String getChapterPath() {
        return chapterPath;
    }

    public String getPulseLevelString() {
        return pulseLevelString;
    }

    public void setPulse(String pulseLevelString) {
        this.pulseLevelString = pulseLevelString;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }
}
