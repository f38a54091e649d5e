/*
 * Owns one library item's shared ChapterSocialReadingData and decides when a chapter's social data
 * must be fetched again. setAndUpdateChapterSocialReadingData first installs either the caller's
 * data or data rebuilt from the local providers. It then checks two freshness windows. Comments
 * older than 30 seconds, tracked per chapter in a timestamp map filled through the update handler,
 * trigger a full request; otherwise a pulse older than 5 minutes triggers a pulse-only request.
 * Requests go out only for Volume content, and their replies come back through
 * ChapterSocialReadingDataUpdateHandler into the same shared object.
 */
package com.mirivio.android.reading.data;

import com.mirivio.android.content.Comment;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.Volume;
import com.mirivio.android.content.bookmark.Bookmark;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.providers.SocialContentProvider;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.readinglife.synching.ChapterSyncObject;
import com.mirivio.android.readinglife.synching.CommentRequestType;
import com.mirivio.android.readinglife.synching.SocialRequestHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ReadingDataManager<T extends Content> {

    private final LibraryItem<T> libraryItem;
    /**
     * Created once in the constructor; later changes go through setChapterData on this instance
     * rather than replacing the reference.
     */
    private final ChapterSocialReadingData socialReadingData;
    /**
     * Maps each chapter path to the wall-clock millis of its last successful comment fetch; this
     * class only ever adds or overwrites entries.
     */
    private final Map<String, Long> chapterCommentsLastUpdatesMap = new HashMap<String, Long>();

    public ReadingDataManager(LibraryItem<T> libraryItem) {
        this.libraryItem = libraryItem;
        this.socialReadingData = new ChapterSocialReadingData(libraryItem.getId());
    }

    public ChapterSocialReadingData getSocialReadingData() {
        return socialReadingData;
    }

    public LibraryItem<T> getLibraryItem() {
        return libraryItem;
    }

    public void commentUpdateSuccessfulForChapter(String chapterPath) {
        Long currentTime = System.currentTimeMillis();
        chapterCommentsLastUpdatesMap.put(chapterPath, currentTime);
    }

    public void setAndUpdateChapterSocialReadingData(String chapterPath, ChapterSocialReadingData chapterSocialReadingData, CommentPageMap commentPageMap) {

        // The caller's data is reused only when it belongs to the requested chapter; null, or data
        // for another chapter, causes a rebuild from local storage. For example, passing data for
        // "ch2" while opening "ch3" rebuilds for "ch3".
        ChapterSocialReadingData data = (null == chapterSocialReadingData || !chapterPath.equals(chapterSocialReadingData.getChapterPath()))
                ? populateChapterSocialReadingData(chapterPath) : chapterSocialReadingData;

        socialReadingData.setChapterData(data);

        ArrayList<ChapterSyncObject> chapterList = new ArrayList<ChapterSyncObject>();
        chapterList.add(new ChapterSyncObject(libraryItem.getId(), chapterPath));

        Bookmark bookmark = libraryItem.getBookmark();
        int bookmarkPosition;
        // A bookmark without a chapter number falls back to position 0.
        if (bookmark.getChapterNumber() == null) {
            bookmarkPosition = 0;
        } else {
            bookmarkPosition = bookmark.getChapterNumber();
        }

        // The checks are exclusive, so at most one request is sent per call, and none when both
        // comments and pulse are fresh.
        if (isChapterCommentsStale(chapterPath)) {

            requestChapterSocialReadingData(chapterPath, commentPageMap, chapterList, bookmarkPosition, CommentRequestType.COMMENTS_FOR_PAGE_OVERLAY);

        } else if (isChapterPulseStale()) {

            // In order to get the newest pulse, ask for only the pulse and not the comment with it.
            requestChapterSocialReadingData(chapterPath, commentPageMap, chapterList, bookmarkPosition, CommentRequestType.NO_COMMENTS);
        }
    }

    /**
     * Builds a separate object from the locally stored top-level comments, after cleanUpComments
     * runs on that map, plus the stored pulse data; the local variable shadows the field, so the
     * shared data is not touched here.
     */
    public ChapterSocialReadingData populateChapterSocialReadingData(String chapterPath) {
        ChapterSocialReadingData socialReadingData = new ChapterSocialReadingData(libraryItem.getId());

        HashMap<String, Comment> comments = SocialContentProvider.getInstance().getTopLevelChapterComments(libraryItem.getId(), chapterPath);
        SocialContentProvider.getInstance().cleanUpComments(comments, libraryItem.getId(), chapterPath);
        ChapterPulseData chapterPulseData = SaxLiveContentProvider.getInstance().getChapterPulseData(libraryItem.getId(), chapterPath);
        socialReadingData.setChapterData(chapterPath, chapterPulseData, comments);

        return socialReadingData;
    }

    private boolean isChapterCommentsStale(String chapterPath) {
        final long chapterCommentsStalePeriod = TimeUnit.SECONDS.toMillis(30);

        boolean stale;

        // Before the shared data is initialized, comments always count as stale. Example: if the
        // last update was at 100000 ms and now is 131000, then 31000 > 30000 and the comments are
        // stale; at 130000 the difference of 30000 is not greater, so they are fresh.
        if (socialReadingData.isInitialized()) {
            long currentTime = System.currentTimeMillis();
            stale = !(chapterCommentsLastUpdatesMap.containsKey(chapterPath))
                    || (currentTime - chapterCommentsLastUpdatesMap.get(chapterPath) > chapterCommentsStalePeriod);
        } else {
            stale = true;
        }

        return stale;
    }

    private boolean isChapterPulseStale() {
        // Stays true when the data is uninitialized or has no pulse. Five minutes is 300000 ms, so
        // a pulse updated 200000 ms ago counts as fresh.
        boolean stale = true;
        final long chapterPulseStalePeriod = TimeUnit.MINUTES.toMillis(5);
        if (socialReadingData.isInitialized()) {
            ChapterPulseData pulseData = socialReadingData.getChapterPulseData();
            if (pulseData != null) {
                long currentTime = System.currentTimeMillis();
                stale = (currentTime - pulseData.getLastUpdateTime() > chapterPulseStalePeriod);
            }
        }

        return stale;
    }

    private void requestChapterSocialReadingData(String chapterPath, CommentPageMap commentPageMap, ArrayList<ChapterSyncObject> chapterList, int bookmarkPosition, CommentRequestType commentRequestType) {
        // For non-Volume content nothing happens: no request, no handler and no timestamp update.
        if (libraryItem.getContent().getType() == ContentType.Volume) {
            Volume volume = (Volume) libraryItem.getContent();

            // The handler uses this flag to decide whether to record a comment refresh time on
            // success.
            boolean wantComments = (commentRequestType != CommentRequestType.NO_COMMENTS);
            ChapterSocialReadingDataUpdateHandler updateHandler = new ChapterSocialReadingDataUpdateHandler(this, commentPageMap, chapterPath, wantComments);
            // The chapter reading order from the EPUB is sent along with the bookmark position.
            Map<String, Integer> toc = volume.getEPubInfo().getEPubItems().getChaptersInReadingOrderAsMap();
            SocialRequestHelper.getInstance().getChapterSocialReadingData(chapterList, updateHandler, true, toc, bookmarkPosition, commentRequestType, false);
        }
    }
}
