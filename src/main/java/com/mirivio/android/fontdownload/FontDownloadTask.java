package com.mirivio.android.fontdownload;

import com.mirivio.android.packagedownload.ZipPackageDownloadTask;

/**
 * Downloads a font package and unzips it where the reader loads fonts from; the fonts count as
 * downloaded once unzipped.
 */
class FontDownloadTask extends ZipPackageDownloadTask {

    private final FontDownloadInfo info;

    FontDownloadTask(FontDownloadInfo info) {
        super(info.getUrl(), info.getDownloadFile(), info.getId(), FontDownloadManager.getInstance());
        this.info = info;
    }

    @Override
    protected String getUnzipDirectory() {
        return info.getUnzipDirectory();
    }

    @Override
    protected void markContentReady() {
        info.markAsDownloaded();
    }
}
