/*
 * Binds the four views that QuickBuyMainDialog declares with @Bind from an inflated layout into
 * its package-private fields, and unbind nulls the same fields again. Each view is looked up as
 * required, and the quoted field name is what the finder reports when that id is missing.
 */
package com.mirivio.android.purchase.quickbuy;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.mirivio.android.tw.R;

public class QuickBuyMainDialog$$ViewBinder<T extends QuickBuyMainDialog> implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.quick_buy_content, "field 'contentView'");
        target.contentView = view;
        view = finder.findRequiredView(source, R.id.quick_buy_loading_spinner, "field 'loadingSpinner'");
        target.loadingSpinner = view;
        view = finder.findRequiredView(source, R.id.quick_buy_dialog_message, "field 'messageView'");
        // The two message fields are TextViews, so the found View is cast through the finder,
        // while the content and spinner fields take it as a plain View.
        target.messageView = finder.castView(view, R.id.quick_buy_dialog_message, "field 'messageView'");
        view = finder.findRequiredView(source, R.id.quick_buy_link_message, "field 'linkMessageView'");
        target.linkMessageView = finder.castView(view, R.id.quick_buy_link_message, "field 'linkMessageView'");
    }

    @Override
    public void unbind(T target) {
        target.contentView = null;
        target.loadingSpinner = null;
        target.messageView = null;
        target.linkMessageView = null;
    }
}
