/*
 * Fetches user recommendations or subscription recommendations from the same endpoint; the two
 * differ only in the Filters value. The prices in each response are stored in the PriceProvider
 * singleton before the products are turned into Recommendation objects. Every network call runs
 * synchronously. Any failure is logged: fetches then return null, and feedback is silently
 * dropped.
 */
package com.mirivio.android.providers.api.onestore;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.Recommendation;
import com.mirivio.android.content.RecommendationType;
import com.mirivio.android.providers.PriceProvider;
import com.mirivio.android.providers.api.onestore.responses.PagedCollection;
import com.mirivio.android.providers.api.onestore.responses.ProductWrapper;
import com.mirivio.android.providers.api.onestore.responses.RecommendationsFeedbackItem;
import com.mirivio.android.providers.api.onestore.responses.RecommendationsFeedbackRequest;
import com.mirivio.android.tasteprofile.FeedbackType;

import java.util.Collections;
import java.util.List;

final class RecommendationsSender {
    private static final String TAG = RecommendationsSender.class.getSimpleName();
    /**
     * Sent as the Filters query only for subscription recommendations.
     */
    private static final String SUBS_RECOMMENDATIONS_FILTER = "{SubscriptionsAvailable:True}";
    private final OneStoreService mService;

    RecommendationsSender(OneStoreService service) {
        mService = service;
    }

    PagedCollection<Recommendation> getUserRecommendations(int pageSize, int pageIndex) {
        return fetchRecommendationsAndSavePrices(pageSize, pageIndex, RecommendationType.USER);
    }

    PagedCollection<Recommendation> getSubscriptionRecommendations(int pageSize, int pageIndex) {
        return fetchRecommendationsAndSavePrices(pageSize, pageIndex, RecommendationType.SUBSCRIPTION);
    }

    /**
     * Sends one feedback item per call and ignores the response status. Exceptions are logged and
     * not passed on.
     */
    void sendRecommendationsFeedback(String productId, FeedbackType type) {
        try {
            final List<RecommendationsFeedbackItem> items = Collections.singletonList(new RecommendationsFeedbackItem(productId,
                    type));
            mService.sendUserRecommendationsFeedback(new RecommendationsFeedbackRequest(items)).execute();
        } catch(final Exception e) {
            Log.e(TAG, "Recommendations Feedback Request failed", e);
        }
    }

    /**
     * Returns null on any failure. A non-successful response gives a null body, so
     * collectionToRecommendations throws and the catch turns that into null. Prices are saved
     * before the conversion, so they are stored even if the conversion later fails.
     */
    private PagedCollection<Recommendation> fetchRecommendationsAndSavePrices(int pageSize, int pageIndex,
                                                                              RecommendationType recommendationType) {
        PagedCollection<Recommendation> result;
        try {
            final PagedCollection<ProductWrapper> recommendations = mService.getUserRecommendations(pageSize,
                    pageIndex,
                    getFilterValue(recommendationType)).execute().body();
            PriceProvider.getInstance().savePrices(OneStoreTransformers.collectionToPrices(recommendations));
            result = OneStoreTransformers.collectionToRecommendations(recommendations, recommendationType);
        } catch (Exception e) {
            Log.e(TAG, "Exception while fetching recommendations of type " + recommendationType, e);
            result = null;
        }
        return result;
    }

    /**
     * Returns null for USER, so Retrofit leaves out the Filters query.
     */
    private String getFilterValue(RecommendationType recommendationType) {
        return recommendationType == RecommendationType.SUBSCRIPTION ? SUBS_RECOMMENDATIONS_FILTER : null;
    }
}
