package com.mirivio.android.tasteprofile;

/**
 * What the user said about a recommended book: interested, not interested, already read it, or a
 * star rating.
 */
public enum FeedbackType {
    INTERESTED(false),
    NOT_INTERESTED(false),
    ALREADY_READ(false),
    RATED(true);

    private final boolean rating;

    FeedbackType(boolean rating) {
        this.rating = rating;
    }

    public boolean isRating() {
        return rating;
    }
}
