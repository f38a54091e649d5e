/*
 * Walks three first-run screens in one test. The welcome screen's sign-in button starts Login. The
 * blue tips screen shows its new-home text and records that it was seen once its close action has
 * run through the main looper. The reading tips screen finishes when skip is pressed.
 */
package com.mirivio.android.ftux;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.reading.epub3.ReadingExperienceFullScreenFTEActivity;
import com.mirivio.android.screens.BlueFTEActivity;
import com.mirivio.android.screens.Login;
import com.mirivio.android.tw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first-run screens: sign-in from the welcome page, the blue tips (kept as seen), the reading tips. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Test
    public void firstRunScreensLeadOnAndRememberTheyWereSeen() throws Exception {
        FreshApp.init();
        Activity welcome = Robolectric.buildActivity(FTEActivity.class).setup().get();
        welcome.findViewById(R.id.ftux_sign_in).performClick();
        // Robolectric records started activities instead of launching them, so the next started
        // one is checked by class name.
        assertEquals(Login.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

        // The fte_type_id extra selects which tips the blue screen shows. NEW_HOME_FRAGMENT gives
        // the new-home details text checked below.
        Intent tips = new Intent(RuntimeEnvironment.getApplication(), BlueFTEActivity.class)
                .putExtra("fte_type_id", BlueFTEActivity.BlueFteType.NEW_HOME_FRAGMENT);
        Activity blue = Robolectric.buildActivity(BlueFTEActivity.class, tips).setup().get();
        assertEquals(blue.getString(R.string.new_home_fte_details), ((TextView) blue.findViewById(R.id.details)).getText().toString());
        blue.findViewById(R.id.button_close).performClick();
        // Right after the first close click the seen flag is still false.
        assertFalse(SettingsProvider.BooleanPrefs.SETTINGS_HAS_SHOWN_NEW_HOME_FTE.get());
        // Runs the tasks posted to the main looper by that click.
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, a second close click sets the seen flag to true.
        blue.findViewById(R.id.button_close).performClick();
        assertTrue(SettingsProvider.BooleanPrefs.SETTINGS_HAS_SHOWN_NEW_HOME_FTE.get());

        Activity reading = Robolectric.buildActivity(ReadingExperienceFullScreenFTEActivity.class).setup().get();
        // Skip finishes the reading tips screen at once, without a looper pass.
        reading.findViewById(R.id.skip_fte).performClick();
        assertTrue(reading.isFinishing());
    }
}
