/*
 * Runs one action named by the "task_name" extra and then finishes with a result: remove one book,
 * pause or resume all downloads, or remove several books. The removal paths hand success and
 * failure callbacks to BookHelper or DeleteItemTask. Removing several books first deletes them
 * from the library and then archives the remaining ids on the device. An unrecognised task name
 * finishes at once as cancelled.
 */
package com.mirivio.android.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.garridex.readerlibrary.external.BookDataContentChangedNotifier;
import com.garridex.readerlibrary.external.IntentContract;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.ActivitiesManager;
import com.mirivio.android.download.DownloadManager;
import com.mirivio.android.helpers.BookHelper;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.tasks.DeleteItemTask;

import java.util.ArrayList;

public class ExternalActionActivity extends KoboActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keep the soft keyboard hidden while this activity runs.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        super.onCreate(savedInstanceState);

        String task = getIntent().getStringExtra("task_name");

        // Matches the task name exactly; resume uses executeDownloadAll(false) and pause uses
        // executeDownloadAll(true).
        if (task.equals("com.mirivio.android.tw.LaunchRemoveBook")) {
            executeRemoveBook();
        } else if (task.equals("com.mirivio.android.tw.LaunchDownloadAll")) {
            executeDownloadAll(false);
        } else if (task.equals("com.mirivio.android.tw.LaunchPauseAll")) {
            executeDownloadAll(true);
        } else if (task.equals("com.mirivio.android.tw.LaunchRemoveMultipleBooks")) {
            executeRemoveBooks();
        } else {
            setResultAndFinish(Activity.RESULT_CANCELED);
        }
    }

    /**
     * Returns an empty result Intent; callers get only the result code.
     */
    private void setResultAndFinish(int result) {
        Intent intent = new Intent();
        setResult(result, intent);
        finish();
    }

    @Override
    public String getTrackingPageName() {
        return "/Launcher";
    }

    private void executeRemoveBook() {
        // "RemoveParams" must be the exact name of a REMOVE_LOCATION constant, or valueOf throws
        // IllegalArgumentException.
        final String contentID = getIntent().getStringExtra("ContentID");
        final String removeLocationStr = getIntent().getStringExtra("RemoveParams");
        final IntentContract.REMOVE_LOCATION removeLocation =
                IntentContract.REMOVE_LOCATION.valueOf(removeLocationStr);

        // Before finishing, closes any open reader and information screens for the removed
        // content.
        final Runnable onRemoveSuccess = () -> {
            ActivitiesManager.INSTANCE.finishEpubViewers(contentID);
            ActivitiesManager.INSTANCE.finishInformationPages(contentID);
            setResultAndFinish(Activity.RESULT_OK);
        };

        final Runnable onRemoveFailure = () -> setResultAndFinish(Activity.RESULT_CANCELED);


        switch (removeLocation) {
            case LIBRARY:
                BookHelper.removeBookFromLibrary(this, contentProvider, contentID, onRemoveSuccess, onRemoveFailure);
                break;
            case DEVICE:
                // Device removal looks up the Content object and receives only a success callback.
                BookHelper.removeBookFromDevice(contentProvider.getContent(contentID), onRemoveSuccess);
                break;
            default:
                break;
        }
    }

    private void executeDownloadAll(final boolean pause) {
        // pause=true pauses the active downloads; pause=false resumes the paused ones.
        new StatelessAsyncTask() {
            @Override
            protected void doTask() {
                try {
                    if (pause) {
                        DownloadManager.getInstance().pauseAllActiveDownloads();
                    } else {
                        DownloadManager.getInstance().resumeAllPausedDownloads();
                    }
                    setResultAndFinish(Activity.RESULT_OK);
                } catch (Exception e) {
                    Log.e(getClass().getName(), "Error pausing/resuming all downloads", e);
                    setResultAndFinish(Activity.RESULT_CANCELED);
                }
            }
        }.submit();
    }

    private void executeRemoveBooks() {
        // Either list may be absent. For example, library [a, b] and device [b, c] leave device
        // [c] after the overlap is removed.
        final ArrayList<String> libraryRemoveIds = getIntent().getStringArrayListExtra("LibraryRemoveIDList");
        final ArrayList<String> deviceRemoveIds = getIntent().getStringArrayListExtra("DeviceRemoveIDList");
        if (deviceRemoveIds != null && libraryRemoveIds != null) {
            // Ids removed from the library don't also need removing from the device.
            deviceRemoveIds.removeAll(libraryRemoveIds);
        }

        // Runs after the library deletion succeeds: any leftover device ids are archived next, and
        // otherwise the activity finishes OK.
        final Runnable onRemoveSuccess = () -> {
            if (deviceRemoveIds == null || deviceRemoveIds.isEmpty()) {
                setResultAndFinish(Activity.RESULT_OK);
            } else {
                removeBooksFromDevice(deviceRemoveIds);
            }
        };

        final Runnable onRemoveFailure = () -> setResultAndFinish(Activity.RESULT_CANCELED);

        // Library deletion goes first and is started through executeIfConnected. Device-only
        // removal runs when there is nothing to delete from the library, and two empty lists
        // cancel.
        if (libraryRemoveIds != null && !libraryRemoveIds.isEmpty()) {
            new DeleteItemTask(this, libraryRemoveIds, onRemoveSuccess, onRemoveFailure).executeIfConnected();
        } else if (deviceRemoveIds != null && !deviceRemoveIds.isEmpty()) {
            removeBooksFromDevice(deviceRemoveIds);
        } else {
            setResultAndFinish(Activity.RESULT_CANCELED);
        }
    }

    private void removeBooksFromDevice(ArrayList<String> volumeIds) {
        new StatelessAsyncTask() {
            @Override
            protected void doTask() {
                // Archives each id and tells listeners the book can no longer be opened.
                for (String id : volumeIds) {
                    SaxLiveContentProvider.getInstance().archiveContent(id);
                    BookDataContentChangedNotifier.notifyBookOpenableChanged(ExternalActionActivity.this, id, false);
                }
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                // Reports RESULT_OK only after the loop over all ids has finished.
                setResultAndFinish(Activity.RESULT_OK);
            }
        }.submit();
    }
}
