/*
 * Uploads the user's completed awards that are not yet synced, then marks them synced once the
 * server accepts them. getRequestData gathers the unsynced completed awards from awardsProvider
 * into an AddAchiemeventData, and getRequestBody serializes that list through the builder.
 * onRequestSuccess marks the awards carried in the extra data as synced. The response carries no
 * payload, so an EmptyResponseHandler is enough. AddAchiemeventData implements BatchData by
 * handing out its whole list as a single batch.
 */
package com.mirivio.android.readinglife.synching;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.User;
import com.mirivio.android.providers.responsehandlers.EmptyResponseHandler;
import com.mirivio.android.providers.responsehandlers.IResponseHandler;
import com.mirivio.android.readinglife.awardsengine.awards.Award;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

public class AddClientAchievementRequest extends 
    SocialRequest<Void, AddClientAchievementRequest.AddAchiemeventData> {

    AddClientAchievementRequest(SocialRequestBuilder builder,
            SocialRequestBuilder.HMACGenerator hmacGenerator, SocialRequestHelper socialRequestHelper,
            ExecutorService threadExecutor) {
        super(builder, hmacGenerator, socialRequestHelper, threadExecutor);
    }

    @Override
    String getRequestBody(User user, AddAchiemeventData requestData) throws IOException {
        return builder.buildAddClientAcheivementRequestBody(user, requestData.awards);
    }

    @Override
    AddAchiemeventData getRequestData(User user) {
        AddAchiemeventData data = new AddAchiemeventData();
        // awardsProvider is inherited from SocialRequest; the list fetched here is what the
        // request data carries.
        data.awards = awardsProvider.getUnsyncedCompleteAwards(user);
        return data;
    }

    @Override
    IResponseHandler<Void> getResponseHandler() {
        return new EmptyResponseHandler();
    }

    @Override
    void onRequestSuccess(User user, IResponseHandler<Void> handler, AddAchiemeventData extraData){
        Log.d(getClass().getName(), "SUCCESS - " + extraData.toString());
        Log.d(getClass().getName(), "extra data is good - marking as synched");
        // Only the awards held in extraData are marked, so the sync state follows the data this
        // request carried.
        awardsProvider.markAwardsAsSynced(user, extraData.awards);
    }

    @Override
    public String getRequestURL() {
        return String.format(Locale.US, "%s/AchievementService/user/achievements/add/1.0", socialRequestHelper.getSocialURLBase());
    }

    static class AddAchiemeventData implements BatchData<AddAchiemeventData> {
        private List<Award> awards = new ArrayList<Award>();
        @Override
        public String toString() {
            return awards.toString();
        }
        @Override
        public AddAchiemeventData getNextBatch() {
            AddAchiemeventData data = new AddAchiemeventData();
            // Copies the whole list into the returned batch and then empties this one, so the
            // first call yields every award and hasNextBatch then returns false; for example,
            // three awards give one batch of three, then none.
            data.awards = new ArrayList<Award>(this.awards);
            awards.clear();
            return data;
        }
        @Override
        public boolean hasNextBatch() {
            return !awards.isEmpty();
        }
    }

}
