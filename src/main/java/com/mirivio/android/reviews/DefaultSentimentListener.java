/*
 * Handles a sentiment change on a review view by sending it to the server, but only while
 * LiveContentRepository reports a connection. It returns true when it takes the change on and
 * false when offline, which leaves the change unsent. The background task disables the view,
 * applies the review's sentiment through ReviewsProvider, and restores oldSentiment on failure. It
 * then refreshes the like counts and re-enables the view.
 */
package com.mirivio.android.reviews;

import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.mirivio.android.content.Review;
import com.mirivio.android.content.ReviewSentiment;
import com.mirivio.android.providers.LiveContentRepository;
import com.mirivio.android.providers.ReviewsProvider;
import com.mirivio.android.views.ReviewView;

public class DefaultSentimentListener implements ReviewView.OnSentimentChangedListener {
    private LiveContentRepository live = LiveContentRepository.getInstance();
    private ReviewsProvider provider = ReviewsProvider.getInstance();

    @Override
    public boolean onSentimentChanged(final ReviewView v, final Review review, final ReviewSentiment oldSentiment) {
        boolean processed = false;
        if (live.isConnected()) {
            processed = true;
            new StatelessAsyncTask() {
                @Override
                protected void onPreExecute() {
                    v.setEnabled(false);
                }

                @Override
                protected void doTask() {
                    boolean syncSuccess = provider.applySentiment(review);
                    if (!syncSuccess) {
                        review.setSentiment(oldSentiment);
                    }
                }

                @Override
                protected void onPostExecute() {
                    // Runs whether or not the sync worked, so a reverted sentiment is shown as
                    // well.
                    v.updateLikes();
                    v.setEnabled(true);
                }
            }.submit();
        }
        return processed;
    }
}
