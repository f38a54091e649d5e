package com.mirivio.android.download;

import com.garridex.readerlibrary.content.DownloadProgress;
import com.garridex.readerlibrary.content.DownloadStatus;

/**
 * What DownloadManager keeps in memory about one volume's download.
 */
public class DownloadInformation {
    public String volumeID;
    public DownloadStatus status;
    public boolean isProgressive;
    public DownloadProgress progress;
    public DownloadNotifier notifier;
    private boolean isOpenable;

    /**
     * A complete download can be opened; a progressive one also once its first part is in.
     */
    public boolean isOpenable() {
        return isOpenable || status == DownloadStatus.COMPLETE;
    }

    public void setIsOpenable(boolean isOpenable) {
        this.isOpenable = isOpenable;
    }

    /**
     * Drops the notifier of the finished transfer, and the progress too when clearProgress is set.
     */
    public void clear(boolean clearProgress) {
        notifier = null;
        if (clearProgress) {
            progress = null;
        }
    }
}
