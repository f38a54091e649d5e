/*
 * Stores, reads and deletes book reviews in a local SQLite "Reviews" table, using the database
 * handle, Querier and cursor helpers inherited from DbProviderImpl. Review objects become rows
 * through getReviewValues and come back through populateReview, and every write goes through
 * replaceOrThrow, so a row that conflicts on a key is overwritten. The two replace methods each
 * run a read, delete, then save sequence inside one transaction, copying locally held data onto
 * the fresh reviews before the old rows go. A pending (unmoderated) review of the current user is
 * a row whose Id equals its VolumeId. Several reads call
 * UserProvider.getInstance().getUser().getUserID() directly, so they need a logged-in user.
 */
package com.mirivio.android.reviews;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.mirivio.android.content.Review;
import com.mirivio.android.content.ReviewSentiment;
import com.mirivio.android.content.User;
import com.mirivio.android.providers.DbProviderImpl;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.api.onestore.enums.ReviewSort;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ReviewsDbProvider extends DbProviderImpl {

    public ReviewsDbProvider(Context context) {
        super(context);
    }

    /**
     * Upserts one review row on its own, outside any transaction.
     */
    public void saveUserReview(final Review review) {
        new Querier<Void>().tryQuery(container -> {
            insertReview(review);
            return null;
        });
    }

    /**
     * Writes only the sentiment and the like and dislike counts to the row whose Id matches the
     * review; every other column is left as stored.
     */
    public void updateSentiment(Review review) {
        ContentValues cv = new ContentValues();
        cv.put("Sentiment", review.getSentiment().toString());
        cv.put("Likes", review.getLikes());
        cv.put("Dislikes", review.getDislikes());
        updateContentValues(cv, review);
    }

    public void updateRating(Review review) {
        ContentValues cv = new ContentValues();
        cv.put("Rating", review.getRating());
        updateContentValues(cv, review);
    }

    private void updateContentValues(final ContentValues cv,  final Review review) {
        // Binding the id as a "?" argument keeps it out of the SQL text. If no row has that id,
        // the update changes nothing.
        final String whereClause = String.format(Locale.US, "%s = ?", "Id");

        new Querier<Void>().tryQuery(container -> {
            getDb().update("Reviews", cv, whereClause,
                    new String[]{review.getId()});
            return null;
        });
    }

    /**
     * Replaces the stored reviews of one volume with a fresh list. Before deleting, it carries
     * over the logged-in user's id and each stored sentiment onto matching new reviews. The read,
     * delete and save all commit together or not at all.
     */
    public void replaceReviewsForBook(final String volumeId, final List<Review> reviews) {
        new Querier<Void>().tryQuery(container -> {
            getDb().beginTransaction();
            try {
                // first save sentiment values for this volume, and
                // existence of current user's review
                boolean userReviewNotInNewSet = true;
                // Keyed by review id so stored rows can be matched to new reviews. With duplicate
                // ids, the later review in the list wins.
                Map<String, Review> reviewMap = new HashMap<>();
                for (Review review : reviews) {
                    reviewMap.put(review.getId(), review);
                }
                // With an empty volumeId nothing is merged or deleted; the list is only upserted,
                // so older rows stay.
                if (!TextUtils.isEmpty(volumeId)) {
                    User user = UserProvider.getInstance().getUser();
                    if (user != null) {
                        // The user's stored review has to be read before the delete below. If the
                        // new list holds the same id, that copy gets the user's id and the flag
                        // turns false, so the delete covers every row of the volume and the row is
                        // re-saved with the id.
                        Review myReview = getUserReviewForVolume(volumeId);
                        if (myReview != null) {
                            Review newReview = reviewMap.get(myReview.getId());
                            if (newReview != null) {
                                userReviewNotInNewSet = false;
                                newReview.setUserId(user.getUserID());
                            }
                        }
                    }
                    // Stored sentiments are read before the rows are deleted. They are then copied
                    // onto new reviews with the same id, so a sentiment saved earlier survives the
                    // refresh.
                    Map<String, ReviewSentiment> sentimentMap = getReviewSentimentsForContent(volumeId);
                    for (String key : sentimentMap.keySet()) {
                        Review newReview = reviewMap.get(key);
                        if (newReview != null) {
                            newReview.setSentiment(sentimentMap.get(key));
                        }
                    }
                    // Trace: volume V, user U, stored review R missing from the new list. The flag
                    // stays true, so the delete is "VolumeId = V AND (UserId IS NULL OR UserId !=
                    // U)", and R survives.
                    deleteReviewsByVolumeId(volumeId, userReviewNotInNewSet);
                }
                // saveReviews opens a nested transaction, which Android joins to this outer one.
                // The whole sequence commits only at the endTransaction in the finally block.
                saveReviews(reviews);
                getDb().setTransactionSuccessful();
            } finally {
                getDb().endTransaction();
            }
            return null;
        });
    }

    /**
     * Replaces one user's stored reviews. Pending rows (Id equal to VolumeId) are removed when the
     * fresh list has a review for the same volume, or when ReviewHelper reports them expired.
     * Moderated rows are deleted by deleteModeratedReviewsByUser. The pending lookup uses the
     * logged-in user's id, not userId.
     */
    public void replaceReviewsForUser(final String userId, final List<Review> reviews, final String volumeId) {
        new Querier<Void>().tryQuery(container -> {
            getDb().beginTransaction();
            try {
                // An empty userId skips all deletes; the list is only upserted.
                if (!TextUtils.isEmpty(userId)) {
                    Map<String, Review> reviewsUnderModeration = getUnmoderatedUserReviews(volumeId);
                    Set<Review> unmoderatedReviewsToDelete = new HashSet<>();

                    if (!reviewsUnderModeration.isEmpty()) {
                        for (Review review : reviews) {
                            // Matching is by volume (content id). Example: pending row Id=V,
                            // VolumeId=V and a fresh review Id=R1, VolumeId=V. The pending row is
                            // deleted and R1 is saved.
                            if (reviewsUnderModeration.containsKey(review.getContentId())) {
                                unmoderatedReviewsToDelete.add(reviewsUnderModeration.get(review.getContentId()));
                            }
                        }

                        Collection<Review> reviewsUnderModerationList;
                        // With a volumeId, only that volume's pending review is checked for
                        // expiry. The query has already limited the map to that volume.
                        if (TextUtils.isEmpty(volumeId)) {
                            reviewsUnderModerationList = reviewsUnderModeration.values();
                        } else {
                            reviewsUnderModerationList = new ArrayList<>(1);
                            if (reviewsUnderModeration.containsKey(volumeId)) {
                                reviewsUnderModerationList.add(reviewsUnderModeration.get(volumeId));
                            }
                        }

                        for (Review reviewUnderModeration : reviewsUnderModerationList) {
                            if (ReviewHelper.INSTANCE.isReviewExpired(reviewUnderModeration)) {
                                unmoderatedReviewsToDelete.add(reviewUnderModeration);
                            }
                        }
                    }

                    // The "Id != VolumeId" condition keeps pending rows out of this delete; they
                    // are removed only through the set built above.
                    deleteModeratedReviewsByUser(userId, volumeId);

                    // This guard is needed because makePlaceholders throws for an empty
                    // collection.
                    if (!unmoderatedReviewsToDelete.isEmpty()) {
                        deleteReviews(unmoderatedReviewsToDelete);
                    }
                }

                saveReviews(reviews);
                getDb().setTransactionSuccessful();
            } finally {
                getDb().endTransaction();
            }
            return null;
        });
    }

    /**
     * Upserts each review inside one transaction. When it is called from a replace method, it
     * joins that outer transaction.
     */
    private void saveReviews(final Collection<Review> reviews) {
        new Querier<Void>().tryQuery(container -> {
            getDb().beginTransaction();
            try {
                for (Review review : reviews) {
                    insertReview(review);
                }
                getDb().setTransactionSuccessful();
            } finally {
                getDb().endTransaction();
            }
            return null;
        });
    }

    public void deleteReview(String reviewId) {
        deleteReviews("Id", reviewId);
    }

    /**
     * The flag's effect is to add "(UserId IS NULL OR UserId != ?)", keeping the logged-in user's
     * rows; with no user, all rows of the volume are deleted.
     */
    private void deleteReviewsByVolumeId(String volumeId, boolean deleteUserReviewsWhenUserLoggedIn) {
        // Example: with a logged-in user and the flag true, the args are {volumeId, userId};
        // otherwise the only arg is {volumeId}.
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("VolumeId").append(" = ?");

        final String[] args;
        User user = UserProvider.getInstance().getUser();
        if (user != null && deleteUserReviewsWhenUserLoggedIn) {
            whereClause.append(" AND (").append("UserId").append(" IS NULL OR ")
                    .append("UserId").append(" != ?)");
            args = new String[]{volumeId, user.getUserID()};
        } else {
            args = new String[]{volumeId};
        }

        new Querier<Void>().tryQuery(container -> {
            getDb().delete("Reviews", whereClause.toString(), args);
            return null;
        });
    }

    /**
     * Example: with an empty volumeId the clause is "UserId = ? AND Id != VolumeId" with {userId}.
     * Otherwise " AND VolumeId = ?" is added and volumeId is bound second.
     */
    public void deleteModeratedReviewsByUser(final String userId, final String volumeId) {
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("UserId").append(" = ?");
        whereClause.append(" AND ").append("Id").append(" != ").append("VolumeId");

        final String[] args;
        if (TextUtils.isEmpty(volumeId)) {
            args = new String[] { userId };
        } else {
            whereClause.append(" AND ").append("VolumeId").append(" = ?");
            args = new String[] { userId, volumeId };
        }

        new Querier<Void>().tryQuery(container -> {
            getDb().delete("Reviews", whereClause.toString(), args);
            return null;
        });
    }

    private void deleteReviews(final Collection<Review> reviews) {
        // The ids are copied in iteration order, so each one lines up with one "?" in the IN list.
        final String[] reviewIds = new String[reviews.size()];

        int index = 0;
        for (Review review : reviews) {
            reviewIds[index++] = review.getId();
        }

        new Querier<Void>().tryQuery(container -> {
            getDb().delete("Reviews",
                "Id IN (" + makePlaceholders(reviews.size()) + ")", reviewIds);
            return null;
        });
    }

    /**
     *
     * @param len If less than one throws RuntimeException
     * @return Stringbuilder with array of '?' separated by ","
     */
    private StringBuilder makePlaceholders(int len) {
        if (len < 1) {
            // It will lead to an invalid query anyway ..
            throw new RuntimeException("No placeholders");
        } else {
            // Capacity is exactly 2n-1 characters; for n=3 the result is "?,?,?", which is five
            // characters.
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb;
        }
    }

    private void deleteReviews(final String column, final String value) {
        // The column name is formatted into the SQL, so it must be a real column; only the value
        // is bound.
        final String whereClause = String.format(Locale.US, "%s = ?", column);
        new Querier<Void>().tryQuery(container -> {
            getDb().delete("Reviews", whereClause, new String[]{value});
            return null;
        });
    }

    /**
     * Returns review id to sentiment for every stored row of the volume, or an empty map if there
     * are none. The map is filled inside the query lambda and returned after it.
     */
    private Map<String,ReviewSentiment> getReviewSentimentsForContent(final String volumeId) {
        final Map<String, ReviewSentiment> reviews = new HashMap<>();
        final String query = String.format(Locale.US,
                "SELECT %s, %s FROM %s WHERE %s = ?",
                "Id",
                "Sentiment",
                "Reviews",
                "VolumeId");

        new Querier<Void>().tryQuery(container -> {
            Cursor cursor = getDb().rawQuery(query, new String[]{volumeId});
            container.cursor = cursor;
            while (cursor.moveToNext()) {
                String id = getString(cursor, "Id");
                ReviewSentiment sentiment = ReviewSentiment.getForResponseString(
                        getString(cursor, "Sentiment"));
                reviews.put(id, sentiment);
            }
            return null;
        });

        return reviews;
    }

    public Map<String,Review> getUnmoderatedUserReviews(final String volumeId) {
        final Map<String, Review> reviewsUnderModeration = new HashMap<>();
        // This line dereferences getUser() directly, so it needs a logged-in user.
        final String userId = UserProvider.getInstance().getUser().getUserID();
        final String andVolume;
        final String[] args;
        if (!TextUtils.isEmpty(volumeId)) {
            andVolume = " AND VolumeId = ?";
            args = new String[] { userId, volumeId };
        } else {
            andVolume = "";
            args = new String[] { userId };
        }

        // unmoderated reviews are stored with their volume id as review id
        final String query = String.format(Locale.US,
                "SELECT * FROM %s WHERE %s = ? AND %s = %s%s",
                "Reviews",
                "UserId",
                "Id",
                "VolumeId",
                andVolume);

        // Results are keyed by content id, which for these rows equals the review id. If two rows
        // share a volume, the later row wins.
        new Querier<Void>().tryQuery(container -> {
            Cursor cursor = getDb().rawQuery(query, args);
            container.cursor = cursor;
            while (cursor.moveToNext()) {
                Review review = populateReview(cursor);
                reviewsUnderModeration.put(review.getContentId(), review);
            }
            return null;
        });

        return reviewsUnderModeration;
    }

    /**
     * Returns the first matching row, or null if the user has no stored review for the volume. It
     * needs a logged-in user.
     */
    public Review getUserReviewForVolume(final String volumeId) {
        final String userId = UserProvider.getInstance().getUser().getUserID();
        final String query = String.format(Locale.US,
                "SELECT * FROM %s WHERE %s = ? AND %s = ?",
                "Reviews",
                "VolumeId",
                "UserId");

        return new Querier<Review>().tryQuery(container -> {
            Review review = null;
            Cursor cursor = getDb().rawQuery(query, new String[]{volumeId, userId});
            container.cursor = cursor;
            if (cursor.moveToNext()) {
                review = populateReview(cursor);
            }
            return review;
        });
    }

    public List<Review> getReviewsForVolume(final String volumeId, int limit, ReviewSort reviewSort) {
        // Example: limit 10 with BEST_RATINGS builds "SELECT * FROM Reviews WHERE VolumeId = ?
        // ORDER BY Rating DESC LIMIT 10". A limit of 0 or less drops the LIMIT clause.
        final String limitValue = getLimitClause(limit);
        final String orderByValue = getOrderByClause(reviewSort);
        final String query = String.format(Locale.US,
                "SELECT * FROM %s WHERE %s = ? %s %s",
                "Reviews",
                "VolumeId",
                orderByValue,
                limitValue);

        return new Querier<List<Review>>().tryQuery(container -> {
            List<Review> reviews = new ArrayList<>();
            Cursor cursor = getDb().rawQuery(query, new String[]{volumeId});
            container.cursor = cursor;
            while (cursor.moveToNext()) {
                Review review = populateReview(cursor);
                reviews.add(review);
            }
            return reviews;
        });
    }

    public int getNumReviewsForVolume(final String volumeId) {
        final String query = String.format(Locale.US,
                "SELECT COUNT(*) FROM %s WHERE %s = ?",
                "Reviews",
                "VolumeId");
        // Counts rows through the inherited getIntValue, binding volumeId.
        return getIntValue(query, new String[]{volumeId});
    }

    private void insertReview(Review review) {
        // REPLACE semantics: a row that conflicts on a key is overwritten. Other failures throw an
        // SQLException.
        getDb().replaceOrThrow("Reviews", null, getReviewValues(review));
    }

    private String getOrderByClause(ReviewSort sort) {
        String orderBy = "ORDER BY %s %s";
        // Any sort value not listed falls to the default, newest first by CreationDate. A null
        // sort throws a NullPointerException at the switch.
        switch (sort) {
            case BEST_RATINGS:
                orderBy = String.format(Locale.US, orderBy, "Rating", "DESC");
                break;
            case MOST_LIKES:
                orderBy = String.format(Locale.US, orderBy, "Likes", "DESC");
                break;
            case WORST_RATING:
                orderBy = String.format(Locale.US, orderBy, "Rating", "ASC");
                break;
            default:
                orderBy = String.format(Locale.US, orderBy, "CreationDate", "DESC");
                break;
        }
        return  orderBy;
    }

    private String getLimitClause(int limit) {
        String limitValue = "";
        // Only a positive limit produces a clause, and the int is concatenated directly into the
        // SQL.
        if (limit > 0) {
            limitValue = "LIMIT " + limit;
        }
        return limitValue;
    }

    private ContentValues getReviewValues(Review review) {
        ContentValues cv = new ContentValues();
        cv.put("Id", review.getId());
        cv.put("Header", review.getHeader());
        cv.put("Content", review.getContent());
        cv.put("AuthorDisplayName", review.getDisplayName());
        cv.put("UserId", review.getUserId());
        cv.put("VolumeId", review.getContentId());
        // Sentiment is stored as toString() and read back through getForResponseString, so those
        // two must round-trip.
        cv.put("Sentiment", review.getSentiment().toString());
        cv.put("Likes", review.getLikes());
        cv.put("Dislikes", review.getDislikes());
        cv.put("Rating", review.getRating());
        cv.put("CreationDate", review.getCreationDate());
        return cv;
    }

    /**
     * The column names here must match those written by getReviewValues, or fields come back
     * unset.
     */
    private Review populateReview(Cursor cursor) {
        Review review = new Review();
        review.setId(getString(cursor, "Id"));
        review.setHeader(getString(cursor, "Header"));
        review.setContent(getString(cursor, "Content"));
        review.setDisplayName(getString(cursor, "AuthorDisplayName"));
        review.setUserId(getString(cursor, "UserId"));
        review.setContentId(getString(cursor, "VolumeId"));
        String value = getString(cursor, "Sentiment");
        ReviewSentiment sentiment = ReviewSentiment.getForResponseString(value);
        review.setSentiment(sentiment);
        review.setLikes(getInt(cursor, "Likes"));
        review.setDislikes(getInt(cursor, "Dislikes"));
        review.setRating(getInt(cursor, "Rating"));
        review.setCreationDate(getLong(cursor, "CreationDate"));
        return review;
    }

    public void clearReviewsTable() {
        new Querier<Void>().tryQuery(container -> {
            // A null where clause deletes every row in the table.
            getDb().delete("Reviews", null, null);
            return null;
        });
    }
}
