/*
 * Connects the preview page's four view fields to views in its layout by resource id. bind looks
 * up each view and stores it in the target, and unbind sets the same four fields back to null.
 */
package com.mirivio.android.reading.preview.downloading.page;

import android.view.View;

import butterknife.ButterKnife;

import com.mirivio.android.tw.R;

public class PreviewDownloadingPage$$ViewBinder<T extends PreviewDownloadingPage> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is absent from source, and the quoted field description
    // goes into that error message. castView then converts the view to the declared field type.
    view = finder.findRequiredView(source, R.id.preview_downloading_page_small_cover, "field 'mSmallCoverImageView'");
    target.mSmallCoverImageView = finder.castView(view, R.id.preview_downloading_page_small_cover, "field 'mSmallCoverImageView'");
    view = finder.findRequiredView(source, R.id.preview_downloading_page_large_cover, "field 'mLargeCoverImageView'");
    target.mLargeCoverImageView = finder.castView(view, R.id.preview_downloading_page_large_cover, "field 'mLargeCoverImageView'");
    view = finder.findRequiredView(source, R.id.preview_downloading_page_download_progress, "field 'mProgressIndicator'");
    target.mProgressIndicator = finder.castView(view, R.id.preview_downloading_page_download_progress, "field 'mProgressIndicator'");
    // mInfiniteProgressIndicator is declared as a plain View, so the looked-up view is stored
    // directly without a castView step.
    view = finder.findRequiredView(source, R.id.preview_downloading_page_infinite_progress, "field 'mInfiniteProgressIndicator'");
    target.mInfiniteProgressIndicator = view;
  }

  @Override public void unbind(final T target) {
    target.mSmallCoverImageView = null;
    target.mLargeCoverImageView = null;
    target.mProgressIndicator = null;
    target.mInfiniteProgressIndicator = null;
  }
}
