/*
 * Adapts library content into card views shown in list form, choosing a card layout by shelf type
 * and wiring clicks by card kind. Book cards open their volume through a download click handler
 * and show a popup from their button. Every other card is treated as a pile and opens a pile
 * screen with its content ids. Subclasses add to the binding and supply the pile origin passed on
 * launch.
 */
package com.mirivio.android.library;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.garridex.readerlibrary.util.ImageDownloadPriority;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentHolderInterface;
import com.mirivio.android.content.ContentPile;
import com.mirivio.android.content.Shelf;
import com.mirivio.android.download.DownloadClickHandler;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.screens.PileActivity;
import com.mirivio.android.screens.TabViewType;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.Filterable;
import com.mirivio.android.ui.Sortable;
import com.mirivio.android.views.BaseCardViewPopup;
import com.mirivio.android.views.adapters.viewholder.GenericViewHolder;
import com.mirivio.android.views.cards.BaseContentCardView;
import com.mirivio.android.views.cards.CardViewHolder;
import com.mirivio.android.views.cards.LibraryBookCardView;
import com.mirivio.android.views.cards.LibraryBookCardViewHolder;

public class LibraryCardViewAdapter extends LibraryGridViewAdapter {

    public LibraryCardViewAdapter(Activity page, @Nullable Shelf shelf) {
        this(page, shelf, null, null);
    }

    /**
     * Always passes TabViewType.ListView to the parent, whatever the caller wants.
     */
    public LibraryCardViewAdapter(Activity page, @Nullable Shelf shelf, @Nullable Sortable sortable,
                                  @Nullable Filterable filterable) {
        super(page, shelf, TabViewType.ListView, sortable, filterable);
    }

    /**
     * Left empty, so requests to change the view type do nothing in this adapter.
     */
    @Override
    public void setViewType(TabViewType type) {
    }

    /**
     * Falls back to the book card layout when there is no shelf or its type has no case below. For
     * example, an AUTHORS_TAB shelf gives library_author_card_view, while BOOKS_TAB falls to the
     * default book card.
     */
    @Override
    protected int getListLayoutId(ContentHolderInterface<Content> content) {
        int id = R.layout.library_book_card_view;
        if (null != mShelf) {
            switch (mShelf.getType()) {
                case MAGAZINES_TAB:
                    id = R.layout.library_magazine_card_view;
                    break;
                case AUTHORS_TAB:
                    id = R.layout.library_author_card_view;
                    break;
                case SERIES_TAB:
                    id = R.layout.library_series_card_view;
                    break;
                default:
                    // do nothing
            }
        }

        return id;
    }

    @Override
    public CardViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        // viewType is inflated as a layout resource id, and that layout's root must be a
        // BaseContentCardView or the cast fails.
        BaseContentCardView cardView = (BaseContentCardView) mActivity.getLayoutInflater().inflate(viewType, parent, false);
        return cardView.createViewHolder();
    }

    @Override
    public void onBindItem(GenericViewHolder holder, final ContentHolderInterface<Content> contentItem) {
        final Content content = contentItem.getContent();

        final CardViewHolder cardViewHolder = (CardViewHolder) holder;
        final BaseContentCardView itemView = cardViewHolder.getView();
        // Book cards get a volume-opening click and a button popup; any other card is handled as a
        // pile in the else branch.
        if (itemView instanceof LibraryBookCardView) {
            final LibraryBookCardViewHolder bookViewHolder = (LibraryBookCardViewHolder) cardViewHolder;
            itemView.populateCard(bookViewHolder, contentItem, ImageDownloadPriority.MEDIUM, mActivity);
            // The handler comes from getItemViewClickHandler, so opening a book from the books
            // shelf is also tracked.
            itemView.setOnClickListener(v -> getItemViewClickHandler(content)
                    .onClick(mActivity, content.getId(), content.supportsProgressiveDownload(), content.getType(),
                             content.getSlug(), false));
            itemView.setButtonClickListener(cardViewHolder, v -> {
                // The popup origin is always All; its name is the tracking screen unless the
                // clicked view is a BaseContentCardView, which supplies its own.
                BaseCardViewPopup.Origin origin = BaseCardViewPopup.Origin.All;
                String trackingScreen = origin.toString();
                if (v instanceof BaseContentCardView) {
                    trackingScreen = ((BaseContentCardView) v).getTrackingScreen();
                }
                BaseCardViewPopup popup = new BaseCardViewPopup(mActivity, v, contentItem, origin, trackingScreen);
                popup.show();
            });

        } else {
            itemView.populateCard(cardViewHolder, contentItem, ImageDownloadPriority.MEDIUM, mActivity);
            itemView.setOnClickListener(v -> {
                // Non-book items must be ContentPile instances, or this cast throws when the card
                // is clicked.
                ContentPile<Content> contentPile = (ContentPile<Content>) contentItem;
                String bundleName = null;
                String trackingScreen = null;
                if (v instanceof BaseContentCardView) {
                    bundleName = ((BaseContentCardView) v).getBundleName();
                    trackingScreen = ((BaseContentCardView) v).getTrackingScreen();
                }
                // Bundled-item clicks are tracked only when the card has a non-empty bundle name
                // and a tracking screen; the pile opens either way.
                if (!TextUtils.isEmpty(bundleName) && trackingScreen != null) {
                    // Account for position being zero index by incrementing by one
                    Analytics.trackBundledItemClick(bundleName, getItemPositionById(content.getId()) + 1,
                                                    trackingScreen);
                }
                // The origin comes from getPileActivityOrigin, which is null here unless a
                // subclass overrides it.
                NavigationHelper.INSTANCE.launchPileSlideOutActivity(mActivity, contentPile.getContentIds(), bundleName,
                                                                     contentPile.getSortType(), -1,
                                                                     getPileActivityOrigin());
            });
        }
    }

    /**
     * Wraps the normal open step so that a volume actually opened from a BOOKS_TAB shelf also
     * records an analytics event for the item's id. The open result is returned unchanged.
     */
    protected DownloadClickHandler getItemViewClickHandler(final @NonNull ContentHolderInterface<Content> content) {
        return new DownloadClickHandler() {
            @Override
            protected boolean openVolume(String volumeId, Activity activity) {
                boolean isOpened = super.openVolume(volumeId, activity);
                if (isOpened && mShelf != null && mShelf.getType() == LibraryListType.BOOKS_TAB) {
                    Analytics.trackAllItemsBooksTabItem(content.getId());
                }
                return isOpened;
            }
        };
    }

    /**
     * Default origin for launched pile screens, null unless a subclass returns its tab.
     */
    PileActivity.PileActivityOrigin getPileActivityOrigin() {
        return null;
    }

}
