/*
 * Follows a first launch from the launcher activity to the main screen's library, then launches
 * the app again. Robolectric does not start activities on its own, so nextStarted takes the intent
 * each screen asked for, and the next screen is built from it. waitFor mixes real sleeps with
 * simulated looper time, so both background threads and main-thread posts move forward. find walks
 * the view tree depth-first and returns only views that are shown. The state left by the sign-in
 * carries over to the second launch in the same test.
 */
package com.mirivio.android.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.mirivio.android.ftux.FTEActivity;
import com.mirivio.android.tw.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The program's first start with the stand-in server: the launcher activity, its storage notice, the
 * first-run screen, sign-in through the store's page, then the main screen's home and library; a second
 * start of the signed-in user goes straight to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @Before
    public void setUp() throws Exception {
        // The server serves the files under stubs/books on port 8089 to the app's requests.
        StubServer.start(new File("stubs/books"), 8089);
        // Free space on the data partition, as a device reports it (Robolectric's StatFs reports none).
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void firstStartSignsInAndReachesTheMainScreen() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() runs create, start and resume, so the loading screen's startup work begins here.
        Activity loading = Robolectric.buildActivity(AppLoading.class, launcher).setup().get();
        // Robolectric's external storage is removed: the app says so and goes on with internal storage.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button moves the launcher screen on, so the first intent it starts must be
        // the first-run screen.
        Intent next = nextStarted(loading);
        assertEquals(FTEActivity.class.getName(), next.getComponent().getClassName());

        Activity fte = Robolectric.buildActivity(FTEActivity.class, next).setup().get();
        // The sign-in button starts Login for a result; that intent is then queued in both of the
        // shadow's started lists.
        fte.findViewById(R.id.ftux_sign_in).performClick();
        IntentForResult login = shadowOf(fte).getNextStartedActivityForResult();
        // This drops the same Login intent from the plain started list, so that nextStarted(fte)
        // later returns the main-screen intent and not Login.
        shadowOf(fte).getNextStartedActivity();
        Activity page = Robolectric.buildActivity(Login.class, login.intent).setup().get();
        // The store's sign-in page ends on this address; the web view hands it to the app's client.
        WebView web = find(page.getWindow().getDecorView(), WebView.class);
        // The real page is never loaded; the test calls the web view's client directly with the
        // callback address that the page would end on.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "kobo://UserAuthenticated?userId=reader-1&userKey=key-1&email=reader@example.com");
        // Login finishes only after it has handled the callback, which can take background work.
        waitFor(page::isFinishing);
        // This delivers Login's result code and data to the first-run screen's onActivityResult;
        // the result is matched to the request by its intent.
        shadowOf(fte).receiveResult(login.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());

        Activity home = Robolectric.buildActivity(MainNavActivity.class, nextStarted(fte)).setup().get();
        // The home screen fills in after loading, so the test waits for the label to appear.
        waitFor(() -> shows(home, "Go to library"));
        View goToLibrary = find(home.getWindow().getDecorView(), TextView.class, "Go to library");
        // The label itself may not take clicks, so the loop climbs to the nearest clickable
        // ancestor. It expects one below the decor view, whose parent is not a View.
        while (!goToLibrary.isClickable()) {
            goToLibrary = (View) goToLibrary.getParent();
        }
        goToLibrary.performClick();
        Activity library = Robolectric.buildActivity(MainNavActivity.class, nextStarted(home)).setup().get();
        waitFor(() -> shows(library, "The Lighthouse Keeper's Almanac"));

        // This reuses the same launcher intent; with the user now signed in, the first screen
        // started must be MainNavActivity.
        Activity again = Robolectric.buildActivity(AppLoading.class, launcher).setup().get();
        assertEquals(MainNavActivity.class.getName(), nextStarted(again).getComponent().getClassName());
    }

    private static Intent nextStarted(Activity activity) throws Exception {
        // peek leaves the intent queued, and get then removes it, so each started intent is
        // consumed only once.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        // There are at most 100 rounds of 100 ms sleep plus 100 ms of looper time, about 10 s. The
        // final assert turns a timeout into a test failure.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.getAsBoolean());
    }

    private static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), TextView.class, text) != null;
    }

    /**
     * This is the form without text, and a match is required: a missing view fails the test here
     * and not later with a NullPointerException.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        T found = find(view, type, null);
        assertNotNull(found);
        return found;
    }

    /**
     * Pre-order depth-first search that returns the first match. isShown() also needs every
     * ancestor to be visible. A non-null text casts to TextView, so callers pass TextView or a
     * subclass whenever they pass text.
     */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && view.isShown()
                && (text == null || text.contentEquals(((TextView) view).getText()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
