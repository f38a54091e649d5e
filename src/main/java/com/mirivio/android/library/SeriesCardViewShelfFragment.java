/*
 * Card-view shelf fragment whose adapter reports SERIES_TAB as its pile activity origin, and is
 * otherwise unchanged.
 */
package com.mirivio.android.library;

import com.mirivio.android.screens.PileActivity;

public class SeriesCardViewShelfFragment extends CardViewShelfFragment {
    @Override
    protected LibraryCardViewAdapter initAdapter() {
        return new LibraryCardViewAdapter(getActivity(), shelf, this, null){
            @Override
            PileActivity.PileActivityOrigin getPileActivityOrigin() {
                return PileActivity.PileActivityOrigin.SERIES_TAB;
            }
        };
    }
}
