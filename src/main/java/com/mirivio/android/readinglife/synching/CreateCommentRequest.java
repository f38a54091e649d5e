/*
 * Sends an array of new comments to the comment service. For each comment the response reports as
 * sent, it updates that comment and its child replies in local storage. setComment must supply the
 * array before the request runs, because both the body builder and CreateCommentResponseHandler
 * read it. The request carries no batch data of its own.
 */
package com.mirivio.android.readinglife.synching;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.Comment;
import com.mirivio.android.content.User;
import com.mirivio.android.providers.SocialContentProvider;
import com.mirivio.android.providers.responsehandlers.CreateCommentResponseHandler;
import com.mirivio.android.providers.responsehandlers.IResponseHandler;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

public class CreateCommentRequest extends SocialRequest<Comment[], SimpleBatchData> {

    /**
     * Set by setComment; the same array goes to the body builder and to the handler.
     */
    private Comment[] comments;

    CreateCommentRequest(SocialRequestBuilder builder, SocialRequestBuilder.HMACGenerator hmacGenerator,
            SocialRequestHelper socialRequestHelper, ExecutorService threadExecutor) {
        super(builder, hmacGenerator, socialRequestHelper, threadExecutor);
    }

    @Override
    String getRequestBody(User user, SimpleBatchData requestData) throws IOException {
        return builder.buildCreateCommentRequestBody(user, comments);
    }

    @Override
    SimpleBatchData getRequestData(User user) {
        return new SimpleBatchData();
    }
    
    @Override
    IResponseHandler<Comment[]> getResponseHandler() {
        return new CreateCommentResponseHandler(this.comments);
    }

    @Override
    void onRequestSuccess(User user, IResponseHandler<Comment[]> handler, SimpleBatchData extraData) {
        super.onRequestSuccess(user, handler, extraData);
        Comment[] result = handler.getResult();
        
        // Comments that come back null or not marked sent are skipped and stay as they were
        // locally; with three comments where one is unsent, only two are updated.
        for(Comment comment : result) {
            if (comment != null && comment.isSentToServer()) {
                Log.i(CreateCommentRequest.class.getName(), "Comment:" + comment.getLocalId() + " synced");
                SocialContentProvider.getInstance().updateComment(comment);
                // Child replies are updated from the parent comment after the parent itself has
                // been saved.
                SocialContentProvider.getInstance().updateChildReplies(comment);
            }
        }
    }
    
    @Override
    String getRequestURL() {
        return String.format(Locale.US, "%s/CommentService/V2.0/create", socialRequestHelper.getSocialURLBase());
    }
    
    void setComment(Comment[] comments) {
        this.comments = comments;
    }
    
}
