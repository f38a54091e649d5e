/*
 * Works out how much disk space downloaded content uses and chooses which removal dialog to show
 * for a content item. Size lookups run inside AsyncResultTask instances: createResult walks the
 * files, and onPostExecute reports each size through the listener. loadVolumes and loadItems build
 * the list of stored content that those size calls fill in. The removal paths store a
 * SuccessRunnable in the shared successRunnable field, and a later onRemoveDialogSuccess call runs
 * it once, so a showRemoveDialog overload must be called before that callback for it to do
 * anything.
 */
package com.mirivio.android.storagemgmt;

import android.app.Activity;
import android.util.Pair;

import com.garridex.readerlibrary.content.DownloadStatus;
import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.ActivitiesManager;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.Volume;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.download.DownloadManager;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.tasks.DeleteItemTask;
import com.mirivio.android.ui.RemoveItemDialog;
import com.mirivio.android.util.EPubUtil;
import com.mirivio.android.util.FileUtil;
import com.mirivio.android.util.ZAveUtil;
import com.mirivio.android.views.BaseCardViewPopup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StorageManagementHelper {

    /**
     * The constructor is private, so every caller uses this one instance and shares its
     * successRunnable field.
     */
    public static StorageManagementHelper INSTANCE = new StorageManagementHelper();

    /**
     * Called from onPostExecute, once for each content id whose size was found; ids that failed
     * never reach it.
     */
    public static interface StorageManagementHelperListener {
        public void onVolumeSizeCalculated(String contentId, long size);
    }

    /**
     * Only the most recent showRemoveDialog call's runnable is kept, because each call overwrites
     * this field.
     */
    private Runnable successRunnable;

    private StorageManagementHelper() {

    }
    
    /**
     * The listener can get fewer calls than there are input items, because items that throw are
     * logged and skipped.
     */
    public void batchCalculateVolumeSize(final Set<Content> tempVolumes, final StorageManagementHelperListener listener) {
        new AsyncResultTask<List<Pair<String, Long>>>() {

            @Override
            protected List<Pair<String, Long>> createResult() {
                List<Pair<String, Long>> result = new ArrayList<Pair<String, Long>>();
                for (Content volume : tempVolumes) {
            	    try {
                        // Volume items use their EPubInfo's current level; any other content type
                        // passes the fixed level 3.
                        String path = EPubUtil.getInstance().getEPubSavePath(volume.getId(),
                                volume.getType() == ContentType.Volume ?
                                        ((Volume) volume).getEPubInfo().getCurrentEPubLevel() : 3);
                        long size = FileUtil.INSTANCE.getSize(new File(path));
                        result.add(new Pair<>(volume.getId(), size));
            	    } catch (Exception e) {
                        Log.e(StorageManagementHelper.class.getName(),
                                "Could not calculate file size of volume " + volume.getId(),
                                e);
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(List<Pair<String, Long>> result) {
                for (Pair<String, Long> pair : result) {
                    listener.onVolumeSizeCalculated(pair.first, pair.second);
                }
            }

        }.submit();
    }

    /**
     * Unlike the batch method, the path comes from the highest ePub level that exists for the
     * current user, not the current level.
     */
    public void calculateVolumeSize(final Content content, final StorageManagementHelperListener listener) {
        new AsyncResultTask<Long>() {

            @Override
            protected Long createResult() {
                Long result = null;
                try {
                    int highestExistingEpubLevel = EPubUtil.getInstance().getHighestExistingEPubLevelForCurrentUser(content.getId());
                    String path = EPubUtil.getInstance().getEPubSavePath(content.getId(), highestExistingEpubLevel);
                    result = FileUtil.INSTANCE.getSize(new File(path));
                } catch (Exception e) {
                    Log.e(StorageManagementHelper.class.getName(),
                            "Could not calculate file size of content " + content.getId(),
                            e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(Long result) {
                // A null result means createResult caught an exception, so the listener is not
                // called at all.
                if (result != null) {
                    listener.onVolumeSizeCalculated(content.getId(), result);
                }
            }

        }.submit();
    }

    /**
     * Remove an item from device (or library, depending on what is possible) by showing a dialog.
     */
    public void removeItem(Activity activity, Content content) {
        removeItem(activity, content, null, null, BaseCardViewPopup.Origin.All);
    }

    public void removeItem(Activity activity, Content content, BaseCardViewPopup.Origin origin) {
        removeItem(activity, content, null, null, origin);
    }

    /**
     * If the item can be archived and is either fully downloaded or openable, the
     * remove-from-device dialog is shown; otherwise the item is deleted from the library. Origin
     * All picks the simpler dialog in both branches.
     */
    public void removeItem(final Activity activity, final Content content, final Runnable onProceed, final Runnable onCancel, BaseCardViewPopup.Origin origin) {
        DownloadStatus status =
                DownloadManager.getInstance().getDownloadStatusForVolume(content.getId());
        // Remove from device, if possible
        if (content.canBeArchived()
                && (DownloadStatus.COMPLETE == status || ZAveUtil.getInstance().isOpenable(content))) {
            ArrayList<String> volumeIds = new ArrayList<>();
            volumeIds.add(content.getId());
            if (origin != BaseCardViewPopup.Origin.All) {
                showRemoveDialog(activity, volumeIds, new SuccessRunnable(), onProceed, onCancel, origin, RemoveItemDialog.RemoveFromDeviceOption.showCloud, true);
            } else {
                showRemoveDialog(activity, volumeIds,
                        new SuccessRunnable(), onProceed, onCancel);
            }
        }
        // Can't remove from device, so completely delete from library
        else {
            if (origin != BaseCardViewPopup.Origin.All) {
                ArrayList<String> volumeIds = new ArrayList<>();
                volumeIds.add(content.getId());
                RemoveItemDialog.RemoveFromDeviceOption removeFromDeviceOption;
                // Sideloaded items can't be removed from device. Only removed from library. So if item is sideloaded make sure
                // that only "remove from library" button is shown.
                if (content.isSideloaded()) {
                    removeFromDeviceOption = RemoveItemDialog.RemoveFromDeviceOption.showSideloaded;
                } else {
                    removeFromDeviceOption = RemoveItemDialog.RemoveFromDeviceOption.none;
                }
                // The library flag is the inverse of isSideloaded. A non-sideloaded item from,
                // say, a card popup gets option none with the flag true, while a sideloaded one
                // gets showSideloaded with the flag false.
                showRemoveDialog(activity, volumeIds, new SuccessRunnable(), onProceed, onCancel, origin, removeFromDeviceOption, !content.isSideloaded());
            } else {
                // The DeleteItemTask carries its own SuccessRunnable, and successRunnable is not
                // set here, so onRemoveDialogSuccess does not run anything for this path.
                DialogFactory.getDeleteConfirmationDialog(activity,
                        new DeleteItemTask(activity, content.getId(),
                                new SuccessRunnable()), content.isSideloaded(), onProceed, onCancel)
                        .show(activity);
            }
        }
    }

    /**
     * Show dialog asking user to confirm removal of the given volumes.
     */
    private void showRemoveDialog(final Activity activity, final ArrayList<String> volumeIds, final Runnable successRunnable, final Runnable onProceedAction, final Runnable onCancelAction,
                                  final BaseCardViewPopup.Origin origin, final RemoveItemDialog.RemoveFromDeviceOption removeFromDeviceOption, final boolean showRemoveFromLibrary) {
        // The runnable is stored before the dialog is posted, so it is already in place when the
        // dialog reports success.
        this.successRunnable = successRunnable;
        // The dialog is posted to the UI thread, so callers on other threads can use this, since
        // Android fragment transactions need the main thread.
        activity.runOnUiThread(() -> RemoveItemDialog.newInstance(volumeIds, onProceedAction, onCancelAction, removeFromDeviceOption, showRemoveFromLibrary)
                .show(activity.getFragmentManager(), RemoveItemDialog.class.getName()));
    }

    /**
     * Show dialog asking user to confirm removal of the given volumes.
     */
    public void showRemoveDialog(final Activity activity, final ArrayList<String> volumeIds, final Runnable successRunnable, final Runnable onProceedAction, final Runnable onCancelAction) {
        this.successRunnable = successRunnable;
        // Always uses showCloud with the library option on, which matches the archivable, non-All
        // branch of removeItem.
        activity.runOnUiThread(() -> RemoveItemDialog.newInstance(volumeIds, onProceedAction, onCancelAction, RemoveItemDialog.RemoveFromDeviceOption.showCloud, true)
                .show(activity.getFragmentManager(), RemoveItemDialog.class.getName()));
    }

    /**
     * Clearing the field after running it means a second success callback does nothing, and a call
     * with nothing stored does nothing either.
     */
    public void onRemoveDialogSuccess() {
        if (successRunnable != null) {
            successRunnable.run();
            successRunnable = null;
        }
    }

    public Set<Content> loadVolumes() {
        // Local volumes
        Set<Content> tempVolumes = SaxLiveContentProvider.getInstance().getContentsWithDownloadStatus(DownloadStatus.COMPLETE);
        Map<String, Content> magazines = SaxLiveContentProvider.getInstance().getAllCloudLibraryMagazines();
        if (!magazines.isEmpty()) {
            for (Content magazine : magazines.values()) {
                if (ZAveUtil.getInstance().isOpenable(magazine)) {
                    tempVolumes.add(magazine);
                }
            }
        }
        return tempVolumes;
    }

    /**
     * Each item starts unselected with size 0 until setSize is called, usually from a
     * StorageManagementHelperListener callback.
     */
    public ArrayList<StorageManagementItem> loadItems(Set<Content> volumes) {
        ArrayList<StorageManagementItem> tempItems = new ArrayList<>();
        for (Content volume : volumes) {
            tempItems.add(new StorageManagementItem(volume));
        }
        return tempItems;
    }

    /**
     * A new instance is made for each removal request; when run, it finishes the
     * reading-experience activities through ActivitiesManager.
     */
    private class SuccessRunnable implements Runnable {
        @Override
        public void run() {
            ActivitiesManager.INSTANCE.finishReadingExperienceActivities();
        }
    }
}
