/*
 * Opens the debug options page and checks that its server preference and the settings' API address
 * point at the local server. It then follows each top-level preference that carries an intent and
 * builds the target activity with that intent. Any target that is already finishing right after
 * setup fails the test, and exactly 22 pages must open.
 */
package com.mirivio.android.debug;

import android.app.Activity;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.mirivio.android.debug.screens.DebugOptionsPage;
import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.tw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The debug options page names the stand-in server, and every page it links to opens. */
@RunWith(RobolectricTestRunner.class)
public class DebugPagesTest {

    @Test
    public void theServerIsTheStandInAndEveryDebugPageOpens() throws Exception {
        FreshApp.init();
        // Clears DebugPrefs' static singleton so that the page builds a new one after this test's
        // FreshApp.init.
        ReflectionHelpers.setStaticField(DebugPrefs.class, "instance", null);
        Activity page = Robolectric.buildActivity(DebugOptionsPage.class).setup().get();
        // The preferences live in a PreferenceFragment placed in fragment_container, and the
        // screen is read from that fragment.
        PreferenceScreen screen = ((PreferenceFragment) page.getFragmentManager().findFragmentById(R.id.fragment_container)).getPreferenceScreen();
        assertTrue(screen.findPreference(page.getString(R.string.debug_options_server_name)).getTitle().toString().contains("Production"));
        // The API address must be the local one on port 8089.
        assertEquals("http://127.0.0.1:8089/", SettingsHelper.getInstance().getOneStoreApiServerAddress());

        int opened = 0;
        // Only top-level preferences are walked; nested screens and categories are not entered.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference link = screen.getPreference(i);
            if (link.getIntent() != null) {
                // The target class is loaded from the intent's component name and must be an
                // Activity, or asSubclass throws.
                Class<? extends Activity> target = Class.forName(link.getIntent().getComponent().getClassName()).asSubclass(Activity.class);
                assertFalse(target.getName(), Robolectric.buildActivity(target, link.getIntent()).setup().get().isFinishing());
                opened++;
            }
        }
        // Counts only links that carry intents, so adding or removing such a link changes the
        // expected 22.
        assertEquals(22, opened);
    }
}
