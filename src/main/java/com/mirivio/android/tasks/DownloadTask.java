/*
 * Downloads one package from a source URL to a target location in the background. It does this by
 * passing itself to LiveContentRepository.downloadPackage, which gets the task and can report
 * bytes through downloadUpdate. Published values end up in bytesDownloaded. getDownloadProgress
 * turns that count and the size given to setDownloadFileSize into a percentage. fail only sets a
 * flag, which isForceFailed exposes.
 */
package com.mirivio.android.tasks;

import com.garridex.readerlibrary.tasks.BaseAsyncTask;
import com.mirivio.android.providers.LiveContentRepository;

import java.io.File;

public class DownloadTask<Param> extends BaseAsyncTask<Param, Integer, File> {
    protected String downloadURL;
    protected String targetURL;
    protected int downloadFileSize;
    protected int bytesDownloaded;
    private boolean forceFail;

    public DownloadTask(String sourceURL, String targetURL) {
        this.downloadURL = sourceURL;
        this.targetURL = targetURL;
    }

    public void setDownloadFileSize(int downloadFileSize) {
        this.downloadFileSize = downloadFileSize;
    }

    public int getDownloadSize() {
        return this.downloadFileSize;
    }

    public int getBytesDownloaded() {
        return this.bytesDownloaded;
    }

    /**
     * A size of zero, the default until setDownloadFileSize is called, means no percentage can be
     * computed.
     */
    public boolean isProgressIndeterminate() {
        return this.downloadFileSize == 0;
    }

    public int getDownloadProgress() {
        int downloadProgress = 0;

        if (!isProgressIndeterminate()) {
            // Divides as double and then truncates. For example, 512 of 2048 bytes gives 25, and
            // 2047 of 2048 gives 99, never rounding up.
            downloadProgress = (int) ((((double) bytesDownloaded / downloadFileSize) * 100.0d));
        }

        return downloadProgress;
    }

    public void downloadUpdate(Integer value) {
        publishProgress(value);
    }

    @Override
    protected File doInBackground(Param... params) {
        return LiveContentRepository.getInstance().downloadPackage(this, downloadURL, targetURL);
    }

    /**
     * Each published value replaces the count rather than adding to it, so published values must
     * be running totals.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        bytesDownloaded = values[0];
    }

    @Override
    protected void onPostExecute(File file) { }

    public void fail() {
       forceFail = true;
    }
    
    public boolean isForceFailed() {
        return forceFail;
    }
}
