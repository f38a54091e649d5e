package com.mirivio.android.packagedownload;

import com.mirivio.android.tasks.DownloadTask;

import java.io.File;

/**
 * Downloads one package file for its manager and reports to the manager's listeners: setupProgress
 * with the first progress report, updateProgress with the later ones and onTaskDone at the end.
 */
public class PackageDownloadTask extends DownloadTask<Void> {
    private final String fileId;
    private final PackageDownloadManager manager;
    private volatile boolean started;

    protected PackageDownloadTask(String fileLocation, String filenamePrefix, String fileId, PackageDownloadManager manager) {
        super(fileLocation, filenamePrefix);
        this.fileId = fileId;
        this.manager = manager;
    }

    public boolean hasStarted() {
        return started;
    }

    @Override
    protected File doInBackground(Void... params) {
        return super.doInBackground(params);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (!started) {
            started = true;
            manager.dispatchSetupProgressEvent(fileId, getDownloadSize(), getBytesDownloaded());
        } else {
            manager.dispatchUpdateProgressEvent(fileId, getDownloadSize(), getBytesDownloaded());
        }
    }

    @Override
    protected void onPostExecute(File file) {
        manager.dispatchTaskDoneEvent(fileId, file == null || isForceFailed());
    }
}
