/*
 * Removes the user's social credentials through the user service's delete endpoint. It uses the
 * shared SocialRequest flow, with a body built from the user alone and a response that carries no
 * payload.
 */
package com.mirivio.android.readinglife.synching;

import com.mirivio.android.content.User;
import com.mirivio.android.providers.responsehandlers.EmptyResponseHandler;
import com.mirivio.android.providers.responsehandlers.IResponseHandler;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

public class DeleteSocialCredentialsRequest extends SocialRequest<Void, SimpleBatchData> {

    /**
     * Replaced with a fresh handler on each getResponseHandler call.
     */
    private EmptyResponseHandler handler;

    
    public DeleteSocialCredentialsRequest(SocialRequestBuilder builder, 
            SocialRequestBuilder.HMACGenerator hmacGenerator, SocialRequestHelper socialRequestHelper, 
            ExecutorService threadExecutor) {
        super(builder, hmacGenerator, socialRequestHelper, threadExecutor);
    }

    @Override
    String getRequestBody(User user, SimpleBatchData requestData) throws IOException {
        return builder.buildDeleteSocialCredentialsRequestBody(user);
    }

    @Override
    SimpleBatchData getRequestData(User user) {
        return new SimpleBatchData();
    }
    
    @Override
    void onRequestSuccess(User user, IResponseHandler<Void> handler, SimpleBatchData extraData) {
        // Only the superclass success handling runs; nothing is stored locally.
        super.onRequestSuccess(user, handler, extraData);
    }

    @Override
    IResponseHandler<Void> getResponseHandler() {
        this.handler = new EmptyResponseHandler();
        return this.handler;
    }

    @Override
    String getRequestURL() {
        // Locale.US keeps the URL formatting independent of the device locale.
        return String.format(Locale.US, "%s/UserService/v2.0/social_credentials/delete", socialRequestHelper.getSocialURLBase());
    }
}
