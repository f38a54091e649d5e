/*
 * Wraps the feedback items under the FeedbackItems key, so Gson serializes them as the request
 * body.
 */
package com.mirivio.android.providers.api.onestore.responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of the recommendations feedback call.
 */
public class RecommendationsFeedbackRequest {
    @SerializedName("FeedbackItems") List<RecommendationsFeedbackItem> feedbackItems;

    /**
     * The list is kept as passed, not copied.
     */
    public RecommendationsFeedbackRequest(List<RecommendationsFeedbackItem> feedbackItems) {
        this.feedbackItems = feedbackItems;
    }
}
