package com.mirivio.android.reading.data;

import com.mirivio.android.content.Comment;

import java.util.HashMap;

/**
 * The social reading data of the chapter shown: its pulse and its top-level comments by local
 * id.
 */
public class ChapterSocialReadingData {
    private String chapterPath;
    private ChapterPulseData chapterPulseData;
    private final HashMap<String, Comment> topLevelComments = new HashMap<>();
    private boolean initialized;

    /** @param volumeId the book the data is for */
    public ChapterSocialReadingData(String volumeId) {
    }

    public synchronized void setChapterData(String chapterPath, ChapterPulseData pulseData, HashMap<String, Comment> comments) {
        this.chapterPath = chapterPath;
        this.chapterPulseData = pulseData;
        topLevelComments.clear();
        if (comments != null) {
            topLevelComments.putAll(comments);
        }
        initialized = true;
    }

    public void setChapterData(ChapterSocialReadingData data) {
        setChapterData(data.getChapterPath(), data.getChapterPulseData(), data.getTopLevelComments());
    }

    /** Merges newer data: a pulse replaces the old one, comments are added or replaced. */
    public synchronized void updateData(ChapterPulseData pulseData, HashMap<String, Comment> comments) {
        if (pulseData != null) {
            chapterPulseData = pulseData;
        }
        if (comments != null) {
            topLevelComments.putAll(comments);
        }
    }

    public synchronized void addTopLevelComment(Comment comment) {
        topLevelComments.put(comment.getLocalId(), comment);
    }

    public synchronized String getChapterPath() {
        return chapterPath;
    }

    public synchronized ChapterPulseData getChapterPulseData() {
        return chapterPulseData;
    }

    public synchronized HashMap<String, Comment> getTopLevelComments() {
        return new HashMap<>(topLevelComments);
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }
}
