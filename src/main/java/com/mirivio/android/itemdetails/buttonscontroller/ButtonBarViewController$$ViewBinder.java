/*
 * Sets ButtonBarViewController's left button, right button and button container fields from views
 * found by id in source, and unbind sets all three back to null. findRequiredView throws when an
 * id is missing; the quoted field names are used in that error message.
 */
package com.mirivio.android.itemdetails.buttonscontroller;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;

import com.mirivio.android.tw.R;
import com.mirivio.android.ui.MaxSizeLinearLayout;

public class ButtonBarViewController$$ViewBinder<T extends ButtonBarViewController> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.left_button, "field 'mLeftButton'");
        target.mLeftButton = finder.castView(view, R.id.left_button, "field 'mLeftButton'");
        view = finder.findRequiredView(source, R.id.right_button, "field 'mRightButton'");
        target.mRightButton = finder.castView(view, R.id.right_button, "field 'mRightButton'");
        view = finder.findRequiredView(source, R.id.item_details_button_container, "field 'mButtonContainer'");
        target.mButtonContainer = finder.castView(view, R.id.item_details_button_container, "field 'mButtonContainer'");
    }

    @Override public void unbind(T target) {
        target.mLeftButton = null;
        target.mRightButton = null;
        target.mButtonContainer = null;
    }
}
