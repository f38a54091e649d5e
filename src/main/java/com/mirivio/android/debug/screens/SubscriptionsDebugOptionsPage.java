/*
 * Debug preferences page that adds editing dialogs to three subscription settings held in
 * DebugPrefs: offline reading limit, deferred reading limit and sync threshold. Each click opens a
 * numeric input dialog prefilled with the current stored value. On submit, the text is parsed and
 * written back. The sync threshold is stored in milliseconds but edited in whole days, so it is
 * converted both ways.
 */
package com.mirivio.android.debug.screens;

import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.InputType;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mirivio.android.debug.DebugPrefs;
import com.mirivio.android.tw.R;

import java.util.concurrent.TimeUnit;

public class SubscriptionsDebugOptionsPage extends AbstractPreferencesPage {

    @Override
    protected void loadPreferences(PreferenceFragment pf) {
        pf.addPreferencesFromResource(R.xml.subscriptions_debug_options);

        // The preference key comes from a string resource. findPreference returns null if the XML
        // has no entry with that key, and the next line would then throw.
        Preference offlineLimitPref = pf.findPreference(getString(R.string.debug_options_subs_offline_reading_limit));
        offlineLimitPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The dialog is built on this page as its context, prefilled with the current
                // limit as text. It uses a numeric input type, so the soft keyboard offers digits.
                new MaterialDialog.Builder(SubscriptionsDebugOptionsPage.this)
                        .input(getString(R.string.debug_options_subs_offline_reading_limit),
                                Integer.toString(DebugPrefs.getInstance().getSubsOfflineReadingLimit()),
                                new MaterialDialog.InputCallback() {
                                    @Override
                                    public void onInput(MaterialDialog dialog, CharSequence input) {
                                        // parseInt throws NumberFormatException on empty input or
                                        // on a value beyond Integer.MAX_VALUE. Such input is
                                        // ignored and the stored value is kept.
                                        int offlineReadingLimit;
                                        try {
                                            offlineReadingLimit = Integer.parseInt(input.toString());
                                        } catch (NumberFormatException e) {
                                            return;
                                        }
                                        DebugPrefs.getInstance().setSubsOfflineReadingLimit(offlineReadingLimit);
                                    }
                                }
                        ).inputType(InputType.TYPE_CLASS_NUMBER).build().show();
                // Returning false leaves the click unconsumed, so the preference's default click
                // handling still runs after the dialog is shown.
                return false;
            }
        });

        // Same pattern as the offline limit, but reading and writing the deferred reading limit.
        Preference deferredLimitPref = pf.findPreference(getString(R.string.debug_options_subs_deferred_reading_limit));
        deferredLimitPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new MaterialDialog.Builder(SubscriptionsDebugOptionsPage.this)
                        .input(getString(R.string.debug_options_subs_deferred_reading_limit),
                                Integer.toString(DebugPrefs.getInstance().getSubsDeferredReadingLimit()),
                                new MaterialDialog.InputCallback() {
                                    @Override
                                    public void onInput(MaterialDialog dialog, CharSequence input) {
                                        // As above, empty or out-of-range text makes parseInt
                                        // throw, and the stored value is left unchanged.
                                        int deferredReadingLimit;
                                        try {
                                            deferredReadingLimit = Integer.parseInt(input.toString());
                                        } catch (NumberFormatException e) {
                                            return;
                                        }
                                        DebugPrefs.getInstance().setSubsDeferredReadingLimit(deferredReadingLimit);
                                    }
                                }
                        ).inputType(InputType.TYPE_CLASS_NUMBER).build().show();
                return false;
            }
        });

        Preference syncThresholdPref = pf.findPreference(getString(R.string.debug_options_subs_sync_threshold_days));
        syncThresholdPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The prefill converts the stored milliseconds to days, truncating. For example,
                // 129,600,000 ms (36 hours) shows as 1.
                new MaterialDialog.Builder(SubscriptionsDebugOptionsPage.this)
                        .input(getString(R.string.debug_options_subs_sync_threshold_days),
                                Long.toString(TimeUnit.MILLISECONDS.toDays(DebugPrefs.getInstance().getSyncThreshold())),
                                new MaterialDialog.InputCallback() {
                                    @Override
                                    public void onInput(MaterialDialog dialog, CharSequence input) {
                                        int syncThresholdInDays;
                                        try {
                                            // An unparseable value returns early, keeping the
                                            // stored threshold.
                                            syncThresholdInDays = Integer.parseInt(input.toString());
                                        } catch (NumberFormatException e) {
                                            return;
                                        }
                                        // Days are converted back to milliseconds before storing.
                                        // For example, 3 becomes 3 × 86,400,000 = 259,200,000. A
                                        // value edited from a truncated prefill therefore loses
                                        // its leftover hours.
                                        DebugPrefs.getInstance().setSyncThreshold(TimeUnit.DAYS.toMillis(syncThresholdInDays));
                                    }
                                }
                        ).inputType(InputType.TYPE_CLASS_NUMBER).build().show();
                return false;
            }
        });
    }
}
