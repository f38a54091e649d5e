/*
 * Sends the app's social and reading-statistics calls to a remote service as HTTP POST requests,
 * through one lazily created shared instance. Each request object is built with the same request
 * builder, HMAC generator, this helper and a one-thread executor, and the package-private
 * performRequest gives such requests a common path: fetch and cache an auth token, attach it, post
 * an XML body and pass a 200 answer to a response handler. A 401 answer clears the cached token
 * and marks it expired, so the single retry fetches a fresh one. Stat events that arrive before
 * syncing ends are queued and later replayed by a completion task that re-initializes the awards
 * engine, broadcasts and starts the reading life.
 */
package com.mirivio.android.readinglife.synching;

import android.content.Intent;
import android.text.TextUtils;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.content.Comment;
import com.mirivio.android.content.User;
import com.mirivio.android.providers.HTTPClientFactory;
import com.mirivio.android.providers.LiveContentRepository;
import com.mirivio.android.providers.SocialContentProvider;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.api.onestore.InitializationManager;
import com.mirivio.android.providers.api.onestore.OneStore;
import com.mirivio.android.providers.api.onestore.responses.DeviceAuth;
import com.mirivio.android.providers.api.shortcovers.APIRequest;
import com.mirivio.android.providers.responsehandlers.IResponseHandler;
import com.mirivio.android.providers.responsehandlers.ResponseError;
import com.mirivio.android.providers.responsehandlers.ResponseReader;
import com.mirivio.android.providers.responsehandlers.SocialAuthenticateResponseHandler;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.readinglife.awardsengine.AwardsEngine;
import com.mirivio.android.readinglife.eventengine.EventEngineHelper;
import com.mirivio.android.readinglife.eventengine.EventParameterKey;
import com.mirivio.android.readinglife.statsengine.StatType;
import com.mirivio.android.readinglife.statsengine.StatsEngineListener;
import com.mirivio.android.screens.ShowDialogActivity;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.BackgroundThreadFactory;
import com.mirivio.android.util.Helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Helper class to do network operations for updating cloud stats and awards. Singleton.
 *
 */
public class SocialRequestHelper {

    // Static
    public static final String STATS_AND_AWARDS_RESPONSE_RECEIVED_FROM_SERVER_ACTION = Application.getContext().getPackageName() + ".readinglife.synching.SocialRequestHelper.statsAndAwardsResponseReceivedFromServerAction";
    /**
     * Created on first use inside the synchronized getInstance, so two threads calling it at once
     * still get one instance.
     */
    private static SocialRequestHelper instance;

    // Members
    private ExecutorService threadExecutor;
    /**
     * Created once in the constructor and shared by every request this helper sends.
     */
    private HttpClient client;

    /**
     * Builder and generator are handed unchanged to every request object, both the long-lived ones
     * below and those created per call.
     */
    private final SocialRequestBuilder builder;
    private final SocialRequestBuilder.HMACGenerator generator;

    /**
     * Cached header value of the form "tokenType accessToken"; null means the next getAuthToken
     * call fetches a new one. Reads and writes happen under this object's lock.
     */
    private String authToken;
    /**
     * Set only when the server answers 401, and passed to the next device-auth fetch, which then
     * clears it.
     */
    private boolean authTokenExpired = false;

    // Sub-request classes for different requests.
    private EventSubmissionRequest eventSubmissionRequest;
    /**
     * Unlike the comment and credential requests, which are created anew on each call, these
     * request objects are built once and reused for every sync.
     */
    private GetCountableStatsRequest getCountableStatsRequest;
    private GetContentStatsRequest getContentStatsRequest;
    private AddClientAchievementRequest addClientAchievementRequest;
    private GetUserAchievementsRequest getUserAchievementsRequest;
    private CreateUserAnnotationRequest createUserAnnotationRequest;
    private GetUserAnnotationsRequest getUserAnnotationsRequest;
    private UpdateUserAnnotationRequest updateUserAnnotationRequest;
    private DeleteUserAnnotationRequest deleteUserAnnotationRequest;

    /**
     * Gates only syncStatsAndAwards and sendStatsAndAwards; every other method in this class
     * ignores it.
     */
    private boolean statsAndAwardsSyncEnabled;

    // The list of stat events we need to process after all engines have been re-initialized.
    private List<DelayedStatEventHandler> delayedStatEvents;

    // Singleton constructor
    private SocialRequestHelper(SocialRequestBuilder builder, SocialRequestBuilder.HMACGenerator generator) {
        // Both are final, so every request this helper ever creates shares the same two objects.
        this.builder = builder;
        this.generator = generator;

        // A fixed pool of one thread runs queued tasks one at a time in the order they were
        // submitted, which the completion task in performSocialRequestCompleted relies on.
        threadExecutor = Executors.newFixedThreadPool(1, new BackgroundThreadFactory());
        // The two 30000 arguments are fixed here, so changing them affects every social request.
        client = HTTPClientFactory.createHttpClient(30000, 30000);

        eventSubmissionRequest = new EventSubmissionRequest(builder, generator, this, threadExecutor);
        getCountableStatsRequest = new GetCountableStatsRequest(builder, generator, this, threadExecutor);
        getContentStatsRequest = new GetContentStatsRequest(builder, generator, this, threadExecutor);
        addClientAchievementRequest = new AddClientAchievementRequest(builder, generator, this, threadExecutor);
        getUserAchievementsRequest = new GetUserAchievementsRequest(builder, generator, this, threadExecutor);
        createUserAnnotationRequest = new CreateUserAnnotationRequest(builder, generator, this, threadExecutor);
        getUserAnnotationsRequest = new GetUserAnnotationsRequest(builder, generator, this, threadExecutor);
        updateUserAnnotationRequest = new UpdateUserAnnotationRequest(builder, generator, this, threadExecutor);
        deleteUserAnnotationRequest = new DeleteUserAnnotationRequest(builder, generator, this, threadExecutor);

        statsAndAwardsSyncEnabled = true;
        // Wrapped with Collections.synchronizedList, but iterating it still needs an explicit lock
        // on the list, which both the drain loop and delayStatEventHandling take.
        delayedStatEvents = Collections.synchronizedList(new ArrayList<>());
    }

    /**
     * Get Singleton instance.
     *
     * @return instance of this singleton.
     */
    public static synchronized SocialRequestHelper getInstance() {
        if (instance == null) {
            // Only this call passes in the builder and generator; a new instance is never created
            // once one exists.
            instance = new SocialRequestHelper(new SocialRequestBuilder(), new SocialRequestBuilder.HMACGenerator());
        }

        return instance;
    }

    /**
     * Perform event submission request
     */
    private void performEventSubmissionRequest() {
        eventSubmissionRequest.execute();
    }

    /**
     * Perform get countable stats request
     */
    private void performGetCountableStatsRequest() {
        getCountableStatsRequest.execute();
    }

    /**
     * Perform get content stats request
     */
    private void performGetContentStatsRequest() {
        getContentStatsRequest.execute();
    }

    /**
     * Perform add client achievement request.
     */
    private void performAddClientAchievementRequest() {
        addClientAchievementRequest.execute();
    }

    /**
     * Perform get user achievements request.
     */
    private void performGetUserAchievementsRequest() {
        getUserAchievementsRequest.execute();
    }

    /**
     * Queues a task on the one-thread executor, so it runs only after every task queued there
     * before it has finished.
     */
    private void performSocialRequestCompleted() {
        threadExecutor.execute(() -> {
                // Re-initialize the awards engine so that it syncs up with the latest awards.
                AwardsEngine.instance().reinitialize(false);

                // The package is set on the intent so the broadcast reaches only this app's own
                // receivers.
                Intent intent = new Intent(STATS_AND_AWARDS_RESPONSE_RECEIVED_FROM_SERVER_ACTION);
                intent.setPackage(Application.getContext().getPackageName());
                Application.getContext().sendBroadcast(intent);

                // Now that engines have been re-initialized, we can process any stat events that may
                // have been queued up.
                synchronized(delayedStatEvents) {
                    // The lock is held for the whole drain, so a delayStatEventHandling call from
                    // another thread waits until all queued events have been replayed.
                    Iterator<DelayedStatEventHandler> i = delayedStatEvents.iterator();
                    while (i.hasNext()) {
                        DelayedStatEventHandler delayedStatEventHandler = i.next();
                        // Each entry is removed before its listeners run, so the list is empty
                        // when the loop ends and an event is never replayed by two completion
                        // tasks.
                        i.remove();
                        for (StatsEngineListener listener : delayedStatEventHandler.listeners) {
                            // Every listener of an entry gets the same affected stats and data
                            // that were captured when the event was delayed.
                            listener.onEventProcessed(delayedStatEventHandler.affectedStats, delayedStatEventHandler.data);
                        }
                    }
                }

                // We can now start the reading life at this point.
                EventEngineHelper.INSTANCE.fireStartReadingLifeEvent();
            }
        );
    }

    /**
     * Calls all server API calls that sync stats and awards.
     */
    public void syncStatsAndAwards() {
        // When disabled, nothing is sent and the completion task is not queued, so delayed stat
        // events stay in the list.
        if (statsAndAwardsSyncEnabled) {

            // Local awards are submitted before the server's awards are fetched, and stats are
            // submitted before they are fetched, so each retrieval can include what was just sent.
            performAddClientAchievementRequest();           // Submit awards
            performGetUserAchievementsRequest();            // Retrieve awards
            performEventSubmissionRequest();                // Submit stats
            performGetCountableStatsRequest();              // Retrieve stats
            performGetContentStatsRequest();                // Retrieve book stats

            // We have to make sure that the awards engine is reinitialized AFTER everything else is
            // done syncing.
            performSocialRequestCompleted();
        }
    }

    /**
     * Calls the server API calls to send local stats and awards to the server.
     */
    public void sendStatsAndAwards() {
        // Only submits local awards and stats; nothing is retrieved and the completion task is not
        // queued, so delayed stat events are not replayed here.
        if (statsAndAwardsSyncEnabled) {

            performAddClientAchievementRequest();           // Submit awards

            performEventSubmissionRequest();                // Submit stats
        }
    }

    /**
     * Perform social reading refresh request.
     *
     * @param shouldRunAsynchronously
     * @param successHandler
     * @param chapterList
     */
    public void getChapterSocialReadingData(List<ChapterSyncObject> chapterList, ISuccessHandler<SocialReadingResponseHandler> successHandler, boolean shouldRunAsynchronously, Map<String, Integer> chapterHrefToNumMap, int currentChapterNum, CommentRequestType requestType, boolean getAllContentItems) {
        // A new request is made for each call, so the settings below never leak between calls.
        final SocialReadingRequest pulseDataRequest = new SocialReadingRequest(builder, generator, this, threadExecutor);
        pulseDataRequest.setChapterList(chapterList);
        pulseDataRequest.setIsAllChapters(getAllContentItems);
        pulseDataRequest.setSuccessHandler(successHandler);
        // Caps of 50 threads and 10 replies per thread, the same values used by the other chapter
        // queries in this class.
        pulseDataRequest.setMaxThreads(50);
        pulseDataRequest.setMaxRepliesPerThread(10);
        pulseDataRequest.setChapterNumMap(chapterHrefToNumMap);
        pulseDataRequest.setBookmarkChapterNumber(currentChapterNum);
        pulseDataRequest.setCommentRequestType(requestType);

        // Unlike the other chapter queries, this one also asks for popularity, pulse, book stats
        // and who is reading.
        pulseDataRequest.setRequestPopularity(true);
        pulseDataRequest.setRequestPulse(true);

        pulseDataRequest.setRequestBookStats(true);
        pulseDataRequest.setRequestWhosReading(true);
        pulseDataRequest.execute(shouldRunAsynchronously);
    }

    // Spoiler free social reading pulse.
    public void getChapterSocialReadingDataNoSpoilers(List<ChapterSyncObject> chapterList, ISuccessHandler<SocialReadingResponseHandler> successHandler, boolean shouldRunAsynchronously, Map<Integer, Long> chapterNumToLastDateModifiedMap, double beforePercentage, double afterPercentage,  Map<String, Integer> chapterHrefToNumMap, int currentChapterNum, double currentPercentage) {
        // Uses the current chapter as the pulse chapter index and the current percentage as the
        // comment sort value, instead of setting a bookmark chapter.
        final SocialReadingRequest pulseDataRequest = new SocialReadingRequest(builder, generator, this, threadExecutor);
        pulseDataRequest.setChapterList(chapterList);
        // Always limited to the given chapters, unlike getChapterSocialReadingData, where the
        // caller chooses.
        pulseDataRequest.setIsAllChapters(false);
        pulseDataRequest.setSuccessHandler(successHandler);
        pulseDataRequest.setMaxThreads(50);
        pulseDataRequest.setMaxRepliesPerThread(10);
        pulseDataRequest.setChapterLastDateModifiedMap(chapterNumToLastDateModifiedMap);
        pulseDataRequest.setAfterPercentage(afterPercentage);
        pulseDataRequest.setBeforePercentage(beforePercentage);
        pulseDataRequest.setChapterNumMap(chapterHrefToNumMap);
        pulseDataRequest.setPulseChapterIndex(currentChapterNum);
        pulseDataRequest.setCommentSortStat(currentPercentage);
        pulseDataRequest.setCommentRequestType(CommentRequestType.COMMENTS_FOR_PULSE_UNDERLAY);
        pulseDataRequest.execute(shouldRunAsynchronously);
    }

    /**
     * Retrieves all comments in the book.
     * @param chapterList
     * @param chapterHrefToNumMap
     */
    public void getAllChapterComments(List<ChapterSyncObject> chapterList, Map<String, Integer> chapterHrefToNumMap, ISuccessHandler<SocialReadingResponseHandler> successHandler) {
        // Always runs asynchronously and covers all chapters; no bookmark or pulse chapter is set.
        final SocialReadingRequest pulseDataRequest = new SocialReadingRequest(builder, generator, this, threadExecutor);
        pulseDataRequest.setChapterList(chapterList);
        pulseDataRequest.setIsAllChapters(true);
        pulseDataRequest.setSuccessHandler(successHandler);
        pulseDataRequest.setMaxThreads(50);
        pulseDataRequest.setMaxRepliesPerThread(10);
        pulseDataRequest.setChapterNumMap(chapterHrefToNumMap);
        pulseDataRequest.setCommentRequestType(CommentRequestType.COMMENTS_FOR_PULSE_UNDERLAY);
        pulseDataRequest.execute(true);
    }

    // Social reading pulse without the before/after percentage limits.
    public void getChapterSocialReadingDataSpoilers(List<ChapterSyncObject> chapterList, ISuccessHandler<SocialReadingResponseHandler> successHandler, boolean shouldRunAsynchronously, Map<Integer, Long> chapterNumToLastDateModifiedMap, Map<String, Integer> chapterHrefToNumMap, int currentChapterNum, double currentPercentage) {
        // Passes -1 for both the before and after percentage and forwards every other argument
        // unchanged, so the request is built exactly as in the no-spoilers path.
        getChapterSocialReadingDataNoSpoilers(chapterList, successHandler, shouldRunAsynchronously, chapterNumToLastDateModifiedMap, -1, -1, chapterHrefToNumMap, currentChapterNum, currentPercentage);
    }

    /**
     * Perform a GET threadComments call for the given comment threads.
     *
     * @param successHandler
     * @param shouldRunAsynchronously
     * @param createdBefore
     * @param createdAfter
     * @param maxKeys
     * @param newest
     * @param threadSources the comments whose threads are requested
     */
    public void getThreadComments(ISuccessHandler<SocialReadingResponseHandler> successHandler, boolean shouldRunAsynchronously, long createdBefore, long createdAfter, int maxKeys, boolean newest, Collection<Comment> threadSources) {
        // All thread sources go into one request, each with the same time bounds, key limit and
        // ordering; an empty collection still executes a request with no threads added.
        final ThreadCommentsRequest commentsRequest = new ThreadCommentsRequest(builder, generator, this, threadExecutor);
        for (Comment threadSource : threadSources) {
            commentsRequest.addThreadToRequest(threadSource, createdBefore, createdAfter, maxKeys, newest);
        }
        commentsRequest.setSuccessHandler(successHandler);
        commentsRequest.execute(shouldRunAsynchronously);
    }

    /**
     * Runs the three reusable annotation requests in a fixed order: creates, then updates, then
     * deletes.
     */
    public void sendUnsentHighlights() {
        createUserAnnotationRequest.execute();
        updateUserAnnotationRequest.execute();
        deleteUserAnnotationRequest.execute();
    }

    /**
     * Sends pending comments in synchronous batches of at most 25 and then deletes the comments
     * marked for deletion. For example, 60 sendable comments go out as batches of 25 and 25 during
     * the loop, then the remaining 10 after it.
     */
    private void syncComments() {
        final int NUM_COMMENTS_IN_SLICE = 25;
        List<Comment> commentSlice = new ArrayList<>(NUM_COMMENTS_IN_SLICE);
        // The pending comments are read and sent twice. A reply skipped in the first pass because
        // its parent had no cloud id is checked again once the first pass's synchronous sends have
        // returned.
        for (int i=0; i<2; i++) {
            LinkedHashMap<String, Comment> comments = SocialContentProvider.getInstance().getCommentsToSync();
            for (Comment comment : comments.values()) {

                // Replies can only be sent once their parent has a cloud id.
                if (!comment.isReply() || (comment.isReply() && !TextUtils.isEmpty(comment.getParentCloudId()))) {
                    commentSlice.add(comment);
                    if (commentSlice.size() >= NUM_COMMENTS_IN_SLICE) {
                        // Sent synchronously, so one batch finishes before the next is built and
                        // before the second pass reads the provider again.
                        createComment(commentSlice, false /*async*/);
                        commentSlice.clear();
                    }
                }
            }
            // Flushes the last partial batch of each pass so that it is not carried into the next
            // pass.
            if (!commentSlice.isEmpty()) {
                createComment(commentSlice, false /*async*/);
                commentSlice.clear();
            }
        }
        // Deletions run after both creation passes, one request per comment.
        Collection<Comment> commentsToDelete = SocialContentProvider.getInstance().getCommentsToDelete();
        for (Comment commentToDelete : commentsToDelete) {
            deleteComment(commentToDelete);
        }
    }

    /**
     * Reads the likes pending sync from the provider and passes them to the overload below.
     */
    public void syncCommentLikes() {
        LinkedHashMap<String, Comment> comments = SocialContentProvider.getInstance().getCommentLikesToSync();
        syncCommentLikes(comments.values());
    }

    public void syncCommentLikes(Collection<Comment> commentLikes) {
        for (Comment comment: commentLikes) {
            // Skips comments whose private like is already marked as sent; each remaining comment
            // gets its own request.
            if (!comment.isPrivateLikeSentToServer()) {
                createCommentLike(comment);
            }
        }
    }

    private void createCommentLike(Comment comment) {
        final CreateCommentLikeDislikeRequest request = new CreateCommentLikeDislikeRequest(builder,generator, this, threadExecutor);
        request.setComment(comment);
        request.execute();
    }

    /**
    * Call this method after sync is done to get the most up to date Social Reading data
    */
    public void syncSocialReading() {
        // Comments are synced before likes; each call reads its own pending set from the provider.
        syncComments();
        syncCommentLikes();
    }

    public void getUserAnnotations() {
        getUserAnnotationsRequest.execute();
    }

    <T> void performRequest(String url, byte[] bodyInBinary, IResponseHandler<T> handler) {
        // Defaults to one retry after an IOException.
        performRequest(url, bodyInBinary, handler, true /*tryAgainOnIOExceptions*/);
    }

    <T> void performRequest(String url, byte[] bodyInBinary, IResponseHandler<T> responseHandler, boolean tryAgainOnIOExceptions) {
        // Any IOException, including the one raised for a 401 answer, leads to at most one retry.
        // Other exceptions are logged and swallowed, so the caller's handler simply receives no
        // result.
        try {
            // The token is fetched before the connection check, so a token may be fetched even
            // when the request is then not sent.
            String authToken = getAuthToken();
            // The payload comes from bodyInBinary.
            HttpPost apiRequest = createSocialRequest(url, authToken, bodyInBinary);
            if (Application.IS_DEBUG) {
                Helper.logLongText("SocialRequest", APIRequest.requestToString(apiRequest));
            }
            // When there is no connection the request is dropped without error and without a
            // retry, and the handler is never called.
            if (LiveContentRepository.getInstance().isConnected() != false) {
                sendSocialRequest(apiRequest, responseHandler);
            }
        }
        catch (IOException ioException) {
            // Try again once after an IOException.
            if (tryAgainOnIOExceptions) {
                Log.e(SocialRequestHelper.class.getName(), "Retrying the request: "+ url);
                // Passes false, so a second IOException ends the attempt. Example: a 401 clears
                // the token and sets the expired flag, the retry fetches a device auth marked
                // expired and sends again, and a further failure is dropped without the "Retrying"
                // log.
                performRequest(url, bodyInBinary, responseHandler, false);
            }
        }
        catch (Exception e) {
            Log.e(SocialRequestHelper.class.getName(), "Request failed: " + e);
        }
    }

    public void createComment(List<Comment> comments, boolean runAsync) {
        // An empty list sends nothing; otherwise all comments go in one request.
        if (!comments.isEmpty()) {
            final CreateCommentRequest request = new CreateCommentRequest(builder,generator, this, threadExecutor);
            request.setComment(comments.toArray(new Comment[comments.size()]));
            request.execute(runAsync);
        }
    }

    public void deleteComment(Comment comment) {
        final DeleteCommentRequest request = new DeleteCommentRequest(builder,generator, this, threadExecutor);
        request.setComment(comment);
        request.execute();
    }

    /**
     * Runs synchronously on the calling thread so the errors collected by the request can be
     * returned.
     */
    public List<ResponseError> setUserSettingsRequest() {
        final SetUserSettingsRequest request = executeSetUserSettingsRequest(false);
        return request.getResponseErrors();
    }

    /**
     * Runs synchronously, like setUserSettingsRequest, and returns the request's collected errors.
     */
    public List<ResponseError> addSocialCredentialsRequest() {
        AddSocialCredentialsRequest request = executeAddSocialCredentialsRequest(false);
        return request.getResponseErrors();
    }

    /**
     * Runs on the executor; the request object and any errors it collects are discarded.
     */
    public void deleteSocialCredentialsAsync() {
        executeDeleteSocialCredentialsRequest(true);
    }

    private AddSocialCredentialsRequest executeAddSocialCredentialsRequest(boolean runAsync) {
        final AddSocialCredentialsRequest request = new AddSocialCredentialsRequest(builder, generator, this, threadExecutor);
        request.execute(runAsync);
        return request;
    }

    private DeleteSocialCredentialsRequest executeDeleteSocialCredentialsRequest(boolean runAsync) {
        final DeleteSocialCredentialsRequest request = new DeleteSocialCredentialsRequest(builder, generator, this, threadExecutor);
        request.execute(runAsync);
        return request;
    }

    private SetUserSettingsRequest executeSetUserSettingsRequest(boolean runAsync) {
        final SetUserSettingsRequest request = new SetUserSettingsRequest(builder,generator, this, threadExecutor);
        // The social user id is read from settings at call time and attached to the request before
        // it executes.
        String facebookId = SettingsProvider.StringPrefs.SETTINGS_FACEBOOK_USER_ID.get();
        request.setFacebookID(facebookId);
        request.execute(runAsync);
        return request;
    }

    /**
     * Host for social API calls; authentication uses the separate host from getAuthURLBase.
     */
    String getSocialURLBase() {
        return InitializationManager.getInstance().getSocialHost();
    }

    /**
     * Forces the next getAuthToken call to fetch a new device auth, without marking the old token
     * as expired.
     */
    public synchronized void clearAuthToken(){
        authToken = null;
    }

    /**
     * Synchronized on this object, the same lock sendSocialRequest takes to clear the token on a
     * 401, so a token fetch and a reset never overlap.
     */
    synchronized String getAuthToken() {
        if (authToken == null) {
            // The expired flag is passed before being reset, so only the first fetch after a 401
            // asks for an expired-token refresh.
            DeviceAuth deviceAuth = OneStore.getInstance().getDeviceAuth(authTokenExpired);
            authTokenExpired = false;
            // Joins the token type and access token with one space, for example "Bearer abc123",
            // and this string is sent as the Authorization header as is.
            authToken = deviceAuth.getTokenType() + " " + deviceAuth.getAccessToken();
        }
        return authToken;
    }

    /**
     * Authenticates the user with the social service, either on the thread executor or on the calling thread.
     * @param user
     * @param runAsync
     */
    public void performAuthenticateUserRequest(final User user, boolean runAsync) {
        // Does nothing for a missing or anonymous user, so no token is fetched and no request is
        // sent.
        if (user == null || UserProvider.getInstance().isAnonymousUser()) {
            return;
        }


        Runnable authenticateTask = () -> {
            String body = builder.buildAuthenticationRequestBody(user);
            if (Application.IS_DEBUG) {
                Helper.logLongText("SocialRequest", body);
            }

            byte[] bodyInBinary;
            try {
                // UTF-8 is a charset every Java platform must support, so the catch below is not
                // reached in practice.
                bodyInBinary = body.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }

            final SocialAuthenticateResponseHandler authenticationResponseHandler = new SocialAuthenticateResponseHandler();
            // Runs with the default single retry; the handler's result is read right after, since
            // the call returns only once the request has completed or failed.
            performRequest(getAuthenticateUserURL(), bodyInBinary, authenticationResponseHandler);
            String authTokenFromRequest = authenticationResponseHandler.getResult();
            // When the handler asks to log out of the social account and a token was returned, a
            // dialog activity is started from the application context, which needs
            // FLAG_ACTIVITY_NEW_TASK.
            if (authenticationResponseHandler.shouldLogOutFacebook() && (authTokenFromRequest != null)) {
                final Intent intent = new Intent(Application.getContext(), ShowDialogActivity.class);
                intent.putExtra("DIALOG_ID_INTENT_PARAM", R.id.facebook_id_already_in_use);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                Application.getContext().startActivity(intent);
            } else if (TextUtils.isEmpty(authenticationResponseHandler.getFacebookID()) && authTokenFromRequest != null) {
                setUserSettingsRequest();
            }
        };

        // When run async, the task is queued behind any earlier work on the one-thread executor.
        if (runAsync) {
            threadExecutor.execute(authenticateTask);
        } else {
            authenticateTask.run();
        }
    }

    private String getAuthenticateUserURL() {
        // Locale.US keeps the format independent of the device locale; the result is the auth host
        // followed by /AuthenticationService/v2.0/authenticate/user.
        return String.format(Locale.US, "%s/AuthenticationService/v2.0/authenticate/user", getAuthURLBase());
    }

    String getAuthURLBase() {
        return InitializationManager.getInstance().getSocialAuthorizationHost();
    }

    // Generic type doesn't matter, handler handles it
    private <T> void sendSocialRequest(HttpPost socialRequest, IResponseHandler<T> responseHandler) throws ClientProtocolException, IOException {
        HttpResponse response = client.execute(socialRequest);
        // Only exactly 200 counts as success; any other status, including other 2xx codes, takes
        // one of the two failure branches.
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                synchronized (this) {
                    // Clears the cached token and flags it as expired under the same lock as
                    // getAuthToken, so the retry in performRequest fetches a refreshed token.
                    authToken = null;
                    authTokenExpired = true;
                }
                // The unread answer would keep its pooled connection.
                response.getEntity().consumeContent();
                // Thrown as an IOException so that performRequest's retry branch handles it.
                throw new IOException("Auth token expired");
            } else {
                // Log the failed response body.
                BufferedReader r = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                StringBuilder total = new StringBuilder();
                String line = null;
                while ((line = r.readLine()) != null) {
                    total.append(line);
                }
                Log.e(SocialRequestHelper.class.getName(), String.format("Request failed with status %d", response.getStatusLine().getStatusCode()));
                Log.e(SocialRequestHelper.class.getName(), total.toString());
                // Returns without throwing and without calling the handler, so this failure is not
                // retried and the handler gets no result.
                return;
            }
        }
        final ResponseReader<T> reader = new ResponseReader<>();
        // The success path gives the whole response body stream to the handler through
        // ResponseReader.
        reader.handleResponse(responseHandler, response.getEntity().getContent());
    }

    private HttpPost createSocialRequest(String url, String authToken, byte[] bodyInBinary) throws UnsupportedEncodingException {
        final HttpPost post = new HttpPost(url);
        // Every social request is posted with an XML content type and the cached token as its
        // Authorization header.
        post.setHeader("Content-Type", "application/xml");
        post.setHeader("Authorization", authToken);

        // The byte body is sent as given; no encoding or signing is applied here.
        final HttpEntity entity = new ByteArrayEntity(bodyInBinary);

        post.setEntity(entity);
        return post;
    }

    /**
     * Takes effect for the next call of syncStatsAndAwards or sendStatsAndAwards; calls already
     * queued are not affected.
     */
    public void setStatsAndAwardsSyncEnabled(boolean statsAndAwardsSyncEnabled) {
        this.statsAndAwardsSyncEnabled = statsAndAwardsSyncEnabled;
    }

    // The StatsEngine can send stat events in a variety of states. We can't process the stat events
    // until the engines, particularly the AwardsEngine, are ready. So we save off the event data
    // and process it later, once the sync has finished and the engines are re-initialized.
    public void delayStatEventHandling(Set<StatType> affectedStats, Map<EventParameterKey, Object> data, Set<StatsEngineListener> listeners) {
        // Locks the list itself, matching the drain loop, so an event added during a drain waits
        // for it to finish and stays queued for the next completion task.
        synchronized(delayedStatEvents) {
            delayedStatEvents.add(new DelayedStatEventHandler(affectedStats, data, listeners));
        }
    }

    /**
     * Holds the affected stats, event data and listeners exactly as passed to
     * delayStatEventHandling until the completion task replays them.
     */
    private class DelayedStatEventHandler {
        Set<StatType> affectedStats;
        Map<EventParameterKey, Object> data;
        Set<StatsEngineListener> listeners;

        public DelayedStatEventHandler(Set<StatType> affectedStats, Map<EventParameterKey, Object> data, Set<StatsEngineListener> listeners) {
            this.affectedStats = affectedStats;
            this.data = data;
            this.listeners = listeners;
        }
    }

}
