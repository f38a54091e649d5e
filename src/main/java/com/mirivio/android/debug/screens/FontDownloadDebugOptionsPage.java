/*
 * A debug page that drives the download of the font tied to a language. The language comes from
 * the debug preferences at load time, or later from the edit-text preference. setNewLanguage
 * resolves the font and subscribes one progress listener to that font's id. The listener's
 * callbacks flip isDownloading, and updatePreferencesForState turns that flag and the font state
 * into which of start, fail and clear are enabled. The subscription is dropped when the font
 * changes and in onDestroy.
 */
package com.mirivio.android.debug.screens;

import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.debug.DebugPrefs;
import com.mirivio.android.fontdownload.FontDownloadInfo;
import com.mirivio.android.fontdownload.FontDownloadManager;
import com.mirivio.android.fontdownload.FontDownloadScreen;
import com.mirivio.android.packagedownload.PackageDownloadManager;
import com.mirivio.android.tw.R;

public class FontDownloadDebugOptionsPage extends AbstractPreferencesPage {

    private FontDownloadManager manager;
    private FontDownloadInfo font;
    private Preference start;
    private Preference fail;
    private Preference clear;
    /**
     * Set true by setupProgress and false by onTaskDone or by a switch to another font; it chooses
     * the middle branch of updatePreferencesForState.
     */
    private boolean isDownloading;
    private DebuggingFontDownloadListener listener;

    @Override
    protected void loadPreferences(PreferenceFragment fragment) {
        fragment.addPreferencesFromResource(R.xml.font_download_debug_options);
        manager = FontDownloadManager.getInstance();
        listener = new DebuggingFontDownloadListener();

        EditTextPreference languagePreference = (EditTextPreference) fragment.findPreference(getString(R.string.debug_options_font_language));
        languagePreference.setOnPreferenceChangeListener((preference, newValue) -> {
            String lang = (String) newValue;
            setNewLanguage(lang);
            return true;
        });

        start = fragment.findPreference(getString(R.string.debug_options_font_start));
        start.setOnPreferenceClickListener(preference -> {
            // font is non-null here because updatePreferencesForState disables start, fail and
            // clear whenever font is null; the same holds for the fail and clear handlers.
            manager.downloadPackage(font.getId(), this);
            return true;
        });

        fail = fragment.findPreference(getString(R.string.debug_options_font_fail));
        fail.setOnPreferenceClickListener(preference -> {
            manager.forceFail(font.getId());
            return true;
        });

        Preference showScreen = fragment.findPreference(getString(R.string.debug_options_font_show_screen));
        showScreen.setOnPreferenceClickListener(preference -> {
            Intent intent = new Intent(this, FontDownloadScreen.class);
            intent.putExtra("FONT_DOWNLOAD_SCREEN_LANGUAGE",
                    DebugPrefs.getInstance().getFontDownloadLanguage());
            startActivity(intent);
            return true;
        });

        clear = fragment.findPreference(getString(R.string.debug_options_font_clear));
        clear.setOnPreferenceClickListener(preference -> {
            font.markAsUndownloaded();
            updatePreferencesForState();
            return true;
        });

        // Must come after start, fail and clear are assigned, because updatePreferencesForState
        // dereferences all three and would throw on null.
        setNewLanguage(DebugPrefs.getInstance().getFontDownloadLanguage());
    }

    private void setNewLanguage(String lang) {
        FontDownloadInfo newFont = FontDownloadInfo.getByLanguage(lang);
        // Only a switch between two known fonts unsubscribes and resets isDownloading, so a
        // download still running for the old font stops driving the buttons; an unknown language
        // (newFont null) keeps the current font and listener.
        if (font != null && newFont != null && font != newFont) {
            isDownloading = false;
            manager.removeProgressListener(font.getId(), listener);
        }
        // Identity check, so choosing the same language again does not register the listener a
        // second time.
        if (newFont != null && font != newFont) {
            font = newFont;
            manager.addProgressListener(font.getId(), listener);
        }
        updatePreferencesForState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (font != null) {
            manager.removeProgressListener(font.getId(), listener);
        }
    }

    /**
     * An inner class, so its callbacks write the page's isDownloading and refresh its preferences
     * directly.
     */
    private class DebuggingFontDownloadListener implements PackageDownloadManager.ProgressListener {
        @Override
        public void onTaskDone(String id, boolean failed) {
            isDownloading = false;
            updatePreferencesForState();
        }

        @Override
        public void updateProgress(String id, int max, int current) {
            // Progress is only logged; current is printed with a percent sign and max is ignored,
            // so the figure is a true percentage only when max is 100.
            Log.d(getClass().getName(), "Downloading " + FontDownloadInfo.getById(id).getDisplayName(FontDownloadDebugOptionsPage.this) + " font: " + current + "%");
        }

        @Override
        public void setupProgress(String id, int max, int current) {
            isDownloading = true;
            updatePreferencesForState();
        }
    }

    private void updatePreferencesForState() {
        if (font == null) {
            start.setEnabled(false);
            fail.setEnabled(false);
            clear.setEnabled(false);
        } else if (isDownloading) {
            start.setEnabled(false);
            fail.setEnabled(true);
            clear.setEnabled(false);
        } else {
            start.setEnabled(true);
            fail.setEnabled(false);
            // Clearing is offered only once the font no longer needs a download, i.e. after a
            // completed download.
            clear.setEnabled(!font.needsDownload());
        }
    }

}
