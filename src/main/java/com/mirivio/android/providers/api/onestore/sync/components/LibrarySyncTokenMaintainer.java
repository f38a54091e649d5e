/*
 * Stores and reads the library sync continuation token in a single string setting, so
 * getSavedContinuationToken returns whatever value saveContinuationToken last put there.
 */
package com.mirivio.android.providers.api.onestore.sync.components;

import com.mirivio.android.providers.settings.SettingsProvider;

/**
 * Handles fetching and maintaining the library sync continuation token.
 */
final class LibrarySyncTokenMaintainer {

    void saveContinuationToken(String newToken) {
        SettingsProvider.StringPrefs.SETTINGS_LIBRARY_SYNC_CONTINUATION_TOKEN.put(newToken);
    }

    String getSavedContinuationToken() {
        return SettingsProvider.StringPrefs.SETTINGS_LIBRARY_SYNC_CONTINUATION_TOKEN.get();
    }
}
