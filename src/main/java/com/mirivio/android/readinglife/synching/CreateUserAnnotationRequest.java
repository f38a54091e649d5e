/*
 * Uploads highlights and notes that were created locally but not yet sent. getRequestData wraps
 * the unsent new highlights in a SingleAnnotationData. getRequestBody describes its current
 * highlight by chapter, type, span positions and texts. onRequestSuccess copies the server's id,
 * version and modification time onto that same highlight, marks it sent and saves it. Stepping
 * through the list is left to SingleAnnotationData and the SocialRequest flow.
 */
package com.mirivio.android.readinglife.synching;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.Highlight;
import com.mirivio.android.content.User;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.responsehandlers.CreateUserAnnotationResponseHandler;
import com.mirivio.android.providers.responsehandlers.IResponseHandler;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

public class CreateUserAnnotationRequest extends
    SocialRequest<CreateUserAnnotationResponseHandler.AnnotationResponse, SingleAnnotationData> {

    CreateUserAnnotationRequest(SocialRequestBuilder builder, SocialRequestBuilder.HMACGenerator hmacGenerator,
            SocialRequestHelper socialRequestHelper, ExecutorService threadExecutor) {
        super(builder, hmacGenerator, socialRequestHelper, threadExecutor);
    }
    
    @Override
    String getRequestBody(User user, SingleAnnotationData requestData) throws IOException {
        Highlight highlight = requestData.getCurrentHighlight();
        // The chapter is identified by the highlight's content id together with its chapter path.
        ChapterSyncObject chapterSyncObject = new ChapterSyncObject(highlight.getContentID(), 
                highlight.getChapterPath());
        
        // A highlight whose isAnnotation is true is sent as Note; any other is sent as Highlight.
        GetUserAnnotationsRequest.AnnotationType annotationType = highlight.isAnnotation()
                ? GetUserAnnotationsRequest.AnnotationType.Note : GetUserAnnotationsRequest.AnnotationType.Highlight;
        // New annotations are always sent with Span scope, whatever their type.
        GetUserAnnotationsRequest.AnnotationScope annotationScope = GetUserAnnotationsRequest.AnnotationScope.Span;
        GetUserAnnotationsRequest.AnnotationVisibility visibility = GetUserAnnotationsRequest.AnnotationVisibility.Private; //annotations default to private
        
        // The span runs from startPath at offsetStart to endPath at offsetEnd, and the builder
        // takes them interleaved: start path, start offset, end path, end offset.
        int offsetStart = highlight.getStartCharOffset();
        int offsetEnd = highlight.getEndCharOffset();
        String startPath = highlight.getStartElementPath();
        String endPath = highlight.getEndElementPath();
        
        return builder.buildCreateUserAnnotationRequestBody(user, chapterSyncObject, highlight.getChapterTitle(), annotationType, annotationScope, visibility, 
                startPath, offsetStart, endPath, offsetEnd, 
                highlight.getHighlightText(), highlight.getNoteText());
        
    }
    
    @Override
    SingleAnnotationData getRequestData(User user) {
        List<Highlight> unsentHighlights = SaxLiveContentProvider.getInstance().getUnsentNewHighlights();
        
        return new SingleAnnotationData(unsentHighlights);
    }

    @Override
    void onRequestSuccess(User user, IResponseHandler<CreateUserAnnotationResponseHandler.AnnotationResponse> handler,
            SingleAnnotationData extraData) {
        super.onRequestSuccess(user, handler, extraData);
        // The current highlight is the same one getRequestBody described, so the server's answer
        // is applied to the annotation that was sent.
        Highlight currentHighlight = extraData.getCurrentHighlight();
        CreateUserAnnotationResponseHandler.AnnotationResponse response = handler.getResult();
        
        // The cloud id and version stored here are what a later delete request sends to identify
        // this annotation.
        currentHighlight.setCloudID(response.annotationId);
        currentHighlight.setVersion(response.version);
        currentHighlight.setSentToServer(true);
        currentHighlight.setLastModified(response.lastModified);

        Log.d(getClass().getName(), "Annotation added.");        
        // Saving persists the cloud id, version and sent flag just set on the highlight.
        SaxLiveContentProvider.getInstance().saveHighlight(currentHighlight, false);
    }
    
    @Override
    IResponseHandler<CreateUserAnnotationResponseHandler.AnnotationResponse> getResponseHandler() {
        return new CreateUserAnnotationResponseHandler();
    }

    @Override
    String getRequestURL() {
        return String.format(Locale.US, "%s/AnnotationService/V1.1/create", socialRequestHelper.getSocialURLBase());
    }
}
