/*
 * Keeps content ratings in the local content database and sends them to the store service, either
 * at once or later as a batch of unsent ones. saveAndSendRating first writes the rating locally,
 * then sends it or deletes it again when its value is zero or below. makeRatingRequest records
 * each send result on its rating and saves the results back. getUserRatings pages through the
 * user's full rating history, passes it to the database to replace the local copy, and stores the
 * sync time.
 */
package com.mirivio.android.providers;

import android.text.TextUtils;

import com.garridex.readerlibrary.util.DateUtil;
import com.mirivio.android.Application;
import com.mirivio.android.content.Rating;
import com.mirivio.android.content.User;
import com.mirivio.android.debug.DebugPrefs;
import com.mirivio.android.providers.api.onestore.OneStore;
import com.mirivio.android.providers.api.onestore.enums.ReviewSort;
import com.mirivio.android.providers.content.ContentDbProvider;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.reviews.RatingsList;
import com.mirivio.android.util.EPubUtil;

import java.util.ArrayList;
import java.util.List;

public class RatingProvider {

    /**
     * Created once with the application context; every read and write in this class goes through
     * it.
     */
    private ContentDbProvider database;
    private static RatingProvider instance;
    /**
     * Lazily creates the single shared instance; synchronized so two threads calling at the same
     * moment cannot each build one.
     */
    public static synchronized RatingProvider getInstance() {
        if (instance == null) {
            instance = new RatingProvider();
        }
        return instance;
    }
    private RatingProvider() {
        database = new ContentDbProvider(Application.getContext());
    }

    public void saveAndSendRating(String contentId, int rating, boolean send) {
        // Sideloaded content is stored with its sent flag already true, since this method never
        // sends it; the returned single-item list is then reused for either the request or the
        // delete.
        boolean isSideloaded = EPubUtil.getInstance().isEpubSideloaded(contentId);
        List<Rating> ratings = saveRating(contentId, rating, isSideloaded);
        // A value of zero or less clears the rating: the row just saved is deleted again, so a
        // rating of 0 saves and then removes the entry.
        if (rating > 0) {
            boolean shouldMakeRequest = !isSideloaded && send;
            if (shouldMakeRequest) {
                makeRatingRequest(ratings);
            }
        } else {
            deleteRatings(ratings);
        }
    }

    /**
     * Sends ratings one at a time and keeps going after a failure, records each outcome on its
     * rating, then saves them all back, so a failed one keeps its sent flag false. Returns true
     * only if every send succeeded; an empty list gives true. With the debug block flag set,
     * nothing is sent or saved and true is returned.
     */
    public boolean makeRatingRequest(List<Rating> ratings) {
        boolean result = true;
        if (!DebugPrefs.getInstance().blockRatingToServer()) {
            for (Rating rating : ratings) {
                boolean rated = OneStore.getInstance().setRating(rating.getContentID(), rating.getRating());
                rating.setSentToServer(rated);
                result = result && rated;
            }
            saveRatings(ratings);
        }
        return result;
    }

    /**
     * Retries whatever the database reports as unsynced, through the same send-and-save path.
     */
    public void sendRatingsForUser() {
        List<Rating> ratings = getUnsyncedRatings();
        makeRatingRequest(ratings);
    }

    public Rating getRating(String volumeID) {
        return database.getRating(volumeID);
    }

    public List<Rating> getUnsyncedRatings() {
        return database.getRatings(true);
    }

    public void saveRatings(List<Rating> ratings) {
        database.saveRatings(ratings);
    }

    public void deleteRatings(List<Rating> ratings) {
        database.deleteRatings(ratings);
    }

    public void deleteRatingForContent(String volumeID) {
        database.deleteRatingForContent(volumeID);
    }

    /**
     * Wraps one rating in a single-item list so it can use the batch save; the debug block flag
     * forces its sent flag to true.
     */
    public List<Rating> saveRating(String contentID, int ratingValue, boolean sentToServer) {
        List<Rating> ratings = new ArrayList<>(1);
        ratings.add(new Rating(contentID, ratingValue,
                DebugPrefs.getInstance().blockRatingToServer() || sentToServer));
        saveRatings(ratings);
        return ratings;
    }

    public void getUserRatings() {
        User user = UserProvider.getInstance().getUser();
        if (user != null) {
            RatingsList ratingsList = null;
            List<Rating> ratings = null;
            // Fetches 100 ratings per page, newest first, passing the previous page's cursor, with
            // no cursor on the first call. Stops when a page is null, reports zero total results,
            // or has an empty cursor.
            do {
                ratingsList = OneStore.getInstance().getUserRatings(
                        100, ratingsList == null ? null : ratingsList.getCursor(), ReviewSort.MOST_RECENT);
                if (ratingsList != null) {
                    if (ratings == null) {
                        ratings = new ArrayList<>();
                    }
                    ratings.addAll(ratingsList.getRatings());
                }
            } while (ratingsList != null && ratingsList.getTotalResults() > 0 && !TextUtils.isEmpty(ratingsList.getCursor()));

            // ratings stays null only when the first page came back null, and then the local table
            // is left untouched; the sync time below is stored either way.
            if (ratings != null) {
                database.replaceAndUpdateRatings(ratings);
            }
            SettingsProvider.LongPrefs.SETTINGS_LAST_USER_RATINGS_AND_REVIEWS_SYNC_TIME.put(DateUtil.getStandardDate());
        }
    }

    public void clearRatingTable() {
        database.clearRatingTable();
    }

}
