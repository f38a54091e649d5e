/*
 * Runs the screen where a user rates a book and writes a review with a name, title and body, then
 * posts it. onCreate wires up the fields and the submit button, and watchers on the body, title
 * and name fields enforce caps of 1500, 100 and 50 characters. Pressing submit runs doPost, which
 * checks connectivity, validates name, then title, then body, builds the Review and posts it in an
 * async task. The task's result leads to the thank-you screen or to an error dialog. finish is
 * intercepted so typed text is not discarded silently, and the rating is saved when leaving
 * without a review.
 */
package com.mirivio.android.reviews;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Bind;

import com.garridex.readerlibrary.external.BookDataContentChangedNotifier;
import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Review;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.LiveContentRepository;
import com.mirivio.android.providers.RatingProvider;
import com.mirivio.android.providers.ReviewsProvider;
import com.mirivio.android.providers.api.onestore.OneStore;
import com.mirivio.android.providers.api.onestore.responses.reviews.PostReviewResponse;
import com.mirivio.android.screens.PleaseRateDialog;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.BaseTextWatcher;
import com.mirivio.android.ui.RatingBarWithFeedback;
import com.mirivio.android.ui.UIHelper;

/**
 * The fields rating, review, volume and volumeID used here are not declared in this class and come
 * from AbstractReviewActivity.
 */
public class WriteReviewActivity extends AbstractReviewActivity {

    /**
     * The fields are package-visible and non-final because the generated binder assigns them in
     * bind and nulls them in unbind.
     */
    @Bind(R.id.review_create_page_content_scroll) ScrollView scrollBody;
    @Bind(R.id.rate_review_ratings_widget) RatingBarWithFeedback ratingBar;
    @Bind(R.id.rate_review_name_container) TextInputLayout nameViewContainer;
    @Bind(R.id.rate_review_name) EditText nameView;
    @Bind(R.id.rate_review_title_container) TextInputLayout titleViewContainer;
    @Bind(R.id.rate_review_title) EditText titleView;
    @Bind(R.id.rate_review_body_container) View bodyViewContainer;
    @Bind(R.id.rate_review_body) EditText bodyView;
    @Bind(R.id.rate_review_char_count) TextView charCountView;
    @Bind(R.id.rate_review_char_min_count) TextView charMinMaxCountView;
    @Bind(R.id.submit_review_button) View submitButton;
    @Bind(R.id.rate_cta) TextView ratingCta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWriteReview();
        trackPageViewEvent();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.review_create_page_content;
    }

    @Override
    protected boolean enableFacebookFunctionality() {
        return false;
    }

    private void setupWriteReview() {
        // the rating bar should not be clickable if there is already a rating on this book
        ratingBar.setEnabled(rating == 0);
        updateRatingCta();

        setupNameField();
        setupTitleField();
        setupReviewBodyField();
        setupSubmitButton();

        // show a dialog saying there's no internet connectivity
        if (!LiveContentRepository.getInstance().isConnected()) {
            DialogFactory.getErrorDialog(this, getString(R.string.rate_review_no_internet_connection)).show(this);
        }
    }

    private void setupSubmitButton() {
        submitButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doPost();
                    }
                }
        );
    }

    /**
     * Sets up the body field with a 1500-character input filter, a shrunken hint and a watcher
     * that keeps the character counter current.
     */
    private void setupReviewBodyField() {
        int hintTextColor = getResources().getColor(R.color.dark_accent);
        charCountView.setTextColor(hintTextColor);
        charMinMaxCountView.setTextColor(hintTextColor);
        bodyView.setHint(getHintText(R.string.rate_review_body_hint));
        bodyView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1500)});
        bodyView.addTextChangedListener(new BaseTextWatcher() {
            // Each watcher has its own flag, so the too-many-characters event is sent once per
            // field per screen instance rather than on every keystroke at the cap.
            private boolean sentTextLimitAnalytics = false;

            @Override
            public void afterTextChanged(Editable s) {
                // After each edit the normal background and hint are restored, because
                // validateReviewBodyField may have swapped in the empty-body hint.
                bodyViewContainer.setBackgroundColor(Color.WHITE);
                bodyView.setHint(getHintText(R.string.rate_review_body_hint));
                int length = s.length();
                charCountView.setText(Integer.toString(length));
                // The LengthFilter stops typed or pasted input at 1500, so this branch fires when
                // the text is exactly at the cap.
                if (length >= 1500) {
                    charMinMaxCountView.setText(getString(R.string.review_max_count_text, 1500));
                    charMinMaxCountView.setVisibility(View.VISIBLE);
                    if(!sentTextLimitAnalytics) {
                        Analytics.trackReviewContentValidationTooManyChars(length);
                        sentTextLimitAnalytics = true;
                    }
                } else if (length >= 100) {
                    charCountView.setVisibility(View.GONE);
                    charMinMaxCountView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Caps the title at 100 characters and turns on error display in its container, so that
     * validateTitleField can show messages; any edit clears that error.
     */
    private void setupTitleField() {
        titleView.setHint(getHintText(R.string.rate_review_title_hint));
        titleView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        titleViewContainer.setErrorEnabled(true);
        titleView.addTextChangedListener(new BaseTextWatcher() {
            private boolean sentTextLimitAnalytics = false;

            @Override
            public void afterTextChanged(Editable s) {
                titleView.setHint(getHintText(R.string.rate_review_title_hint));
                titleViewContainer.setError(null);
                if(!sentTextLimitAnalytics && s.length() >=100) {
                    Analytics.trackReviewContentValidationTooManyChars(s.length());
                    sentTextLimitAnalytics = true;
                }
            }
        });
    }

    /**
     * Same scheme as the title field with a 50-character cap: any edit clears the error, and
     * reaching the cap is reported once.
     */
    private void setupNameField() {
        nameView.setHint(getHintText(R.string.rate_review_name_hint));
        nameView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        nameViewContainer.setErrorEnabled(true);
        nameView.addTextChangedListener(new BaseTextWatcher() {
            private boolean sentTextLimitAnalytics = false;

            @Override
            public void afterTextChanged(Editable s) {
                nameView.setHint(getHintText(R.string.rate_review_name_hint));
                nameViewContainer.setError(null);
                if(!sentTextLimitAnalytics && s.length() >=50) {
                    Analytics.trackReviewContentValidationTooManyChars(s.length());
                    sentTextLimitAnalytics = true;
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing is false when the activity is destroyed only to be recreated, such as on
        // rotation, so the send is requested only when the screen really closes.
        if (isFinishing()) {
            // submit a request to send all queued ratings if it is done
            new StatelessAsyncTask() {
                @Override
                protected void doTask() {
                    RatingProvider.getInstance().sendRatingsForUser();
                }
            }.submit();
        }
    }

    /**
     * The null check covers calls made before the views are bound. A positive rating shows the
     * thanks text, and zero shows the prompt to rate.
     */
    private void updateRatingCta() {
        if (ratingCta == null) {
            return;
        }

        if (rating > 0) {
            ratingCta.setText(R.string.thanks_for_your_rating);
        } else {
            ratingCta.setText(R.string.leave_rating_for_book);
        }
    }

    @Override
    protected void onVolumeLoaded() {
        updateRatingBar();
    }

    private void updateRatingBar() {
        // the rating bar should not be clickable if there is already a rating on this book
        ratingBar.setEnabled(rating == 0);
        ratingBar.setUserRating(rating);
        updateRatingCta();
        // Only user-driven changes update the stored rating, the call-to-action text and
        // analytics. Enabled state is recomputed only here and in setupWriteReview, so the bar
        // stays enabled after the user rates.
        ratingBar.setListener(new RatingBarWithFeedback.RatingChangeListener() {
            @Override
            public void onRatingChanged(int newRating, boolean fromUser) {
                if (fromUser) {
                    rating = newRating;
                    ratingCta.setText(R.string.thanks_for_your_rating);
                    trackRatingChanged();
                }
            }

            @Override
            public boolean allowRatingChange(int rating) {
                return true;
            }
        });
    }

    private void trackPageViewEvent() {
        Analytics.trackPageView(AnalyticsConstants.AnalyticPageView.RATE_REVIEW_WRITE);
    }

    private void trackRatingChanged() {
        Analytics.trackRateBookFromWriteReviewPage(volume.getId(), volume.getTitle(), rating);
    }

    private void trackReviewPosted() {
        Analytics.trackReviewSubmitSuccessfull(volume.getId(), volume.getTitle());
        Analytics.trackPageView(AnalyticsConstants.AnalyticPageView.RATE_REVIEW_THANK_YOU);
    }

    private CharSequence getHintText(int resid) {
        CharSequence hint = getString(resid);
        // An empty string is returned as is; otherwise it is wrapped in a span so the hint is
        // drawn smaller than typed text.
        if (!TextUtils.isEmpty(hint)) {
            SpannableString string = new SpannableString(hint);
            // The span shrinks the whole hint to 85% of the text size.
            string.setSpan(new RelativeSizeSpan(0.85f), 0, hint.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            hint = string;
        }
        return hint;
    }

    public void doPost() {
        hideKeyboard();

        // show a dialog saying there's no internet connectivity
        if (!LiveContentRepository.getInstance().isConnected()) {
            DialogFactory.getErrorDialog(this, getString(R.string.rate_review_no_internet_connection)).show(this);
            return;
        }

        // post the form if the input is valid, otherwise display errors to the user
        boolean isFormValid = validateFormInputAndSetReview();
        if (isFormValid) {
            // onPreExecute shows a spinner and disables submit, so the review cannot be posted
            // twice while the request runs.
            new AsyncResultTask<PostReviewResponse.Status>() {
                // Tells onPostExecute whether a post was attempted. It stays false when no rating
                // was given, in which case the please-rate dialog is the only feedback and no
                // error dialog follows.
                boolean requestSent = false;

                @Override
                protected void onPreExecute() {
                    showLoadingSpinner();
                    setPostButtonEnabled(false);
                }

                @Override
                protected PostReviewResponse.Status createResult() {
                    PostReviewResponse.Status status = null;
                    /**
                     * Only attempt to post the user review if the user has provided a rating
                     */
                    if (rating == 0) {
                        PleaseRateDialog pleaseRateDialog = new PleaseRateDialog();
                        pleaseRateDialog.show(getFragmentManager(), "WriteReviewActivity");
                    } else {
                        // On CREATED, the review's id is set to its content id, and both the
                        // review and its rating are saved through the local providers before the
                        // result reaches onPostExecute.
                        status = OneStore.getInstance().postReview(review);
                        requestSent = true;
                        if (status == PostReviewResponse.Status.CREATED) {
                            review.setId(review.getContentId());
                            ReviewsProvider.getInstance().saveUserReview(review);
                            RatingProvider.getInstance().saveRating(review.getContentId(), review.getRating(), true);
                        }
                    }
                    return status;
                }

                @Override
                protected void onPostExecute(PostReviewResponse.Status status) {
                    hideLoadingSpinner();
                    // On success, this opens the thank-you screen, notifies book-data listeners of
                    // the new review and records analytics; this activity is not finished here.
                    if (status == PostReviewResponse.Status.CREATED) {
                        NavigationHelper.INSTANCE.goToThankYouActivity(WriteReviewActivity.this, review);
                        BookDataContentChangedNotifier.notifyBookReviewPosted(WriteReviewActivity.this,
                                review.getContentId(), review);
                        trackReviewPosted();
                    } else if (requestSent) {
                        // user will still see the write review screen, but they will see an error message
                        // users are given the option to re-post the review
                        if (status == PostReviewResponse.Status.FAILED_PENDING_MODERATION) {
                            DialogFactory.getMessageDialog(WriteReviewActivity.this,
                                    getString(R.string.couldnt_post_review_pending_moderation_title),
                                    getString(R.string.couldnt_post_review_pending_moderation_message)
                            ).show(WriteReviewActivity.this);
                        } else {
                            DialogFactory.getErrorDialog(WriteReviewActivity.this,
                                    getString(R.string.couldnt_post_review_message)).show(WriteReviewActivity.this);
                        }
                        setPostButtonEnabled(true);
                    }
                }
            }.submit();
        }
    }

    /**
     * Hide the keyboard if an editable view is in focus
     */
    private void hideKeyboard() {
        View focusedView = getCurrentFocus();
        if (focusedView instanceof EditText) {
            UIHelper.INSTANCE.hideKeyboard(focusedView);
        }
    }

    /**
     * @return true if the form input is valid
     */
    private boolean validateFormInputAndSetReview() {
        boolean isFormValid = false;
        String name = nameView.getText().toString().trim();
        String title = titleView.getText().toString().trim();
        String body = bodyView.getText().toString().trim();
        // The && short-circuits, so only the first failing field shows its error, scrolls into
        // view and takes focus. For example, a one-letter name with an empty title reports only
        // the name. review is replaced only when all three fields pass.
        if (validateNameField(name) && validateTitleField(title) && validateReviewBodyField(body)) {
            // Title and name use the trimmed values, while the body keeps its original whitespace;
            // the trimmed body only measures length.
            review = new Review(title,
                    bodyView.getText().toString(),/* don't trim the body */
                    volumeID,
                    name,
                    rating);
            isFormValid = true;
        }
        return isFormValid;
    }

    private boolean validateReviewBodyField(String body) {
        boolean reviewBodyValid = false;
        // The 100-character minimum is measured on trimmed text, so a body of 120 spaces counts as
        // length 0: it is cleared and shown with the empty-body hint. The counters are then made
        // visible, and the scroll view moves down by its own height.
        if (body.length() < 100) {
            if (body.length() == 0) {
                bodyView.setText("");
                bodyView.setHint(getHintText(R.string.rate_review_body_empty_hint));
            }
            charMinMaxCountView.setText(getString(R.string.review_min_count_text, 100));
            charCountView.setVisibility(View.VISIBLE);
            charMinMaxCountView.setVisibility(View.VISIBLE);
            scrollBody.smoothScrollTo(0, scrollBody.getHeight());
            bodyView.requestFocus();
            Analytics.trackReviewContentValidationTooFewChars(body.length());
        } else {
            reviewBodyValid = true;
        }
        return reviewBodyValid;
    }

    private boolean validateTitleField(String title) {
        boolean reviewTitleValid = false;
        // Titles under 4 trimmed characters fail. An all-blank title is cleared and gets the empty
        // message; otherwise the minimum-count message uses 4. For example, "ab " trims to "ab",
        // length 2, so the minimum-count error appears.
        if (title.length() < 4) {
            if(TextUtils.isEmpty(title)) {
                titleView.setText("");
                titleViewContainer.setError(getString(R.string.rate_review_title_empty_hint));
            } else {
                titleViewContainer.setError(getString(R.string.review_min_count_text, 4));
            }
            scrollBody.smoothScrollTo(titleViewContainer.getLeft(), titleViewContainer.getTop());
            titleView.requestFocus();
            Analytics.trackReviewContentValidationTooFewChars(title.length());
        } else {
            titleViewContainer.setError(null);
            reviewTitleValid = true;
        }
        return reviewTitleValid;
    }

    private boolean validateNameField(String name) {
        boolean reviewNameValid = false;
        // Names under 2 trimmed characters fail. A single letter such as "J" gets the
        // minimum-count message with 2, and a blank name is cleared and gets the empty message.
        if (name.length() < 2) {
            if(TextUtils.isEmpty(name)) {
                nameView.setText("");
                nameViewContainer.setError(getString(R.string.rate_review_name_empty_hint));
            } else {
                nameViewContainer.setError(getString(R.string.review_min_count_text, 2));
            }
            scrollBody.smoothScrollTo(nameViewContainer.getLeft(), nameViewContainer.getTop());
            nameView.requestFocus();
            Analytics.trackReviewContentValidationTooFewChars(name.length());
        } else {
            nameViewContainer.setError(null);
            reviewNameValid = true;
        }
        return reviewNameValid;
    }

    /**
     * Unlike the rating listener, this also pushes the value into the widget, and it tracks
     * analytics on every call, even when the value is unchanged.
     */
    public void setUserRating(int rating) {
        ratingBar.setUserRating(rating);
        this.rating = rating;
        updateRatingCta();
        trackRatingChanged();
    }

    public void setPostButtonEnabled(boolean enabled) {
        submitButton.setEnabled(enabled);
    }

    /**
     * hasUnsentReview is defined as true if either text field has length greater than 0.
     * @return true if there's an unsent review
     */
    private boolean hasUnsentReview() {
        String title = titleView.getText().toString().trim();
        String body = bodyView.getText().toString().trim();
        // The name field is not checked, so a screen with only a name typed closes without the
        // leave dialog.
        return title.length() > 0 || body.length() > 0;
    }

    /** Intercepting attempts to finish this activity if there is content in the text fields
     *  to warn the user that their review content will be discarded */
    @Override
    public void finish() {
        // With text present, closing is deferred to the leave dialog; otherwise any rating is
        // saved and the activity closes.
        if (hasUnsentReview()) {
            showLeaveDialog();
        } else {
            sendRating();
            super.finish();
        }
    }

    private void sendRating() {
        // Saving is skipped once a review object exists, which is the case after any successful
        // validation. A created review has already stored its rating in createResult.
        if (review == null && rating > 0){
            ReviewHelper.INSTANCE.saveRating(null, rating, volumeID, true);
        }
    }

    /**
     * The confirm action saves any positive rating and calls super.finish directly, bypassing this
     * class's finish so the dialog does not reappear. Unlike sendRating, it saves even when a
     * review object exists.
     */
    private void showLeaveDialog() {
        DialogFactory.getTwoButtonDialog(getString(R.string.leave_review_title),
                                        getString(R.string.leave_review_message),
                                        getString(R.string.leave_review_positive_button_text),
                                        getString(R.string.leave_review_negative_button_text),
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                if (rating > 0) {
                                                    ReviewHelper.INSTANCE.saveRating(null, rating, volumeID, true);
                                                }
                                                WriteReviewActivity.super.finish();
                                            }
                                        },
                        null,
                        false).show(this);
    }

    @Override
    public String getTrackingPageName() {
        return "/WriteReviewPage";
    }
}
