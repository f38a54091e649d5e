/*
 * Keeps the latest download state of each book in memory and hands every change to observers on
 * the main thread. The single instance registers with DownloadListenerManager when it is first
 * requested. Each status or openable report then updates that book's DownloadInfo, which is
 * created on first lookup, and posts a notification carrying the record. Each DownloadInfoObserver
 * is given one content id and passes on to onUpdate only the updates for that book.
 */
package com.garridex.readerlibrary.download;

import android.os.Handler;
import android.os.Looper;

import com.garridex.readerlibrary.content.DownloadProgress;
import com.garridex.readerlibrary.content.DownloadStatus;
import com.garridex.readerlibrary.util.DownloadListenerManager;
import com.garridex.readerlibrary.util.DownloadStatusListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * The latest download state of each book, kept from DownloadListenerManager's reports. Observers
 * hear of each change and pick the ones for their own book.
 */
public class DownloadInfoCache extends Observable implements DownloadStatusListener {

    /**
     * A mutable record shared by reference: whoever holds one from getInfo sees later reports
     * without asking again.
     */
    public static class DownloadInfo {
        public final String contentId;
        public DownloadStatus downloadStatus = DownloadStatus.NOT_IN_QUEUE;
        public DownloadProgress downloadProgress;
        public boolean isOpenable;

        DownloadInfo(String contentId) {
            this.contentId = contentId;
        }
    }

    public static abstract class DownloadInfoObserver implements Observer {
        private String mContentId;

        public void setContentId(String contentId) {
            mContentId = contentId;
        }

        @Override
        public void update(Observable observable, Object data) {
            DownloadInfo info = (DownloadInfo) data;
            // Every observer gets every change, so this comparison is what limits onUpdate to the
            // observer's own book.
            if (info.contentId.equals(mContentId)) {
                onUpdate(info);
            }
        }

        public abstract void onUpdate(DownloadInfo downloadInfo);
    }

    private static DownloadInfoCache sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, DownloadInfo> mInfos = new HashMap<String, DownloadInfo>();

    public static synchronized DownloadInfoCache getInstance() {
        if (sInstance == null) {
            sInstance = new DownloadInfoCache();
            // Registration happens only here, inside the synchronized creation, so reports reach
            // just the single instance.
            DownloadListenerManager.getInstance().addDownloadStatusListener(sInstance);
        }
        return sInstance;
    }

    /**
     * Never null: a book with no report yet is NOT_IN_QUEUE.
     */
    public synchronized DownloadInfo getInfo(String contentId) {
        DownloadInfo info = mInfos.get(contentId);
        if (info == null) {
            info = new DownloadInfo(contentId);
            mInfos.put(contentId, info);
        }
        return info;
    }

    @Override
    public void onStatusChanged(String volumeID, DownloadStatus status, DownloadProgress progress) {
        if (volumeID == null) {
            return;
        }
        DownloadInfo info = getInfo(volumeID);
        synchronized (this) {
            info.downloadStatus = status;
            // An ACTIVE report with no progress keeps the last known value. For example, ACTIVE
            // 40/100 followed by ACTIVE with null still shows 40/100. Any other status takes the
            // progress it brings, so NOT_IN_QUEUE with null clears it.
            if (progress != null || status != DownloadStatus.ACTIVE) {
                info.downloadProgress = progress;
            }
        }
        notifyChange(info);
    }

    @Override
    public void onOpenableChanged(String volumeID, boolean isOpenable) {
        DownloadInfo info = getInfo(volumeID);
        info.isOpenable = isOpenable;
        notifyChange(info);
    }

    /**
     * Observers are views, so they hear of changes on the UI thread.
     */
    private void notifyChange(final DownloadInfo info) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // setChanged must come before each notifyObservers, or Observable skips the
                // notification.
                setChanged();
                notifyObservers(info);
            }
        });
    }
}
