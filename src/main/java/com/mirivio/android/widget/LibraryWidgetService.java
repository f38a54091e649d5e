/*
 * Supplies the remote views factory behind the library widget's collection. Each refresh runs
 * populateItems first, which rebuilds the list from up to 15 recently active volumes and resets
 * the shared recommendation cursor. getItemConfig then runs per position, turning an entry into a
 * LibraryAndRelatedItem for whichever builder getBuilder picks. On devices with a smallest width
 * of at least 600dp, each entry is also paired with one related-reading item. If there is no
 * related reading, the entry gets a recommendation taken in turn from the user's local list
 * instead.
 */
package com.mirivio.android.widget;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViewsService;

import com.mirivio.android.content.Content;
import com.mirivio.android.content.Recommendation;
import com.mirivio.android.content.RelatedReading;
import com.mirivio.android.debug.DebugPrefs;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.providers.RecommendationProvider;
import com.mirivio.android.providers.RelatedReadingProvider;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.util.images.ImageConfig;

import java.util.List;

public class LibraryWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new StackRemoteViewsFactory(this.getApplicationContext(), intent);
    }

    /**
     * Per-entry cache kept across getItemConfig calls. noRelatedReading set to true means no
     * related-reading lookup is made, either because the content origin cannot supply one or
     * because an earlier lookup came back empty.
     */
    protected static class LibraryItem {
        protected com.mirivio.android.content.library.item.LibraryItem<Content> content;
        protected boolean noRelatedReading;
        protected RelatedReading relatedReading;
        protected Recommendation recommendation;
    }

    protected static class StackRemoteViewsFactory extends ListRemoteViewsFactory<LibraryItem, LibraryAndRelatedItem> {
        protected List<Recommendation> recommendations;
        /**
         * Cursor into recommendations, reset to 0 on each populate and wrapped back to 0 in
         * setRecommendation once it passes the end.
         */
        protected int recommendationsIdx;

        public StackRemoteViewsFactory(Context context, Intent intent) {
            super(context, intent);
        }

        @Override
        protected DatasetWidgetBuilder<LibraryAndRelatedItem> getBuilder() {
            // Must agree with the same 600dp test used in getItemConfig and populateItems, since
            // only the tablet builder shows the related id and image.
            return showRelated() ? LibraryWidgetBuilderTablet.INSTANCE : LibraryWidgetStackViewBuilder.INSTANCE;
        }

        private boolean showRelated() {
            return DeviceFactory.INSTANCE.isSmallestWidth600dp(context);
        }

        @Override
        protected LibraryAndRelatedItem getItemConfig(int position) {
            // id and imageId stay null and lastVolume stays true on narrow devices or when neither
            // related reading nor a recommendation is found; lastVolume turns false only when a
            // recommendation fills the slot.
            LibraryItem libraryItem = items.get(position);
            String id = null;
            String imageId = null;
            boolean lastVolume = true;
            if (showRelated()) {
                // The lookup asks for at most one item with the 7-day expiry type and runs once
                // per entry: a hit is cached in relatedReading, and a null or empty result sets
                // noRelatedReading so later calls skip the provider.
                if (libraryItem.relatedReading == null && !libraryItem.noRelatedReading) {
                    List<RelatedReading> relatedReadings = RelatedReadingProvider.getInstance().getRelatedReadingItems(libraryItem.content.getId(), 1, RelatedReadingProvider.ExpiryType.TYPE_7_DAYS, false);
                    if (relatedReadings != null && !relatedReadings.isEmpty()) {
                        libraryItem.relatedReading = relatedReadings.get(0);
                    } else {
                        libraryItem.noRelatedReading = true;
                    }
                }
                if (!libraryItem.noRelatedReading) {
                    id = libraryItem.relatedReading.getId();
                    imageId = libraryItem.relatedReading.getImageId();
                } else {
                    // Entries whose origin allowed related reading get no recommendation during
                    // populate, so one is assigned here the first time their lookup fails.
                    if (libraryItem.recommendation == null) {
                        setRecommendation(libraryItem);
                    }
                    if (libraryItem.recommendation != null) {
                        lastVolume = false;
                        id = libraryItem.recommendation.getId();
                        imageId = libraryItem.recommendation.getImageId();
                    }
                }
            }
            return new LibraryAndRelatedItem(libraryItem.content, id, imageId, lastVolume);
        }

        @Override
        protected void populateItems() {
            items.clear();
            // When the debug preference forces empty states, or library items may not be shown,
            // items stays empty and the widget falls back to its empty view.
            if (!DebugPrefs.getInstance().shouldForceWidgetEmptyStates() && WidgetHelper.INSTANCE.canShowLibraryItems()) {
                final List<Content> volumes = SaxLiveContentProvider.getInstance().getMostRecentlyActiveVolumes(
                        15,
                        true);
                recommendations = RecommendationProvider.getInstance().getLocalUserRecommendations();
                recommendationsIdx = 0;
                if (volumes != null) {
                    List<com.mirivio.android.content.library.item.LibraryItem<Content>> libraryItems = SaxLiveContentProvider.getInstance().getLibraryItems(volumes);
                    for (com.mirivio.android.content.library.item.LibraryItem<Content> libraryItem : libraryItems) {
                        LibraryItem entry = new LibraryItem();
                        entry.content = libraryItem;
                        // At this point noRelatedReading reflects only the origin's capability;
                        // the actual lookup waits until getItemConfig.
                        entry.noRelatedReading = !entry.content.getContent().getContentOrigin().canGetRelatedReadingItems();
                        if (DeviceFactory.INSTANCE.isSmallestWidth600dp(context)) {
                            setRecommendation(entry);
                        }
                        items.add(entry);
                        // Fetch the cover image now so it is available when building the remote views.
                        ImageConfig imageConfig = new ImageConfig(libraryItem.getContent().getImageId(), LibraryWidgetStackViewBuilder.LIBRARY_BOOK_COVER_IMAGE_TYPE);
                        SaxLiveContentProvider.getInstance().getImage(imageConfig, true);
                    }
                }
            }
        }

        private synchronized void setRecommendation(LibraryItem entry) {
            // Round robin over the recommendations, and only for entries without related reading.
            // For example, 3 recommendations spread over 5 such entries give indexes 0, 1, 2, 0,
            // 1. Synchronized because the cursor is shared by populate and per-item calls.
            if (entry.noRelatedReading && recommendations != null && !recommendations.isEmpty()) {
                if (recommendationsIdx >= recommendations.size()) {
                    recommendationsIdx = 0;
                }
                entry.recommendation = recommendations.get(recommendationsIdx++);
            }
        }
    }
}
