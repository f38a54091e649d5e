package com.mirivio.android.readinglife.synching;

import com.mirivio.android.content.Highlight;
import com.mirivio.android.content.User;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.responsehandlers.IResponseHandler;
import com.mirivio.android.providers.responsehandlers.UpdateUserAnnotationResponseHandler;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

/**
 * Sends one updated highlight per request. The request data holds the queue of unsent highlights,
 * and a highlight may be put back into it.
 */
public class UpdateUserAnnotationRequest extends SocialRequest<UpdateUserAnnotationResponseHandler.AnnotationResponse, SingleAnnotationData> {
	/**
	 * Taken when the body is built, so a success can tell whether the highlight changed locally
	 * while the request was in flight.
	 */
	private long lastModified;
	
	UpdateUserAnnotationRequest(SocialRequestBuilder builder, SocialRequestBuilder.HMACGenerator hmacGenerator, SocialRequestHelper socialRequestHelper, ExecutorService threadExecutor) {
		super(builder, hmacGenerator, socialRequestHelper, threadExecutor);
	}

	@Override
	String getRequestBody(User currentUser, SingleAnnotationData data) throws IOException {
		Highlight highlight = data.getCurrentHighlight();
		lastModified = highlight.getLastModified();
		return builder.buildUpdateUserAnnotationsRequestBody(currentUser, highlight);
	}

	@Override
	SingleAnnotationData getRequestData(User user) {
		List<Highlight> unsentHighlights = SaxLiveContentProvider.getInstance().getUnsentUpdatedHighlights();
		return new SingleAnnotationData(unsentHighlights);
	}

	@Override
	void onRequestSuccess(User currentUser, IResponseHandler<UpdateUserAnnotationResponseHandler.AnnotationResponse> responseHandler, SingleAnnotationData data) {
		super.onRequestSuccess(currentUser, responseHandler, data);
		boolean addToMessagesDb = false;
		// This is the highlight that was sent in this request.
		Highlight currentHighlight = data.getCurrentHighlight();
		UpdateUserAnnotationResponseHandler.AnnotationResponse response = responseHandler.getResult();
		if (response.isConflicting) {
			Highlight conflictingHighlight = response.conflictingHighlight;
			if (conflictingHighlight.getLastModified() >= currentHighlight.getLastModified()) {
				// The server version is at least as recent: take it, keeping the local id and colour
				addToMessagesDb = currentHighlight.isAnnotation() != conflictingHighlight.isAnnotation();
				conflictingHighlight.setId(currentHighlight.getId());
				conflictingHighlight.setHighlightColor(currentHighlight.getHighlightColor());
				currentHighlight = conflictingHighlight;
				currentHighlight.setSentToServer(true);
			} else {
				// The local highlight is newer: adopt the server's version number and send it again
				currentHighlight.setVersion(conflictingHighlight.getVersion());
				// Queued again without being marked as sent.
				data.addHighlight(currentHighlight);
			}
		} else {
			// An exact match: any local edit made after the body was built changes lastModified,
			// and the highlight is then resent.
			if (currentHighlight.getLastModified() == lastModified) {
				// If there have not been changes to the highlight in between, then we know that the server highlight
				// is the same as what we are about to save, and we can mark it as being successfully sent to server
				// and update the lastModified from server's last modified
				currentHighlight.setLastModified(response.lastModified);
				currentHighlight.setSentToServer(true);
			}
			else {
				// If there have been changes to the highlight in between, then the highlight
				// is queued to be sent to the server again
				data.addHighlight(currentHighlight);
			}
			// The server version is applied in both branches, so a resend carries the latest
			// version number.
			currentHighlight.setVersion(response.version);
		}
		// The highlight is saved in every branch, even when it is also queued again.
		SaxLiveContentProvider.getInstance().saveHighlight(currentHighlight, addToMessagesDb);
	}

	@Override
	IResponseHandler<UpdateUserAnnotationResponseHandler.AnnotationResponse> getResponseHandler() {
		return new UpdateUserAnnotationResponseHandler();
	}

	@Override
	String getRequestURL() {
		return String.format(Locale.US, "%s/AnnotationService/V1.1/update", socialRequestHelper.getSocialURLBase());
	}
}
