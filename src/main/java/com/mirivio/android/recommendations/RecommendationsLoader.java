/*
 * Loads recommendations in an async task and reports the start and finish to a listener, while
 * tracking whether a load is running, has finished or is wanted again. Local user and subscription
 * recommendations are used when present. A server sync runs when forced, or when a first load
 * finds nothing locally. Callers mark the data stale with setRecsDirty and later call
 * refreshIfDirty to reload.
 */
package com.mirivio.android.recommendations;

import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.mirivio.android.content.Recommendation;
import com.mirivio.android.providers.RecommendationProvider;

import java.util.List;

final class RecommendationsLoader {
    private final RecommendationsLoadListener listener;
    private boolean recsBeingRetrieved;
    private boolean recsHaveBeenRetrieved;
    /**
     * Set by setRecsDirty and cleared when a load starts or when refreshIfDirty fires.
     */
    private boolean recsDirty;

    RecommendationsLoader(RecommendationsLoadListener listener) {
        this.listener = listener;
    }

    void loadRecommendations(final boolean forceSync) {
        new AsyncResultTask<List<Recommendation>>() {
            private boolean isRefresh;

            @Override
            protected void onPreExecute() {
                // isRefresh records whether an earlier load finished; that flag then stays false
                // until this load completes.
                isRefresh = recsHaveBeenRetrieved;
                recsHaveBeenRetrieved = false;
                recsBeingRetrieved = true;
                recsDirty = false;

                listener.onLoadStart();
            }

            @Override
            protected List<Recommendation> createResult() {
                List<Recommendation> recommendations;

                // Without forceSync, local data is returned when it is non-empty, and an empty
                // result is also accepted on a refresh. For example, a first load with no local
                // recs syncs, while a later load with none returns the empty list.
                if (!forceSync) {
                    recommendations = getLocalUserAndSubscriptionRecommendations();
                    if (!recommendations.isEmpty() || isRefresh) {
                        return recommendations;
                    }
                }

                // The local lists are read again after the sync.
                RecommendationProvider.getInstance().syncRecommendations(true);

                recommendations = getLocalUserAndSubscriptionRecommendations();
                return recommendations;
            }

            @Override
            protected void onPostExecute(List<Recommendation> recommendations) {
                recsHaveBeenRetrieved = true;
                recsBeingRetrieved = false;

                listener.onLoadFinish(recommendations);
            }

        }.submit();
    }

    private List<Recommendation> getLocalUserAndSubscriptionRecommendations() {
        List<Recommendation> userRecommendations = RecommendationProvider.getInstance().getLocalUserRecommendations();
        List<Recommendation> subscriptionRecommendations = RecommendationProvider.getInstance().getLocalSubscriptionRecommendations();
        // Subscription recommendations are appended after the user ones, in the list the provider
        // returned.
        userRecommendations.addAll(subscriptionRecommendations);
        return userRecommendations;
    }

    boolean areRecsBeingRetrieved() {
        return recsBeingRetrieved;
    }

    void setRecsDirty(boolean recsDirty) {
        this.recsDirty = recsDirty;
    }

    void refreshIfDirty() {
        if (recsDirty) {
            loadRecommendations(false);
            // The flag is cleared here after the load has been requested.
            recsDirty = false;
        }
    }
}
