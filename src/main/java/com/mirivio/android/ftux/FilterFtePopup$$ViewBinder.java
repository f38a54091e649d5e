/*
 * Wires the popup's views: bind finds the required button and tap-interceptor views in the source
 * by id and stores them in the target's fields, casting the button to TextView, and unbind clears
 * both fields.
 */
package com.mirivio.android.ftux;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.mirivio.android.tw.R;

public class FilterFtePopup$$ViewBinder<T extends FilterFtePopup> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = (View) finder.findRequiredView(source, R.id.filter_fte_button, "field 'mButton'");
        target.mButton = (TextView) finder.castView(view, R.id.filter_fte_button,
                "field 'mButton'");
        view = (View) finder.findRequiredView(source,
                R.id.filter_fte_open_selector_tap_interceptor, "field 'mSelectorTapInterceptor'");
        target.mSelectorTapInterceptor = view;
    }

    /**
     * Nulling the fields drops the target's references to the bound views once the popup no longer
     * uses them.
     */
    @Override public void unbind(final T target) {
        target.mButton = null;
        target.mSelectorTapInterceptor = null;
    }
}
