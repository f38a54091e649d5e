/*
 * Uses the real settings page and one of its account rows. The first test flips the
 * recommendations-notifications checkbox. It reads the result both from SettingsProvider and from
 * a newly opened page. The second test inflates the account preference's row on its own and checks
 * that the sign-out button calls the listener given to it. checkBox finds the preference by its
 * key inside the fragment that holds the page.
 */
package com.mirivio.android.settings;

import android.app.Activity;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.widget.FrameLayout;

import com.mirivio.android.preferences.KoboAccountPreference;
import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.settings.preferencesettings.SettingsPrefsActivity;
import com.mirivio.android.tw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A setting changed on the settings page is kept and shows as changed when the page opens again. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void aSettingIsKeptAndReadBack() throws Exception {
        FreshApp.init();
        CheckBoxPreference notifications = checkBox(Robolectric.buildActivity(SettingsPrefsActivity.class).setup().get());
        // On a fresh app the setting defaults to on, so the click below turns it off.
        assertTrue(notifications.isChecked());
        // Preference.onClick is not public, so it is called by reflection. It toggles the checkbox
        // and saves the new value.
        ReflectionHelpers.callInstanceMethod(notifications, "onClick");

        assertFalse(SettingsProvider.BooleanPrefs.SETTINGS_RECOMMENDATIONS_NOTIFICATIONS.get());
        // A newly built page must read the saved value back, not keep the earlier page's state.
        assertFalse(checkBox(Robolectric.buildActivity(SettingsPrefsActivity.class).setup().get()).isChecked());
    }

    @Test
    public void theAccountRowsSignOutButtonRunsItsListener() throws Exception {
        FreshApp.init();
        // Built with null attributes, outside any preference screen, to test the row by itself.
        KoboAccountPreference account = new KoboAccountPreference(RuntimeEnvironment.getApplication(), null);
        AtomicBoolean signedOut = new AtomicBoolean();
        account.setSignOutListener(button -> signedOut.set(true));

        // A null convertView makes the preference inflate a new row into the given parent, where
        // the button is then found.
        account.getView(null, new FrameLayout(RuntimeEnvironment.getApplication())).findViewById(R.id.sign_out_button).performClick();

        assertTrue(signedOut.get());
    }

    private static CheckBoxPreference checkBox(Activity page) {
        // Assumes the page puts a PreferenceFragment in fragment_container and that the key's
        // preference is a CheckBoxPreference; otherwise the casts fail.
        PreferenceFragment fragment = (PreferenceFragment) page.getFragmentManager().findFragmentById(R.id.fragment_container);
        return (CheckBoxPreference) fragment.findPreference(page.getString(R.string.enable_recommendations_notifications_preference_key));
    }
}
