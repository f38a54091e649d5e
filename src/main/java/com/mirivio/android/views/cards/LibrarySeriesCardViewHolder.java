/*
 * Holder for the series card that carries the series-name text and the cover container that
 * receives the tinted cover background; both are bound through ButterKnife and may be null.
 */
package com.mirivio.android.views.cards;

import android.view.View;
import android.widget.TextView;

import butterknife.Bind;

import com.mirivio.android.tw.R;

public class LibrarySeriesCardViewHolder extends CardViewHolder<LibrarySeriesCardView> {
    @Bind(R.id.series_text)
    TextView mSeriesTextView;
    @Bind(R.id.cover_container)
    View mCoverContainer;

    public LibrarySeriesCardViewHolder(LibrarySeriesCardView view) {
        super(view);
    }
}
