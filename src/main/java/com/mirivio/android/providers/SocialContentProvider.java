/*
 * Acts as a single shared gateway to SocialContentDbProvider for social-reading comments, user
 * profiles, who's-reading lists and per-volume social statistics. Most methods pass their
 * arguments straight to the database object built once in the private constructor, and getInstance
 * creates that one instance lazily. The methods with their own logic adjust data around the
 * database call. They mark changed private likes as unsent before a batch write, and move the
 * signed-in user to the front of a reader list. They also prune unusable comments from in-memory
 * collections, pick out other users' replies to the current user's top-level comments, build new
 * comments from a book position or a parent, and reconcile local replies with a server fetch.
 */
package com.mirivio.android.providers;

import android.content.Intent;
import android.text.TextUtils;

import com.mirivio.android.Application;
import com.mirivio.android.content.Comment;
import com.mirivio.android.content.User;
import com.mirivio.android.content.UserProfile;
import com.mirivio.android.content.Volume;
import com.mirivio.android.content.VolumeSocialData;
import com.mirivio.android.readinglife.synching.ChapterSyncObject;
import com.mirivio.android.readinglife.synching.ISuccessHandler;
import com.mirivio.android.readinglife.synching.SocialReadingResponseHandler;
import com.mirivio.android.readinglife.synching.SocialRequestHelper;
import com.mirivio.android.social.CommentHelper;
import com.mirivio.android.util.EPubUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SocialContentProvider {
    private static SocialContentProvider instance;

    private SocialContentDbProvider database;

    /**
     * Synchronized so that two threads calling at the same time cannot each build a provider. The
     * instance is created on the first call and is never replaced afterwards.
     */
    public static synchronized SocialContentProvider getInstance()
    {
        if (instance == null)
        {
            instance = new SocialContentProvider();
        }
        return instance;
    }

    private SocialContentProvider()
    {
        // The wrapper gets the application context rather than a caller's context, so the
        // long-lived singleton keeps no reference to a short-lived one.
        database = new SocialContentDbProvider(Application.getContext());
    }

    public void updateComment(Comment comment) {
        database.updateComment(comment);
    }

    /**
     * Child comments are updated only for a top-level comment that has already been sent to the
     * server. Replies and unsent comments are skipped without any signal to the caller.
     */
    public void updateChildReplies(Comment comment) {
        if (!comment.isReply() && comment.isSentToServer()) {
            database.updateChildComments(comment);
        }
    }

    /**
     * Each pending comment is checked for a private-like change first, so the flags that
     * database.updateComments writes already reflect that change. The map's comments are mutated
     * in place.
     */
    public void updateComments(HashMap<String, Comment> pendingCommentsToCommit) {
        for (Comment commentToCommit : pendingCommentsToCommit.values()) {
            updatePrivateLikeSentToServer(commentToCommit);
        }
        database.updateComments(pendingCommentsToCommit);
    }

    /**
     * When the local private-like status differs from the status last recorded for the cloud, the
     * like is marked unsent and the cloud status is set to the local one. For example, local 1 and
     * cloud 0 give sent=false and cloud 1. A second call then finds the two equal and leaves the
     * sent flag as it is.
     */
    private void updatePrivateLikeSentToServer(Comment comment) {
        int currentPrivateLike = comment.getPrivateLikeStatus();
        if (currentPrivateLike != comment.getCloudPrivateLikeStatus()) {
            comment.setPrivateLikeSentToServer(false);
            comment.setCloudPrivateLikeStatus(currentPrivateLike);
        }
    }

    public LinkedHashMap<String, Comment> getTopLevelChapterComments(String volumeID, String chapterPath) {
        // Runs the same database query as getRepliesToComment, but with an empty parent id and
        // without the paging arguments.
        return database.getChapterComments(volumeID, chapterPath, "", false);
    }

    public LinkedHashMap<String, Comment> getRepliesToComment(String volumeID, String chapterPath, String parentLocalId, long lastRequestTime, int pageSize) {
        return database.getChapterComments(volumeID, chapterPath, parentLocalId, false, lastRequestTime, -1, -1, pageSize, true);
    }

    public LinkedHashMap<String, Comment> getCommentsToSync() {
        return database.getCommentsToSync();
    }

    public LinkedHashMap<String, Comment> getCommentLikesToSync() {
        return database.getCommentLikesToSync();
    }

    public void updateUserProfiles(Collection<UserProfile> profiles) {
        database.updateUserProfiles(profiles);
    }

    public HashMap<String, Comment> getCommentsWithCloudId(List<ChapterSyncObject> chaptersToCheck) {
        return database.getCommentsWithCloudId(chaptersToCheck);
    }

    public List<Comment> getBookCommentsForPulse(String volumeID, String parentValueId, double startPercentage, double endPercentage, int chapterNo, int limit, int offset, boolean isTopLevelRequest) {
        return database.getBookCommentsForPulse(volumeID, parentValueId, startPercentage, endPercentage, chapterNo, limit, offset, isTopLevelRequest);
    }

    public int getNumBookComments(String volumeID, boolean isTopLevelRequest) {
        return database.getNumBookComments(volumeID, isTopLevelRequest);
    }

    public void deleteComment(Comment comment) {
        database.deleteComment(comment);
    }

    public Collection<Comment> getCommentsToDelete() {
        return database.getCommentsToDelete();
    }

    /**
     * Puts the signed-in user at the front of the database's reader list and changes that list in
     * place, so the list must be mutable. If there is no user, profile or user id, the list is
     * returned unchanged.
     */
    public List<UserProfile> getWhosReading(String contentID) {
        List<UserProfile> whosReading = database.getWhosReading(contentID);
        boolean addCurrentUserFirst = true;
        User signedInUser = UserProvider.getInstance().getUser();
        UserProfile currentUser = signedInUser == null ? null : signedInUser.getUserProfile();
        if (currentUser == null || currentUser.getUserId() == null) {
            return whosReading;
        }

        String currentUserId = currentUser.getUserId();
        // Users are matched by id, and the break means only the first match is handled. A match at
        // index 0 leaves the list as it is. A match at a later index is removed and then re-added
        // at the front. With no match, the user is inserted, which grows the list by one. For
        // example, [A, Me, B] becomes [Me, A, B].
        for (int i = 0; i < whosReading.size(); i++) {
            UserProfile otherUser = whosReading.get(i);
            if (currentUserId.equals(otherUser.getUserId())) {
                if (i == 0) {
                    addCurrentUserFirst = false;
                } else {
                    whosReading.remove(i);
                }

                break;
            }
        }

        if (addCurrentUserFirst) {
            whosReading.add(0, currentUser);
        }
        return whosReading;
    }

    public void updateWhosReading(Map<String, List<UserProfile>> whosReading) {
        database.updateWhosReading(whosReading);
    }

    public void cleanUserProfiles() {
        database.cleanUserProfiles();
    }

    public VolumeSocialData getVolumeSocialData(String contentID) {
        return database.getVolumeSocialData(contentID);
    }

    public void updateVolumeSocialData(Collection<VolumeSocialData> pulseStatDataList) {
        database.updateVolumeSocialData(pulseStatDataList);
    }

    /**
     * Removes from the map each comment whose local id the database reports as unusable for this
     * volume and chapter, and returns how many entries were removed. The database is queried only
     * if at least one comment in the map is flagged as deleted. The map's keys must be local ids,
     * or remove finds nothing.
     */
    public int cleanUpComments(Map<?, Comment> commentsMap, String volumeID, String chapter) {
        int removeCount = 0;
        if (!commentsMap.isEmpty()) {
            boolean foundDeleted = false;
            for (Map.Entry<?, Comment> entry : commentsMap.entrySet()) {
                Comment commentToCheck = entry.getValue();
                if (commentToCheck.isDeleted()) {
                    foundDeleted = true;
                    break;
                }
            }

            if (foundDeleted) {
                List<String> deletedCommentLocalIds = database.findUnusableComments(volumeID, chapter);
                if (!deletedCommentLocalIds.isEmpty()) {
                    for (String deletedCommentLocalId : deletedCommentLocalIds) {
                        Comment removedComment = commentsMap.remove(deletedCommentLocalId);
                        if (removedComment != null) {
                            removeCount++;
                        }
                    }
                }
            }
        }

        return removeCount;
    }

    /**
     * List version of the same cleanup. Collections.binarySearch only gives correct answers if
     * findUnusableComments returns its ids in natural String order.
     */
    public int cleanUpComments(List<Comment> commentsList, String volumeID, String chapter) {
        int removeCount = 0;
        int commentsListSize = commentsList.size();
        if (commentsListSize == 0) {
            return removeCount;
        }
        boolean foundDeleted = false;
        for (int i = 0; i < commentsListSize; i++) {
            Comment comment = commentsList.get(i);
            if (comment.isDeleted()) {
                foundDeleted = true;
                break;
            }
        }

        if (foundDeleted) {
            List<String> deletedCommentLocalIds = database.findUnusableComments(volumeID, chapter);
            if (!deletedCommentLocalIds.isEmpty()) {
                // The loop walks backwards so that remove(i) only shifts entries that have already
                // been checked. For example, [a, b, c] with unusable ids [b, c] removes c at i=2
                // and b at i=1, returning 2.
                for (int i = commentsListSize - 1; i >= 0; i--) {
                    Comment comment = commentsList.get(i);
                    String commentId = comment.getLocalId();
                    int searchResult = Collections.binarySearch(deletedCommentLocalIds, commentId);
                    if (searchResult >= 0) {
                        commentsList.remove(i);
                        removeCount++;
                    }
                }
            }
        }

        return removeCount;
    }

    /**
     * Maps other users' replies to the current user's top-level comments onto whether the reply or
     * its parent is deleted. The parent must itself be in the given comments, since the lookup is
     * built only from them. With no signed-in user or an empty user id, the result is an empty
     * map.
     */
    public HashMap<Comment, Boolean> getRepliesToCurrentUserCommentsForTiles(List<ChapterSyncObject> chaptersToCheck, Collection<Comment> comments) {
        Collection<Comment> currentComments = database.getCommentsForChapterList(chaptersToCheck);
        HashMap<String, Comment> currentUserComments = new HashMap<String, Comment>();
        HashMap<Comment, Boolean> newReplies = new HashMap<Comment,Boolean>();
        User currentUser = UserProvider.getInstance().getUser();
        String currentUserID = null;
        if(currentUser != null && !TextUtils.isEmpty(currentUser.getUserID())) {
            currentUserID = currentUser.getUserID();
            // First pass: indexes the current user's comments that have no parent cloud id, keyed
            // by their cloud id.
            for(Comment comment : comments) {
                UserProfile userProfile = comment.getUserProfile();
                if(TextUtils.isEmpty(comment.getParentCloudId())&&
                   userProfile != null &&
                   currentUserID.equals(userProfile.getUserId()))
                {
                    currentUserComments.put(comment.getCloudId(),comment);
                }
            }
            // Second pass: keeps comments whose parent cloud id is in that index and whose author
            // is another user. The contains check against the chapters' stored comments depends on
            // Comment.equals.
            for(Comment comment : comments) {
                UserProfile userProfile = comment.getUserProfile();
                String parentCloudID = comment.getParentCloudId();
                if(!TextUtils.isEmpty(parentCloudID)&&
                   currentUserComments.containsKey(parentCloudID) &&
                   userProfile != null &&
                   !currentUserID.equals(userProfile.getUserId()))
                {
                    Comment parentComment = currentUserComments.get(parentCloudID);
                    boolean isUserDeleted = comment.isDeleted() || parentComment.isDeleted();
                    //skip replies already stored locally unless they were deleted
                    if(isUserDeleted || !currentComments.contains(comment))
                    {
                        newReplies.put(comment,isUserDeleted);
                    }
                }
            }
        }
        return newReplies;
    }

    public Comment getCommentByCloudId(String cloudId) {
        return database.getCommentByCloudId(cloudId);
    }

    public Comment getCommentByLocalId(String localId) {
        return database.getCommentByLocalId(localId);
    }

    public Collection<Comment> getRepliesToCommentByCloudId(String parentCommentID) {
        return database.getRepliesToCommentByCloudId(parentCommentID);
    }

    public Collection<Comment> getRepliesToCommentByLocalId(String parentCommentID) {
        return database.getRepliesToCommentByLocalId(parentCommentID);
    }

    /**
     * Returns null when both the parent and the volume are null, or when no signed-in user profile
     * exists. If both are given, the parent wins. The selected text and currentChapter are used in
     * both branches.
     */
    public Comment createComment(String selectedText,
                              Comment parentComment,
                              Volume contentToComment,
                              int currentChapter,
                              double percentStartOfPage,
                              double percentEndOfPage) {
        Comment comment = null;
        if(parentComment != null || contentToComment != null) {
            User currentUser = UserProvider.getInstance().getUser();
            if(currentUser != null && currentUser.getUserProfile() != null) {
                if(parentComment == null) {
                    // A top-level comment takes its chapter path from the volume's reading-order
                    // item at currentChapter. Its parent and thread ids are empty strings.
                    String fullPath = contentToComment.getEPubInfo().getEPubItems().getChaptersInReadingOrder().getEPubItem(currentChapter).getFullPath();
                    String chapterPath = EPubUtil.getInstance().getChapterContentPathFromFullPath(fullPath,contentToComment.getId());
                    comment = new Comment(selectedText,
                                          contentToComment.getId(),
                                          "",
                                          "",
                                          "",
                                          chapterPath,
                                          percentStartOfPage,
                                          percentEndOfPage,
                                          currentUser.getUserProfile(),
                                          currentChapter);
                } else {
                    // A reply copies the parent's volume, local id, cloud id, thread id, chapter
                    // path and percentages. The page percentages passed in are therefore ignored
                    // for replies.
                    comment = new Comment(selectedText,
                                          parentComment.getVolumeID(),
                                          parentComment.getLocalId(),
                                          parentComment.getCloudId(),
                                          parentComment.getThreadID(),
                                          parentComment.getChapterPath(),
                                          parentComment.getStartPercentage(),
                                          parentComment.getEndPercentage(),
                                          currentUser.getUserProfile(),
                                          currentChapter);
                }
            }
        }
        return comment;
    }

    /**
     * Asks the server for the threads started by the current user's comments in the given volumes.
     * On success, it deletes the local replies that the response no longer contains and broadcasts
     * the deleted ones. Nothing is requested if no such comments exist locally, and a failed
     * request changes nothing.
     */
    public void fetchAllRepliesToCommentsForCurrentUser(final Collection<String> localVolumeIds) {
        final HashMap<String, Comment> comments = database.getThreadStartingCommentsForCurrentUser(localVolumeIds);
        if (!comments.isEmpty()) {
            ISuccessHandler<SocialReadingResponseHandler> successHandler = new ISuccessHandler<SocialReadingResponseHandler>() {
                @Override
                public void handleSuccess(SocialReadingResponseHandler response) {
                    // The map's keys are used as cloud ids to look up the local replies to all of
                    // these threads at once.
                    Collection<Comment> localRepliesToThreadStartingComments = database.getRepliesToCommentByCloudIds(comments.keySet());
                    ArrayList<Comment> localRepliesToDelete = new ArrayList<Comment>(localRepliesToThreadStartingComments);
                    Collection<Comment> handlerComments = response.getComments().values();
                    // After removeAll, only the local replies missing from the response remain,
                    // matched by Comment.equals. For example, local replies {r1, r2, r3} and a
                    // response of {r1, r3} leave r2 to delete.
                    localRepliesToDelete.removeAll(handlerComments);
                    if (!localRepliesToDelete.isEmpty()) {
                        for (Comment comment : localRepliesToDelete) {
                            database.deleteComment(comment);
                        }

                        Intent repliesDeletedIntent = new Intent(CommentHelper.REPLIES_DELETED_ACTION);
                        // An ArrayList matches the Serializable overload of putExtra, so the
                        // deleted comments are serialized into the broadcast intent.
                        repliesDeletedIntent.putExtra("REPLIES_INTENT_PARAM", localRepliesToDelete);
                        Application.getContext().sendBroadcast(repliesDeletedIntent);
                    }
                }

                @Override
                public void handleFailure() {
                    //no-op
                }
            };

            // The map's values, the thread-starting comments themselves, are passed as the threads
            // to fetch.
            SocialRequestHelper.getInstance().getThreadComments(successHandler, false, -1, -1, -1, true, comments.values());
        }
    }
}
