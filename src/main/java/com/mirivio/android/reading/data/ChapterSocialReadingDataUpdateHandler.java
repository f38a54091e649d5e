/*
 * Handles a successful social-reading sync for one chapter. It optionally records the comment
 * refresh time in the ReadingDataManager, then picks the pulse data and the top-level comments
 * that match the path held by the manager's shared ChapterSocialReadingData. It registers those
 * comments with the CommentPageMap, merges both into that shared data, and broadcasts an
 * in-package intent so listeners can refresh. The constructor's chapterPath is used only for the
 * timestamp, while the filtering uses the path stored in the shared data object.
 */
package com.mirivio.android.reading.data;

import android.content.Intent;
import android.content.IntentFilter;

import com.mirivio.android.Application;
import com.mirivio.android.content.Comment;
import com.mirivio.android.readinglife.synching.ISuccessHandler;
import com.mirivio.android.readinglife.synching.SocialReadingResponseHandler;

import java.util.Collection;
import java.util.HashMap;

public class ChapterSocialReadingDataUpdateHandler implements ISuccessHandler<SocialReadingResponseHandler> {

    /**
     * Built from the application's package name, so the action is distinct per installed package;
     * receivers match it through SOCIAL_DATA_UPDATED_FILTER.
     */
    public static final String SOCIAL_DATA_UPDATED_ACTION = Application.getContext().getPackageName() + ".reading.data.ChapterSocialReadingData.socialDataUpdated";
    public static IntentFilter SOCIAL_DATA_UPDATED_FILTER =
            new IntentFilter(SOCIAL_DATA_UPDATED_ACTION);

    private ReadingDataManager dataManager;
    private CommentPageMap commentPageMap;
    private String chapterPath;
    /**
     * True only when the request asked for comments, so a pulse-only reply leaves the comment
     * staleness timestamp untouched.
     */
    private boolean updateComments;

    public ChapterSocialReadingDataUpdateHandler(ReadingDataManager dataManager, CommentPageMap commentPageMap, String chapterPath, boolean updateComments) {
        this.dataManager = dataManager;
        this.commentPageMap = commentPageMap;
        this.chapterPath = chapterPath;
        this.updateComments = updateComments;
    }

    @Override
    public void handleSuccess(SocialReadingResponseHandler handler) {

        // Recording the time here is what lets ReadingDataManager treat this chapter's comments as
        // fresh for the next 30 seconds.
        if (updateComments) {
            dataManager.commentUpdateSuccessfulForChapter(chapterPath);
        }

        ChapterSocialReadingData chapterData = dataManager.getSocialReadingData();

        // Null when the result has no entry for that chapter; it is passed on to updateData
        // unchanged.
        ChapterPulseData data = getPulseDataForChapter(handler.getResult(), chapterData.getChapterPath());

        // Only comments on the chapter currently being updated are merged into the data, not those of other chapters.
        HashMap<String, Comment> newTopLevelComments = getTopLevelCommentsForChapter(handler.getComments(), chapterData.getChapterPath());

        commentPageMap.addComments(newTopLevelComments.values());

        chapterData.updateData(data, newTopLevelComments);

        Intent intent = new Intent(SOCIAL_DATA_UPDATED_ACTION);
        // Setting the package limits delivery to receivers inside this application.
        intent.setPackage(Application.getContext().getPackageName());
        Application.getContext().sendBroadcast(intent);
    }

    @Override
    public void handleFailure() {
        // There's no failure to handle
    }

    /**
     * Linear scan that returns the first entry whose path equals dataChapterPath, or null when no
     * entry matches or the collection is empty.
     */
    private ChapterPulseData getPulseDataForChapter(Collection<ChapterPulseData> chapterPulseData, String dataChapterPath) {
        ChapterPulseData data = null;
        for (ChapterPulseData pulseData : chapterPulseData) {
            if (pulseData.getChapterPath().equals(dataChapterPath)) {
                data = pulseData;
                break;
            }
        }

        return data;
    }

    /**
     * Returns a new map keyed by local id that holds only non-reply comments on the given chapter;
     * if two comments share a local id, the later one in iteration order wins.
     */
    private HashMap<String, Comment> getTopLevelCommentsForChapter(HashMap<String, Comment> newComments, String commentChapterPath) {
        HashMap<String, Comment> newTopLevelComments = new HashMap<String, Comment>();
        for (Comment comment : newComments.values()) {
            if (!comment.isReply() && comment.getChapterPath().equals(commentChapterPath)) {
                String key = comment.getLocalId();
                newTopLevelComments.put(key, comment);
            }
        }

        return newTopLevelComments;
    }
}
