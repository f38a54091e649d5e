/*
 * Asks the comment service to delete one comment and, when the response reports it as sent,
 * removes it from local storage. setComment must be called before the request runs, because the
 * body and DeleteCommentResponseHandler both read the comment field. The request has no batch data
 * of its own.
 */
package com.mirivio.android.readinglife.synching;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.Comment;
import com.mirivio.android.content.User;
import com.mirivio.android.providers.SocialContentProvider;
import com.mirivio.android.providers.responsehandlers.DeleteCommentResponseHandler;
import com.mirivio.android.providers.responsehandlers.IResponseHandler;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

public class DeleteCommentRequest extends SocialRequest<Comment, SimpleBatchData> {

    /**
     * Null until setComment is called; the same instance feeds the body and the handler.
     */
    private Comment comment;
    
    DeleteCommentRequest(SocialRequestBuilder builder,
            SocialRequestBuilder.HMACGenerator hmacGenerator, SocialRequestHelper socialRequestHelper,
            ExecutorService threadExecutor) {
        super(builder, hmacGenerator, socialRequestHelper, threadExecutor);
    }

    @Override
    SimpleBatchData getRequestData(User user) {
        return new SimpleBatchData();
    }
    
    @Override
    void onRequestSuccess(User user, IResponseHandler<Comment> handler, SimpleBatchData extraData) {
        super.onRequestSuccess(user, handler, extraData);
        Comment result = handler.getResult();
        
        // A null result, or one not marked sent, leaves local storage unchanged, so the local
        // comment is removed only when the handler's result confirms it.
        if (result != null && result.isSentToServer()) {
            Log.i(DeleteCommentRequest.class.getName(), "Comment:" + result.getLocalId() + " deleted");
            SocialContentProvider.getInstance().deleteComment(result);
        }
    }

    @Override
    IResponseHandler<Comment> getResponseHandler() {
        // The handler is given the same comment the delete body was built from.
        return new DeleteCommentResponseHandler(this.comment);
    }
    
    @Override
    String getRequestURL() {
        return String.format(Locale.US, "%s/CommentService/V2.0/delete", socialRequestHelper.getSocialURLBase());
    }
    
    void setComment(Comment comment) {
        this.comment = comment;
    }

    @Override
    String getRequestBody(User user, SimpleBatchData requestData) throws IOException {
        return builder.buildDeleteCommentRequestBody(user, comment);
    }
    
}
