/*
 * Lists every recommendation except subscription ones, titled with the localized "all" string.
 */
package com.mirivio.android.recommendations;

import com.android.internal.util.Predicate;
import com.mirivio.android.Application;
import com.mirivio.android.content.Recommendation;
import com.mirivio.android.content.RecommendationType;
import com.mirivio.android.tw.R;

public final class AllRecommendationsFragment extends AbstractRecommendationsFragment {
    @Override
    Predicate<Recommendation> getFilter() {
        // Any type other than SUBSCRIPTION passes, including null.
        return recommendation -> recommendation.getType() != RecommendationType.SUBSCRIPTION;
    }

    @Override
    public String getTitle() {
        return Application.getContext().getString(R.string.all);
    }
}
