/*
 * Singleton holding review rules and rating persistence for the review screens. allowReviewAction
 * requires a signed-in, non-child user outside the Japan and eBook Asia builds, and
 * startWriteReview navigates only when it passes. saveRating does its provider work on a
 * StatelessAsyncTask, off the caller's thread. The remaining methods decide moderation and expiry
 * and look up the user's current rating.
 */
package com.mirivio.android.reviews;

import android.app.Activity;
import android.text.format.DateUtils;

import com.garridex.readerlibrary.external.BookDataContentChangedNotifier;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.mirivio.android.Application;
import com.mirivio.android.content.Rating;
import com.mirivio.android.content.Review;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.RatingProvider;
import com.mirivio.android.providers.ReviewsProvider;
import com.mirivio.android.providers.UserProvider;

public class ReviewHelper {

    public static final ReviewHelper INSTANCE = new ReviewHelper();

    private ReviewHelper() {
    }

    public boolean allowReviewAction(){
        return !UserProvider.getInstance().isAnonymousUser() && !UserProvider.getInstance().isUserChild() && !Application.IS_JAPAN_APP && !Application.IS_EBOOK_ASIA_APP;
    }

    public void startWriteReview(Activity activity, String volumeId, boolean fromCloseBook) {
        startWriteReview(activity, volumeId, null, fromCloseBook);
    }

    public void startWriteReview(Activity activity, String volumeId, Review review, boolean fromCloseBook) {
        if(allowReviewAction()){
            NavigationHelper.INSTANCE.launchWriteReviewActivity(activity, volumeId, review, fromCloseBook);
        }
    }

    /**
     * Saves and optionally sends the rating, notifies listeners of the change, then, when a review
     * is given, copies the rating onto it and updates it. All of this runs in the background task,
     * so the review object is mutated off the calling thread.
     */
    public void saveRating(final Review review, final int rating, final String volumeId, final boolean send) {
        new StatelessAsyncTask() {
            @Override
            protected void doTask() {
                RatingProvider.getInstance().saveAndSendRating(volumeId, rating, send);
                BookDataContentChangedNotifier.notifyBookUserRatingChanged(Application.getContext(), volumeId, rating);

                if (review != null) {
                    review.setRating(rating);
                    ReviewsProvider.getInstance().updateRating(review);
                }
            }
        }.submit();
    }

    public boolean isReviewUnderModeration(final Review review) {
        // A review counts as under moderation when its id equals its content id; a null review
        // returns false.
        return review != null && review.getId().equals(review.getContentId());
    }

    public boolean isReviewExpired(Review review) {
        // Expired means created more than 72 hours before now: a review created 73 hours ago is
        // expired, one created exactly 72 hours ago is not. The review must be non-null.
        return review.getCreationDate() < System.currentTimeMillis() - (72 * DateUtils.HOUR_IN_MILLIS);
    }

    /**
     * A stored Rating takes precedence over the user's review rating; when neither exists the
     * result is 0.
     */
    public int getUserRatingForContent(String contentId) {
        int currentRating = 0;
        Rating rating = RatingProvider.getInstance().getRating(contentId);
        if (rating == null) {
            Review userReview = ReviewsProvider.getInstance().getUserReviewForVolume(contentId);
            if (userReview != null) {
                currentRating = userReview.getRating();
            }
        } else {
            currentRating = rating.getRating();
        }

        return currentRating;
    }
}
