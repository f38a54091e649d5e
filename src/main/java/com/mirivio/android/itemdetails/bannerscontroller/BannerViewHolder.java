/*
 * Holds the views of one inflated banner; BannersViewController toggles mContainer's visibility
 * and fills the text views.
 */
package com.mirivio.android.itemdetails.bannerscontroller;

import android.view.View;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.mirivio.android.tw.R;

class BannerViewHolder {
    @Bind(R.id.banner_top_text)
    TextView mTopTextView;

    //this is optional view, it may be null!!
    @Bind(R.id.banner_bottom_text)
    TextView mBottomTextView;

    View mContainer;

    /**
     * viewGroup is the root returned by inflating the slot's stub, and binding fills the text
     * fields from its children.
     */
    BannerViewHolder(View viewGroup) {
        mContainer = viewGroup;
        ButterKnife.bind(this, viewGroup);
    }
}
