package com.mirivio.android.reviews;

import com.mirivio.android.content.Rating;

import java.util.List;

/**
 * One page of the user's ratings, with the total counted and the cursor of the next page.
 */
public class RatingsList {
    private final List<Rating> ratings;
    private final int totalResults;
    private String cursor;

    public RatingsList(List<Rating> ratings, int totalResults) {
        this.ratings = ratings;
        this.totalResults = totalResults;
    }

    public List<Rating> getRatings() {
        return ratings;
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
}
