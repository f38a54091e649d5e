/*
 * Holds the optional child views of a content card, bound by ButterKnife when the holder is built;
 * any id missing from the card's layout leaves its field null.
 */
package com.mirivio.android.views.cards;

import android.view.View;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.mirivio.android.tw.R;
import com.mirivio.android.views.CoverItemView;
import com.mirivio.android.views.adapters.viewholder.GenericViewHolder;

public class CardViewHolder<T extends BaseContentCardView> extends GenericViewHolder<T> {

    @Bind(R.id.cover_item_view)
    CoverItemView mCoverItemView;

    @Bind(R.id.title_text)
    TextView mTitleTextView;

    @Bind(R.id.author_text)
    TextView mAuthorTextView;

    @Bind(R.id.item_count)
    TextView mItemCount;

    @Bind(R.id.progress_text)
    TextView mProgressTextView;

    @Bind(R.id.card_options_menu_button)
    View mOptionMenuButton;

    @Bind(R.id.author_name_icon)
    TextView mAuthorNameIcon;

    public CardViewHolder(T view) {
        super(view);
        // Binding in the constructor fills the fields before populateCard or
        // setButtonClickListener can read them.
        ButterKnife.bind(this, view);
    }

    @Override
    public T getView() {
        return super.getView();
    }
}
