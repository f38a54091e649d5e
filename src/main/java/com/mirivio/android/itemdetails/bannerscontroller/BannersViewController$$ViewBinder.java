/*
 * Looks up the three banner ViewStubs under the parent view and stores them in a
 * BannersViewController.
 */
package com.mirivio.android.itemdetails.bannerscontroller;

import android.view.View;
import android.view.ViewStub;

import butterknife.ButterKnife;

import com.mirivio.android.tw.R;

public class BannersViewController$$ViewBinder<T extends BannersViewController> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // All three stubs are required, so binding fails if the parent layout lacks any of them.
    view = finder.findRequiredView(source, R.id.item_details_first_banner_stub, "field 'mFirstBannerStub'");
    target.mFirstBannerStub = finder.castView(view, R.id.item_details_first_banner_stub, "field 'mFirstBannerStub'");
    view = finder.findRequiredView(source, R.id.item_details_second_banner_stub, "field 'mSecondBannerStub'");
    target.mSecondBannerStub = finder.castView(view, R.id.item_details_second_banner_stub, "field 'mSecondBannerStub'");
    view = finder.findRequiredView(source, R.id.item_details_third_banner_stub, "field 'mThirdBannerStub'");
    target.mThirdBannerStub = finder.castView(view, R.id.item_details_third_banner_stub, "field 'mThirdBannerStub'");
  }

  /**
   * Nulls all three stub references, undoing bind.
   */
  @Override public void unbind(T target) {
    target.mFirstBannerStub = null;
    target.mSecondBannerStub = null;
    target.mThirdBannerStub = null;
  }
}
