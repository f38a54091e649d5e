/*
 * Shows an anchored popup whose content has a dismiss button and a tap area that closes the popup
 * and opens the sort/filter list popup passed in. A static counter shared by every instance lets
 * only one be showing at a time: show raises it and records a boolean setting, and onDismiss
 * lowers it again. The button and interceptor fields are bound in the constructor before their
 * click listeners are set.
 */
package com.mirivio.android.ftux;

import android.support.v7.widget.ListPopupWindow;
import android.view.View;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.AnchoredPopup;

public class FilterFtePopup extends AnchoredPopup {

    private final ListPopupWindow mSortFilterListPopup;
    /**
     * Shared across all instances; it counts the popups currently showing.
     */
    private static int instanceCounter = 0;

    @Bind(R.id.filter_fte_button)
    TextView mButton;
    @Bind(R.id.filter_fte_open_selector_tap_interceptor)
    View mSelectorTapInterceptor;

    public FilterFtePopup(final View anchorView, final ListPopupWindow sortFilterListPopup) {
        super(anchorView);
        mSortFilterListPopup = sortFilterListPopup;
        // Binding must come before setupButton and setupTapInterceptor, which dereference the
        // bound fields.
        ButterKnife.bind(this, mContentContainerView);
        setupButton();
        setupTapInterceptor();
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.filter_fte_content_layout;
    }

    @Override
    public void show() {
        // With the counter at 0, the popup shows and the counter becomes 1; a second show before
        // dismissal sees 1 and does nothing.
        if (instanceCounter <= 0) {
            super.show();
            SettingsProvider.BooleanPrefs.SETTINGS_HAS_SHOWN_FILTER_FTE.put(true);
            instanceCounter++;
        }
    }

    private void setupButton() {
        mButton.setFocusable(true);
        mButton.setOnClickListener(v -> {
            dismiss();
        });
    }

    private void setupTapInterceptor() {
        mSelectorTapInterceptor.setOnClickListener(v -> {
            dismiss();
            mSortFilterListPopup.show();
        });
    }

    @Override
    protected void onDismiss() {
        instanceCounter--;
    }
}
