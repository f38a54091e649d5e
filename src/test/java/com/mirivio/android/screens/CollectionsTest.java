/*
 * Tests creating, refusing, renaming, deleting and adding to custom collections through their
 * screens. start signs in with SignedIn.start(true) and records the first book id from the
 * library. editor opens CustomizeCustomShelfActivity with an optional shelf id: null opens a new
 * collection, an id edits that shelf. save types a name, may tap the first book in the grid, and
 * confirms. Results are read back through TagsProvider, and dialogs through ShadowDialog's latest
 * dialog.
 */
package com.mirivio.android.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.mirivio.android.content.Shelf;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.tags.TagsProvider;
import com.mirivio.android.screens.collection.selection.CollectionSelectionActivity;
import com.mirivio.android.tw.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CollectionsTest {

    /**
     * The first library id; each test expects a collection to hold exactly this book.
     */
    private String bookId;

    @Before
    public void start() throws Exception {
        SignedIn.start(true);
        // Takes the first id the set's iterator gives; an empty library makes next() throw.
        bookId = SaxLiveContentProvider.getInstance().getLibraryBookContentIds().iterator().next();
    }

    @After
    public void stop() {
        StubServer.stop();
    }

    private Activity editor(String shelfId) throws Exception {
        // ACTION_INSERT_OR_EDIT with SHELF_ID_EXTRA; the extra is null for a new collection.
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT).setClass(RuntimeEnvironment.getApplication(), CustomizeCustomShelfActivity.class);
        intent.putExtra("SHELF_ID_EXTRA", shelfId);
        Activity activity = Robolectric.buildActivity(CustomizeCustomShelfActivity.class, intent).setup().get();
        SignedIn.settle(5);
        return activity;
    }

    /**
     * When tapBook is false, the grid is not touched, and the shelf keeps whatever books it
     * already holds.
     */
    private void save(Activity activity, String name, boolean tapBook) throws Exception {
        EditText title = activity.findViewById(R.id.shelf_title);
        title.setText(name);
        if (tapBook) {
            GridView grid = activity.findViewById(R.id.grid_view);
            // Clicks position 0, the first book in the grid, with a row id of 0.
            grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        }
        activity.findViewById(R.id.confirm).performClick();
        // Lets the save run before callers read TagsProvider or check whether the screen is
        // finishing.
        SignedIn.settle(5);
    }

    @Test
    public void aCollectionIsCreatedWithTheChosenBook() throws Exception {
        Activity activity = editor(null);
        save(activity, "Sea stories", true);
        Shelf shelf = TagsProvider.getInstance().getCustomShelfByName("Sea stories");
        assertEquals(Collections.singletonList(bookId), TagsProvider.getInstance().getCustomShelfContentIds(shelf.getId()));
        // A saved collection closes its editor.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anEmptyNameOrNoBookIsRefusedWithADialog() throws Exception {
        Activity activity = editor(null);
        // A name with no book: refused with a dialog, and nothing is created.
        save(activity, "Nothing in it", false);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Clears the latest dialog, so the next check can only see a dialog from the second
        // attempt.
        ShadowDialog.reset();
        activity = editor(null);
        // A name of only spaces counts as empty, even with a book chosen.
        save(activity, "  ", true);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(TagsProvider.getInstance().getCustomShelfByName("Nothing in it"));
        // The refused editor stays open.
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void renamingKeepsTheBooksAndDeletingRemovesTheCollection() throws Exception {
        // The collection starts with the book, so the rename can be checked to keep it.
        TagsProvider.getInstance().newShelf("Old name", Collections.singletonList(bookId), null);
        SignedIn.settle(5);
        Activity activity = editor(TagsProvider.getInstance().getCustomShelfByName("Old name").getId());
        save(activity, "New name", false);
        // The old name no longer finds a shelf, so renaming replaces the name rather than adding a
        // copy.
        assertNull(TagsProvider.getInstance().getCustomShelfByName("Old name"));
        String id = TagsProvider.getInstance().getCustomShelfByName("New name").getId();
        assertEquals(Collections.singletonList(bookId), TagsProvider.getInstance().getCustomShelfContentIds(id));
        assertTrue(activity.isFinishing());

        activity = editor(id);
        activity.findViewById(R.id.shelf_delete_button).performClick();
        // Delete asks first; the positive button of the dialog it shows confirms.
        SignedIn.settle(2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SignedIn.settle(5);
        assertNull(TagsProvider.getInstance().getCustomShelfByName("New name"));
    }

    @Test
    public void aBookIsAddedToACollectionFromTheSelectionList() throws Exception {
        // An empty collection, to be filled from the selection list.
        TagsProvider.getInstance().newShelf("Later", Collections.emptyList(), null);
        SignedIn.settle(5);
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        NavigationHelper.INSTANCE.launchCollectionSelectionActivity(main, bookId);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The selection screen shows its list in a dialog, which is found as the latest dialog.
        Robolectric.buildActivity(CollectionSelectionActivity.class, intent).setup();
        SignedIn.settle(3);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.collection_list_view);
        // The first row is taken to be "Later", which the assertion below checks by its contents.
        list.getAdapter().getView(0, null, list).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SignedIn.settle(3);
        String id = TagsProvider.getInstance().getCustomShelfByName("Later").getId();
        assertEquals(Collections.singletonList(bookId), TagsProvider.getInstance().getCustomShelfContentIds(id));
    }
}
