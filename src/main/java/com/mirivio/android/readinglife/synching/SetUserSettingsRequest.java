/*
 * Sends the user's settings, including a Facebook ID set beforehand, to the user settings
 * endpoint. The response carries no result. The EmptyResponseHandler created for the request is
 * kept so that callers can read the errors it collected once the request is done.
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

public class SetUserSettingsRequest extends SocialRequest<Void, SimpleBatchData> {

    /**
     * Set through setFacebookID before the body is built; if it is never set, null is passed to
     * the builder.
     */
    private String facebookID;
    /**
     * The last handler created by getResponseHandler; it stays null until the first call.
     */
    private EmptyResponseHandler handler;

    SetUserSettingsRequest(SocialRequestBuilder builder, SocialRequestBuilder.HMACGenerator hmacGenerator, SocialRequestHelper socialRequestHelper,
                           ExecutorService threadExecutor) {
        super(builder, hmacGenerator, socialRequestHelper, threadExecutor);
    }

    @Override
    String getRequestBody(User user, SimpleBatchData requestData) throws IOException {
        return builder.buildSetUserSettingsRequestBody(user, facebookID);
    }

    @Override
    SimpleBatchData getRequestData(User user) {
        return new SimpleBatchData();
    }

    @Override
    void onRequestSuccess(User user, IResponseHandler<Void> responseHandler, SimpleBatchData extraData) {
        super.onRequestSuccess(user, responseHandler, extraData);
    }

    @Override
    IResponseHandler<Void> getResponseHandler() {
        // Each call replaces the stored handler, so getResponseErrors reports on the most recently
        // created one.
        handler = new EmptyResponseHandler();
        return handler;
    }

    @Override
    String getRequestURL() {
        return String.format(Locale.US, "%s/UserService/v2.0/user/settings", socialRequestHelper.getSocialURLBase());
    }

    void setFacebookID(String facebookUserID) {
        facebookID = facebookUserID;
    }

    List<ResponseError> getResponseErrors() {
        // Returns an empty list, not null, when no handler has been created yet.
        return handler != null ? handler.getErrors().getResponseErrors() : new ArrayList<ResponseError>();
    }

}
