/*
 * Reads the number of opinions and the average rating from the JSON. Missing keys leave both at
 * zero.
 */
package com.mirivio.android.providers.api.onestore.responses;

import com.google.gson.annotations.SerializedName;

/**
 * Rating summary of a product's reviews.
 */
public class Summary {
    @SerializedName("OpinionCount") int opinionCount;
    @SerializedName("AvgRating") float avgRating;

    public int getOpinionCount() {
        return opinionCount;
    }

    public float getAvgRating() {
        return avgRating;
    }
}
