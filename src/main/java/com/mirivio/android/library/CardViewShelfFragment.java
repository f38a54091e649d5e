/*
 * Shelf fragment that lays its items out as cards: it paints the inflated shelf view with the
 * background colour, builds a LibraryCardViewAdapter, and takes item width and padding from card
 * dimension resources. Shelf loads go through CardViewLoadShelfFragment with the last flag set to
 * true, and an empty override turns off page-view tracking.
 */
package com.mirivio.android.library;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mirivio.android.content.Shelf;
import com.mirivio.android.tw.R;

public class CardViewShelfFragment extends ShelfFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.setBackgroundColor(getResources().getColor(R.color.background_color));
        return view;
    }

    @Override
    protected LibraryCardViewAdapter initAdapter() {
        // The fragment is passed for two of the adapter's parameters; AuthorCardViewShelfFragment
        // passes null for the second.
        return new LibraryCardViewAdapter(getActivity(), shelf, this, this);
    }

    @Override
    protected int getItemPadding() {
        Resources resources = getResources();
        return resources.getDimensionPixelSize(R.dimen.library_card_view_item_padding);
    }

    @Override
    protected int getItemListViewWidth() {
        Resources resources = getResources();
        return resources.getDimensionPixelSize(R.dimen.library_card_view_width);
    }

    @Override
    protected LibraryCardViewAdapter getLibraryAdapter() {
        // The cast holds as long as initAdapter, here and in subclasses, returns a
        // LibraryCardViewAdapter.
        return (LibraryCardViewAdapter) super.getLibraryAdapter();
    }

    @Override
    protected LoadShelfTask getShelfLoadingTask(Shelf shelf, Shelf previousShelf, boolean showSpinner) {
        // Every load runs with isPullToRefresh set to true, whatever started it.
        return new CardViewLoadShelfFragment(shelf, previousShelf, showSpinner, true);
    }

    @Override
    public void trackPageView() {
    }

    protected class CardViewLoadShelfFragment extends LoadShelfTask {

        protected CardViewLoadShelfFragment(Shelf shelf, Shelf previousShelf, boolean showSpinner, boolean isPullToRefresh) {
            super(shelf, previousShelf, showSpinner, isPullToRefresh);
        }
    }

}
