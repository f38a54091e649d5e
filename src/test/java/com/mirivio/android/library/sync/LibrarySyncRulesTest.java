package com.mirivio.android.library.sync;

import com.mirivio.android.content.Content;
import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.providers.StandInServer;
import com.mirivio.android.providers.api.onestore.OneStore;
import com.mirivio.android.providers.api.onestore.sync.LibrarySyncStatus;
import com.mirivio.android.providers.api.onestore.sync.components.updates.LibrarySyncEvent;
import com.mirivio.android.providers.content.SaxLiveContentProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LibrarySyncRulesTest {

    @Rule
    public final StandInServer server = new StandInServer();

    /** Signed out, a forced sync reports an error and a routine one a cancel; nothing is fetched. */
    @Test
    public void signedOutSyncDoesNotRun() throws Exception {
        assertEquals(LibrarySyncStatus.SYNC_FINISHED_ERROR, FreshApp.sync(LibrarySyncManager.INSTANCE.doLibrarySyncIfPossible(true)));
        assertEquals(LibrarySyncStatus.SYNC_FINISHED_CANCELED, FreshApp.sync(LibrarySyncManager.INSTANCE.doLibrarySyncIfNeeded()));
    }

    /** Right after a sync a routine one is too soon; a book added and one removed on the server follow on the forced sync. */
    @Test
    public void laterSyncAppliesAddedAndDeletedEntitlements() throws Exception {
        FreshApp.signIn("token-b");
        assertEquals(LibrarySyncStatus.SYNC_FINISHED_SUCCESS, FreshApp.forcedSync());
        assertEquals(LibrarySyncStatus.SYNC_FINISHED_CANCELED, FreshApp.sync(LibrarySyncManager.INSTANCE.doLibrarySyncIfNeeded()));
        String owned = SaxLiveContentProvider.getInstance().getLibraryContentsByRecentRead().stream().filter(c -> c instanceof com.mirivio.android.content.Volume).findFirst().get().getId();
        String other = OneStore.getInstance().search("Rivers", 5, 0).getItems().get(0).getId();

        assertTrue(OneStore.getInstance().addNewLibraryItem(other));
        assertTrue(OneStore.getInstance().deleteLibraryItem(owned));
        assertEquals(LibrarySyncStatus.SYNC_FINISHED_SUCCESS, FreshApp.forcedSync());
        List<Content> library = SaxLiveContentProvider.getInstance().getLibraryContentsByRecentRead();
        assertEquals(2, library.size());
        library.removeIf(c -> !(c instanceof com.mirivio.android.content.Volume));
        assertEquals("Seven Small Rivers", library.get(0).getTitle());
    }

    /** A caller that subscribes to the sync's stream only after the sync has ended still gets its final status. */
    @Test
    public void aLateSubscriberStillGetsTheSyncsFinalStatus() throws Exception {
        FreshApp.signIn("token-d");
        final List<Observable<LibrarySyncEvent<?>>> started = new ArrayList<>();
        assertEquals(LibrarySyncStatus.SYNC_FINISHED_SUCCESS, FreshApp.sync(LibrarySyncManager.INSTANCE.subscribeToEvents(),
                () -> started.add(LibrarySyncManager.INSTANCE.doLibrarySyncIfPossible(true))));
        assertEquals(LibrarySyncStatus.SYNC_FINISHED_SUCCESS, FreshApp.sync(started.get(0)));
    }

    /** With the server gone the sync ends in an error. */
    @Test
    public void serverDownEndsInError() throws Exception {
        FreshApp.signIn("token-c");
        StubServer.stop();
        assertEquals(LibrarySyncStatus.SYNC_FINISHED_ERROR, FreshApp.forcedSync());
    }
}
