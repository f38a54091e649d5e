/*
 * Shows a shelf as magazine-width cards whose adapter reports MAGAZINE_TAB as the origin when a
 * pile is opened.
 */
package com.mirivio.android.library;

import com.mirivio.android.screens.PileActivity;
import com.mirivio.android.tw.R;

public class MagazineCardViewShelfFragment extends CardViewShelfFragment {

    @Override
    protected int getItemListViewWidth() {
        return getResources().getDimensionPixelSize(R.dimen.library_magazine_card_view_width);
    }

    @Override
    protected LibraryCardViewAdapter initAdapter() {
        // The anonymous subclass overrides only the pile origin, and passes null as the fourth
        // constructor argument.
        return new LibraryCardViewAdapter(getActivity(), shelf, this, null) {
            @Override
            PileActivity.PileActivityOrigin getPileActivityOrigin() {
                return PileActivity.PileActivityOrigin.MAGAZINE_TAB;
            }
        };
    }
}
