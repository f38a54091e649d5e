/*
 * Hosts the settings preference fragment, opening it in help mode when the activity is launched
 * with the help action. It pads the fragment container on both sides from a dimension resource and
 * applies that padding again whenever the configuration changes.
 */
package com.mirivio.android.settings.preferencesettings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.mirivio.android.screens.AbstractFragmentContainerActivity;
import com.mirivio.android.tw.R;

public class SettingsPrefsActivity extends AbstractFragmentContainerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // TextUtils.equals also accepts a null intent action, which gives false and opens the
        // normal settings mode.
        mCurrentFragment = SettingsPreferenceFragment.createSettingsPreferenceFragment
                (TextUtils.equals("HELP_SECTION_ACTION", getIntent().getAction()));
        super.onCreate(savedInstanceState);
        setPadding();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The padding dimension is read again here because its value may differ for the new
        // configuration.
        setPadding();
    }

    private void setPadding() {
        int padding = (int) getResources().getDimension(R.dimen.settings_side_padding);
        View fragmentContainer = findViewById(R.id.fragment_container);
        fragmentContainer.setPadding(padding, 0, padding, 0);
    }

    @Override
    public String getTrackingPageName() {
        return "/Settings";
    }
}
