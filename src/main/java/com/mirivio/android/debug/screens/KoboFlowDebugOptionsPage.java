/*
 * A debug page whose preferences live in their own private shared-preferences file. It has four
 * reset actions: clearing the tile table, clearing the flag that records the initial tile table as
 * built, clearing the in-memory cover cache, and deleting the contents of the images directory.
 */
package com.mirivio.android.debug.screens;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.mirivio.android.Application;
import com.mirivio.android.providers.Cache;
import com.mirivio.android.providers.TileDataDbProvider;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.FileUtil;

import java.io.File;

public class KoboFlowDebugOptionsPage extends AbstractPreferencesPage {

    @Override
    protected void loadPreferences(PreferenceFragment fragment) {
        // The name and mode must be set before addPreferencesFromResource, so that the XML-defined
        // preferences read and write this file rather than the default one.
        fragment.getPreferenceManager().setSharedPreferencesName("KoboFlowPrefs");
        fragment.getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
        fragment.addPreferencesFromResource(R.xml.kobo_flow_debug_options);

        Preference clearTileTable = fragment.findPreference(getString(R.string.debug_options_clear_tiles_table));
        clearTileTable.setOnPreferenceClickListener(preference -> {
            new TileDataDbProvider(KoboFlowDebugOptionsPage.this).clear();
            return true;
        });

        Preference rebuildTileTable = fragment.findPreference(getString(R.string.debug_options_rebuild_tiles_table));
        rebuildTileTable.setOnPreferenceClickListener(preference -> {
            // Nothing is rebuilt here; this only resets the flag so that code checking it sees the
            // initial tile table as not yet built.
            SettingsProvider.BooleanPrefs.SETTINGS_HAS_BUILT_INITIAL_TILE_TABLE.put(false);
            return true;
        });

        Preference clearCache = fragment.findPreference(getString(R.string.debug_options_clear_memory_image_cache));
        clearCache.setOnPreferenceClickListener(preference -> {
            Cache.clearCovers();
            return true;
        });

        Preference clearDiskCache = fragment.findPreference(getString(R.string.debug_options_clear_disk_image_cache));
        clearDiskCache.setOnPreferenceClickListener(preference -> {
            // Deletes what is inside IMAGES_DIR; the method name suggests the directory itself is
            // left in place.
            FileUtil.INSTANCE.deleteContents(new File(Application.IMAGES_DIR));
            return true;
        });
    }
}
