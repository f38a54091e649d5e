/*
 * Requests social reading data for a set of chapters and writes it into the local providers: pulse
 * data, comments, user profiles, who's reading and per-volume social data. Callers configure the
 * request through setters, which fill the instance fields and a SparseReadCommentRequestParams
 * holder; setChapterList must be called before getRequestData. doRequest hands the locally stored
 * comments for those chapters to the response handler before sending. onRequestSuccess stores each
 * part of the parsed response, notifies the optional success handler and broadcasts an update
 * intent limited to the app's own package. Failures are reported to the same handler.
 */
package com.mirivio.android.readinglife.synching;

import android.content.Intent;

import com.mirivio.android.Application;
import com.mirivio.android.content.Comment;
import com.mirivio.android.content.User;
import com.mirivio.android.content.UserProfile;
import com.mirivio.android.providers.SocialContentProvider;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.responsehandlers.IResponseHandler;
import com.mirivio.android.reading.data.ChapterPulseData;
import com.mirivio.android.reading.data.ChapterSocialReadingDataUpdateHandler;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class SocialReadingRequest extends SocialRequest<Collection<ChapterPulseData>, ChapterListBatchData> {

    /**
     * Holds most of the request options; its defaults go to the body builder unless a setter
     * overrides them.
     */
    private SparseReadCommentRequestParams commentParams = new SparseReadCommentRequestParams();
    /**
     * Read by getRequestData, getRequestBody, doRequest and onRequestSuccess. Replacing it during
     * a request would make those steps work on different chapters.
     */
    private List<ChapterSyncObject> chapterList;
    private boolean isAllChapters;

    /**
     * Copied into each new response handler by getResponseHandler, so it must be set before that
     * handler is created.
     */
    private double commentSortStat;

    private ISuccessHandler<SocialReadingResponseHandler> successHandler;
    /**
     * Passed to the SocialReadingResponseHandler constructor; it is null unless setChapterNumMap
     * was called.
     */
    private Map<String, Integer> chapterNumMap;

    SocialReadingRequest(SocialRequestBuilder builder, SocialRequestBuilder.HMACGenerator hmacGenerator,
                         SocialRequestHelper socialRequestHelper, ExecutorService threadExecutor) {
        super(builder, hmacGenerator, socialRequestHelper, threadExecutor);
    }

    @Override
    String getRequestBody(User user, ChapterListBatchData requestData) throws IOException {
        // commentRequestType is passed both inside commentParams and as its own argument; it is
        // null unless setCommentRequestType was called.
        return builder.buildSocialReadingRequestBody(user, chapterList, isAllChapters, commentParams, commentParams.commentRequestType);
    }

    @Override
    void doRequest(User user, IResponseHandler<Collection<ChapterPulseData>> responseHandler, ChapterListBatchData requestData) {
        // Local comments for the same chapters, keyed by cloud ID, are attached to the handler
        // before the request is sent. The cast holds because getResponseHandler creates a
        // SocialReadingResponseHandler.
        HashMap<String, Comment> localComments = SocialContentProvider.getInstance().getCommentsWithCloudId(chapterList);
        ((SocialReadingResponseHandler) responseHandler).setLocalComments(localComments);
        super.doRequest(user, responseHandler, requestData);
    }

    public void setChapterLastDateModifiedMap(Map<Integer, Long> chapterLastDateModifiedMap) {
        commentParams.chapterLastDateModifiedMap = chapterLastDateModifiedMap;
    }


    protected void setChapterList(List<ChapterSyncObject> chapterList) {
        this.chapterList = chapterList;
    }

    protected void setIsAllChapters(boolean isAllChapters) {
        this.isAllChapters = isAllChapters;
    }

    protected void setSuccessHandler(ISuccessHandler<SocialReadingResponseHandler> successHandler) {
        this.successHandler = successHandler;
    }

    protected void setMaxThreads(int maxThreads) {
        commentParams.maxThreads = maxThreads;
    }

    protected void setMaxRepliesPerThread(int maxRepliesPerThread) {
        commentParams.maxRepliesPerThread = maxRepliesPerThread;
    }

    protected void setBeforePercentage(double beforePercentage) {
        commentParams.beforePercentage = beforePercentage;
    }

    protected void setAfterPercentage(double afterPercentage) {
        commentParams.afterPercentage = afterPercentage;
    }

    protected void setRequestPulse(boolean requestPulse) {
        commentParams.requestPulse = requestPulse;
    }

    protected void setRequestBookStats(boolean requestBookStats) {
        commentParams.requestBookStats = requestBookStats;
    }

    protected void setRequestWhosReading(boolean requestWhosReading) {
        commentParams.requestWhosReading = requestWhosReading;
    }

    protected void setRequestPopularity(boolean requestPopularity) {
        commentParams.requestPopularity = requestPopularity;
    }

    public void setBookmarkChapterNumber(int bookmarkChapterNumber) {
        commentParams.bookmarkChapterNumber = bookmarkChapterNumber;
    }

    public void setPulseChapterIndex(int pulseChapterIndex) {
        commentParams.pulseChapterIndex = pulseChapterIndex;
    }

    public void setCommentRequestType(CommentRequestType commentRequestType) {
        commentParams.commentRequestType = commentRequestType;
    }

    @Override
    ChapterListBatchData getRequestData(User user) {
        // Fails at once instead of letting a null chapter list reach the batch data and the body
        // builder.
        if (chapterList == null) {
            throw new IllegalStateException("call setChapterList() before requesting data");
        }
        return new ChapterListBatchData(chapterList);
    }

    @Override
    IResponseHandler<Collection<ChapterPulseData>> getResponseHandler() {
        SocialReadingResponseHandler handler = new SocialReadingResponseHandler(chapterNumMap);
        handler.setCommentSortStat(commentSortStat);
        // Spoiler mode is on exactly when beforePercentage is still its default of -1; for
        // example, setBeforePercentage(0.5) turns it off.
        handler.setSpoilerMode(commentParams.beforePercentage == -1);
        return handler;
    }


    public void setChapterNumMap(Map<String, Integer> chapterNumMap) {
        this.chapterNumMap = chapterNumMap;
    }

    @Override
    String getRequestURL() {
        return String.format(Locale.US, "%s/SocialReadingService/V2.0/get", socialRequestHelper.getSocialURLBase());
    }

    @Override
    void onRequestSuccess(User user, IResponseHandler<Collection<ChapterPulseData>> responseHandler, ChapterListBatchData extraData) {
        super.onRequestSuccess(user, responseHandler, extraData);
        SocialReadingResponseHandler readingResponseHandler = (SocialReadingResponseHandler) responseHandler;
        SaxLiveContentProvider.getInstance().updatePulseData(responseHandler.getResult());

        SocialContentProvider socialInstance = SocialContentProvider.getInstance();
        HashMap<String, Comment> comments = readingResponseHandler.getComments();

        // Replies are looked up before updateComments runs, so the lookup sees the stored comments
        // as they were before this response was applied.
        HashMap<Comment, Boolean> replies = socialInstance.getRepliesToCurrentUserCommentsForTiles(chapterList, comments.values());

        socialInstance.updateComments(comments);
        Map<String, UserProfile> profiles = readingResponseHandler.getUserProfiles();
        Map<String, List<UserProfile>> whosReadingMap = readingResponseHandler.getWhosReading();
        // Profiles from the who's-reading lists are added only when their user ID is not already
        // in the map, so the response's own user profiles take precedence. This mutates the map
        // returned by the handler.
        for (List<UserProfile> profilesForVolume : whosReadingMap.values()) {
            for (UserProfile profile : profilesForVolume) {
                if (!profiles.containsKey(profile.getUserId())) {
                    profiles.put(profile.getUserId(), profile);
                }
            }
        }

        socialInstance.updateUserProfiles(profiles.values());
        socialInstance.updateWhosReading(whosReadingMap);
        socialInstance.updateVolumeSocialData(readingResponseHandler.getVolumeSocialDataList().values());
        // cleanUserProfiles runs only after the profile, who's-reading and volume updates are
        // done.
        socialInstance.cleanUserProfiles();

        // The success handler runs after every local store is updated and before the broadcast is
        // sent.
        if (successHandler != null) {
            successHandler.handleSuccess(readingResponseHandler);
        }

        Intent intent = new Intent(ChapterSocialReadingDataUpdateHandler.SOCIAL_DATA_UPDATED_ACTION);
        // Setting the package limits delivery to receivers inside this app.
        intent.setPackage(Application.getContext().getPackageName());
        // The replies map can be put in the intent as a Serializable extra because HashMap
        // implements Serializable.
        intent.putExtra("REPLIES_TO_CURRENT_USER_INTENT_PARAM", replies);
        Application.getContext().sendBroadcast(intent);
    }

    @Override
    void onRequestFailure(User user) {
        // The optional handler is told of the failure only after the base class has handled it.
        super.onRequestFailure(user);
        if (successHandler != null) {
            successHandler.handleFailure();
        }
    }

    public void setCommentSortStat(double commentSortStat) {
        this.commentSortStat = commentSortStat;
    }

    /**
     * Option holder filled by the setters and passed to the body builder. Any option not set keeps
     * its default of -1, false or null, except requestComments, which starts as true.
     */
    protected static final class SparseReadCommentRequestParams {
        int maxThreads = -1;
        int maxRepliesPerThread = -1;
        int bookmarkChapterNumber = -1;
        double beforePercentage = -1.0;
        double afterPercentage = -1.0;
        long modifiedBefore = -1;
        long modifiedAfter = -1L;
        boolean requestPulse = false;
        boolean requestPopularity = false;
        boolean requestComments = true;
        int pulseChapterIndex = -1;
        boolean requestBookStats = false;
        boolean requestWhosReading = false;
        Map<Integer, Long> chapterLastDateModifiedMap;
        CommentRequestType commentRequestType;
    }

}
