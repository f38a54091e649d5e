/*
 * Sends the user's social credentials to the user service through the shared SocialRequest flow.
 * The body is built from the user alone, SimpleBatchData carries no request data, and the response
 * has no payload. Each handler created is kept in a field, so getResponseErrors can report the
 * errors of the most recent response.
 */
package com.mirivio.android.readinglife.synching;

import com.mirivio.android.content.User;
import com.mirivio.android.providers.responsehandlers.EmptyResponseHandler;
import com.mirivio.android.providers.responsehandlers.IResponseHandler;
import com.mirivio.android.providers.responsehandlers.ResponseError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

public class AddSocialCredentialsRequest extends SocialRequest<Void, SimpleBatchData> {

    /**
     * Replaced each time getResponseHandler runs, so it refers to the latest request's handler;
     * null before the first call.
     */
    private EmptyResponseHandler handler;

    public AddSocialCredentialsRequest(SocialRequestBuilder builder,
            SocialRequestBuilder.HMACGenerator hmacGenerator, SocialRequestHelper socialRequestHelper,
            ExecutorService threadExecutor) {
        super(builder, hmacGenerator, socialRequestHelper, threadExecutor);
    }

    @Override
    String getRequestBody(User user, SimpleBatchData requestData) throws IOException {
        return builder.buildAddSocialCredentialsRequestBody(user);
    }

    @Override
    SimpleBatchData getRequestData(User user) {
        return new SimpleBatchData();
    }
    
    @Override
    void onRequestSuccess(User user, IResponseHandler<Void> handler, SimpleBatchData extraData) {
        // Adds nothing beyond the superclass success handling.
        super.onRequestSuccess(user, handler, extraData);
    }
    
    @Override
    IResponseHandler<Void> getResponseHandler() {
        this.handler = new EmptyResponseHandler();
        return this.handler;
    }

    @Override
    String getRequestURL() {
        return String.format(Locale.US, "%s/UserService/v2.0/social_credentials/add", socialRequestHelper.getSocialURLBase());
    }
    
    List<ResponseError> getResponseErrors() {
        // Starts as an empty list, so callers get an empty result rather than null when no handler
        // has been created yet.
        List<ResponseError> errors = new ArrayList<ResponseError>();
        
        if(this.handler != null) {
            errors = this.handler.getErrors().getResponseErrors();
        }
        
        return errors;
    }
}
