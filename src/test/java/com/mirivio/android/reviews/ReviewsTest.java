/*
 * Tests writing, validating, syncing and reporting book reviews against StubServer. Each test
 * signs in with SignedIn.start and stops the server afterwards. writePage saves a rating, launches
 * the write-review screen from a plain Activity, and builds that screen from the started intent.
 * ReviewsDbProvider's replace rule is checked with local rows only. Reporting goes through
 * ReviewsProvider after posting a review through OneStore and syncing it back.
 */
package com.mirivio.android.reviews;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.mirivio.android.Application;
import com.mirivio.android.content.Review;
import com.mirivio.android.content.ReviewSentiment;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.RatingProvider;
import com.mirivio.android.providers.ReviewsProvider;
import com.mirivio.android.providers.api.onestore.OneStore;
import com.mirivio.android.providers.api.onestore.enums.ReviewSort;
import com.mirivio.android.screens.SignedIn;
import com.mirivio.android.tw.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReviewsTest {

    /**
     * The book id that writePage and the report test use.
     */
    static final String RIVERS = "b25d5664-8265-38d5-aab5-3001c2387f11";

    @Before
    public void start() throws Exception {
        SignedIn.start(false);
    }

    @After
    public void stop() {
        // Stops the stub server after each test, so the next start begins afresh.
        StubServer.stop();
    }

    private WriteReviewActivity writePage() throws Exception {
        // The write page is reached for a book that already has a 4-star rating.
        RatingProvider.getInstance().saveRating(RIVERS, 4, true);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        NavigationHelper.INSTANCE.launchWriteReviewActivity(from, RIVERS, null);
        SignedIn.settle(10);
        // launchWriteReviewActivity only queues an intent, so the page is built from it by hand.
        Intent intent = shadowOf(from).getNextStartedActivity();
        WriteReviewActivity page = Robolectric.buildActivity(WriteReviewActivity.class, intent).setup().get();
        SignedIn.settle(10);
        return page;
    }

    @Test
    public void aWrittenReviewIsPostedAndThanked() throws Exception {
        WriteReviewActivity page = writePage();
        ((EditText) page.findViewById(R.id.rate_review_name)).setText("Reader");
        ((EditText) page.findViewById(R.id.rate_review_title)).setText("Gentle and wise");
        ((EditText) page.findViewById(R.id.rate_review_body)).setText(new String(new char[12]).replace("\0", "Quiet rivers. "));
        // The body is "Quiet rivers. " 12 times: new char[12] holds twelve NUL chars, each
        // replaced by the 14-character phrase, 168 characters in all.
        page.findViewById(R.id.submit_review_button).performClick();
        SignedIn.settle(20);
        assertEquals(ThankYouActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        // The posted review is saved locally, with the title stored as its header.
        assertEquals("Gentle and wise", ReviewsProvider.getInstance().getUserReviewForVolume(RIVERS).getHeader());
    }

    @Test
    public void reviewsNoLongerListedGoOnTheNextSync() {
        ReviewsDbProvider reviews = new ReviewsDbProvider(Application.getContext());
        reviews.replaceReviewsForBook("volume-2", Arrays.asList(review("r-1"), review("r-2")));
        // Replacing with a list that lacks r-2 drops r-2, so the book keeps 1 review, not 2.
        reviews.replaceReviewsForBook("volume-2", Collections.singletonList(review("r-1")));
        assertEquals(1, reviews.getNumReviewsForVolume("volume-2"));
    }

    private static Review review(String id) {
        // Only the id and content id are set, which is enough for the replace and count checks.
        Review review = new Review();
        review.setId(id);
        review.setContentId("volume-2");
        return review;
    }

    @Test
    public void anEmptyReviewIsRefusedAtItsName() throws Exception {
        WriteReviewActivity page = writePage();
        // Submitted with every field empty; the error lands on the name field's container.
        page.findViewById(R.id.submit_review_button).performClick();
        SignedIn.settle(10);
        assertEquals(page.getString(R.string.rate_review_name_empty_hint), String.valueOf(page.nameViewContainer.getError()));
        // Nothing is started, so the thank-you page is not shown.
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    /** A review the reader reports is kept as inappropriate, as the store takes it. */
    @Test
    public void aReportedReviewIsSavedAsInappropriate() throws Exception {
        // Posted to the store first, so the sync below brings back a review to report.
        OneStore.getInstance().postReview(new Review("Gentle and wise", "Quiet rivers.", RIVERS, "Reader", 4));
        ReviewsProvider reviews = ReviewsProvider.getInstance();
        reviews.syncReviewsForVolume(RIVERS, 10, ReviewSort.MOST_RECENT);
        Review review = reviews.getSavedReviewsForVolume(RIVERS, ReviewSort.MOST_RECENT, 10).getReviews().get(0);
        assertTrue(reviews.reportReview(review));
        // Read back from the saved list after the report, so the sentiment checked is the stored
        // one.
        assertEquals(ReviewSentiment.INAPPROPRIATE, reviews.getSavedReviewsForVolume(RIVERS, ReviewSort.MOST_RECENT, 10).getReviews().get(0).getSentiment());
    }
}
