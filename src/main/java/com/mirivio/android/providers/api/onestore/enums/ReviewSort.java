package com.mirivio.android.providers.api.onestore.enums;

/**
 * Sort orders for reviews and ratings. toString() gives the constant name, which is the SortBy
 * value sent to the server.
 */
public enum ReviewSort {
    MOST_LIKES,
    MOST_RECENT,
    BEST_RATINGS,
    WORST_RATING
}
