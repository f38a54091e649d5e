/*
 * Reads the single "Message" field of a review post reply and turns it into a status by comparing
 * it against two localized string resources.
 */
package com.mirivio.android.providers.api.onestore.responses.reviews;

import com.google.gson.annotations.SerializedName;
import com.mirivio.android.Application;
import com.mirivio.android.tw.R;

public class PostReviewResponse {
    @SerializedName("Message")
    String message;  //Compared against the 'review_already_approved' and 'review_pending_moderation' string resources.

    /**
     * Compares the already-approved text first. A null or unmatched message falls through to
     * CREATED, so any reply text other than the two known ones counts as success.
     */
    public Status getStatus() {
        if (Application.getContext().getString(R.string.review_already_approved).equals(message)) {
            return Status.FAILED_ALREADY_APPROVED;
        }
        if (Application.getContext().getString(R.string.review_pending_moderation).equals(message)) {
            return Status.FAILED_PENDING_MODERATION;
        }
        return Status.CREATED;
    }

    public enum Status {
        CREATED, FAILED_ALREADY_APPROVED, FAILED_PENDING_MODERATION;
    }
}
