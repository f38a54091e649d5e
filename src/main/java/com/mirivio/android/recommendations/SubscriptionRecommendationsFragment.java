/*
 * Subscription recommendations page: its filter keeps only recommendations of type SUBSCRIPTION,
 * and its tab title comes from SubscriptionUtils rather than a string resource.
 */
package com.mirivio.android.recommendations;

import com.android.internal.util.Predicate;
import com.mirivio.android.content.Recommendation;
import com.mirivio.android.content.RecommendationType;
import com.mirivio.android.providers.subscriptions.SubscriptionUtils;

public final class SubscriptionRecommendationsFragment extends AbstractRecommendationsFragment {

    @Override
    Predicate<Recommendation> getFilter() {
        return recommendation -> recommendation.getType() == RecommendationType.SUBSCRIPTION;
    }

    @Override
    public String getTitle() {
        return SubscriptionUtils.getSubName();
    }
}
