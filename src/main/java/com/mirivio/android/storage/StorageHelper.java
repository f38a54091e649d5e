package com.mirivio.android.storage;

import android.app.DialogFragment;

import com.mirivio.android.download.DownloadManager;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.screens.KoboActivity;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.UIHelper;

/**
 * A helper singleton for performing some common storage operations.
 */
public class StorageHelper {

    /**
     * Created eagerly on class load, so the content provider instance is fetched then.
     */
    public static StorageHelper INSTANCE = new StorageHelper();

    private SaxLiveContentProvider contentProvider;

    private StorageHelper() {
        contentProvider = SaxLiveContentProvider.getInstance();
    }

    /**
     * Perform storage migration, if required.
     * Moves the Kobo folder contents from internal to external storage while showing a progress dialog,
     * then resets downloads that were paused for lack of space.
     *
     * @param activity the KoboActivity initiating the Storage migration
     */
    public void doStorageMigrationAsync(final KoboActivity activity) {
        if (StoragePrefs.getInstance().needsMigration()) {
            // With internal storage chosen nothing is moved, but paused downloads are still reset.
            if (!StoragePrefs.getInstance().useInternalStorage()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogFragment dialog = UIHelper.INSTANCE
                                .createProgressFragmentDialog(activity, R.string.moving_from_internal_to_external_message);
                        dialog.show(activity.getFragmentManager(), "MIGRATION_PROGRESS_TAG");
                    }
                });
                // The move runs on the calling thread. Only showing and dismissing the dialog are
                // posted to the UI thread, so call this off the UI thread.
                contentProvider.migrateKoboFolderContentsFromInternalToExternal();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIHelper.INSTANCE.dismissDialogFragment(activity, "MIGRATION_PROGRESS_TAG");
                    }
                });
            }
            //Reset any downloads that were paused for lack of space
            DownloadManager.getInstance().resetPausedOutOfSpaceDownloads();
        }
        // Cleared even when nothing needed moving. If the move throws, this line is skipped and
        // migration is tried again next time.
        StoragePrefs.getInstance().setNeedsMigration(false);
    }

}
