/*
 * Debug page with two destructive review actions, each run in a background StatelessAsyncTask: one
 * deletes the user's own reviews, the other empties both the reviews and ratings tables.
 */
package com.mirivio.android.debug.screens;

import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.mirivio.android.providers.RatingProvider;
import com.mirivio.android.providers.ReviewsProvider;
import com.mirivio.android.tw.R;

public class ReviewDebugOptionsPage extends AbstractPreferencesPage {

    @Override
    protected void loadPreferences (PreferenceFragment fragment) {
        fragment.addPreferencesFromResource (R.xml.review_debug_options);

        final Preference deleteMyReviewsPref = fragment.findPreference (getString (R.string.debug_options_delete_my_reviews));
        // The tapped preference is disabled in onPreExecute and re-enabled in onPostExecute, so it
        // cannot start a second deletion while one is still running.
        deleteMyReviewsPref.setOnPreferenceClickListener((Preference preference)->{
            new StatelessAsyncTask(){

                @Override
                protected void onPreExecute() {
                    preference.setEnabled(false);
                }

                @Override
                protected void doTask() {
                    ReviewsProvider.getInstance().deleteUserReviews();
                }

                @Override
                protected void onPostExecute() {
                    preference.setEnabled(true);
                }
            }.submit();
            // Returning false reports the click as not handled to the preference framework; the
            // work itself has already been submitted.
            return false;
        });

        final Preference clearReviewsAndRatingsTablesPref = fragment.findPreference (getString (R.string.debug_options_clear_reviews_ratings_tables));
        clearReviewsAndRatingsTablesPref.setOnPreferenceClickListener((Preference preference)->{
            new StatelessAsyncTask(){

                @Override
                protected void onPreExecute() {
                    preference.setEnabled(false);
                }

                @Override
                protected void doTask() {
                    // Both tables are cleared in one task, reviews first, so the entry is
                    // re-enabled only after both are done.
                    ReviewsProvider.getInstance().clearReviewsTable();
                    RatingProvider.getInstance().clearRatingTable();
                }

                @Override
                protected void onPostExecute() {
                    preference.setEnabled(true);
                }
            }.submit();
            return false;
        });
    }

}
