/*
 * Deletes the cloud copies of highlights the user removed locally and settles conflicts with the
 * server's copy. getRequestData wraps the deleted cloud highlights in a SingleAnnotationData, and
 * getRequestBody sends the current highlight's cloud id and version. With no conflict,
 * onRequestSuccess purges the highlight from local storage. On a conflict, it either saves the
 * server copy locally or queues the highlight again in extraData with the server's version.
 */
package com.mirivio.android.readinglife.synching;

import com.mirivio.android.content.Highlight;
import com.mirivio.android.content.User;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.responsehandlers.IResponseHandler;
import com.mirivio.android.providers.responsehandlers.UpdateUserAnnotationResponseHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

public class DeleteUserAnnotationRequest extends SocialRequest<UpdateUserAnnotationResponseHandler.AnnotationResponse, SingleAnnotationData> {

    DeleteUserAnnotationRequest(SocialRequestBuilder builder, SocialRequestBuilder.HMACGenerator hmacGenerator,
            SocialRequestHelper socialRequestHelper, ExecutorService threadExecutor) {
        super(builder, hmacGenerator, socialRequestHelper, threadExecutor);
    }

    @Override
    String getRequestBody(User user, SingleAnnotationData requestData) throws IOException {
        Highlight highlight = requestData.getCurrentHighlight();
        
        // Only the cloud id and version are sent to identify the annotation to delete.
        return builder.buildDeleteUserAnnotationRequestBody(user, highlight.getCloudID(), highlight.getVersion());
    }

    @Override
    SingleAnnotationData getRequestData(User user) {
        List<Highlight> deletedHighlights = SaxLiveContentProvider.getInstance().getDeletedCloudHighlights();
        return new SingleAnnotationData(deletedHighlights);
    }
    
    @Override
    void onRequestSuccess(User user,
            IResponseHandler<UpdateUserAnnotationResponseHandler.AnnotationResponse> handler,
            SingleAnnotationData extraData) {
        super.onRequestSuccess(user, handler, extraData);
        
        Highlight currentHighlight = extraData.getCurrentHighlight();
        UpdateUserAnnotationResponseHandler.AnnotationResponse response = handler.getResult();
        
        if (response.isConflicting) {
            // keep the server copy if it is at least as new, otherwise retry the delete with the server's version
            Highlight conflictingHighlight = response.conflictingHighlight;
            // Ties go to the server: if both have lastModified 100 the server copy is kept, while
            // a local 120 against a server 100 leads to a retry of the delete.
            if (conflictingHighlight.getLastModified() >= currentHighlight.getLastModified()) {
                // The server copy takes over the local row id and highlight colour, so the save
                // targets the existing local highlight and keeps its colour.
                conflictingHighlight.setId(currentHighlight.getId());
                conflictingHighlight.setHighlightColor(currentHighlight.getHighlightColor());
                currentHighlight = conflictingHighlight;
                currentHighlight.setSentToServer(true);
                SaxLiveContentProvider.getInstance().saveHighlight(currentHighlight, true);
            } else {
                // The highlight takes the server's version and is appended back to extraData, so a
                // retried delete carries the version the server now holds.
                currentHighlight.setVersion(conflictingHighlight.getVersion());
                extraData.addHighlight(currentHighlight);
            }
        } else {
            // deleteCloudHighlights takes a list, so the single highlight is wrapped in a
            // one-element list.
            List<Highlight> highlightsList = new ArrayList<Highlight>();
            highlightsList.add(currentHighlight);
            SaxLiveContentProvider.getInstance().deleteCloudHighlights(highlightsList);
        }
        
    }

    @Override
    IResponseHandler<UpdateUserAnnotationResponseHandler.AnnotationResponse> getResponseHandler() {
        return new UpdateUserAnnotationResponseHandler();
    }

    @Override
    String getRequestURL() {
        return String.format(Locale.US, "%s/AnnotationService/V1.1/delete", socialRequestHelper.getSocialURLBase());
    }
}
