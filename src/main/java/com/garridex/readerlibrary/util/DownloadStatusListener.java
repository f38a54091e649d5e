package com.garridex.readerlibrary.util;

import com.garridex.readerlibrary.content.DownloadProgress;
import com.garridex.readerlibrary.content.DownloadStatus;

/**
 * Registered with DownloadListenerManager. For a batch change the volume id and progress are null.
 */
public interface DownloadStatusListener {
    void onStatusChanged(String volumeID, DownloadStatus status, DownloadProgress progress);

    void onOpenableChanged(String volumeID, boolean isOpenable);
}
