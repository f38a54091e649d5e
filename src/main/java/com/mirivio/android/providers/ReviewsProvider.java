/*
 * Keeps the user's book reviews in step between the OneStore service and a local reviews database.
 * Server lists are read page by page, following each page's cursor while hasNextReviewPage allows,
 * and the collected reviews then replace the matching rows in the database. Deletes and sentiment
 * changes are sent to the server first, and the database changes only when the server call returns
 * true. Volume syncs also copy the average rating and rating count onto the locally stored
 * Content. The saved-review, user-review and rating methods work on the database alone.
 */
package com.mirivio.android.providers;

import android.text.TextUtils;

import com.garridex.readerlibrary.util.DateUtil;
import com.mirivio.android.Application;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.Review;
import com.mirivio.android.content.ReviewSentiment;
import com.mirivio.android.content.User;
import com.mirivio.android.providers.api.onestore.OneStore;
import com.mirivio.android.providers.api.onestore.enums.ReviewSort;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.reviews.ReviewsDbProvider;
import com.mirivio.android.reviews.ReviewsList;

import java.util.ArrayList;
import java.util.List;

public class ReviewsProvider {
    /**
     * Created lazily by the synchronized getInstance and shared by every caller.
     */
    private static ReviewsProvider instance;
    private ReviewsDbProvider database = null;
    
    public static synchronized ReviewsProvider getInstance() {
        if(instance == null)
            instance = new ReviewsProvider();
        return instance;
    }

    private ReviewsProvider() {
        database = new ReviewsDbProvider(Application.getContext());
    }

    /**
     * Deletes the user reviews from the server, then deletes the user's moderated reviews
     * from the database
     */
    public void deleteUserReviews() {
        // The user is read before any deletion, so the final database cleanup uses the same user
        // id.
        User currentUser = UserProvider.getInstance().getUser();
        ReviewsList reviewsList = null;
        do {
            // The first call passes a null cursor; each later call passes the previous page's
            // cursor, 100 reviews at a time.
            reviewsList = OneStore.getInstance().getUserReviews(100, (reviewsList == null ? null : reviewsList.getCursor()), null, null);
            if (reviewsList != null) {
                for (Review review : reviewsList.getReviews()) {
                    // Database rows are not touched per review; a single cleanup follows the loop.
                    deleteReview(review, false);
                }
            }
        } while (hasNextReviewPage(reviewsList));
        // Remove the current user's reviews from the database, whether they appeared in the
        // server pages or not
        database.deleteModeratedReviewsByUser(currentUser.getUserID(), null);
    }

    public void clearReviewsTable() {
        database.clearReviewsTable();
    }

    /**
     * Paging continues only while a page arrived, reports results and carries a non-empty cursor;
     * a failed request (null) ends the loop.
     */
    private boolean hasNextReviewPage(ReviewsList reviewsList) {
        return reviewsList != null && reviewsList.getTotalResults() > 0 && !TextUtils.isEmpty(reviewsList.getCursor());
    }

    public boolean deleteReview(Review userReview) {
        return deleteReview(userReview, true);
    }

    /**
     * If the server call returns false, the local row is kept.
     */
    private boolean deleteReview(Review userReview, boolean removeFromDatabase) {
        String reviewId = userReview.getId();
        boolean result = OneStore.getInstance().deleteReview(reviewId);
        if (result && removeFromDatabase) {
            database.deleteReview(reviewId);
        }
        return result;
    }

    /**
     * Fetches reviews for the given volume from the server, updates the local content's rating
     * and replaces the volume's reviews in the database
     *
     * @param volumeId volume id whose reviews will be synchronized
     * @param max page size, and number of reviews after which no further page is loaded
     * @param sort sort order of the reviews
     *
     * @return the last page received, or null if nothing was received
     */
    public ReviewsList syncReviewsForVolume(String volumeId, int max, ReviewSort sort) {
        ReviewsList resultCollection = null;
        List<Review> allReviews = null;

        // Get <max> reviews
        do {
            // Load the next page
            resultCollection = OneStore.getInstance().getVolumeReviews(volumeId, max, (resultCollection == null ? null : resultCollection.getCursor()), sort);

            if (resultCollection != null) {
                if (allReviews == null) {
                    allReviews = new ArrayList<Review>();
                }
                allReviews.addAll(resultCollection.getReviews());
            }
        } while (hasNextReviewPage(resultCollection) && allReviews != null && allReviews.size() < max);
        
        // The rating comes from the last page received. If a later page fails, resultCollection is
        // null and the rating is not updated.
        if (resultCollection != null) {
            Content content = SaxLiveContentProvider.getInstance().getLocalContent(volumeId);
            if (content != null) {
                // The average is rounded to the nearest whole number, for example 3.5 becomes 4.
                content.setRating(Math.round(resultCollection.getAvgRating()));
                content.setNumRatings(resultCollection.getNumRatings());
                SaxLiveContentProvider.getInstance().saveContent(content);
            }
        }
        
        if (allReviews != null) {
            // Reviews gathered before a failed page still replace the stored ones, although null
            // is then returned.
            database.replaceReviewsForBook(volumeId, allReviews);
        } else {
            resultCollection = null;
        }
        
        return resultCollection;
    }
    
    public void syncReviewsForUser() {
        User currentUser = UserProvider.getInstance().getUser();
        if(currentUser != null) {
            List<Review> allUserReviews = null;
            ReviewsList resultCollection = null;
            // Sync reviews
            do {
                // Load the next page
                resultCollection = OneStore.getInstance().getUserReviews(100, (resultCollection == null ? null : resultCollection.getCursor()), ReviewSort.MOST_RECENT, null);
                if(resultCollection != null) {
                    if(allUserReviews == null)
                        allUserReviews = new ArrayList<Review>();
                    allUserReviews.addAll(resultCollection.getReviews());
                }
            } while (hasNextReviewPage(resultCollection));

            if (allUserReviews != null) {
                // Record the sync time
                SettingsProvider.LongPrefs.SETTINGS_LAST_USER_RATINGS_AND_REVIEWS_SYNC_TIME.put(DateUtil.getStandardDate());
                // The null volume argument applies the replacement to the user's reviews across
                // all volumes.
                database.replaceReviewsForUser(currentUser.getUserID(), allUserReviews, null);
            }
        }
    }

    public void updateUserReviewForVolume(String volumeId) {
        User currentUser = UserProvider.getInstance().getUser();
        if(currentUser != null) {
            List<Review> allUserReviewsForBook = null;
            // Asks for at most one review, filtered to this volume.
            ReviewsList resultCollection = OneStore.getInstance().getUserReviews(1, null, null, volumeId);
            if(resultCollection != null) {
                allUserReviewsForBook = new ArrayList<Review>();
                allUserReviewsForBook.addAll(resultCollection.getReviews());
            }
            if (allUserReviewsForBook != null) {
                // An empty page still reaches the replace call, so the stored user review for this
                // volume is replaced with nothing.
                database.replaceReviewsForUser(currentUser.getUserID(), allUserReviewsForBook, volumeId);
            }
        }
    }

    public ReviewsList getSavedReviewsForVolume(String contentId, ReviewSort sort, int pageSize) {
        // Reads from the database only. The list holds up to pageSize reviews, while the count
        // covers every stored review for the volume.
        List<Review> reviewsForVolume = database.getReviewsForVolume(contentId, pageSize, sort);
        int numReviewsForVolume = database.getNumReviewsForVolume(contentId);
        return new ReviewsList(reviewsForVolume, numReviewsForVolume);
    }

    public Review getUserReviewForVolume(String contentId) {
        return database.getUserReviewForVolume(contentId);
    }

    public void saveUserReview(Review review) {
        database.saveUserReview(review);
    }

    public boolean applySentiment(Review review) {
        boolean result = OneStore.getInstance().setReviewSentiment(review.getId(), review.getSentiment());
        if (result) {
            database.updateSentiment(review);
        }
        return result;
    }
    
    public boolean reportReview(Review review) {
        // The sentiment is set on the review object only after the server accepts it, so a failed
        // report leaves the object unchanged.
        boolean result = OneStore.getInstance().setReviewSentiment(review.getId(), ReviewSentiment.INAPPROPRIATE);
        if (result) {
            review.setSentiment(ReviewSentiment.INAPPROPRIATE);
            database.updateSentiment(review);
        }
        return result;
    }
    
    public void updateRating(Review review) {
        // Changes the database only; nothing is sent to the server.
        database.updateRating(review);
    }
}
