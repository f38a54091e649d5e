/*
 * Fills mToolbar when ButterKnife binds the activity and nulls it again on unbind, so no Toolbar
 * reference outlives the binding.
 */
package com.mirivio.android.itemdetails;

import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.ButterKnife;

import com.mirivio.android.tw.R;

/**
 * A view injector for {@link AbstractContentFadeInActivity} that won't throw an exception if it doesn't exist
 */
@SuppressWarnings("NullableProblems")
public class AbstractContentFadeInActivity$$ViewBinder<T extends AbstractContentFadeInActivity> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // The lookup is optional, so a layout without R.id.toolbar yields null, and castView
        // passes that null on to the field.
        view = (View) finder.findOptionalView(source, R.id.toolbar, null);
        target.mToolbar = (Toolbar) finder.castView(view, R.id.toolbar, "field 'mToolbar'");
    }

    @Override public void unbind(T target) {
        target.mToolbar = null;
    }
}
