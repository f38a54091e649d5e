/*
 * Removes one or more library volumes in the background and reports the outcome in the calling
 * activity. Callers use executeIfConnected, which checks for a connection or for every item being
 * sideloaded. If that check fails it shows an error dialog, and otherwise it calls submit.
 * onPreExecute then shows a progress fragment tagged DELETE_PROGRESS unless this is a demo build.
 * doInBackground removes items one by one and publishes each removed id, onProgressUpdate drops
 * that id from a PileActivity list, and onPostExecute dismisses the fragment by the same tag
 * before showing a toast or a dialog.
 */
package com.mirivio.android.tasks;

import android.app.Activity;
import android.app.DialogFragment;

import com.garridex.readerlibrary.tasks.BaseAsyncTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.helpers.CurrentReadHelper;
import com.mirivio.android.helpers.DemoHelper;
import com.mirivio.android.library.sync.LibrarySyncManager;
import com.mirivio.android.providers.LiveContentRepository;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.screens.PileActivity;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.util.EPubUtil;

import java.util.ArrayList;
import java.util.List;

/*
 * This task will try to remove books from the library. If any were removed, it will then do a library sync
 * to sync the changes back to the server.
 */
public class DeleteItemTask extends BaseAsyncTask<Void, String, Boolean> {

    private Activity activity;
    private List<String> volumeIds;
    private Runnable onSuccessRunnable;
    private Runnable onFailureRunnable;
    private int offlineMessageId;

    public DeleteItemTask(Activity activity, String volumeId, Runnable onSuccessRunnable) {
        this(activity, volumeId, onSuccessRunnable, null);
    }

    public DeleteItemTask(Activity activity, String volumeId, Runnable onSuccessRunnable, Runnable onFailureRunnable) {
        this.activity = activity;
        this.volumeIds = new ArrayList<String>();
        this.volumeIds.add(volumeId);
        this.onSuccessRunnable = onSuccessRunnable;
        this.onFailureRunnable = onFailureRunnable;
    }

    /**
     * Copies the list, so later edits to the caller's list do not change what gets deleted.
     */
    public DeleteItemTask(Activity activity, List<String> volumeIds, Runnable onSuccessRunnable, Runnable onFailureRunnable) {
        this.activity = activity;
        this.volumeIds = new ArrayList<String>(volumeIds);
        this.onSuccessRunnable = onSuccessRunnable;
        this.onFailureRunnable = onFailureRunnable;
    }

    @SuppressWarnings("unchecked")
    public boolean executeIfConnected() {
        // Sideloaded items can be deleted offline. A mix still needs a connection: one sideloaded
        // and one store book while offline gives false.
        boolean isConnected = LiveContentRepository.getInstance().isConnected() || areAllItemsSideloaded();

        if (!isConnected) {
            // A single item gets the single-book message. Several items get the general one.
            offlineMessageId = volumeIds.size() == 1 ? R.string.library_deletion_failed_connection : R.string.delete_not_online;
            DialogFactory.getErrorDialog(activity, activity.getString(offlineMessageId), onFailureRunnable).show(activity);
        } else {
            submit();
        }

        // Returns whether the task was submitted, so the caller can tell a started deletion from
        // the error-dialog case.
        return isConnected;
    }

    /**
     * Stops at the first item that is not sideloaded. An empty list yields true.
     */
    private boolean areAllItemsSideloaded() {
        boolean allSideloaded = true;

        for (String volumeId : volumeIds) {
            if (!EPubUtil.getInstance().isEpubSideloaded(volumeId)) {
                allSideloaded = false;
                break;
            }
        }

        return allSideloaded;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // In a demo build the task is cancelled before any work starts, and no progress dialog is
        // shown.
        if (DemoHelper.isDemoVersion()) {
            cancel(true);
        } else {
            DialogFragment deletingProgress = UIHelper.INSTANCE.createProgressFragmentDialog(activity, R.string.library_removing_book);
            deletingProgress.show(activity.getFragmentManager(), "DELETE_PROGRESS");
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean someRemoved = false;

        for (String volumeId : this.volumeIds) {
            // Each item has its own try block, so a failing removal is logged and the loop goes
            // on. With three ids where the second throws, the first and third can still be removed
            // and the task reports success.
            try {
                boolean removed = SaxLiveContentProvider.getInstance().removeFromLibrary(volumeId);
                if (removed) {
                    someRemoved = true;
                    CurrentReadHelper.getInstance().onCurrentReadChanged();
                    publishProgress(volumeId);
                    Analytics.trackContentDelete(volumeId);
                }
            } catch (Exception e) {
                Log.e(DeleteItemTask.class.getSimpleName(), String.format("Can't remove book %s", volumeId));
            }
        }

        // The sync is requested once after the loop, not once per item, and only when something
        // was removed.
        if (someRemoved) {
            LibrarySyncManager.INSTANCE.doLibrarySyncIfPossible(true);
        }
        return someRemoved;
    }

    @Override
    protected void onProgressUpdate(String... params) {
        // Only PileActivity hosts have a list to update here. params[0] is the single id passed to
        // publishProgress.
        if (activity instanceof PileActivity) {
            PileActivity pileActivity = (PileActivity) activity;
            pileActivity.removeItemById(params[0], true);
        }
    }

    @Override
    protected void onPostExecute(Boolean deleteSuccessful) {
        // Uses the same tag as onPreExecute, so the dialog shown there is the one dismissed.
        UIHelper.INSTANCE.dismissDialogFragment(activity, "DELETE_PROGRESS");

        // True when at least one item was removed, even if others failed.
        if (deleteSuccessful) {
            if (onSuccessRunnable != null) {
                onSuccessRunnable.run();
            }

            UIHelper.INSTANCE.showMessageToast(R.string.library_deletion_ok);
        } else {
            // If offline at completion, the offline message is shown, chosen as in executeIfConnected.
            // Otherwise a general failure dialog runs the failure callback.
            if (!LiveContentRepository.getInstance().isConnected()) {
                DialogFactory.getErrorDialog(activity, activity.getString(volumeIds.size() == 1 ? R.string.library_deletion_failed_connection : R.string.delete_not_online)).show(activity);
            } else {
                DialogFactory.getMessageDialog(
                        activity,
                        activity.getString(R.string.library_removing_book_failed_title),
                        activity.getString(R.string.library_removing_book_failed_msg),
                        onFailureRunnable, false).show(activity);
            }
        }
    }
}
