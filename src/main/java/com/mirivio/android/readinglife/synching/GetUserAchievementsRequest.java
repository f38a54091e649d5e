/*
 * Fetches the user's awards incrementally from the achievement service. The body includes the last
 * award sync time kept in settings. On success, the returned awards are saved through
 * awardsProvider, and the server's last-updated time becomes the stored sync time for the next
 * request.
 */
package com.mirivio.android.readinglife.synching;

import com.mirivio.android.content.User;
import com.mirivio.android.providers.responsehandlers.IResponseHandler;
import com.mirivio.android.providers.responsehandlers.SocialGetUserAchievementsResponseHandler;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.readinglife.awardsengine.awards.Award;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

class GetUserAchievementsRequest extends SocialRequest<List<Award>, SimpleBatchData> {

    GetUserAchievementsRequest(SocialRequestBuilder builder, SocialRequestBuilder.HMACGenerator hmacGenerator, SocialRequestHelper socialRequestHelper,
            ExecutorService threadExecutor) {
        super(builder, hmacGenerator, socialRequestHelper, threadExecutor);
    }

    @Override
    SimpleBatchData getRequestData(User user) {
        return new SimpleBatchData();
    }

    @Override
    String getRequestBody(User user, SimpleBatchData requestData) throws IOException {
        // The stored time is read at body-building time, so each request uses the value written by
        // the last successful onRequestSuccess.
        long syncTime = SettingsProvider.LongPrefs.SETTINGS_LAST_AWARD_SYNC_TIME.get();
        return builder.buildGetUserAchievementsBody(user, syncTime);
    }

    @Override
    IResponseHandler<List<Award>> getResponseHandler() {
        return new SocialGetUserAchievementsResponseHandler();
    }

    @Override
    void onRequestSuccess(User user, IResponseHandler<List<Award>> responseHandler, SimpleBatchData extraData) {
        List<Award> result = responseHandler.getResult();
        // Awards are saved before the sync time moves forward; if saving throws, the stored time
        // is unchanged and the next request uses it again.
        awardsProvider.saveAwards(user, result);
        // The cast holds for handlers created by this class's getResponseHandler, which always
        // returns a SocialGetUserAchievementsResponseHandler.
        long lastUpdated = ((SocialGetUserAchievementsResponseHandler) responseHandler).getLastUpdated();
        // Zero or a negative value is ignored, so a response without a usable timestamp keeps the
        // previous sync time instead of resetting it.
        if (lastUpdated > 0) {
            SettingsProvider.LongPrefs.SETTINGS_LAST_AWARD_SYNC_TIME.put(lastUpdated);
        }
    }

    @Override
    String getRequestURL() {
        return String.format(Locale.US, "%s/AchievementService/user/achievements/get/1.0", socialRequestHelper.getSocialURLBase());
    }
}
