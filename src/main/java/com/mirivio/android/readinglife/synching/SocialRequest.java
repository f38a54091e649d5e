/*
 * Base for requests to the social service. execute first checks that both URL bases are known. It
 * then runs on the executor or on the caller's thread, checks connectivity and sign-in, takes
 * batched request data from the subclass, and sends each batch with a fresh response handler. A
 * batch whose handler reports success triggers onRequestSuccess; if no batch succeeded,
 * onRequestFailure runs once at the end.
 */
package com.mirivio.android.readinglife.synching;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.User;
import com.mirivio.android.providers.LiveContentRepository;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.responsehandlers.IResponseHandler;
import com.mirivio.android.readinglife.awardsengine.AwardsProvider;
import com.mirivio.android.readinglife.statsengine.StatsProvider;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

abstract class SocialRequest<T, E extends BatchData<E>> {
	// where the request get sent to
	SocialRequestHelper socialRequestHelper;

	SocialRequestBuilder builder;
	SocialRequestBuilder.HMACGenerator generator;
	StatsProvider statsProvider;
	AwardsProvider awardsProvider;
	private ExecutorService threadExecutor;

	/**
	 * The stats and awards providers are singletons fetched at construction.
	 */
	SocialRequest(SocialRequestBuilder builder, SocialRequestBuilder.HMACGenerator generator, SocialRequestHelper requestHelper, ExecutorService threadExecutor) {
		this.builder = builder;
		this.generator = generator;
		this.statsProvider = StatsProvider.instance();
		this.awardsProvider = AwardsProvider.instance();
		this.socialRequestHelper = requestHelper;
		this.threadExecutor = threadExecutor;
	}
	
	/**
	 * An IOException from building the body or sending is logged and swallowed, so callers learn
	 * the outcome only from the handler's success flag.
	 */
	void doRequest(User user, IResponseHandler<T> responseHandler, E data) {
		try {
			String body = getRequestBody(user, data);
			byte[] bodyInBinary = body.getBytes("UTF-8");
			String requestURL = getRequestURL();
			socialRequestHelper.performRequest(requestURL, bodyInBinary, responseHandler);
		} catch (IOException e) {
			Log.e(SocialRequest.this.getClass().getName(), e.getMessage());
		}
		
	}
	
	void execute() {
		execute(true);
	}
	
	void execute(boolean asynchronously) {

		// nothing is sent until both URL bases are known
		if (socialRequestHelper.getSocialURLBase() == null || socialRequestHelper.getAuthURLBase() == null) {
			// Returning here skips onRequestFailure as well.
			return;
		}

		Runnable r = () -> {
			boolean success = false;
			User user = UserProvider.getInstance().getUser();
			if (!LiveContentRepository.getInstance().isConnected()) {
				Log.d(SocialRequest.this.getClass().getName(),  "Not connected. Skipping request");
			} else if (user == null || (!allowAnonymous() && user.isAnonymous())) {
				Log.d(SocialRequest.this.getClass().getName(),  "Not signed in. Skipping request");
			} else {
				E requestData = getRequestData(user);
				while (requestData.hasNextBatch()) {
					// Each batch gets its own handler; an exception in one batch is logged and the
					// loop moves on to the next batch.
					try {
						E data = requestData.getNextBatch();
						IResponseHandler<T> responseHandler = getResponseHandler();
						Log.d(SocialRequest.this.getClass().getName(),  "sending request for user: " + user.getUserID());
						doRequest(user, responseHandler, data);
						if (responseHandler.getSuccess()) {
							Log.d(SocialRequest.this.getClass().getName(),  "request succeeded");
							onRequestSuccess(user, responseHandler, data);
							success = true;
							Log.d(SocialRequest.this.getClass().getName(),  "done handling request success");
						}
					} catch (Exception e) {
						Log.e(SocialRequest.this.getClass().getName(), "Social request failed", e);
					}
				}
            }
            // A single successful batch is enough to skip this call. Runs skipped for no
            // connection or no sign-in also land here, possibly with a null user.
            if(!success) {
                onRequestFailure(user);
            }
		};
		if(asynchronously) {
			threadExecutor.execute(r);
		} else {
			r.run();
		}
	}
	
	/**
	 * Empty hooks for subclasses to override.
	 */
	void onRequestSuccess(User user, IResponseHandler<T> responseHandler, E extraData) {
	}

	void onRequestFailure(User user) {
		
	}

	protected boolean allowAnonymous() {
		return false;
	}

	abstract E getRequestData(User user);

	abstract String getRequestURL();

	abstract String getRequestBody(User user, E data) throws IOException;

	abstract IResponseHandler<T> getResponseHandler();

}
