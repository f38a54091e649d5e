/*
 * Entry point for the item details banners: the constructor binds the three banner stubs under
 * parentView, and each update call recomputes and applies all three banners for the given content.
 */
package com.mirivio.android.itemdetails.bannerscontroller;

import android.app.Activity;
import android.view.View;

import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentHolderInterface;
import com.mirivio.android.providers.PriceProvider;

public final class BannersController {
    private final Activity mActivity;
    private final BannersViewController mBannersViewController;

    public BannersController(Activity activity, View parentView) {
        mActivity = activity;
        mBannersViewController = new BannersViewController(parentView);
    }

    /**
     * A fresh BannersContext is built on every call from the price looked up by content id; a null
     * price leaves all three banners hidden.
     */
    public void update(ContentHolderInterface<Content> content) {
        BannersContext bannersContext = new BannersContext(mActivity, content, PriceProvider.getInstance().getPriceByContentId(content.getId()));
        mBannersViewController.updateBannersState(bannersContext);
    }
}
