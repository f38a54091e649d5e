/*
 * Downloads per-content reading days from the stat service and merges them into local stats. The
 * request sends no local records, so getRequestData returns an empty SimpleBatchData and the body
 * is built from the user alone. On success, the ReadingDays collection parsed by the handler is
 * passed to statsProvider.syncReadingDaysFromServer.
 */
package com.mirivio.android.readinglife.synching;

import com.mirivio.android.content.User;
import com.mirivio.android.providers.responsehandlers.IResponseHandler;
import com.mirivio.android.providers.responsehandlers.SocialGetContentStatsResponseHandler;
import com.mirivio.android.readinglife.statsengine.ReadingDays;

import java.io.IOException;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

class GetContentStatsRequest extends SocialRequest<Collection<ReadingDays>, SimpleBatchData> {

    GetContentStatsRequest(SocialRequestBuilder builder, SocialRequestBuilder.HMACGenerator hmacGenerator, SocialRequestHelper socialRequestHelper,
            ExecutorService threadExecutor) {
        super(builder, hmacGenerator, socialRequestHelper, threadExecutor);
    }

    @Override
    SimpleBatchData getRequestData(User user) {
        // There is nothing to batch or to mark afterwards, so the data object carries no content.
        return new SimpleBatchData();
    }

    @Override
    String getRequestBody(User user, SimpleBatchData requestData) throws IOException {
        return builder.buildGetContentStatsRequestBody(user);
    }

    @Override
    IResponseHandler<Collection<ReadingDays>> getResponseHandler() {
        return new SocialGetContentStatsResponseHandler();
    }

    @Override
    void onRequestSuccess(User user, IResponseHandler<Collection<ReadingDays>> responseHandler, SimpleBatchData extraData) {
        // The result comes from the SocialGetContentStatsResponseHandler that getResponseHandler
        // creates, and is handed over to the provider without filtering.
        Collection<ReadingDays> result = responseHandler.getResult();
        statsProvider.syncReadingDaysFromServer(user, result);
    }

    @Override
    String getRequestURL() {
        return String.format(Locale.US, "%s/StatService/stats/content/1.0", socialRequestHelper.getSocialURLBase());
    }
}
