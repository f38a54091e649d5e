/*
 * A debug page with one action that calls TaplyticsHelper.getTaplyticsExperiments, passing this
 * page and null.
 */
package com.mirivio.android.debug.screens;

import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.mirivio.android.taplytics.TaplyticsHelper;
import com.mirivio.android.tw.R;

public class LoggingDebugOptionsPage extends AbstractPreferencesPage {

    @Override
    protected void loadPreferences(PreferenceFragment fragment) {
        fragment.addPreferencesFromResource(R.xml.logging_debug_options);
        Preference printTaplyticsExperiments = fragment.findPreference(getString(R.string.debug_options_print_taplytics_experiments));
        printTaplyticsExperiments.setOnPreferenceClickListener(preference -> {
            // The page is passed explicitly because a bare this inside the lambda would still mean
            // the page, but the qualified form makes that plain; the second argument is null.
            TaplyticsHelper.getTaplyticsExperiments(LoggingDebugOptionsPage.this, null);
            return true;
        });
    }

}
