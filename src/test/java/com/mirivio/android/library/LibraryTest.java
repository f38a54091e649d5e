/*
 * Drives the library screens under Robolectric with a user from SignedIn.start. Tapping a book's
 * row first downloads it, and a second tap opens the EPub3 reader. A sort picked from the menu's
 * dialog shows in the sort header, and a shelf id that matches nothing still opens and backs out.
 * find locates a view by its visible text and climbs to a clickable ancestor; list finds the first
 * ListView in a tree, here a dialog's.
 */
package com.mirivio.android.library;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.mirivio.android.download.DownloadManager;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.reading.epub3.EPub3Viewer;
import com.mirivio.android.screens.MainNavActivity;
import com.mirivio.android.screens.SignedIn;
import com.mirivio.android.screens.nav.MainNavType;
import com.mirivio.android.tw.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @After
    public void stop() {
        StubServer.stop();
    }

    /**
     * Depth-first search for the first visible TextView whose text equals the given text. A view
     * that is not VISIBLE returns null before its children are checked, so hidden subtrees are
     * skipped. If no ancestor is clickable, the climb ends at the topmost View and that is
     * returned.
     */
    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares against the CharSequence itself, so styled text matches as well
        // as a plain String.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            // Climbing to a clickable parent lets performClick reach the handler of the row that
            // holds the title, not a bare label.
            while (!view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aBookTappedInTheLibraryDownloadsThenOpensInItsReader() throws Exception {
        SignedIn.start(true);
        Intent intent = NavigationHelper.INSTANCE.createMainNavIntent(RuntimeEnvironment.getApplication(), MainNavType.ALL);
        MainNavActivity activity = Robolectric.buildActivity(MainNavActivity.class, intent).setup().get();
        SignedIn.settle(20);
        String title = "The Lighthouse Keeper's Almanac";
        find(activity.getWindow().getDecorView(), title).performClick();
        // The first entry of the recent-read list is taken to be the book just tapped, and its
        // download is polled for up to 100 settles.
        String id = SaxLiveContentProvider.getInstance().getLibraryContentsByRecentRead().get(0).getId();
        for (int i = 0; i < 100 && !DownloadManager.getInstance().isDownloadComplete(id); i++) {
            SignedIn.settle(1);
        }
        // The first tap must start no activity; it only downloads.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Once the book is downloaded, a second tap on the same row must start the reader, checked
        // through the started intent's component class.
        find(activity.getWindow().getDecorView(), title).performClick();
        SignedIn.settle(10);
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(EPub3Viewer.class.getName(), reader.getComponent().getClassName());
    }

    /**
     * Depth-first search for the first ListView. The loop condition also guards the cast, so a
     * leaf that is not a ViewGroup returns null.
     */
    private static ListView list(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aSortChosenFromTheMenuShowsInTheSortHeader() throws Exception {
        SignedIn.start(true);
        Intent intent = NavigationHelper.INSTANCE.createMainNavIntent(RuntimeEnvironment.getApplication(), MainNavType.ALL);
        MainNavActivity activity = Robolectric.buildActivity(MainNavActivity.class, intent).setup().get();
        SignedIn.settle(20);
        // The sort menu item opens a dialog; clicking position 1 of its list must make the header
        // read "Sort by: Title".
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.library_sort_menu_item));
        SignedIn.settle(2);
        shadowOf(list(ShadowDialog.getLatestDialog().getWindow().getDecorView())).performItemClick(1);
        SignedIn.settle(5);
        assertNotNull(find(activity.getWindow().getDecorView(), "Sort by: Title"));
    }

    @Test
    public void aShelfThatMatchesNoShelfOpensAndGoesBackWithoutCrashing() throws Exception {
        SignedIn.start(false);
        // A shelf id that matches no shelf, to show the screen tolerates it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShelfFragmentActivity.class).putExtra("SHELF_ID", "no-such-shelf");
        ShelfFragmentActivity activity = Robolectric.buildActivity(ShelfFragmentActivity.class, intent).setup().get();
        SignedIn.settle(2);
        // The home item must finish the activity rather than throw.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
