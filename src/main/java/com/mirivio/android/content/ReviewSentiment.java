package com.mirivio.android.content;

/**
 * The user's vote on someone else's review. The name is what is stored and sent to the store.
 */
public enum ReviewSentiment {
    NONE,
    LIKE,
    DISLIKE,
    INAPPROPRIATE;

    /**
     * A stored or received name in any case; anything else (and null) is NONE.
     */
    public static ReviewSentiment getForResponseString(String value) {
        if (value != null) {
            for (ReviewSentiment sentiment : values()) {
                if (sentiment.name().equalsIgnoreCase(value)) {
                    return sentiment;
                }
            }
        }
        return NONE;
    }
}
