/*
 * Base for screens that rate or review a book. It reads the review and book id from the intent,
 * lays out the subclass screen under a full-screen spinner, and loads the rating and volume on a
 * background task before calling onVolumeLoaded. Subclasses supply the layout, that hook and
 * whether Facebook sharing is on; when it is, a share delegate posts the review text with a
 * generated image. deleteReview removes the review and its rating, notifies other screens and
 * closes this one.
 */
package com.mirivio.android.reviews;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.widget.FacebookDialog;
import com.garridex.readerlibrary.external.BookDataContentChangedNotifier;
import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.OptionsMenuDelegate;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.content.Rating;
import com.mirivio.android.content.Review;
import com.mirivio.android.content.Volume;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.providers.RatingProvider;
import com.mirivio.android.providers.ReviewsProvider;
import com.mirivio.android.screens.AppCompatKoboActivity;
import com.mirivio.android.social.facebook.FacebookHelper;
import com.mirivio.android.social.facebook.FacebookShareDelegate;
import com.mirivio.android.tw.R;

public abstract class AbstractReviewActivity extends AppCompatKoboActivity {
    /**
     * Star rating, filled on the background thread by getRating; 0 when neither a review nor a
     * stored rating exists.
     */
    int rating;
    Review review;
    boolean isCloseBook;
    Volume volume;
    String volumeID;

    private FacebookShareDelegate facebookShareDelegate;
    private Bitmap imageToShare;

    private ReviewActivityOptionsMenuDelegate menuDelegate;
    private View loadingSpinner;

    @Bind(R.id.review_toolbar) Toolbar mToolbar;
    @Bind(R.id.toolbar_shadow) View toolbarShadow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: intent params supply volumeID before loadVolume uses it, and
        // prepareLayout binds mToolbar and creates the spinner before loadVolume shows it and
        // setupToolbar uses the toolbar.
        getIntentParams();
        prepareLayout();
        loadVolume();
        setupToolbar();
        setupFbDelegate();
    }

    abstract void onVolumeLoaded();
    abstract int getLayoutId();
    abstract boolean enableFacebookFunctionality();

    private void getIntentParams() {
        review = (Review) getIntent().getSerializableExtra("MY_REVIEW_KEY");
        volumeID = getIntent().getStringExtra("ContentID");
        // When only a review is passed, its content id supplies the book id missing from the
        // ContentID extra.
        if (review != null && volumeID == null) {
            volumeID = review.getContentId();
        }
        isCloseBook = getIntent().getBooleanExtra("IS_CLOSE_BOOK", false);
    }

    private void prepareLayout() {
        setContentView(getLayoutId());
        // The spinner is added as the last child of the window content root so it draws above the
        // subclass layout; its background is cleared so the screen behind stays visible.
        ViewGroup parent = (ViewGroup) ButterKnife.findById(this, android.R.id.content);
        loadingSpinner = getLayoutInflater().inflate(R.layout.full_screen_spinner, parent, false);
        loadingSpinner.setBackground(null);
        parent.addView(loadingSpinner);
        // Binding runs after setContentView, so every bound view already exists.
        ButterKnife.bind(this);
    }

    private void setupFbDelegate() {
        if (enableFacebookFunctionality()) {
            // The delegate exists only when the subclass enables Facebook; otherwise the field
            // stays null, share clicks do nothing and dialog callbacks fall back to the base
            // activity.
            facebookShareDelegate = new FacebookShareDelegate(this) {
                @Override
                protected Bitmap getImageToShare() {
                    // Built once from the rating and volume on first use, then cached for later
                    // shares.
                    if (imageToShare == null) {
                        imageToShare = FacebookHelper.generatePhotoForFacebook(AbstractReviewActivity.this, rating, volume);
                    }
                    return imageToShare;
                }

                @Override
                @SuppressWarnings("ConstantConditions")
                public String getTextToShare() {
                    // Text is the review body, then a newline and the localized blurb holding the
                    // share URL if one was produced, then a space and fixed hashtags.
                    StringBuilder textToShare = new StringBuilder();
                    textToShare.append(review.getContent());
                    String facebookUrl = FacebookHelper.generateFacebookShareUrl(review.getContentId(), volume.getType(), "BookReviewAdr");
                    if (!TextUtils.isEmpty(facebookUrl)) {
                        textToShare.append("\n").append(getString(R.string.facebook_blurb, facebookUrl));
                    }
                    textToShare.append(" ").append("#KoboReview #BookReview");
                    return textToShare.toString();
                }

                @Override
                protected void onDialogSharingComplete(boolean successful) {

                }

                @Override
                protected void onApiSharingComplete(boolean successful) {
                    // Only successful API shares are reported to analytics; dialog shares and
                    // cancellations record nothing.
                    if (successful) {
                        Analytics.trackReviewFBSubmitSuccessfull(volume.getId(), volume.getTitle());
                    }
                }

                @Override
                protected int getErrorDialogMessage() {
                    return R.string.couldnt_share_review;
                }

                @Override
                protected void onSharingCanceled() {}
            };
        } else {
            facebookShareDelegate = null;
        }
    }

    private void setupToolbar() {
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.rate_review_screen_title);
        if (!DeviceFactory.INSTANCE.isLollipopOrLater()) {
            toolbarShadow.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String getTrackingPageName() {
        return null;
    }

    @Override
    protected FacebookDialog.Callback getFacebookShareDialogCallback() {
        return facebookShareDelegate != null ? facebookShareDelegate.getFacebookShareDialogCallback() : super.getFacebookShareDialogCallback();
    }

    @Override
    protected OptionsMenuDelegate initOptionsMenuDelegate() {
        // Kept so deleteReview can re-enable the delete button when deletion ends.
        menuDelegate = new ReviewActivityOptionsMenuDelegate(this);
        return menuDelegate;
    }

    private void loadVolume() {
        showLoadingSpinner();
        new AsyncResultTask<Boolean>() {

            @Override
            protected Boolean createResult() {
                getRating();
                return getVolumeInfo();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // On failure an error dialog for volumeID is shown; on success the spinner goes
                // away, the options menu is rebuilt for the loaded data, and the subclass hook
                // runs.
                if (!result) {
                    DialogFactory.getBookLoadingError(AbstractReviewActivity.this, volumeID, true).show(AbstractReviewActivity.this);
                } else {
                    hideLoadingSpinner();
                    invalidateOptionsMenu();
                    onVolumeLoaded();
                }
            }
        }.submit();
    }

    private void getRating() {
        // Without a review the stored rating is looked up, so no stored rating gives 0; with a
        // review rated 4 the rating is 4.
        if (review == null) {
            Rating rating = RatingProvider.getInstance().getRating(volumeID);
            this.rating = rating == null ? 0 : rating.getRating();
        } else {
            rating = review.getRating();
        }
    }

    private boolean getVolumeInfo() {
        // Any exception while fetching the content is logged and turned into false, which
        // loadVolume shows as a load error.
        try {
            volume = (Volume) contentProvider.getContent(volumeID);
            return true;
        } catch (Exception e) {
            Log.e("WriteReviewActivity", "Error loading book", e);
        }
        return false;
    }

    Review getReview() {
        return review;
    }

    Volume getVolume() {
        return volume;
    }

    /**
     * Deletes off the UI thread. With no review the result stays false, and the content's rating
     * is removed only after the review delete succeeds.
     */
    void deleteReview() {
        showLoadingSpinner();
        new AsyncResultTask<Boolean>() {
            @Override
            protected Boolean createResult() {
                boolean result = false;
                if (review != null) {
                    result = ReviewsProvider.getInstance().deleteReview(review);
                    if (result) {
                        RatingProvider.getInstance().deleteRatingForContent(review.getContentId());
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // The delete button is re-enabled whatever the outcome. On success other screens
                // are notified before the activity finishes; on failure an error dialog is shown.
                hideLoadingSpinner();
                menuDelegate.setDeleteButtonEnabled(true);
                if (result) {
                    BookDataContentChangedNotifier.notifyBookReviewDeleted(AbstractReviewActivity.this, getVolume().getId());
                    finish();
                } else {
                    DialogFactory.getErrorDialog(AbstractReviewActivity.this, getString(R.string.couldnt_delete_review_message))
                            .show(AbstractReviewActivity.this);
                }
            }
        }.submit();
    }

    @OnClick(R.id.fb_share_button) void onFbShareClicked() {
        if (facebookShareDelegate != null) {
            facebookShareDelegate.loginAndShareToFacebook();
        }
    }

    void showLoadingSpinner() {
        loadingSpinner.setVisibility(View.VISIBLE);
    }

    void hideLoadingSpinner() {
        loadingSpinner.setVisibility(View.GONE);
    }
}
