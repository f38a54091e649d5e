package com.mirivio.android.download;

import com.garridex.readerlibrary.content.DownloadStatus;
import com.garridex.readerlibrary.util.Log;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Runs queued downloads one at a time, in queue order. A downloader that hands out a lock object
 * (progressive downloads) works on its own tasks; the thread waits on that lock until it is
 * released before taking the next one.
 */
class DownloadThread extends Thread {
    private static final String TAG = "Downloader|DownloadThread";

    private final LinkedList<AbstractDownloader> queue = new LinkedList<>();
    private AbstractDownloader current;
    /** Hidden downloads kept in the queue at most; 0 for no limit. */
    private int numHiddenDownloadsAllowed;

    DownloadThread(String name) {
        super(name);
    }

    synchronized void setNumHiddenDownloadsAllowed(int numHiddenDownloadsAllowed) {
        this.numHiddenDownloadsAllowed = numHiddenDownloadsAllowed;
    }

    synchronized void queueDownload(String volumeID, boolean addToFrontOfQueue) {
        add(new EpubDownloader(volumeID), addToFrontOfQueue);
    }

    synchronized void queueProgressiveDownload(String volumeID, boolean addToFrontOfQueue, String startPageIndex) {
        add(new ProgressiveDownloader(volumeID, startPageIndex), addToFrontOfQueue);
    }

    /**
     * Past the limit, the oldest hidden download still waiting makes room for the new one.
     */
    synchronized void addHiddenDownload(String contentID, boolean wifiOnly) {
        if (numHiddenDownloadsAllowed > 0) {
            int hidden = 0;
            for (AbstractDownloader downloader : queue) {
                if (downloader instanceof HiddenDownloader) {
                    hidden++;
                }
            }
            Iterator<AbstractDownloader> i = queue.iterator();
            while (hidden >= numHiddenDownloadsAllowed && i.hasNext()) {
                if (i.next() instanceof HiddenDownloader) {
                    i.remove();
                    hidden--;
                }
            }
        }
        add(new HiddenDownloader(contentID, wifiOnly), false);
    }

    private void add(AbstractDownloader downloader, boolean addToFrontOfQueue) {
        if (addToFrontOfQueue) {
            queue.addFirst(downloader);
        } else {
            queue.addLast(downloader);
        }
        notifyAll();
    }

    /**
     * Hidden downloads count only when includeHidden is set.
     */
    synchronized boolean isInQueue(String volumeID, boolean includeHidden) {
        if (matches(current, volumeID, includeHidden)) {
            return true;
        }
        for (AbstractDownloader downloader : queue) {
            if (matches(downloader, volumeID, includeHidden)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(AbstractDownloader downloader, String volumeID, boolean includeHidden) {
        return downloader != null && volumeID.equals(downloader.getContentId())
                && (includeHidden || !(downloader instanceof HiddenDownloader));
    }

    void runIfNotInQueue(String volumeID, Runnable runnable) {
        if (!isInQueue(volumeID, true)) {
            runnable.run();
        }
    }

    /**
     * Takes the volume's visible download off the queue, or aborts it when it is running. Returns
     * whether there was one.
     */
    synchronized boolean removeDownload(String volumeID) {
        return remove(volumeID, false);
    }

    /**
     * Takes the volume's hidden download off the queue, or aborts it when it is running, then runs
     * andThen.
     */
    void removeHiddenDownload(String volumeID, Runnable andThen) {
        synchronized (this) {
            remove(volumeID, true);
        }
        andThen.run();
    }

    private boolean remove(String volumeID, boolean hidden) {
        boolean removed = false;
        Iterator<AbstractDownloader> i = queue.iterator();
        while (i.hasNext()) {
            AbstractDownloader downloader = i.next();
            if (volumeID.equals(downloader.getContentId()) && hidden == (downloader instanceof HiddenDownloader)) {
                i.remove();
                removed = true;
            }
        }
        if (current != null && volumeID.equals(current.getContentId())
                && hidden == (current instanceof HiddenDownloader) && current.isStarted()) {
            // A paused EPub transfer stops by its notifier's pause flag and keeps its partial
            // file for the resume; aborting it would cancel it and delete the file.
            DownloadStatus status = DownloadManager.getInstance().getDownloadStatusForVolume(volumeID, true);
            if (!(current instanceof EpubDownloader) || status == null || !status.isResumable()) {
                current.abortDownload();
            }
            removed = true;
        }
        return removed;
    }

    synchronized void clearQueue() {
        queue.clear();
    }

    /**
     * A running download whose volume was cancelled elsewhere is aborted.
     */
    synchronized void reportChange(String volumeID, DownloadStatus status, DownloadStatus previousStatus) {
        if (status == DownloadStatus.CANCELED && current != null && current.isStarted()
                && volumeID.equals(current.getContentId())) {
            current.abortDownload();
        }
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            AbstractDownloader downloader;
            synchronized (this) {
                while (queue.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                downloader = queue.removeFirst();
                current = downloader;
            }
            try {
                Object lock = downloader.getLockObject();
                if (lock == null) {
                    downloader.run();
                } else {
                    synchronized (lock) {
                        downloader.run();
                        if (downloader.isStarted()) {
                            lock.wait();
                        }
                    }
                }
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                Log.e(TAG, "Download of " + downloader.getContentId() + " failed", e);
            } finally {
                synchronized (this) {
                    current = null;
                }
            }
        }
    }
}
