/*
 * Checks two rating prompts on a signed-in app without a library sync. In the first test,
 * preferences are set so that the next main-screen launch is the fifth one after reading; the app
 * must then show the rate-app dialog and reset the launch count. In the second test, a review is
 * written and submitted without stars, and a dialog asking for a rating must appear. A plain
 * Activity launches the review screen, so the test can pick up the intent it started.
 */
package com.mirivio.android.screens;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.EditText;

import com.mirivio.android.factories.UIFactory;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.reviews.WriteReviewActivity;
import com.mirivio.android.screens.nav.MainNavType;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.UIHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RateDialogsTest {

    @After
    public void stop() {
        StubServer.stop();
    }

    @Test
    public void theFifthLaunchAfterReadingAsksToRateTheApp() throws Exception {
        SignedIn.start(false);
        // Registers an activity that resolves the market detail intent, so the app finds somewhere
        // to send the user. The package and class names are arbitrary.
        ResolveInfo market = new ResolveInfo();
        market.activityInfo = new android.content.pm.ActivityInfo();
        market.activityInfo.packageName = "market";
        market.activityInfo.name = "Market";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(UIHelper.INSTANCE.getMarketDetailIntent(), market);
        UIFactory.setHasLaunchedReadingExperience();
        // The count is set to 4, so this launch makes the fifth one the test name refers to.
        SettingsProvider.IntPrefs.SETTINGS_APP_LAUNCH_COUNT_SINCE_RATING.put(4);
        // The dictionary download dialog is marked as already shown before launch.
        SettingsProvider.BooleanPrefs.SETTINGS_SHOWN_DICTIONARY_DOWNLOAD_DIALOG.put(true);
        Intent intent = NavigationHelper.INSTANCE.createMainNavIntent(RuntimeEnvironment.getApplication(), MainNavType.HOME);
        MainNavActivity activity = Robolectric.buildActivity(MainNavActivity.class, intent).setup().get();
        SignedIn.settle(10);
        assertNotNull(activity.getFragmentManager().findFragmentByTag("RateAppDialog"));
        // After the dialog shows, the count is back to 0. The cast unboxes the Integer, so
        // assertEquals compares ints.
        assertEquals(0, (int) SettingsProvider.IntPrefs.SETTINGS_APP_LAUNCH_COUNT_SINCE_RATING.get());
    }

    @Test
    public void aReviewWithoutStarsAsksForARating() throws Exception {
        SignedIn.start(false);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // Passes a null third argument; the book id must exist on the server for the review page
        // to load.
        NavigationHelper.INSTANCE.launchWriteReviewActivity(from, "b25d5664-8265-38d5-aab5-3001c2387f11", null);
        SignedIn.settle(10);
        WriteReviewActivity page = Robolectric.buildActivity(WriteReviewActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        SignedIn.settle(10);
        ((EditText) page.findViewById(R.id.rate_review_name)).setText("Reader");
        ((EditText) page.findViewById(R.id.rate_review_title)).setText("Gentle and wise");
        ((EditText) page.findViewById(R.id.rate_review_body)).setText(new String(new char[12]).replace("\0", "Quiet rivers. "));
        page.findViewById(R.id.submit_review_button).performClick();
        SignedIn.settle(20);
        // No star was chosen, so submitting must show the fragment with this tag instead of
        // posting.
        assertNotNull(page.getFragmentManager().findFragmentByTag("WriteReviewActivity"));
    }
}
