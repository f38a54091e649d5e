/*
 * Request body filled through setters and written by Gson under the annotated names; no getters
 * are declared.
 */
package com.mirivio.android.providers.api.onestore.responses.reviews;

import com.google.gson.annotations.SerializedName;

/**
 * Body of a review post or update.
 */
public class ReviewRequest {
    @SerializedName("AuthorDisplayName") String authorDisplayName;
    @SerializedName("Title") String title;
    @SerializedName("Body") String body;
    /**
     * An int, so an unset rating is sent as 0 rather than left out. A default Gson omits the
     * string fields when they are null.
     */
    @SerializedName("Rating") int rating;
    @SerializedName("CreationDate") String creationDate;

    public void setAuthorDisplayName(String authorDisplayName) {
        this.authorDisplayName = authorDisplayName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }
}
