/*
 * Runs an EpubDownloader download without user-facing progress and reports the outcome by
 * broadcast. If Wi-Fi is required and absent, nothing runs and nothing is broadcast. Once the
 * content is downloaded, it marks the hidden download done and broadcasts completion instead of
 * running the usual post-download tasks. Failure, stop, pause and out-of-space paths all broadcast
 * the failure action with the content id.
 */
package com.mirivio.android.download;

import android.content.Intent;

import com.mirivio.android.Application;
import com.mirivio.android.content.Volume;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.util.ConnectionUtil;

import java.io.IOException;

public class HiddenDownloader extends EpubDownloader {

    /**
     * Action names are prefixed with the app's package name.
     */
    public static final String HIDDEN_DOWNLOAD_COMPLETE_ACTION = Application.getContext().getPackageName() + ".HiddenDownloadComplete";
    public static final String HIDDEN_DOWNLOAD_FAILED_ACTION = Application.getContext().getPackageName() + ".HiddenDownloadFailed";

    /**
     * When true, downloads start only while Wi-Fi is connected.
     */
    private boolean onlyDownloadOnWifi;

    public HiddenDownloader(String contentId, boolean wifiOnly) {

        super(contentId);

        onlyDownloadOnWifi = wifiOnly;
    }

    @Override
    protected void downloadVolume() throws IOException {

        // Without Wi-Fi on a Wi-Fi-only download, the method returns silently, with no failure
        // broadcast.
        if (!onlyDownloadOnWifi || ConnectionUtil.INSTANCE.isWifiConnected()) {
            super.downloadVolume();
        }
    }

    @Override
    protected void downloadStarted(DownloadNotifier downloadNotifier) {
        // do nothing
    }

    @Override
    protected boolean performPostDownloadTasks(LibraryItem<Volume> volumeLibraryItem, int epubLevel, DownloadNotifier downloadNotifier) throws IOException {
        // assume hidden downloads complete after download of content
        DownloadManager.getInstance().updateHiddenDownload(volumeLibraryItem.getId(), true);
        // Receivers find the content id under the "ContentID" extra.
        Intent completeIntent = new Intent(HIDDEN_DOWNLOAD_COMPLETE_ACTION);
        completeIntent.putExtra("ContentID", volumeLibraryItem.getId());
        Application.getContext().sendBroadcast(completeIntent);
        // Returning true makes EpubDownloader delete the file at the downloaded-EPub save path.
        return true;
    }

    @Override
    protected void onDownloadFailed() {
        // Uses currentDownloadId because no library item may exist yet at failure time.
        Intent failedIntent = new Intent(HIDDEN_DOWNLOAD_FAILED_ACTION);
        failedIntent.putExtra("ContentID", currentDownloadId);
        Application.getContext().sendBroadcast(failedIntent);
    }

    @Override
    protected void pauseDownloadUntilConnected() {
        onDownloadFailed();
    }

    @Override
    protected void failDownload() {
        onDownloadFailed();
    }

    @Override
    protected void downloadInProgressStopped(DownloadNotifier downloadNotifier) {
        onDownloadFailed();
    }

    @Override
    protected void pauseDownload() {
        onDownloadFailed();
    }

    @Override
    protected void downloadRanOutOfSpace() {
        onDownloadFailed();
    }

}
