/*
 * Supplies the options menu for review screens, reading the current review and volume from the
 * owning AbstractReviewActivity each time. Creating the menu shows share whenever a review exists
 * and delete only when that review is not under moderation; it also keeps the delete item. A
 * selection handles share and delete only while a review exists. Any other item, or any item when
 * there is no review, goes to back navigation for home or to the base delegate. Delete stays
 * disabled while its confirmation dialog is open and is re-enabled on cancel.
 */
package com.mirivio.android.reviews;

import android.view.Menu;
import android.view.MenuItem;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.BaseOptionsMenuDelegate;
import com.mirivio.android.content.Review;
import com.mirivio.android.content.Volume;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.providers.LiveContentRepository;
import com.mirivio.android.share.ShareHelper;
import com.mirivio.android.tw.R;

class ReviewActivityOptionsMenuDelegate extends BaseOptionsMenuDelegate {

    private final AbstractReviewActivity mActivity;
    /**
     * Assigned in onCreateOptionsMenu, so setDeleteButtonEnabled must only be called after the
     * menu has been created.
     */
    private MenuItem deleteButton;

    public ReviewActivityOptionsMenuDelegate(AbstractReviewActivity activity) {
        super(activity);
        mActivity = activity;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        mActivity.getMenuInflater().inflate(R.menu.write_review_options_menu, menu);
        Review review = mActivity.getReview();
        deleteButton = menu.findItem(R.id.delete_menu_item).setVisible(review != null && !ReviewHelper.INSTANCE.isReviewUnderModeration(review));
        menu.findItem(R.id.share_menu_item).setVisible(review != null);
        return true;
    }

    @Override
    public void onOptionsItemSelected(MenuItem item) {
        Review review = mActivity.getReview();
        Volume volume = mActivity.getVolume();

        // Without a review, share and delete ids skip this switch and reach the base delegate
        // below.
        if (review != null) {
            switch (item.getItemId()) {
                case R.id.share_menu_item:
                    if (volume != null) {
                        ShareHelper.INSTANCE.shareReview(mActivity, volume, review);
                    } else {
                        Log.e(this.getClass().getName(), "Unable to share review. Volume is null.");
                    }
                    return;

                case R.id.delete_menu_item:
                    // Checked before any dialog opens, so offline users get a connection error and
                    // the item stays enabled.
                    if (!LiveContentRepository.getInstance().isConnected()) {
                        DialogFactory.getConnectionErrorDialog(mActivity).show(mActivity);
                        return;
                    }

                    // Disabling stops a second tap from opening another dialog; cancel re-enables
                    // it, while confirm leaves re-enabling to whatever deleteReview does.
                    item.setEnabled(false);
                    String title = mActivity.getString(R.string.delete_review_title);
                    String message = mActivity.getString(R.string.delete_review_message);
                    String confirm = mActivity.getString(R.string.delete_upper);
                    DialogFactory.getConfirmationDialog(
                            title,
                            message,
                            confirm,
                            mActivity::deleteReview,
                            () -> setDeleteButtonEnabled(true)
                    ).show(mActivity);
                    return;
            }
        }

        if (item.getItemId() == android.R.id.home) {
            mActivity.onBackPressed();
        } else {
            super.onOptionsItemSelected(item);
        }
    }

    void setDeleteButtonEnabled(boolean enable) {
        deleteButton.setEnabled(enable);
    }
}
