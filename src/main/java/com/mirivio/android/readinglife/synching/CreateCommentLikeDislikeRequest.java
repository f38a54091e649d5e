/*
 * Sends the user's like, dislike or neutral opinion on one comment and stores the resulting
 * comment locally. setComment must be called before the request runs, because both the body and
 * the response handler read the comment field. On success, the handler's result is logged with its
 * like status and written back through SocialContentProvider.
 */
package com.mirivio.android.readinglife.synching;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.Comment;
import com.mirivio.android.content.User;
import com.mirivio.android.providers.SocialContentProvider;
import com.mirivio.android.providers.responsehandlers.CreateCommentLikeDislikeResponseHandler;
import com.mirivio.android.providers.responsehandlers.IResponseHandler;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

public class CreateCommentLikeDislikeRequest extends SocialRequest<Comment, SimpleBatchData> {

    /**
     * Supplied through setComment and null until then; the same instance feeds the body and the
     * handler.
     */
    private Comment comment;
    
    CreateCommentLikeDislikeRequest(SocialRequestBuilder builder,
            SocialRequestBuilder.HMACGenerator hmacGenerator, SocialRequestHelper socialRequestHelper,
            ExecutorService threadExecutor) {
        super(builder, hmacGenerator, socialRequestHelper, threadExecutor);
    }

    @Override
    String getRequestBody(User user, SimpleBatchData requestData) throws IOException {
        return builder.buildCommentOpinionRequestBody(user, comment);
    }

    @Override
    SimpleBatchData getRequestData(User user) {
        return new SimpleBatchData();
    }
    
    @Override
    IResponseHandler<Comment> getResponseHandler() {
        // The handler is given the same comment the request body was built from.
        return new CreateCommentLikeDislikeResponseHandler(this.comment);
    }
    
    @Override
    String getRequestURL() {
        return String.format(Locale.US, "%s/CommentService/V2.0/like_dislike", socialRequestHelper.getSocialURLBase());
    }
    
    @Override
    void onRequestSuccess(User user, IResponseHandler<Comment> handler, SimpleBatchData extraData) {
        super.onRequestSuccess(user, handler, extraData);
        // The handler's result, not the comment field, is what gets logged and saved.
        Comment result = handler.getResult();
        
        Log.d(getClass().getSimpleName(), "Like/Dislike/Neutral status: '" + Comment.getStringForLikeStatus(result.getPrivateLikeStatus()) + "' for comment: '" + result.getText() + "'");
        
        // Local storage is updated only after the server accepted the request, since this runs in
        // the success path.
        SocialContentProvider.getInstance().updateComment(result);
    }
    
    public void setComment(Comment comment) {
        this.comment = comment;
    }

}
