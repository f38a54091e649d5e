/*
 * Exercises library sync against the StandInServer rule. A sync started through LibrarySyncService
 * brings the signed-in user's books. A shelf and a reading state made locally are sent up; logout
 * clears them, and a new sign-in with a forced sync brings them back. The second test checks how
 * ReadingStateDbProvider keeps unsent states when a status changes between reading a batch and
 * marking it synced. FreshApp supplies the sign-in, the wait for a sync's final status and the
 * looper polling.
 */
package com.mirivio.android.library.sync;

import android.content.Intent;

import com.garridex.readerlibrary.external.IntentContract;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.Shelf;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.providers.StandInServer;
import com.mirivio.android.providers.api.onestore.responses.changes.readingstate.ReadingState;
import com.mirivio.android.providers.api.onestore.responses.metadata.ReadingStatus;
import com.mirivio.android.providers.api.onestore.sync.LibrarySyncStatus;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.readingstate.ReadingStateDbProvider;
import com.mirivio.android.providers.tags.TagsProvider;
import com.mirivio.android.util.SessionManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LibrarySyncTest {

    @Rule
    public final StandInServer server = new StandInServer();

    /** Sign-in through the stand-in, the sync service brings the user's book; a shelf and a finished state go up and come back. */
    @Test
    public void syncBringsTheUsersBooksAndTheirStateComesBack() throws Exception {
        FreshApp.signIn("token-a");
        // IntentContract builds the start intent and setClass points it at this app's
        // LibrarySyncService. FreshApp.sync subscribes before startCommand runs, so the finished
        // status cannot be missed.
        Intent start = IntentContract.createStartLibrarySyncServiceIntent(true, true)
                .setClass(RuntimeEnvironment.getApplication(), LibrarySyncService.class);
        assertEquals(LibrarySyncStatus.SYNC_FINISHED_SUCCESS, FreshApp.sync(LibrarySyncManager.INSTANCE.subscribeToEvents(),
                () -> Robolectric.buildService(LibrarySyncService.class, start).create().startCommand(0, 1)));
        List<Content> library = SaxLiveContentProvider.getInstance().getLibraryContentsByRecentRead();
        // The library holds two entries. Filtering to Volume instances leaves the book at index 0.
        assertEquals(2, library.size());
        library.removeIf(c -> !(c instanceof com.mirivio.android.content.Volume));
        String id = library.get(0).getId();
        assertEquals("The Lighthouse Keeper's Almanac", library.get(0).getTitle());

        LibraryItem<Content> item = SaxLiveContentProvider.getInstance().getLibraryItem(id);
        // The book is closed before the shelf is made. The Finished status asserted after the
        // later sync is checked on this same book.
        SaxLiveContentProvider.getInstance().closeContent(item);
        assertEquals(LibrarySyncStatus.SYNC_FINISHED_SUCCESS, FreshApp.sync(LibrarySyncManager.INSTANCE.subscribeToEvents(),
                () -> TagsProvider.getInstance().newShelf("Favourites", Collections.singleton(id), null)));

        // Waits until no reading state is left unsent, so the logout below cannot drop one still
        // pending.
        assertTrue(FreshApp.waitFor(() -> ReadingStateDbProvider.getInstance().getUnsentReadingStates().isEmpty()));
        SessionManager.getInstance().logout(null);
        // After logout the library and the shelf must be gone locally, so what is asserted after
        // the next sync can only have come back from the server.
        assertTrue(SaxLiveContentProvider.getInstance().getLibraryContentsByRecentRead().isEmpty());
        assertNull(TagsProvider.getInstance().getCustomShelfByName("Favourites"));
        FreshApp.signIn("token-a");
        assertEquals(LibrarySyncStatus.SYNC_FINISHED_SUCCESS, FreshApp.forcedSync());
        assertEquals(ReadingStatus.Finished, SaxLiveContentProvider.getInstance().getLibraryItem(id).getReadingStatus());
        Shelf shelf = TagsProvider.getInstance().getCustomShelfByName("Favourites");
        assertEquals(Collections.singleton(id), new HashSet<>(TagsProvider.getInstance().getCustomShelfContentIds(shelf.getId())));
    }

    /** A status changed while the unsent states are being sent stays unsent, to go up with the next send. */
    @Test
    public void aStatusChangedDuringASendStaysUnsent() throws Exception {
        FreshApp.signIn("token-a");
        assertEquals(LibrarySyncStatus.SYNC_FINISHED_SUCCESS, FreshApp.forcedSync());
        String id = SaxLiveContentProvider.getInstance().getLibraryContentsByRecentRead().get(0).getId();
        String entitlementId = SaxLiveContentProvider.getInstance().getLibraryItem(id).getEntitlementId();
        ReadingStateDbProvider states = ReadingStateDbProvider.getInstance();
        // Creates an unsent state, then reads it as the batch being sent.
        states.updateReadingStatus(entitlementId, ReadingStatus.Reading, ReadingStatus.ReadyToRead);
        Collection<ReadingState> sent = states.getUnsentReadingStates();
        // The sleep puts the second change at a later moment than the batch just read.
        Thread.sleep(5);
        states.updateReadingStatus(entitlementId, ReadingStatus.Finished, ReadingStatus.Reading);
        // Marking the earlier batch synced must leave the newer change unsent: exactly one state
        // remains, with status Finished.
        states.markAsSynced(sent);
        Collection<ReadingState> unsent = states.getUnsentReadingStates();
        assertEquals(1, unsent.size());
        assertEquals(ReadingStatus.Finished, unsent.iterator().next().mStatusInfo.mReadingStatus);
    }
}
