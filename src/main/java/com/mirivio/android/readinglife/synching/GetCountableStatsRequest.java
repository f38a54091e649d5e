/*
 * Downloads the user's countable stats from the stat service and merges them into local stats.
 * Like the other read-only requests, it needs no request data beyond the user. The parsed list of
 * IStat from SocialGetCountableStatsResponseHandler goes straight to
 * statsProvider.syncStatsFromServer on success.
 */
package com.mirivio.android.readinglife.synching;

import com.mirivio.android.content.User;
import com.mirivio.android.providers.responsehandlers.IResponseHandler;
import com.mirivio.android.providers.responsehandlers.SocialGetCountableStatsResponseHandler;
import com.mirivio.android.readinglife.statsengine.IStat;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

class GetCountableStatsRequest extends SocialRequest<List<? extends IStat>, SimpleBatchData> {

    GetCountableStatsRequest(SocialRequestBuilder builder, SocialRequestBuilder.HMACGenerator hmacGenerator, SocialRequestHelper socialRequestHelper,
            ExecutorService threadExecutor) {
        super(builder, hmacGenerator, socialRequestHelper, threadExecutor);
    }

    @Override
    SimpleBatchData getRequestData(User user) {
        // The body depends only on the user, so an empty SimpleBatchData is enough.
        return new SimpleBatchData();
    }

    @Override
    String getRequestBody(User user, SimpleBatchData requestData) throws IOException {
        return builder.buildGetCountableStatsRequestBody(user);
    }

    @Override
    IResponseHandler<List<? extends IStat>> getResponseHandler() {
        return new SocialGetCountableStatsResponseHandler();
    }

    @Override
    void onRequestSuccess(User user, IResponseHandler<List<? extends IStat>> responseHandler, SimpleBatchData extraData) {
        // The wildcard list type matches what SocialGetCountableStatsResponseHandler produces; the
        // list is passed on without filtering.
        List<? extends IStat> result = responseHandler.getResult();
        statsProvider.syncStatsFromServer(user, result);
    }

    @Override
    String getRequestURL() {
        return String.format(Locale.US, "%s/StatService/stats/count/1.0", socialRequestHelper.getSocialURLBase());
    }
}
