/*
 * Opens ItemDetailsBookActivity for books the server knows, while signed in through SignedIn, and
 * reads the texts the page shows. With the quick-buy debug option forced on, confirming a purchase
 * ends in a purchase-failed dialog and the book stays out of the library. With the option off, the
 * same button starts WebStoreSlideOut. An owned, unrated book asks for a rating. After every test
 * the option is switched off and the server stopped.
 */
package com.mirivio.android.itemdetails;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;

import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.debug.DebugPrefs;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.library.LibraryTest;
import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.screens.MainNavTest;
import com.mirivio.android.screens.SignedIn;
import com.mirivio.android.tw.R;
import com.mirivio.android.web.WebStoreSlideOut;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ItemDetailsTest {

    /**
     * RIVERS is offered for sale at $2.99, and ALMANAC is owned once the library has been synced.
     */
    static final String RIVERS = "b25d5664-8265-38d5-aab5-3001c2387f11";
    static final String ALMANAC = "4f57c1e0-0ce2-3db2-8da1-67f3e855ab70";

    @Before
    public void start() throws Exception {
        // Each test begins signed in through SignedIn.start.
        SignedIn.start(false);
    }

    @After
    public void stop() throws Exception {
        // Switched off first, so the next test starts with quick buy off even if this one forced
        // it on.
        forceQuickBuy(false);
        StubServer.stop();
    }

    /** The debug option "force quick buy", set in the debug prefs the app holds. */
    private static void forceQuickBuy(boolean force) throws Exception {
        // DebugPrefs keeps its SharedPreferences in a private field named prefs, which reflection
        // reaches so the option's key can be written directly. commit writes synchronously, so the
        // value is in place before the page reads it.
        Field prefs = DebugPrefs.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        ((SharedPreferences) prefs.get(DebugPrefs.getInstance())).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.debug_options_force_quick_buy), force).commit();
    }

    private static List<String> texts(android.view.View root) {
        // Collects the texts under root through MainNavTest's helper, starting from an empty list.
        return MainNavTest.texts(root, new ArrayList<>());
    }

    private Activity details(String id) throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // NavigationHelper builds the information-page intent, and Robolectric then builds the
        // details activity from it directly.
        Intent intent = NavigationHelper.INSTANCE.createInformationPageIntent(from, id, ContentType.Volume, "test", AnalyticsConstants.Origin.NotApplicable);
        Activity activity = Robolectric.buildActivity(ItemDetailsBookActivity.class, intent).setup().get();
        // Lets the page's loading finish before the caller reads it.
        SignedIn.settle(20);
        return activity;
    }

    @Test
    public void aStoreBookShowsItsDetailsAndQuickBuyAnswersUnpaid() throws Exception {
        forceQuickBuy(true);
        Activity activity = details(RIVERS);
        List<String> shown = texts(activity.getWindow().getDecorView());
        // The page shows the author line and a review count of zero for this book.
        assertTrue(shown.toString(), shown.contains("by Tomas Grell") && shown.contains("Reviews (0)"));
        // LibraryTest.find locates the buy button by its text, which includes the price.
        LibraryTest.find(activity.getWindow().getDecorView(), "Buy now $2.99").performClick();
        // Settling lets the quick-buy confirmation dialog appear, and its positive button confirms
        // the purchase.
        SignedIn.settle(20);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SignedIn.settle(20);
        // The purchase is reported as failed in the newest dialog.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Purchase failed"));
        // The book is not added to the library.
        assertFalse(SaxLiveContentProvider.getInstance().getLibraryBookContentIds().contains(RIVERS));
    }

    @Test
    public void anOwnedBookNotYetRatedAsksForARatingWithoutThanks() throws Exception {
        // A forced sync brings the owned almanac into the library before its page opens.
        FreshApp.forcedSync();
        List<String> shown = texts(details(ALMANAC).getWindow().getDecorView());
        // The book is not yet rated, so the rating prompt shows and the thank-you text does not.
        assertTrue(shown.toString(), shown.contains("Rate this book") && !shown.contains("Thanks for your rating"));
    }

    @Test
    public void withoutQuickBuyBuyingOpensTheStorePurchasePage() throws Exception {
        Activity activity = details(RIVERS);
        // Quick buy is off here, so the same button leaves the page instead of showing a dialog.
        LibraryTest.find(activity.getWindow().getDecorView(), "Buy now $2.99").performClick();
        SignedIn.settle(5);
        // The purchase goes through WebStoreSlideOut.
        assertEquals(WebStoreSlideOut.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
