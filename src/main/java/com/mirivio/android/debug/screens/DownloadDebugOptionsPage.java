/*
 * Shows the download debug screen, built entirely from its preference XML with no listeners
 * attached.
 */
package com.mirivio.android.debug.screens;

import android.preference.PreferenceFragment;

import com.mirivio.android.tw.R;

public class DownloadDebugOptionsPage extends AbstractPreferencesPage {

    @Override
    protected void loadPreferences(PreferenceFragment fragment) {
        fragment.addPreferencesFromResource(R.xml.download_debug_options);
    }
}
