/*
 * Review entry that Gson reads from the JSON keys in its annotations, exposed through getters
 * only. No setters are declared, so values come from deserialization or same-package code.
 */
package com.mirivio.android.providers.api.onestore.responses.reviews;

import com.google.gson.annotations.SerializedName;

/**
 * One review of a review list. CreationDate is kept as the server's string.
 */
public class Item {
    @SerializedName("Id") String id;
    @SerializedName("ProductId") String productId;
    @SerializedName("Title") String title;
    @SerializedName("Body") String body;
    @SerializedName("AuthorDisplayName") String authorDisplayName;
    /**
     * Absent numbers read as 0, so a missing rating, like or dislike count cannot be told from a
     * real zero.
     */
    @SerializedName("Rating") int rating;
    @SerializedName("Likes") int likes;
    @SerializedName("Dislikes") int dislikes;
    @SerializedName("CreationDate") String creationDate;

    public String getId() {
        return id;
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getAuthorDisplayName() {
        return authorDisplayName;
    }

    public int getRating() {
        return rating;
    }

    public int getLikes() {
        return likes;
    }

    public int getDislikes() {
        return dislikes;
    }

    public String getCreationDate() {
        return creationDate;
    }
}
