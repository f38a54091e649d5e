/*
 * Fetches comments for one or more comment threads in a single batch call, then stores them and
 * announces replies from other users. Callers queue threads with addThreadToRequest, keyed by
 * thread id, and the request body, the response handler and the success step all read that shared
 * map. Before the response arrives, getResponseHandler loads the locally stored comments for every
 * queued thread's chapter, so onRequestSuccess can tell which fetched comments are new. On success
 * the comments are saved, the optional success handler is told, and a broadcast limited to this
 * app carries each reply with its deleted flag.
 */
package com.mirivio.android.readinglife.synching;

import android.content.Intent;
import android.text.TextUtils;

import com.mirivio.android.Application;
import com.mirivio.android.content.Comment;
import com.mirivio.android.content.User;
import com.mirivio.android.content.UserProfile;
import com.mirivio.android.providers.SocialContentProvider;
import com.mirivio.android.providers.responsehandlers.IResponseHandler;
import com.mirivio.android.reading.data.ChapterPulseData;
import com.mirivio.android.reading.data.ChapterSocialReadingDataUpdateHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class ThreadCommentsRequest extends SocialRequest<Collection<ChapterPulseData>, SimpleBatchData> {
	
	/**
	 * Per-thread query values; this class only stores them, and the request builder and response
	 * handler read them.
	 */
	protected static final class ThreadCommentsRequestParams {
    	Comment threadSource;
    	long createBefore;
    	long createAfter;
    	int maxComments;
    	boolean newest;
    	
    	public ThreadCommentsRequestParams(Comment threadSource, long createBefore, long createAfter, int maxComments, boolean newest) {
    		this.threadSource = threadSource;
    		this.createBefore = createBefore;
    		this.createAfter = createAfter;
    		this.maxComments = maxComments;
    		this.newest = newest;
    	}
    }
	
	/**
	 * Insertion-ordered, so threads reach the builder and handler in the order they were added,
	 * with one entry per thread id.
	 */
	private Map<String, ThreadCommentsRequestParams> requestParams;
	private ISuccessHandler<SocialReadingResponseHandler> successHandler;

	
	/**
	 * Starts with no threads; queue them with addThreadToRequest before the request body is built.
	 */
	ThreadCommentsRequest(SocialRequestBuilder builder, SocialRequestBuilder.HMACGenerator hmacGenerator, SocialRequestHelper socialRequestHelper, ExecutorService threadExecutor) {
		super(builder, hmacGenerator, socialRequestHelper, threadExecutor);
		requestParams = new LinkedHashMap<String, ThreadCommentsRequestParams>();
	}
	
	@Override
	String getRequestBody(User currentUser, SimpleBatchData data) throws IOException {
		return builder.buildThreadCommentsRequestBody(currentUser, requestParams);
	}

	@Override
	SimpleBatchData getRequestData(User user) {
		// The body comes from requestParams, not from this data, so an empty batch object is
		// enough.
		return new SimpleBatchData();
	}

	@Override
	IResponseHandler<Collection<ChapterPulseData>> getResponseHandler() {
		ThreadCommentsResponseHandler handler = new ThreadCommentsResponseHandler(requestParams);
		// One entry per queued thread, so two threads in the same chapter give the same volume and
		// chapter pair twice.
		List<ChapterSyncObject> chapterSyncObjects = new ArrayList<ChapterSyncObject>();
		for (ThreadCommentsRequestParams params : requestParams.values()) {
			chapterSyncObjects.add(new ChapterSyncObject(params.threadSource.getVolumeID(), params.threadSource.getChapterPath()));
		}
		// Loaded before the response is saved, so it reflects what was stored before this fetch.
		HashMap<String, Comment> localComments = SocialContentProvider.getInstance().getCommentsWithCloudId(chapterSyncObjects);
		handler.setLocalComments(localComments);
		return handler;
	}

	@Override
	String getRequestURL() {
		return String.format(Locale.US, "%s/CommentService/V2.0/get_thread_comments", socialRequestHelper.getSocialURLBase());
	}
	
	@Override
	void onRequestSuccess(User currentUser, IResponseHandler<Collection<ChapterPulseData>> responseHandler, SimpleBatchData requestData) {
		super.onRequestSuccess(currentUser, responseHandler, requestData);
		SocialReadingResponseHandler handler = (SocialReadingResponseHandler) responseHandler;
		Map<String, Comment> localComments = handler.getLocalComments();
		HashMap<String, Comment> comments = handler.getComments();
		Map<Comment, Boolean> commentsWithReplies = new HashMap<Comment, Boolean>();

		// Find all comments that are replies from other users
		for (Comment comment : comments.values()) {
			UserProfile userProfile = comment.getUserProfile();
			if (userProfile != null && !TextUtils.isEmpty(userProfile.getUserId()) && !userProfile.getUserId().equals(currentUser.getUserID())) {
				boolean isCommentDeleted = comment.isDeleted();
				// Null when the comment's thread was not queued here, and then only the comment's
				// own deleted flag counts.
				ThreadCommentsRequestParams params = requestParams.get(comment.getThreadID());
				// Treat the comment as deleted if it or its thread source is deleted.
				if (params != null && (isCommentDeleted || params.threadSource.isDeleted())) {
					isCommentDeleted = true;
				}
				// Add the comment to the map even if it is deleted.
				if (isCommentDeleted || !localComments.containsValue(comment)) {
					commentsWithReplies.put(comment, isCommentDeleted);
				}
			}
		}
		// Every fetched comment is saved, including the current user's own comments and any left
		// out of the broadcast map.
		SocialContentProvider.getInstance().updateComments(comments);
		// The success handler is optional; when none is set, only the broadcast reports the
		// result.
		if (successHandler != null) {
			successHandler.handleSuccess(handler);
		}
		Intent intent = new Intent(ChapterSocialReadingDataUpdateHandler.SOCIAL_DATA_UPDATED_ACTION);
		// Setting the package limits delivery of the broadcast to this app.
		intent.setPackage(Application.getContext().getPackageName());
		// The cast holds because commentsWithReplies was created as a HashMap, which lets it be
		// passed as a Serializable extra.
		intent.putExtra("REPLIES_TO_CURRENT_USER_INTENT_PARAM", (HashMap<Comment, Boolean>) commentsWithReplies);
		Application.getContext().sendBroadcast(intent);
	}
	
	@Override
	void onRequestFailure(User currentUser) {
		super.onRequestFailure(currentUser);
		// On failure the handler gets handleFailure, and no broadcast is sent.
		if (successHandler != null) {
			successHandler.handleFailure();
		}
	}
	
	public void setSuccessHandler(ISuccessHandler<SocialReadingResponseHandler> successHandler) {
		this.successHandler = successHandler;
	}
	
	public void addThreadToRequest(Comment threadSource, long createBefore, long createAfter, int maxComments, boolean newest) {
		// Queuing the same thread id again replaces its earlier parameters; threadSource must not
		// be null, since its thread id is read at once.
		requestParams.put(threadSource.getThreadID(), new ThreadCommentsRequestParams(threadSource, createBefore, createAfter, maxComments, newest));
	}
	

}
