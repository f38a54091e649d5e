package com.mirivio.android.recommendations;

import com.mirivio.android.content.Recommendation;

/**
 * Told by a RecommendationsLoader when a load starts and what it found.
 */
interface RecommendationsLoadListener {

    void onLoadStart();

    void onLoadFinish(Iterable<Recommendation> recommendations);
}
