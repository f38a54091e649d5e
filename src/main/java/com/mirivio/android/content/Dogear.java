/*
 * Records a position inside a piece of content: chapter path, tag id, book and chapter progress,
 * chapter number and date, plus an optional id set after construction. Equality uses that id when
 * it is non-empty and otherwise compares content id, chapter path and tag id, so two entries
 * without ids at the same place are equal. Its parent is the chapter id built from the content id
 * and chapter number.
 */
package com.mirivio.android.content;

import android.text.TextUtils;

import java.io.Serializable;

public class Dogear implements IntervalItemContent, ListItem, Serializable {

    private static final long serialVersionUID = 1136132567408585952L;

    private String contentId;
    private String chapterPath;
    private String tagId;
    private double bookProgress;
    private double chapterProgress;
    private int chapterNumber;

    private long date;
    private String dogearId;

    public Dogear(String contentId, String chapterPath, String tagId, double bookProgress,
            double chapterProgress, int chapterNumber,
            long date) {
        setContentId(contentId);
        setChapterPath(chapterPath);
        setTagId(tagId);
        this.bookProgress = bookProgress;
        this.chapterProgress = chapterProgress;
        this.chapterNumber = chapterNumber;
        this.date = date;
    }

    public String getContentId() {
        return contentId;
    }

    /**
     * The three string setters turn null into "", so later TextUtils.equals comparisons treat a
     * missing value like an empty one.
     */
    private void setContentId(String contentId) {
        this.contentId = contentId == null ? "" : contentId;
    }

    public String getChapterPath() {
        return chapterPath;
    }

    private void setChapterPath(String chapterPath) {
        this.chapterPath = chapterPath == null ? "" : chapterPath;
    }

    public String getTagId() {
        return tagId;
    }

    private void setTagId(String tagId) {
        this.tagId = tagId == null ? "" : tagId;
    }

    public double getBookProgress() {
        return bookProgress;
    }

    public long getDate() {
        return date;
    }

    @Override
    public double getChapterProgress() {
        return chapterProgress;
    }

    @Override
    public int getChapterNumber() {
        return chapterNumber;
    }

    public boolean pointsToSamePlace(Dogear dogear) {
        // Ignores progress, chapter number and date; only the three identifying strings must
        // match.
        return TextUtils.equals(contentId, dogear.contentId) && TextUtils.equals(chapterPath, dogear.chapterPath) && TextUtils.equals(tagId, dogear.tagId);
    }

    public void setDogearId(String dogearId) {
        this.dogearId = dogearId;
    }

    public String getDogearId() {
        return dogearId;
    }

    @Override
    public String getId() {
        return dogearId;
    }

    @Override
    public String getParentId() {
        return Chapter.createChapterId(contentId, chapterNumber);
    }

    @Override
    public boolean equals(Object aThat) {
        if (aThat instanceof Dogear) {
            Dogear that = (Dogear) aThat;
            // If this instance has a non-empty id, ids alone decide, so two entries with id "a"
            // are equal even at different places; otherwise location decides.
            return !TextUtils.isEmpty(this.dogearId) ? TextUtils.equals(this.dogearId, that.dogearId) : pointsToSamePlace(that);
        }
        return false;
    }
}
