/*
 * Holds a list header whose text names the current sort type, and exposes an anchor view.
 */
package com.mirivio.android.views;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.mirivio.android.content.SortType;
import com.mirivio.android.tw.R;
import com.mirivio.android.views.adapters.viewholder.GenericViewHolder;

public class SortHeaderViewHolder extends GenericViewHolder {
    @Bind(R.id.sort_header_textview) TextView mSortTextView;
    @Bind(R.id.anchor_view) View mAnchor;
    private SortType mSortType;

    public SortHeaderViewHolder(View view, SortType sortType) {
        super(view);

        // Must run before changeSortType, which reads mSortTextView.
        ButterKnife.bind(this, view);
        changeSortType(sortType);
    }

    /**
     * Can be called again at any time to relabel the header.
     */
    public void changeSortType(SortType sortType) {
        this.mSortType = sortType;
        Resources r = mSortTextView.getContext().getResources();
        // The sort type supplies a string resource id, and that string is formatted into
        // sort_by_colon_dialog_text.
        String selectedSortType = r.getString(sortType.getDisplayTitle());
        mSortTextView.setText(r.getString(R.string.sort_by_colon_dialog_text, selectedSortType));
    }

    public View getAnchorView() {
        return mAnchor;
    }
}
