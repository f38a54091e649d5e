/*
 * Walks one screen through the base activity machinery. A side-loaded book is put in a pile
 * through NavigationHelper, the started intent is built into a PileActivity, and ActivitiesManager
 * must then list that activity. The activity's options menu is built on a RoboMenu. A cover view
 * for the book is registered for its context menu and long-pressed, so that the resulting dialog's
 * details item starts the item-details screen. Each step reads the intent the previous step
 * started, so the steps must run in this order.
 */
package com.mirivio.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;

import com.mirivio.android.content.Content;
import com.mirivio.android.content.SideloadedVolumeTest;
import com.mirivio.android.content.SortType;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.itemdetails.ItemDetailsBookActivity;
import com.mirivio.android.rssfeeds.ui.RSSFeedsActivity;
import com.mirivio.android.screens.PileActivity;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.CoverItemType;
import com.mirivio.android.ui.LibraryBookCoverItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A screen opened through the base activities is tracked, gets the base options menu and hands a
 * long press on a cover to its context menu delegate.
 */
@RunWith(RobolectricTestRunner.class)
public class KoboActivityMenusTest {

    @Test
    public void screenIsTrackedAndGivesItsOptionsAndContextMenus() throws Exception {
        // Side-loads the stored epub through the side-loading page and picks the book out of the
        // returned map by its title.
        Content book = SideloadedVolumeTest.sideLoad(new java.io.File("stubs/books/seven-small-rivers.epub")).get("Seven Small Rivers");
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        NavigationHelper.INSTANCE.launchPileSlideOutActivity(from, new ArrayList<>(Collections.singletonList(book.getId())),
                "Quiet Places", SortType.BY_TITLE, 1, PileActivity.PileActivityOrigin.SERIES_TAB);
        // Robolectric records the start rather than performing it, so the intent is taken from the
        // shadow and the pile screen is built from it by hand.
        Intent intent = shadowOf(from).getNextStartedActivity();
        PileActivity pile = Robolectric.buildActivity(PileActivity.class, intent).setup().get();
        assertTrue(ActivitiesManager.INSTANCE.getActivityByClass(PileActivity.class).contains(pile));

        RoboMenu menu = new RoboMenu(pile);
        // Create is called before prepare, in the framework's order, before any item is inspected.
        pile.onCreateOptionsMenu(menu);
        pile.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.debug_options).isVisible());
        // Selecting the news feed item must start the RSS feeds screen, which is read back from
        // the recorded intents.
        pile.onOptionsItemSelected(menu.findItem(R.id.news_feed_menu_item));
        assertEquals(RSSFeedsActivity.class.getName(), shadowOf(pile).getNextStartedActivity().getComponent().getClassName());

        // The root of the magazine_pile layout must be a LibraryBookCoverItemView, or this cast
        // throws.
        LibraryBookCoverItemView cover = (LibraryBookCoverItemView) pile.getLayoutInflater().inflate(R.layout.magazine_pile, null);
        cover.setCoverItemType(CoverItemType.LIBRARY);
        cover.setContent(book, null);
        cover.registerForContextMenu(pile);
        assertTrue(cover.performLongClick());
        // Runs the work the long press posted, so the context dialog exists before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Seven Small Rivers", shadowOf(dialog).getTitle().toString());
        ListAdapter items = dialog.getListView().getAdapter();
        // Stays -1 if no item has the details label; if the label repeats, the last match wins.
        int details = -1;
        for (int i = 0; i < items.getCount(); i++) {
            if (pile.getString(R.string.tab_context_details).equals(items.getItem(i).toString())) {
                details = i;
            }
        }
        shadowOf(dialog).clickOnItem(details);
        Intent next = shadowOf(pile).getNextStartedActivity();
        assertEquals(ItemDetailsBookActivity.class.getName(), next.getComponent().getClassName());
        // The details intent carries the book's id under the ContentID extra.
        assertEquals(book.getId(), next.getStringExtra("ContentID"));
    }
}
