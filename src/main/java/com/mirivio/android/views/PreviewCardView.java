/*
 * The base card's setData fills the card, and after that the save button shows whether the library
 * already holds the book. Each click handler reads mContent when clicked and does nothing while it
 * is null. The save handler disables its button before handing off to the adder, so repeated taps
 * can't start a second add. The button is relabelled as saved through updateSaveButton.
 */
package com.mirivio.android.views;

import android.text.TextUtils;
import android.view.View;

import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Content;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.helpers.adder.AddContentContextBuilder;
import com.mirivio.android.helpers.adder.AddContentToLibraryContext;
import com.mirivio.android.helpers.adder.BookAdder;
import com.mirivio.android.providers.entitlements.EntitlementsDbProvider;
import com.mirivio.android.purchase.PurchaseHelper;
import com.mirivio.android.reading.common.AbstractContentViewer;
import com.mirivio.android.tw.R;

/**
 * The card of the book whose preview is being read, shown in the preview banner: the cover opens
 * its information page, the positive button buys it and the negative button saves the preview to
 * the library (then shows it as saved).
 */
public class PreviewCardView extends BaseCardView {

    private final AbstractContentViewer viewer;

    public PreviewCardView(AbstractContentViewer viewer) {
        super(viewer);
        this.viewer = viewer;
        mPostiveButton.setText(R.string.buy);
    }

    /**
     * Saving is offered while the preview is not in the library.
     */
    public boolean allowSave() {
        // The check is made each time this is called, so it follows the library's current state
        // rather than the state when the card was filled.
        return mContent != null && !EntitlementsDbProvider.getInstance().isInLibrary(mContent.getId());
    }

    public void updateSaveButton(boolean saved) {
        mNegativeButton.setText(saved ? R.string.next_read_saved : R.string.add);
        mNegativeButton.setEnabled(!saved);
    }

    @Override
    public boolean setData(Content content) {
        boolean isSet = super.setData(content);
        if (isSet) {
            // Inverted on purpose: when saving is not allowed, the book is already in the library
            // and is shown as saved with the button disabled.
            updateSaveButton(!allowSave());
        }
        return isSet;
    }

    @Override
    protected OnClickListener getCoverClickListener() {
        return v -> {
            // A null or empty id skips navigation, because the information page is opened by that
            // id.
            if (mContent != null && !TextUtils.isEmpty(mContent.getId())) {
                NavigationHelper.INSTANCE.goToInformationPage(viewer, mContent.getId(), false, 0, mContent.getType(),
                        AnalyticsConstants.AnalyticPageView.READING_EXPERIENCE.getUrl(), AnalyticsConstants.Origin.NotApplicable);
            }
        };
    }

    @Override
    protected OnClickListener getPositiveButtonClickListener() {
        return v -> {
            if (mContent != null) {
                PurchaseHelper.INSTANCE.startPurchase(viewer, mContent);
            }
        };
    }

    @Override
    protected OnClickListener getNegativeButtonClickListener() {
        return (View v) -> {
            // allowSave is checked again at click time, in case the book reached the library after
            // the button was last updated.
            if (mContent != null && allowSave()) {
                v.setEnabled(false);
                AddContentToLibraryContext context = new AddContentContextBuilder(viewer, mContent, 2)
                        .shouldShowToast(true)
                        .build();
                BookAdder.INSTANCE.addBookWith3gConfirmationDialog(context);
            }
        };
    }
}
