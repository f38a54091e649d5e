/*
 * Runs a download job for one content id and reports each outcome to DownloadManager. run() drops
 * the current thread to the lowest priority and checks connectivity through LiveContentRepository.
 * With no connection, it asks DownloadManager to pause every active download until a connection
 * returns. Otherwise it marks itself started and calls the subclass's downloadVolume(). A storage
 * shortage is reported as out of space, and any other exception pauses this download. The
 * protected helpers pass the stored id to DownloadManager, so subclasses report progress and
 * results without holding the manager themselves.
 */
package com.mirivio.android.download;

import android.content.Intent;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.helpers.CurrentReadHelper;
import com.mirivio.android.providers.InsufficientStorageSpaceException;
import com.mirivio.android.providers.LiveContentRepository;

import java.io.IOException;

public abstract class AbstractDownloader {

        /**
         * Built from the package name when the class is loaded, so Application.getContext() must
         * already work at that point; receivers listen for this action to learn that a volume
         * finished.
         */
        public static final String DOWNLOAD_COMPLETE_ACTION = Application.getContext().getPackageName() + ".DownloadComplete";
        protected String currentDownloadId;
        /**
         * Set only when a connection was present and downloadVolume is about to run; nothing here
         * resets it, so it stays true after a failure or completion.
         */
        private boolean isStarted;

        public AbstractDownloader(String contentId) {
            this.currentDownloadId = contentId;
            isStarted = false;
        }

        public String getContentId() {
            return currentDownloadId;
        }

        public void run() {
            try {
                // Lowers the priority of the calling thread itself, so run() is meant to execute
                // on a worker thread rather than the UI thread.
                android.os.Process.setThreadPriority(android.os.Process.myTid(), android.os.Process.THREAD_PRIORITY_LOWEST);

                if( !LiveContentRepository.getInstance().isConnected() ) {
                    Log.e("Downloader|AbstractDownloader", "No Connectivity. Cannot download volume:" + currentDownloadId);
                    DownloadManager.getInstance().pauseAllActiveDownloadsUntilConnected();
                } else {
                    isStarted = true;
                    downloadVolume();
                }
            }
            catch (InsufficientStorageSpaceException e) {
                // This catch has to stay ahead of the generic Exception catch below, or
                // out-of-space would be handled as an ordinary pause.
                Log.e("Downloader|AbstractDownloader", String.format("Downloading ran out of space %s", currentDownloadId), e);
                downloadRanOutOfSpace();
            }
            catch (Exception e ) {
                Log.e("Downloader|AbstractDownloader", String.format("Error downloading volume %s", currentDownloadId), e);
                // Any other failure, including an IOException thrown by downloadVolume, pauses the
                // download rather than failing it.
                pauseDownload();
            }
        }

        protected abstract void downloadVolume() throws IOException;

        /**
         * Completes volumeID, broadcasts it under ContentID, then completes currentDownloadId too,
         * so a job that finished a volume under a different id closes both entries; when the ids
         * match, completeDownload runs twice for the same id.
         */
        protected void reportDownloadComplete(String volumeID) {
            DownloadManager.getInstance().completeDownload(volumeID);

            Intent intent = new Intent(DOWNLOAD_COMPLETE_ACTION);
            intent.putExtra("ContentID", volumeID);
            Application.getContext().sendBroadcast(intent);

            DownloadManager.getInstance().completeDownload(currentDownloadId);

            CurrentReadHelper.getInstance().onCurrentReadChanged();
        }

        /**
         * Returns null here; a subclass may override it to expose a lock.
         */
        public Object getLockObject() {
            return null;
        }

        public boolean isStarted() {
            return isStarted;
        }

        protected void downloadStarted(DownloadNotifier downloadNotifier) {
            DownloadManager.getInstance().downloadStarted(currentDownloadId, downloadNotifier);
        }

        protected void pauseDownloadUntilConnected() {
            DownloadManager.getInstance().pauseDownloadUntilConnected(currentDownloadId);
        }

        protected void failDownload() {
            DownloadManager.getInstance().failDownload(currentDownloadId);
        }

        protected void pauseDownload() {
            DownloadManager.getInstance().pauseDownload(currentDownloadId, true);
        }

        protected void downloadRanOutOfSpace() {
            DownloadManager.getInstance().downloadRanOutOfSpace(currentDownloadId);
        }

        protected void downloadInProgressStopped(DownloadNotifier downloadNotifier) {
            DownloadManager.getInstance().downloadInProgressStopped(downloadNotifier);
        }

        public abstract void abortDownload();
    }
