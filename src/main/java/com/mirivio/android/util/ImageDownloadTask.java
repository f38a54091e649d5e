/*
 * Holds the immutable parameters of one image request that ImageDownloader consumes: the image to
 * fetch, its volume, the handler that receives the result, a wifi-only flag, a file-size-check
 * flag, whether saving happens on the download thread, and the queue priority. The shorter
 * constructor turns the file-size check on and uses the LOWEST priority. The downloader also uses
 * each task object as the monitor on which synchronous callers wait.
 */
package com.mirivio.android.util;

import android.os.Handler;

import com.garridex.readerlibrary.util.ImageDownloadPriority;
import com.mirivio.android.util.images.ImageConfig;

public class ImageDownloadTask {

    private final ImageConfig imageConfig;
    private final boolean saveOnDownloadThread;
    private final Handler handler;
    private final String volumeId;
    private final boolean downloadOnWifiOnly;
    private final boolean enforceFileSizeCheck;
    private final ImageDownloadPriority priority;

    public ImageDownloadTask(ImageConfig config, boolean saveOnDownloadThread, String volumeId, Handler handler, boolean downloadOnWifiOnly) {
        this(config, saveOnDownloadThread, volumeId, handler, downloadOnWifiOnly, true, ImageDownloadPriority.LOWEST);
    }

    public ImageDownloadTask(ImageConfig config, boolean saveOnDownloadThread, String volumeId, Handler handler, boolean downloadOnWifiOnly, boolean enforceFileSizeCheck, ImageDownloadPriority priority) {
        this.imageConfig = config;
        this.saveOnDownloadThread = saveOnDownloadThread;
        this.volumeId = volumeId;
        this.handler = handler;
        this.downloadOnWifiOnly = downloadOnWifiOnly;
        this.enforceFileSizeCheck = enforceFileSizeCheck;
        this.priority = priority;
    }

    public ImageConfig getImageConfig() {
        return imageConfig;
    }

    /**
     * The package-private getters are read by ImageDownloader when it orders the queue and
     * performs the download.
     */
    boolean getSaveOnDownloadThread() {
        return saveOnDownloadThread;
    }

    public Handler getHandler() {
        return handler;
    }

    public String getVolumeId() {
        return volumeId;
    }

    boolean getDownloadOnWifiOnly() {
        return downloadOnWifiOnly;
    }

    boolean shouldEnforceFileSizeCheck() {
        return enforceFileSizeCheck;
    }

    ImageDownloadPriority getPriority() {
        return priority;
    }
}
