/*
 * Shows or hides the three banner slots described by a BannersContext. Each slot's ViewStub is
 * inflated lazily, the first time its style is visible, and the resulting holder is cached in the
 * matching field. Later updates reuse the holder, so they toggle visibility and reset texts
 * instead of inflating again.
 */
package com.mirivio.android.itemdetails.bannerscontroller;

import android.view.View;
import android.view.ViewStub;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.mirivio.android.tw.R;
import com.mirivio.android.util.Helper;

class BannersViewController {
    @Bind(R.id.item_details_first_banner_stub)
    ViewStub mFirstBannerStub;
    @Bind(R.id.item_details_second_banner_stub)
    ViewStub mSecondBannerStub;
    @Bind(R.id.item_details_third_banner_stub)
    ViewStub mThirdBannerStub;

    private BannerViewHolder mFirstBannerView;
    private BannerViewHolder mSecondBannerView;
    private BannerViewHolder mThirdBannerView;

    BannersViewController(View parentView) {
        ButterKnife.bind(this, parentView);
    }

    /**
     * Each result is stored back because applyBannerStyle may create the holder; dropping it would
     * make the next visible update inflate the same stub twice, which ViewStub rejects.
     */
    void updateBannersState(BannersContext bannersContext) {
        mFirstBannerView = applyBannerStyle(mFirstBannerStub, mFirstBannerView, bannersContext.getFirstBannerStyle());
        mSecondBannerView = applyBannerStyle(mSecondBannerStub, mSecondBannerView, bannersContext.getSecondBannerStyle());
        mThirdBannerView = applyBannerStyle(mThirdBannerStub, mThirdBannerView, bannersContext.getThirdBannerStyle());
    }

    /**
     * Returns the holder to keep: newly made, reused, or still null while the slot has never been
     * visible.
     */
    private BannerViewHolder applyBannerStyle(ViewStub bannerViewStub, BannerViewHolder bannerView, BannerStyle bannerStyle) {
        if (bannerStyle.isVisible()) {
            if (bannerView == null) {
                View viewGroup = bannerViewStub.inflate();
                bannerView = new BannerViewHolder(viewGroup);
            }
            Helper.setViewVisibility(bannerView.mContainer, View.VISIBLE);
            bannerView.mTopTextView.setText(bannerStyle.getTopText());
            // The click listener goes only on the bottom text, so a banner layout without that
            // view gets no click handler here.
            if (bannerView.mBottomTextView != null) { //the bottom text view is optional
                bannerView.mBottomTextView.setText(bannerStyle.getBottomText());
                bannerView.mBottomTextView.setOnClickListener(bannerStyle.getOnClickListener());
            }
        } else if (bannerView != null) {
            Helper.setViewVisibility(bannerView.mContainer, View.GONE);
        }
        return bannerView;
    }
}
