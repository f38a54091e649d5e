package com.garridex.readerlibrary.download;

/**
 * A view that shows a book's download state; FlowAdapter adds its observer to DownloadInfoCache
 * while the view is in use.
 */
public interface DownloadInfoObserverView {
    DownloadInfoCache.DownloadInfoObserver getObserver();
}
