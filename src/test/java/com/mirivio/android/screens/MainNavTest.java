/*
 * Opens the main screen on HOME, checks one of its headings, and then switches the same activity
 * to the ALL list through onNewIntent. It checks for a synced book's title. Because the library is
 * synced first, the list has books to show. The public texts helper is also used by SearchTest.
 */
package com.mirivio.android.screens;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.screens.nav.MainNavType;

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
public class MainNavTest {

    @After
    public void stop() {
        StubServer.stop();
    }

    /**
     * Collects the text of every visible TextView in pre-order and appends it to out. Buttons
     * extend TextView, so their labels count too. A view that is INVISIBLE or GONE is skipped
     * together with its whole subtree. The method returns out, so a caller can pass a new list
     * inline.
     */
    public static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                out.add(String.valueOf(((TextView) view).getText()));
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts(((ViewGroup) view).getChildAt(i), out);
                }
            }
        }
        return out;
    }

    @Test
    public void homeThenLibraryShowTheSyncedBooks() throws Exception {
        // The true argument syncs the library, so the ALL list has books to show.
        SignedIn.start(true);
        Intent intent = NavigationHelper.INSTANCE.createMainNavIntent(RuntimeEnvironment.getApplication(), MainNavType.HOME);
        MainNavActivity activity = Robolectric.buildActivity(MainNavActivity.class, intent).setup().get();
        SignedIn.settle(20);
        assertTrue(texts(activity.getWindow().getDecorView(), new ArrayList<>()).contains("Recently read"));
        // onNewIntent reuses the running activity instead of building a second one, so this tests
        // switching lists in place.
        activity.onNewIntent(NavigationHelper.INSTANCE.createMainNavIntent(activity, MainNavType.ALL));
        SignedIn.settle(20);
        List<String> all = texts(activity.getWindow().getDecorView(), new ArrayList<>());
        // The text list is the failure message; matching on its string form lets the title be a
        // substring of a longer text.
        assertTrue(all.toString(), all.toString().contains("The Lighthouse Keeper's Almanac"));
    }
}
