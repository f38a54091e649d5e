/*
 * Runs one storage-management flow end to end under Robolectric. It fixes the file-system
 * statistics, signs in, syncs the library and downloads its first volume. It then opens the
 * storage page, waits for that volume to be listed with a positive size, and removes it through
 * the remove dialog with the device-removal option ticked. Finally it checks that the list
 * empties, the download is no longer complete and the book's file is gone.
 */
package com.mirivio.android.storagemgmt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.mirivio.android.Application;
import com.mirivio.android.download.DownloadManager;
import com.mirivio.android.library.sync.LibrarySyncManager;
import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.providers.StandInServer;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.RemoveItemDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The storage page lists a downloaded book with its size, and removing it frees the space. */
@RunWith(RobolectricTestRunner.class)
public class StorageManagementTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void aDownloadedBookIsShownAndRemoved() throws Exception {
        // Registers the root directory as 100000 blocks with 50000 free and 50000 available, so
        // any space query the app makes on it gets a fixed answer under Robolectric.
        ShadowStatFs.registerStats(Application.ROOT_DIR, 100000, 50000, 50000);
        FreshApp.signIn("token-storage");
        FreshApp.sync(LibrarySyncManager.INSTANCE.doLibrarySyncIfPossible(true));
        // Takes the first library entry that is a Volume; get() throws if the sync brought none,
        // which fails the test early.
        String id = SaxLiveContentProvider.getInstance().getLibraryContentsByRecentRead().stream().filter(c -> c instanceof com.mirivio.android.content.Volume).findFirst().get().getId();
        DownloadManager.getInstance().queueDownload(id, false);
        // The download runs asynchronously, so the test polls for completion and asserts that the
        // wait did not run out.
        assertTrue(FreshApp.waitFor(() -> DownloadManager.getInstance().isDownloadComplete(id)));

        StorageManagement page = Robolectric.buildActivity(StorageManagement.class).setup().get();
        ListView list = page.findViewById(R.id.storage_mgmt_list);
        // The page fills its list asynchronously; the wait requires both exactly one row and a
        // computed size above zero.
        assertTrue(FreshApp.waitFor(() -> list.getAdapter().getCount() == 1
                && ((StorageManagementItem) list.getAdapter().getItem(0)).getSize() > 0));

        StorageManagementItem item = (StorageManagementItem) list.getAdapter().getItem(0);
        // Marks the item selected and then tells the page about the change, so the remove button
        // has a selection to act on.
        item.setSelected(true);
        page.onItemSelectionChanged(item, true);
        page.findViewById(R.id.storage_mgmt_remove).performClick();
        FreshApp.waitFor(() -> page.getFragmentManager().findFragmentByTag(RemoveItemDialog.class.getName()) != null);
        AlertDialog dialog = (AlertDialog) ((RemoveItemDialog) page.getFragmentManager().findFragmentByTag(RemoveItemDialog.class.getName())).getDialog();
        // Ticking remove-from-device before confirming is what makes the removal delete the file
        // checked at the end.
        dialog.findViewById(R.id.remove_from_device).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(FreshApp.waitFor(() -> list.getAdapter().getCount() == 0 && !DownloadManager.getInstance().isDownloadComplete(id)));
        assertFalse(new File(Application.EPUBS_DIR, id + "-3").exists());
    }
}
