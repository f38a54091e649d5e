/*
 * Immutable description of one banner slot: whether it shows, its two texts and the listener for
 * its bottom text, built by BannersContext and applied by BannersViewController.applyBannerStyle.
 */
package com.mirivio.android.itemdetails.bannerscontroller;

import android.view.View;

class BannerStyle {
    /**
     * Shared hidden style that every slot in BannersContext starts with; its null texts and
     * listener are not read, because applyBannerStyle checks visibility first.
     */
    public static final BannerStyle GONE = new BannerStyle(false, null, null, null);

    private final boolean mIsVisible;
    private final CharSequence mTopText;
    private final CharSequence mBottomText;
    private final View.OnClickListener mOnClickListener;

    BannerStyle(boolean isVisible, CharSequence topText, String bottomText, View.OnClickListener onClickListener) {
        mIsVisible = isVisible;
        mTopText = topText;
        mBottomText = bottomText;
        mOnClickListener = onClickListener;
    }

    View.OnClickListener getOnClickListener() {
        return mOnClickListener;
    }

    CharSequence getBottomText() {
        return mBottomText;
    }

    CharSequence getTopText() {
        return mTopText;
    }

    boolean isVisible() {
        return mIsVisible;
    }
}
