/*
 * Builds a debug settings screen on top of a preference fragment. loadPreferences inflates the
 * debug_options XML and fills the editable fields from stored settings. It also attaches click or
 * change handlers that reset flags, clear local data, open lookup or input dialogs, or launch a
 * database table viewer. Most edited values are written back only in onPause, which turns the
 * minute fields into milliseconds, saves the proxy and staging choices, and runs any typed SQL
 * statement. The server index is recorded at load and compared on each pause; if it changed,
 * non-side-loaded content is cleared and the user and initialization state are invalidated in the
 * background.
 */
package com.mirivio.android.debug.screens;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.webkit.CookieManager;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentFilter;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.debug.DebugPrefs;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.helpers.LocalDataHelper;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.DebugDbProvider;
import com.mirivio.android.providers.DebugDbTableListActivity;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.api.onestore.InitializationManager;
import com.mirivio.android.providers.api.onestore.OneStore;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.UIHelper;

/**
 * Relies on mSettingsHelper and contentProvider from AbstractPreferencesPage, and on
 * loadPreferences running before onPause, because onPause reads the preference fields that
 * loadPreferences assigns.
 */
public class DebugOptionsPage extends AbstractPreferencesPage {
    private EditTextPreference imageRefresh;
    private EditTextPreference librarySyncTimeout;
    private EditTextPreference rakutenProxy;
    private ListPreference tableToView;
    private EditTextPreference sqlStatement;
    private CheckBoxPreference useRakutenStaging;
    /**
     * Server index seen at the last load or pause. onPause compares the current selection with it,
     * then updates it, so a second pause with no new change does not clear data again.
     */
    private int previousServerIndex;

    @Override
    protected void loadPreferences(PreferenceFragment preferenceFragment) {
        preferenceFragment.addPreferencesFromResource(R.xml.debug_options);

        // Read only after the XML is inflated, so a server change made while this screen is open
        // is caught by onPause.
        previousServerIndex = mSettingsHelper.getSelectedServerNameIndex();

        // Intervals are stored in milliseconds and edited in minutes
        imageRefresh = (EditTextPreference) preferenceFragment.findPreference(getString(R.string.image_refresh_text));
        // Integer division truncates toward zero. A stored one week (604,800,000 ms) shows as
        // 10080, while 90,000 ms would show as 1.
        Long savedImageInterval = SettingsProvider.LongPrefs.SETTINGS_IMAGE_REFRESH_INTERVAL.get() / DateUtils.MINUTE_IN_MILLIS;
        imageRefresh.setText(savedImageInterval.toString());

        librarySyncTimeout = (EditTextPreference) preferenceFragment.findPreference(getString(R.string.library_sync_timeout_text));
        Long syncTimeout = SettingsProvider.LongPrefs.SETTINGS_LIBRARY_SYNC_TIMEOUT.get() / DateUtils.MINUTE_IN_MILLIS;
        librarySyncTimeout.setText(syncTimeout.toString());

        final Preference openItemDetails = preferenceFragment.findPreference(getString(R.string.debug_options_open_item_details));
        // Asks for a volume id. On OK the trimmed text is looked up in a background task and blank
        // input is ignored. Returning false reports the click as not handled by this listener.
        openItemDetails.setOnPreferenceClickListener(preference -> {
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(DebugOptionsPage.this);
            alertDialog.setTitle(R.string.debug_options_open_item_details);

            final AutoCompleteTextView view = new AutoCompleteTextView(DebugOptionsPage.this);
            view.setTextIsSelectable(true);
            final LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            view.setLayoutParams(lparams);
            alertDialog.setView(view);

            alertDialog.setPositiveButton(R.string.ok, (dialog, which) -> {
                final String volumeId = view.getText().toString().trim();
                if (!TextUtils.isEmpty(volumeId)) {
                    getOpenItemDetailsTask(volumeId).submit();
                }
            });

            UIHelper.INSTANCE.createAndShowDialogOnUIThread(DebugOptionsPage.this, alertDialog);
            return false;
        });

        final Preference resetFTE = preferenceFragment.findPreference(getString(R.string.page_settings_debug_options_reset_first_time_experience));
        // Restores each of these sixteen boolean settings to its default in one tap. A flag not
        // listed here is left as it is.
        resetFTE.setOnPreferenceClickListener(preference -> {
            SettingsProvider.BooleanPrefs.SETTINGS_NEEDS_FTE_FOR_PULSE.reset();
            SettingsProvider.BooleanPrefs.SETTINGS_NEEDS_FTE_FOR_RAKUTEN_REWARD.reset();
            SettingsProvider.BooleanPrefs.SETTINGS_REMIND_SPOILER_ALERT.reset();
            SettingsProvider.BooleanPrefs.SETTINGS_NEEDS_FTE_READING_MENU_HELP.reset();
            SettingsProvider.BooleanPrefs.SETTINGS_NEEDS_FTE_AUDIO_CONTROL.reset();
            SettingsProvider.BooleanPrefs.SETTINGS_NEEDS_FTE_GUIDED_READING.reset();
            SettingsProvider.BooleanPrefs.SETTINGS_NEEDS_FTE_FOR_BOOK_SEARCH.reset();
            SettingsProvider.BooleanPrefs.SETTINGS_SHOWN_DICTIONARY_DOWNLOAD_DIALOG.reset();
            SettingsProvider.BooleanPrefs.SETTINGS_NEEDS_FTE_FOR_SAVE_LOGS_OPTION.reset();
            SettingsProvider.BooleanPrefs.SETTINGS_HAS_SHOWN_ANONYMOUS_FTE.reset();
            SettingsProvider.BooleanPrefs.SETTINGS_SHOULD_SHOW_TASTE_PROFILE_SEARCH_FTE.reset();
            SettingsProvider.BooleanPrefs.SETTINGS_NEEDS_FTE_FOR_PICTURE_QUOTE.reset();
            SettingsProvider.BooleanPrefs.SETTINGS_HAS_SHOWN_ALL_ITEMS_FTE.reset();
            SettingsProvider.BooleanPrefs.SETTINGS_HAS_SHOWN_NEW_HOME_FTE.reset();
            SettingsProvider.BooleanPrefs.SETTINGS_NEEDS_FTE_FOR_BUBBLE_DETECTION.reset();
            SettingsProvider.BooleanPrefs.SETTINGS_HAS_SHOWN_FILTER_FTE.reset();
            return true;
        });

        final Preference showRakAppDialog = preferenceFragment.findPreference(getString(R.string.debug_options_show_rakuten_app_dialog));
        // Only a change to checked zeroes the last-shown time, making the last showing look as old
        // as possible. Unchecking stores nothing extra. Returning true lets the new checkbox value
        // persist.
        showRakAppDialog.setOnPreferenceChangeListener((preference, newValue) -> {
            if ((Boolean) newValue) {
                SettingsProvider.LongPrefs.SETTINGS_LAST_RAKUTEN_APP_DIALOG_SHOWN_TIME.put(0L);
            }
            return true;
        });

        final Preference signOut = preferenceFragment.findPreference(getString(R.string.page_settings_application_settings_sign_out));
        signOut.setOnPreferenceClickListener(preference -> {
            DialogFactory.getLogoutDialog(DebugOptionsPage.this, null).show(DebugOptionsPage.this);
            return true;
        });

        final Preference showPleaseRateDialog = preferenceFragment.findPreference(getString(R.string.show_please_rate_dialog));
        showPleaseRateDialog.setOnPreferenceClickListener(preference -> {
            UIHelper.INSTANCE.showRateMyAppDialog(DebugOptionsPage.this, true);
            return true;
        });

        final Preference clearLocalData = preferenceFragment.findPreference(getString(R.string.page_settings_application_settings_clear_local_data_debug));
        clearLocalData.setOnPreferenceClickListener(preference -> {
            // Three clear actions share clearData and differ only by filter: ALL here, SIDE_LOADED
            // below, and KOBO for the non-side-loaded items.
            clearData(ContentFilter.ALL);
            return true;
        });

        final Preference clearSideLoadedItems = preferenceFragment.findPreference(getString(R.string.page_settings_account_settings_clear_side_loaded_items));
        clearSideLoadedItems.setOnPreferenceClickListener(preference -> {
            clearData(ContentFilter.SIDE_LOADED);
            return true;
        });

        final Preference resetContinuationToken = preferenceFragment.findPreference(getString(R.string.debug_options_reset_library_sync_continuation_token));
        resetContinuationToken.setOnPreferenceClickListener(preference -> {
            SettingsProvider.StringPrefs.SETTINGS_LIBRARY_SYNC_CONTINUATION_TOKEN.reset();
            return true;
        });

        final Preference clearNonSideLoadedItems = preferenceFragment.findPreference(getString(R.string.page_settings_account_settings_clear_non_side_loaded_items));
        clearNonSideLoadedItems.setOnPreferenceClickListener(preference -> {
            clearData(ContentFilter.KOBO);
            return true;
        });

        final Preference oneStoreSlot = preferenceFragment.findPreference(getString(R.string.page_settings_one_store_slot));
        // Any change of slot removes every WebView cookie before the new value is saved, which
        // happens because the listener returns true.
        oneStoreSlot.setOnPreferenceChangeListener((preference, newValue) -> {
            CookieManager.getInstance().removeAllCookie();
            return true;
        });

        final Preference copyInternalDatabase = preferenceFragment.findPreference(getString(R.string.page_settings_account_settings_copy_db));
        copyInternalDatabase.setOnPreferenceClickListener(preference -> {
            contentProvider.copyInternalDatabaseFileToRoot();
            return true;
        });

        tableToView = (ListPreference) preferenceFragment.findPreference(getString(R.string.debug_table_to_view));
        // The table list is read once per load, so tables created later appear only after the page
        // is rebuilt. Entries and values are the same array, so getValue yields the table name
        // itself.
        String[] tableNames = new DebugDbProvider(this).getTableNames().toArray(new String[0]);
        tableToView.setEntries(tableNames);
        tableToView.setEntryValues(tableNames);

        final Preference viewTable = preferenceFragment.findPreference(getString(R.string.debug_view_table));
        viewTable.setOnPreferenceClickListener(preference -> {
            Intent intent = new Intent(DebugOptionsPage.this, DebugDbTableListActivity.class);
            // The viewer receives the selected table name under "TABLE_NAME_KEY". With nothing
            // selected, getValue returns null and that null is passed on.
            intent.putExtra("TABLE_NAME_KEY", tableToView.getValue());
            startActivity(intent);
            return true;
        });

        rakutenProxy = (EditTextPreference) preferenceFragment.findPreference(getString(R.string.debug_options_rakuten_proxy));
        // Seeded from the stored proxy value. Edits reach storage only when onPause writes the
        // field back.
        rakutenProxy.setText(SettingsProvider.StringPrefs.SETTINGS_RAKUEN_PROXY.get());

        // Starts without stored text. onPause runs whatever statement it holds and then empties
        // it.
        sqlStatement = (EditTextPreference) preferenceFragment.findPreference(getString(R.string.debug_options_sql_statement));

        useRakutenStaging = (CheckBoxPreference) preferenceFragment.findPreference(getString(R.string.debug_options_use_rakuten_staging));
        // Seeded from the stored staging flag and saved again from isChecked in onPause.
        useRakutenStaging.setChecked(SettingsProvider.BooleanPrefs.SETTINGS_USE_RAKUEN_STAGING.get());

        final Preference autocompletePreference = preferenceFragment.findPreference(getString(R.string.get_auto_complete_suggestions));
        autocompletePreference.setOnPreferenceClickListener((preference) -> {
            new MaterialDialog.Builder(DebugOptionsPage.this)
                    .title("Enter search term")
                    .content("Check logs for results, make sure log retrofit is enabled")
                    .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                    .input("", "", false, (dialog, input) -> {
                        // The suggestion request, limited to 20 results, runs off the UI thread.
                        // Its return value is discarded, so results are seen only in the logs, as
                        // the dialog text says.
                        new StatelessAsyncTask() {
                            @Override
                            protected void doTask() {
                                OneStore.getInstance().getAutoCompleteSuggestions(input.toString(), 20);
                            }
                        }.submit();
                    })
                    .show();

            return false;
        });

        final Preference manualServerPref = preferenceFragment.findPreference(getString(R.string.debug_options_manual_os_server));
        manualServerPref.setOnPreferenceClickListener((preference) -> {
            new MaterialDialog.Builder(DebugOptionsPage.this)
                    .input(getString(R.string.debug_options_manual_os_server), DebugPrefs.getInstance().getManualOSServer(), (dialog, input) -> {
                        DebugPrefs.getInstance().setManualOSServer(input.toString());
                    })
                    .build()
                    .show();
            return false;
        });
    }

    /**
     * Tries three sources in order and keeps the first non-null: local content (second argument
     * true), then a remote fetch as Volume, then a remote fetch as Magazine. The result is null
     * only if all three return null.
     */
    private AsyncResultTask<Content> getOpenItemDetailsTask(final String volumeId) {
        return new AsyncResultTask<Content>() {
            @Override
            protected Content createResult() {
                Content content = SaxLiveContentProvider.getInstance().getLocalContent(volumeId, true);
                if (content == null) {
                    content = SaxLiveContentProvider.getInstance().getRemoteContentFromOneStore(volumeId, ContentType.Volume);
                    if (content == null) {
                        content = SaxLiveContentProvider.getInstance().getRemoteContentFromOneStore(volumeId, ContentType.Magazine);
                    }
                }
                return content;
            }

            @Override
            protected void onPostExecute(Content result) {
                if (result != null) {
                    // Opens the information page with the found content's type, so an id that only
                    // resolved as a Magazine opens with that type.
                    NavigationHelper.INSTANCE.goToInformationPage(DebugOptionsPage.this, volumeId, true, -1, result.getType(), "", AnalyticsConstants.Origin.NotApplicable);
                } else {
                    // No action is attached to the positive button, so the error dialog only
                    // dismisses.
                    Runnable onPositiveClicked = null;

                    DialogFactory.getMessageDialog(
                            DebugOptionsPage.this,
                            null,
                            getString(R.string.item_details_error_message),
                            getString(R.string.ok),
                            onPositiveClicked, false)
                            .show(DebugOptionsPage.this);
                }
            }
        };
    }

    private void clearData(final ContentFilter contentFilter) {
        // Every clear action on this page and the server-change cleanup in onPause go through
        // here, so a change to it affects all of them.
        LocalDataHelper.INSTANCE.clearLocalData(contentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must be computed before previousServerIndex is overwritten on the next line, or a server
        // change would never be detected.
        boolean needClearLocalData = mSettingsHelper.getSelectedServerNameIndex() != previousServerIndex;
        previousServerIndex = mSettingsHelper.getSelectedServerNameIndex();

        // The default of one week is used when parsing fails. For example "abc" throws
        // NumberFormatException and stores 604,800,000 ms, while "30" stores 30 × 60,000 =
        // 1,800,000 ms. A null text also throws and falls back to the default.
        long imageRefreshInterval = DateUtils.WEEK_IN_MILLIS;
        try {
            imageRefreshInterval = Long.parseLong(imageRefresh.getText().toString()) * DateUtils.MINUTE_IN_MILLIS;
        } catch (Exception ex) {
            // if anything goes wrong use the default
        }
        SettingsProvider.LongPrefs.SETTINGS_IMAGE_REFRESH_INTERVAL.put(imageRefreshInterval);

        // The default of 1,800,000 ms is 30 minutes, used when the field is empty or not a whole
        // number. For example "45" stores 2,700,000 ms.
        long librarySyncTimeoutInterval = 1800000L;
        try {
            librarySyncTimeoutInterval = Long.parseLong(librarySyncTimeout.getText().toString()) * DateUtils.MINUTE_IN_MILLIS;
        } catch (Exception ex) {
            // if anything goes wrong use the default
        }
        SettingsProvider.LongPrefs.SETTINGS_LIBRARY_SYNC_TIMEOUT.put(librarySyncTimeoutInterval);


        SettingsProvider.StringPrefs.SETTINGS_RAKUEN_PROXY.put(rakutenProxy.getText());

        SettingsProvider.BooleanPrefs.SETTINGS_USE_RAKUEN_STAGING.put(useRakutenStaging.isChecked());

        // Runs on every pause, then the field is cleared so the same statement is not executed
        // again on the next pause.
        new DebugDbProvider(this).executeStatement(sqlStatement.getText());
        sqlStatement.setText("");

        if (needClearLocalData) {
            // The work runs in a background task, in order: clear the non-side-loaded content,
            // then invalidate the user, then invalidate initialization.
            new StatelessAsyncTask() {
                @Override
                protected void doTask() {
                    clearData(ContentFilter.KOBO);
                    UserProvider.getInstance().invalidateUser();
                    InitializationManager.getInstance().invalidateInitialization();
                }
            }.submit();
        }
    }
}
