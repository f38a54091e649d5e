/*
 * Lets a tester choose a dictionary, delete it, start or force-fail its download, reset the
 * download prompt and override its download URL. The selected id is kept in dictionary and shared
 * by every click handler. A progress listener is registered with the download manager under that
 * id. It is moved to the new id when the selection changes and removed in onDestroy. Listener
 * callbacks set isDownloading, and updatePreferencesForState turns that flag into the enabled
 * state of the clear, start and fail entries.
 */
package com.mirivio.android.debug.screens;

import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.mirivio.android.dictionary.DictionaryDownloadManager;
import com.mirivio.android.dictionary.DictionaryInfo;
import com.mirivio.android.dictionary.util.DictionaryHelper;
import com.mirivio.android.packagedownload.PackageDownloadManager;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.tw.R;

/**
 * Debug options to test the dictionary download mechanism.
 */
public class DictionaryDebugOptionsPage extends AbstractPreferencesPage {

    /**
     * The dictionary id every action targets. It changes only in setNewDictionary, which keeps the
     * listener registration in step with it.
     */
    private String dictionary;
    private DictionaryDownloadManager manager;
    private DebuggingDictionaryDownloadListener listener;

    private Preference clear;
    private Preference start;
    private Preference fail;
    private EditTextPreference overrideDownloadUrlPreference;
    /**
     * Set true by setupProgress and false by onTaskDone or a selection change; it starts false.
     */
    private boolean isDownloading;

    @Override
    protected void loadPreferences(PreferenceFragment fragment) {
        fragment.addPreferencesFromResource(R.xml.dictionary_download_debug_options);
        manager = DictionaryDownloadManager.getInstance();
        listener = new DebuggingDictionaryDownloadListener();

        dictionary = mSettingsHelper.getCurrentDictionary();

        ListPreference language = (ListPreference) fragment.findPreference(getString(R.string.debug_options_dictionary_language));
        // names() and ids() must be in the same order, because ListPreference pairs entries with
        // entry values by index.
        language.setEntries(DictionaryInfo.names());
        language.setEntryValues(DictionaryInfo.ids());
        language.setValue(dictionary);
        language.setOnPreferenceChangeListener((preference, newValue) -> {
            String lang = (String) newValue;
            setNewDictionary(lang);
            return true;
        });

        Preference resetPrompt = fragment.findPreference(getString(R.string.debug_options_dictionary_reset_prompt));
        resetPrompt.setOnPreferenceClickListener(preference -> {
            SettingsProvider.BooleanPrefs.SETTINGS_SHOWN_DICTIONARY_DOWNLOAD_DIALOG.put(false);
            return true;
        });

        clear = fragment.findPreference(getString(R.string.debug_options_dictionary_clear));
        clear.setOnPreferenceClickListener(preference -> {
            DictionaryHelper.INSTANCE.deleteDictionary(dictionary);
            return true;
        });

        start = fragment.findPreference(getString(R.string.debug_options_dictionary_start));
        start.setOnPreferenceClickListener(preference -> {
            // The page itself is passed so the manager can show its download dialog on this
            // activity.
            manager.showPackageDownloadDialog(dictionary, this);
            return true;
        });

        fail = fragment.findPreference(getString(R.string.debug_options_dictionary_fail));
        fail.setOnPreferenceClickListener(preference -> {
            manager.forceFail(dictionary);
            return true;
        });

        overrideDownloadUrlPreference = (EditTextPreference) fragment.findPreference(getResources().getString(R.string.debug_options_dictionary_override_current_download_url));
        overrideDownloadUrlPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            String currentDownloadUrl = ((EditTextPreference) preference).getText();
            String downloadUrl = (String) newValue;
            // If the stored text is null, as before any URL has been saved, equals returns false
            // and the dictionary is deleted. Entering "x" when "x" is already stored deletes
            // nothing.
            if (!downloadUrl.equals(currentDownloadUrl)) {
                // The download URL changed, so delete the current dictionary.
                DictionaryHelper.INSTANCE.deleteDictionary(dictionary);
            }
            // Returning true lets the EditTextPreference save the new text.
            return true;
        });

        // Registration comes after every preference is found, because the callbacks call
        // updatePreferencesForState, which uses clear, start, fail and the URL preference.
        manager.addProgressListener(dictionary, listener);

        updatePreferencesForState();
    }

    private void setNewDictionary(String lang) {
        // The flag is cleared because the newly chosen dictionary's download state is unknown
        // until its own listener fires. The listener is removed under the old id before dictionary
        // is reassigned; otherwise it would stay registered for the old id.
        isDownloading = false;
        manager.removeProgressListener(dictionary, listener);
        dictionary = lang;
        mSettingsHelper.setCurrentDictionary(dictionary);
        manager.addProgressListener(dictionary, listener);
        updatePreferencesForState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The removal uses the current id, which always matches the most recent
        // addProgressListener call.
        manager.removeProgressListener(dictionary, listener);
    }

    /**
     * While downloading, only fail is enabled; otherwise clear and start are enabled and fail is
     * disabled. The URL summary is rebuilt either way, so it names the current dictionary.
     */
    private void updatePreferencesForState() {
        if (isDownloading) {
            clear.setEnabled(false);
            start.setEnabled(false);
            fail.setEnabled(true);
        } else {
            clear.setEnabled(true);
            start.setEnabled(true);
            fail.setEnabled(false);
        }

        String summary = getString(R.string.debug_options_dictionary_override_current_download_url_summary, dictionary);
        overrideDownloadUrlPreference.setSummary(summary);
    }

    private class DebuggingDictionaryDownloadListener implements PackageDownloadManager.ProgressListener {
        @Override
        public void onTaskDone(String id, boolean failed) {
            // The failed flag is ignored, so success and failure both return the entries to the
            // idle state.
            isDownloading = false;
            updatePreferencesForState();
        }

        @Override
        public void updateProgress(String id, int max, int current) {

        }

        /**
         * A setupProgress call is treated as the start of a download.
         */
        @Override
        public void setupProgress(String id, int max, int current) {
            isDownloading = true;
            updatePreferencesForState();
        }
    }
}
