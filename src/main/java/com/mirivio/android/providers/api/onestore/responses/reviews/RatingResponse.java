/*
 * Gson reads a page of ratings. The nested Item holds only a product id and a rating, and is
 * separate from the full review Item.
 */
package com.mirivio.android.providers.api.onestore.responses.reviews;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A page of the user's ratings. The cursor fetches the next page.
 */
public class RatingResponse {
    @SerializedName("Items") List<Item> items;
    /**
     * Null when the JSON has no "Cursor" key.
     */
    @SerializedName("Cursor") String cursor;

    public List<Item> getItems() {
        return items;
    }

    public String getCursor() {
        return cursor;
    }

    public static class Item {
        @SerializedName("ProductId") String productId;
        @SerializedName("Rating") int rating;

        public String getProductId() {
            return productId;
        }

        public int getRating() {
            return rating;
        }
    }
}
