/*
 * Shows pile items with the library card behaviour, but wraps the open-volume click. When a volume
 * actually opens, it records the analytics event matching the tab that launched the pile.
 */
package com.mirivio.android.screens;

import android.app.Activity;

import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentHolderInterface;
import com.mirivio.android.download.DownloadClickHandler;
import com.mirivio.android.library.LibraryCardViewAdapter;

class PileCardViewAdapter extends LibraryCardViewAdapter {
    /**
     * Fixed at construction and read on each successful open to choose the tracking call.
     */
    private final PileActivity.PileActivityOrigin mPileActivityOrigin;

    @SuppressWarnings("unchecked")
    PileCardViewAdapter(Activity page, PileActivity.PileActivityOrigin pileActivityOrigin) {
        super(page, null);
        mPileActivityOrigin = pileActivityOrigin;
    }

    @Override
    protected DownloadClickHandler getItemViewClickHandler(ContentHolderInterface<Content> holder) {
        return new DownloadClickHandler() {
            @Override
            protected boolean openVolume(String itemID, Activity activity) {
                // The base handler reports whether the volume was ready. Tracking happens only in
                // that case, and the result is returned unchanged so the click behaves as it would
                // without tracking.
                boolean volumeReady = super.openVolume(itemID, activity);

                if (volumeReady) {
                    switch (mPileActivityOrigin) {
                        case AUTHOR_TAB:
                            Analytics.trackAllItemsAuthorsTabItem(itemID);
                            break;
                        case SERIES_TAB:
                            Analytics.trackAllItemsSeriesTabItem(itemID);
                            break;
                        case MAGAZINE_TAB:
                            Analytics.trackAllItemsMagazinesTabItem(itemID);
                            break;
                    }
                }
                return volumeReady;
            }
        };

    }
}
