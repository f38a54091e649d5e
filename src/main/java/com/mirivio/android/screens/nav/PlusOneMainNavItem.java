/*
 * A navigation row that shows a Google Play services +1 button instead of a titled row. The first
 * getView call inflates the view once and caches it with its subviews. Every call then refreshes
 * the button's annotation and prompt from the stored SETTINGS_HAS_PLUS_ONED preference.
 */
package com.mirivio.android.screens.nav;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.google.android.gms.plus.PlusOneButton;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.screens.MainNavFragment;
import com.mirivio.android.tw.R;

public class PlusOneMainNavItem extends MainNavItem {
    private PlusOneButton mPlusOneButton;
    private View mPlusOnePromptText;
    private ViewGroup mPlusOneButtonContainer;
    private View mView;

    /**
     * Has no id, title or nav type. Its primary order of 0 sorts it ahead of every fixed row in
     * MainNavListAdapter, since those start at 2.
     */
    protected PlusOneMainNavItem() {
        super(null, null, null, 0);
    }

    public void initialize() {
        // Guarded because the button exists only after getView has inflated the view.
        if (mPlusOneButton != null) {
            mPlusOneButton.initialize("https://play.google.com/store/apps/details?id=com.mirivio.android.tw", 1992);
        }
    }

    public void updatePlusOneButton() {
        // Must run after getView has inflated the view, because it uses the cached button and
        // prompt text directly. Once the user has +1'd, the bubble annotation shows and the prompt
        // is hidden; otherwise the prompt is shown.
        if (SettingsProvider.BooleanPrefs.SETTINGS_HAS_PLUS_ONED.get()) {
            mPlusOneButton.setAnnotation(PlusOneButton.ANNOTATION_BUBBLE);
            mPlusOnePromptText.setVisibility(View.GONE);
        } else {
            mPlusOneButton.setAnnotation(PlusOneButton.ANNOTATION_NONE);
            mPlusOnePromptText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean hasCustomViewImplementation() {
        return true;
    }

    @Override
    public View getView(LayoutInflater inflater, ViewGroup parent) {
        // The same View goes back to every caller, so parent matters only for the first inflation.
        if (mView == null) {
            mView = inflater.inflate(R.layout.plus_one_main_nav_item, parent, false);
            mPlusOnePromptText = ButterKnife.findById(mView, R.id.plus_one_button_text);
            mPlusOneButton = ButterKnife.findById(mView, R.id.plus_one_button);
            mPlusOneButtonContainer = ButterKnife.findById(mView, R.id.plus_one_button_container);
            mPlusOneButton.setSize(PlusOneButton.SIZE_STANDARD);
            mPlusOneButton.setAnnotation(PlusOneButton.ANNOTATION_NONE);
            // A tap on the container is forwarded to the button and also logged as an analytics
            // event.
            mPlusOneButtonContainer.setOnClickListener(view -> {
                mPlusOneButton.plusOneClick();
                Analytics.trackEvent(AnalyticsConstants.AnalyticEvent.GOOGLE_PLUS_ONE);
            });
            initialize();
        }
        updatePlusOneButton();
        return mView;
    }

    @Override
    public boolean handleItemClick(Context context, MainNavFragment fragment) {
        // Consumes the tap without doing anything, because the container's own listener handles
        // the +1.
        return true;
    }

    @Override
    public boolean isSelectable(){
        return false;
    }
}
