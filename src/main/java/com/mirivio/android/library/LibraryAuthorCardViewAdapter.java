/*
 * Binds library cards for the authors shelf. It reuses the parent card adapter's binding and click
 * handling, adds a colorized author name icon, and tags pile screens opened from these cards as
 * coming from the author tab.
 */
package com.mirivio.android.library;

import android.app.Activity;
import android.support.annotation.Nullable;

import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentHolderInterface;
import com.mirivio.android.content.Shelf;
import com.mirivio.android.screens.PileActivity.PileActivityOrigin;
import com.mirivio.android.ui.Filterable;
import com.mirivio.android.ui.Sortable;
import com.mirivio.android.views.adapters.viewholder.GenericViewHolder;
import com.mirivio.android.views.cards.AuthorNameIconColorizer;
import com.mirivio.android.views.cards.CardViewHolder;
import com.mirivio.android.views.cards.LibraryAuthorCardView;

public class LibraryAuthorCardViewAdapter extends LibraryCardViewAdapter {

    public LibraryAuthorCardViewAdapter(Activity page, @Nullable Shelf shelf, @Nullable Sortable sortable,
                                        @Nullable Filterable filterable) {
        super(page, shelf, sortable, filterable);
    }

    /**
     * Runs the parent binding first, so the card is populated and its click listeners are set
     * before the author icon is added.
     */
    @Override
    public void onBindItem(GenericViewHolder holder, ContentHolderInterface<Content> contentItem) {
        super.onBindItem(holder, contentItem);
        CardViewHolder cardHolder = (CardViewHolder) holder;
        populateAuthorNameIcon(cardHolder, contentItem);
    }

    private void populateAuthorNameIcon(CardViewHolder cardHolder, ContentHolderInterface<Content> contentItem) {
        // The held view must be a LibraryAuthorCardView or this cast throws; the colorizer is
        // built from the item's content and the adapter's current sort type.
        LibraryAuthorCardView authorCardView = (LibraryAuthorCardView) cardHolder.getView();
        authorCardView.setupAuthorNameIcon(cardHolder, AuthorNameIconColorizer.create(contentItem.getContent(), getSortType()));
    }

    /**
     * Replaces the parent's null origin, so piles launched from these cards carry AUTHOR_TAB.
     */
    @Override
    PileActivityOrigin getPileActivityOrigin() {
        return PileActivityOrigin.AUTHOR_TAB;
    }
}
