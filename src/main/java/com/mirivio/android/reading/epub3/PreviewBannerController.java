/*
 * Preview banner that appears near the end of a previewed book and holds a card for saving the
 * book. It appears only once book progress is at least 0.7 and the base controller allows it. The
 * card is built on the first show with a title that depends on whether the content is free. If the
 * card can save, a broadcast receiver watches for the book being added to the library and marks
 * the card's save button. Activity results refresh the button, and onDestroy unregisters the
 * receiver.
 */
package com.mirivio.android.reading.epub3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.mirivio.android.content.Content;
import com.mirivio.android.providers.PriceProvider;
import com.mirivio.android.reading.common.AbstractContentViewer;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.Helper;
import com.mirivio.android.views.PreviewCardView;

public class PreviewBannerController extends BannerController{

    /**
     * Null until the first successful showView. onActivityResult checks for null for this reason.
     */
    private PreviewCardView mPreviewCardView;
    /**
     * Registered only from createCardView, and only when the card accepted the content and allows
     * saving.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mirivio.android.tw.BookAddedToLibrary".equals(action)) {
                String addedID = intent.getStringExtra("ContentID");
                // Additions of any other book are ignored.
                if (viewer.getContent().getId().equals(addedID)) {
                    mPreviewCardView.updateSaveButton(true);
                }
            }
        }
    };

    public PreviewBannerController(AbstractContentViewer viewer) {
        super(viewer);
    }

    /**
     * Progress is checked first, so at a progress of 0.5 the base class check is never evaluated.
     */
    @Override
    protected boolean isViewAllowed() {
        // we only want to show the banner after the 70% mark
        return (float) viewer.getCurrentChapterLocationDelegate().getBookProgress() >= 0.7 && super.isViewAllowed();
    }

    @Override
    public boolean showView() {
        // The card is built on the first successful show only. Later calls reuse it and return
        // true whenever the base class showed the view.
        if (super.showView()) {
            if (mPreviewCardView == null) {
                mPreviewCardView = createCardView(viewer.getContent());
                view.addView(mPreviewCardView);
                String title;
                // The free and paid cases use different title strings.
                if (PriceProvider.getInstance().isFree(viewer.getContent().getId())) {
                    title = viewer.getResources().getString(R.string.free_preview_banner_reading_message_reading_list);
                } else {
                    title = viewer.getResources().getString(R.string.preview_banner_reading_message_reading_list);
                }
                view.setTitleText(title);
            }
            return true;
        }
        return false;
    }

    @Override
    protected boolean shouldShowCloseButton() {
        return false;
    }

    protected PreviewCardView createCardView(Content previewedContent) {
        PreviewCardView previewCardView = new PreviewCardView(viewer);
        // setData's result decides whether the receiver is registered at all.
        boolean isSet = previewCardView.setData(previewedContent);
        if (isSet && previewCardView.allowSave()) {
            IntentFilter filter = new IntentFilter("com.mirivio.android.tw.BookAddedToLibrary");
            viewer.registerReceiver(mReceiver, filter);
        }
        return previewCardView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mPreviewCardView != null) {
            // true marks the book as saved, the same value the receiver passes. So if the card no
            // longer allows saving after the result, the button shows the saved state.
            mPreviewCardView.updateSaveButton(!mPreviewCardView.allowSave());
        }
    }

    @Override
    public void onDestroy() {
        Helper.unregisterBroadcastReceivers(viewer, mReceiver);
    }
}
