/*
 * One product's recommendation feedback, ready for serialization; the feedback type is stored as
 * its toString text, so a null type throws NullPointerException.
 */
package com.mirivio.android.providers.api.onestore.responses;

import com.google.gson.annotations.SerializedName;
import com.mirivio.android.tasteprofile.FeedbackType;

public class RecommendationsFeedbackItem {
    @SerializedName("ProductId")     String productId;
    @SerializedName("FeedbackType")  String feedbackType;

    public RecommendationsFeedbackItem(String productId, FeedbackType feedbackType) {
        this.productId    = productId;
        this.feedbackType = feedbackType.toString();
    }
}
