/*
 * Binds the activity's annotated view fields. bind looks up each required view by resource ID in
 * source and stores it, casting where the field type is narrower than View. unbind sets the same
 * six fields back to null. The quoted field names go into ButterKnife's error message when a view
 * is missing or has the wrong type.
 */
package com.mirivio.android.reading.common;

import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.mirivio.android.tw.R;

public class EndOfPreviewActivity$$ViewBinder<T extends EndOfPreviewActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails rather than returning null, so every field holds a view once bind
        // returns. background and loadingSpinner are plain View fields and need no cast.
        view = finder.findRequiredView(source, R.id.cover_view, "field 'coverItemView'");
        target.coverItemView = finder.castView(view, R.id.cover_view, "field 'coverItemView'");
        view = finder.findRequiredView(source, R.id.background, "field 'background'");
        target.background = view;
        view = finder.findRequiredView(source, R.id.button_container_stub, "field 'buttonStub'");
        target.buttonStub = finder.castView(view, R.id.button_container_stub, "field 'buttonStub'");
        view = finder.findRequiredView(source, R.id.save_preview_hint, "field 'savePreviewHint'");
        target.savePreviewHint = finder.castView(view, R.id.save_preview_hint, "field 'savePreviewHint'");
        view = finder.findRequiredView(source, R.id.buy_hint, "field 'buyHint'");
        target.buyHint = finder.castView(view, R.id.buy_hint, "field 'buyHint'");
        view = finder.findRequiredView(source, R.id.loading_spinner, "field 'loadingSpinner'");
        target.loadingSpinner = view;
    }

    @Override
    public void unbind(T target) {
        target.coverItemView = null;
        target.background = null;
        target.buttonStub = null;
        target.savePreviewHint = null;
        target.buyHint = null;
        target.loadingSpinner = null;
    }
}
