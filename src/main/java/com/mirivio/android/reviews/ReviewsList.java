package com.mirivio.android.reviews;

import com.mirivio.android.content.Review;

import java.util.List;

/**
 * One page of reviews: the reviews, the total the server counted, the cursor of the next page and
 * the rating summary of the item.
 */
public class ReviewsList {
    private final List<Review> reviews;
    private final int totalResults;
    private String cursor;
    private float avgRating;
    private int numRatings;

    public ReviewsList(List<Review> reviews, int totalResults) {
        this.reviews = reviews;
        this.totalResults = totalResults;
    }

    public List<Review> getReviews() {
        return reviews;
    }

    public int getTotalResults() {
        return totalResults;
    }

    public String getCursor() {
        return cursor;
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }

    public float getAvgRating() {
        return avgRating;
    }

    public void setAvgRating(float avgRating) {
        this.avgRating = avgRating;
    }

    public int getNumRatings() {
        return numRatings;
    }

    public void setNumRatings(int numRatings) {
        this.numRatings = numRatings;
    }
}
