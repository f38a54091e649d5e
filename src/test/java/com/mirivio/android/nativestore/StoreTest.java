/*
 * Checks the native store tab screen for a signed-in user. A category tab must show the
 * catalogue's titles with their prices, and the free eBooks category must show the free title but
 * not the paid one. Each test settles, then rereads every text in the window through
 * MainNavTest.texts. This repeats until the expected strings appear or 100 rounds pass.
 */
package com.mirivio.android.nativestore;

import android.content.Intent;

import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.storecategories.Category;
import com.mirivio.android.screens.MainNavTest;
import com.mirivio.android.screens.SignedIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @After
    public void stop() {
        StubServer.stop();
    }

    @Test
    public void aStoreTabListsTheCatalogueWithPrices() throws Exception {
        SignedIn.start(true);
        Intent intent = NavigationHelper.INSTANCE.getNativeStoreTabActivityIntent(RuntimeEnvironment.getApplication(), "c1", "Books", "t");
        NativeStoreTabActivity activity = Robolectric.buildActivity(NativeStoreTabActivity.class, intent).setup().get();
        List<String> shown = new ArrayList<>();
        // The loop ends once both titles and both price labels are on screen. Each pass rebuilds
        // shown from a new empty list, so texts from an earlier pass do not linger.
        for (int i = 0; i < 100 && !(shown.contains("Seven Small Rivers") && shown.contains("$2.99")
                && shown.contains("The Lighthouse Keeper's Almanac") && shown.contains("FREE")); i++) {
            SignedIn.settle(1);
            shown = MainNavTest.texts(activity.getWindow().getDecorView(), new ArrayList<>());
        }
        // The collected texts become the failure message, so a failed run shows what the screen
        // held.
        assertTrue(shown.toString(), shown.contains("Seven Small Rivers") && shown.contains("$2.99")
                && shown.contains("The Lighthouse Keeper's Almanac") && shown.contains("FREE"));
    }

    @Test
    public void theFreeEBooksListHoldsOnlyFreeBooks() throws Exception {
        SignedIn.start(true);
        Intent intent = NavigationHelper.INSTANCE.getNativeStoreTabActivityIntent(RuntimeEnvironment.getApplication(),
                Category.FREE_EBOOKS.getCategoryId(), "Free eBooks", "t");
        NativeStoreTabActivity activity = Robolectric.buildActivity(NativeStoreTabActivity.class, intent).setup().get();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 100 && !shown.contains("The Lighthouse Keeper's Almanac"); i++) {
            SignedIn.settle(1);
            shown = MainNavTest.texts(activity.getWindow().getDecorView(), new ArrayList<>());
        }
        // The paid title's absence is only checked once the free one appeared, because the loop
        // waits on the free title alone.
        assertTrue(shown.toString(), shown.contains("The Lighthouse Keeper's Almanac") && !shown.contains("Seven Small Rivers"));
    }
}
