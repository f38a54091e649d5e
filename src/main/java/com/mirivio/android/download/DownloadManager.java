/*
 * Coordinates the download lifecycle of volumes through one shared instance: queuing, pausing,
 * resuming, completing, failing and removing them. Each status change is written both to the
 * in-memory info manager and to SaxLiveContentProvider, then broadcast through reportChange to the
 * notification manager, the book-data change notifier and the main download thread. Two
 * DownloadThread instances do the transfers: one for regular and progressive volumes, and one for
 * instant previews. Status reads try the in-memory cache first and fall back to the provider,
 * caching what they find. Most mutating methods synchronize on this instance, so a status write
 * and the matching queue change for a volume are not interleaved with another such call.
 */
package com.mirivio.android.download;

import com.garridex.readerlibrary.content.DownloadProgress;
import com.garridex.readerlibrary.content.DownloadStatus;
import com.garridex.readerlibrary.external.BookDataContentChangedNotifier;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.providers.LiveContentRepository;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.util.ConnectionUtil;
import com.mirivio.android.util.EPubUtil;
import com.mirivio.android.util.FileUtil;
import com.mirivio.android.util.RxHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DownloadManager {

    /**
     * Created lazily by getInstance, which is synchronized so that only one instance is ever
     * built.
     */
    private static DownloadManager instance;

    /**
     * In-memory cache of per-volume status, progress, notifier, progressive flag, openable flag,
     * hidden downloads and the waiting-for-connection list; most reads consult it before the
     * provider.
     */
    private final DownloadInformationManager infoManager = new DownloadInformationManager();

    private final DownloadThread downloadThread;
    private final DownloadThread instantPreviewsDownloadThread;

    private final DownloadNotificationManager notificationManager;

    /**
     * Both threads are built here but not started; startThreadIfNew starts each one the first time
     * work is queued on it.
     */
    private DownloadManager() {
        downloadThread = new DownloadThread("DownloadThread");
        instantPreviewsDownloadThread = new DownloadThread("InstantPreviewsDownloadThread");
        // Only the preview thread gets a hidden-download allowance of one; the main thread keeps
        // whatever DownloadThread uses by default.
        instantPreviewsDownloadThread.setNumHiddenDownloadsAllowed(1);
        notificationManager = DownloadNotificationManager.getInstance();
    }

    public synchronized static DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /**
     * Progress is always stored as a fraction of 100, so a callback value of 42 becomes
     * DownloadProgress(42, 100).
     */
    private synchronized DownloadProgress setLatestProgress(String volumeID, int progress) {
        DownloadProgress downloadProgress = new DownloadProgress(progress, 100);
        infoManager.setDownloadInfoProgress(volumeID, downloadProgress);
        return downloadProgress;
    }

    public DownloadProgress getLatestProgress(String volumeId) {
        return infoManager.getDownloadProgress(volumeId);
    }

    /**
     * Forwards a progress callback only when the volume is ACTIVE and the value differs from the
     * last stored one. For example, with 42 stored, a callback of 42 does nothing, while 43 is
     * stored, broadcast and shown. With nothing stored the previous value is -1, so even a first
     * callback of 0 gets through.
     */
    public void downloadProgressChanged(final DownloadNotifier notifier, final int progress) {
        String volumeID = notifier.getVolumeID();

        final DownloadStatus status =
                DownloadManager.getInstance().getDownloadStatusForVolume(volumeID);
        final DownloadProgress latestProgress = DownloadManager.getInstance().getLatestProgress(volumeID);

        int previousProgress = latestProgress == null ? -1 : latestProgress.getProgress();

        if (status == DownloadStatus.ACTIVE && progress != previousProgress) {
            DownloadProgress downloadProgress = DownloadManager.getInstance().setLatestProgress(volumeID, progress);

            BookDataContentChangedNotifier.notifyBookDownloadProgressChanged(
                    Application.getContext(), volumeID, downloadProgress);

            notificationManager.notifyDownloadProgress(notifier, progress);
        }
    }

    /**
     * Adds to the back of the queue with no start page.
     */
    public synchronized void queueDownload(String volumeID, boolean isProgressive) {
        queueDownload(volumeID, isProgressive, false);
    }

    public void queueDownload(String volumeID, boolean isProgressive, boolean addToFrontOfQueue) {
        queueDownload(volumeID, isProgressive, addToFrontOfQueue, null);
    }

    /**
     * When the volume is already in the main queue, the call either does nothing or, if
     * addToFrontOfQueue is set, pulls it out and re-adds it at the front without touching its
     * status or reporting. Otherwise the status becomes QUEUED and is persisted, the progressive
     * flag is recorded, the volume is added to the thread, dismissed notifications come back and
     * the change is reported.
     */
    private void queueDownload(String volumeID, boolean isProgressive, boolean addToFrontOfQueue, String startPageIndex) {
        if (isDownloadInQueue(volumeID)) {
            if (addToFrontOfQueue) {
                //If the download is already queued and the user wants it to the front of the queue
                //force the download to be queued at the front
                if (removeDownloadFromThread(volumeID)) {
                    // Re-adds only when the removal succeeded; if the thread no longer held the
                    // volume, nothing is queued again.
                    if (isProgressive) {
                        addProgressiveVolumeToQueue(volumeID, addToFrontOfQueue, startPageIndex);
                    } else {
                        addVolumeToQueue(volumeID, addToFrontOfQueue);
                    }
                }
            }
            return;
        }

        // Read before the overwrite below so that reportChange can pass both the old and the new
        // status to the notification manager.
        DownloadStatus previousStatus = getDownloadStatusForVolume(volumeID);

        DownloadStatus status = DownloadStatus.QUEUED;

        setDownloadStatusForVolume(volumeID, status);

        infoManager.setDownloadInfoIsProgressive(volumeID, isProgressive);

        if (isProgressive) {
            addProgressiveVolumeToQueue(volumeID, addToFrontOfQueue, startPageIndex);
        } else {
            addVolumeToQueue(volumeID, addToFrontOfQueue);
        }

        DownloadNotificationManager.getInstance().reactivateDismissedNotifications();

        reportChange(volumeID, status, previousStatus, true);
    }

    /**
     * Every key is both added to the queue and marked QUEUED; updateOnly is passed as true to the
     * provider.
     */
    public synchronized void queueDownloads(Map<String, Boolean> volumeIDs) {
        queueDownloads(volumeIDs, volumeIDs.keySet(), true);
    }

    /**
     * The map gives the volumes to queue and their progressive flags, while volumesNotSetAsQueued
     * lists those whose stored status must be rewritten to QUEUED. Both are first pruned of
     * volumes already in the main queue. Because pruning goes through the key set, this deletes
     * entries from the caller's map.
     */
    private synchronized void queueDownloads(Map<String, Boolean> volumesQueued,
            Collection<String> volumesNotSetAsQueued, boolean updateOnly) {

        Collection<String> volumeIDs = volumesQueued.keySet();

        // In the public overload both arguments are the same key set, so the second prune finds
        // nothing left to remove.
        removeVolumesInQueue(volumeIDs);

        removeVolumesInQueue(volumesNotSetAsQueued);

        DownloadStatus status = DownloadStatus.QUEUED;
        setDownloadStatusForVolumes(volumesNotSetAsQueued, status, updateOnly);

        for (String volumeID : volumeIDs) {
            // The map value is unboxed here, so a null value throws NullPointerException.
            boolean isProgressive = volumesQueued.get(volumeID);

            infoManager.setDownloadInfoIsProgressive(volumeID, isProgressive);

            if (isProgressive) {
                addProgressiveVolumeToQueue(volumeID, false);
            } else {
                addVolumeToQueue(volumeID, false);
            }
        }

        DownloadNotificationManager.getInstance().reactivateDismissedNotifications();
        // The batch report shows one notification for the whole set, not one per volume.
        reportChange(volumeIDs, status);
    }

    /**
     * Removes through the iterator, so the given collection is changed in place and must support
     * removal.
     */
    private void removeVolumesInQueue(Collection<String> volumes) {
        Iterator<String> i = volumes.iterator();
        while (i.hasNext()) {
            if (isDownloadInQueue(i.next())) {
                i.remove();
            }
        }
    }

    /**
     * Non-progressive volumes are queued only inside the subscription callbacks. The preview
     * conversion runs first, and on each emission the volume is dropped from the preview thread's
     * hidden downloads, then added to the main thread, which is started if new. An emission-free
     * completion queues nothing, and errors are only logged, so the volume may not yet be queued
     * when this method returns.
     */
    private void addVolumeToQueue(String volumeID, boolean addToFrontOfQueue) {
        new EligiblePreviewsConverter(volumeID).tryToConvertToFullUnderSubscription()
                .subscribe(o -> instantPreviewsDownloadThread.removeHiddenDownload(volumeID, () -> {
                    downloadThread.queueDownload(volumeID, addToFrontOfQueue);
                    startThreadIfNew(downloadThread);
                }), RxHelper.errorAction("Downloader|DownloadManager", "Error while adding content to download queue"));
    }

    /**
     * Locks the thread itself so that two callers cannot both see NEW and call start twice, which
     * would throw IllegalThreadStateException. A thread that has already run to completion is not
     * restarted.
     */
    private void startThreadIfNew(DownloadThread thread) {
        synchronized (thread) {
            if (thread.getState() == Thread.State.NEW) {
                thread.start();
            }
        }
    }

    private void addProgressiveVolumeToQueue(String volumeID, boolean addToFrontOfQueue) {
        addProgressiveVolumeToQueue(volumeID, addToFrontOfQueue, null);
    }

    /**
     * Progressive volumes skip the preview conversion and are queued on the main thread directly;
     * startPageIndex is null when it comes from the two-argument overload.
     */
    private void addProgressiveVolumeToQueue(String volumeID, boolean addToFrontOfQueue, String startPageIndex) {
        downloadThread.queueProgressiveDownload(volumeID, addToFrontOfQueue, startPageIndex);
        startThreadIfNew(downloadThread);
    }

    /**
     * Looks only at the main thread's queue, with false as the second argument; the preview thread
     * is not checked.
     */
    public boolean isDownloadInQueue(String volumeID) {
        boolean inQueue = downloadThread.isInQueue(volumeID, false);

        if (inQueue) {
            Log.d("Downloader|DownloadManager", "download is already in queue");
        }
        return inQueue;
    }

    /**
     * Collects the waiting volumes whose status is still WAITING_FOR_CONNECTION, in list order,
     * removes them from the returned list and queues them as one batch. Volumes whose status has
     * since changed stay in the list.
     */
    public synchronized void queueDownloadsWaitingForConnection() {
        if (infoManager.isDownloadsWaitingForConnection()) {
            Map<String, Boolean> waitingDownloads = new LinkedHashMap<>();

            List<String> waiting = infoManager.getDownloadsWaitingForConnection();
            for (String volumeID : waiting) {
                if (getDownloadStatusForVolume(volumeID) == DownloadStatus.WAITING_FOR_CONNECTION) {
                    boolean isProgressive = getDownloadInfoIsProgressive(volumeID);
                    waitingDownloads.put(volumeID, isProgressive);
                }
            }
            waiting.removeAll(waitingDownloads.keySet());

            queueDownloads(waitingDownloads);
        }
    }

    synchronized private boolean getDownloadInfoIsProgressive(String volumeID) {
        return infoManager.getDownloadInfoIsProgressive(volumeID);
    }

    /**
     * Reports the status change and clears the cached info but keeps its progress, then records
     * the volume as waiting. It does not remove the volume from the download thread itself.
     */
    synchronized public void pauseDownloadUntilConnected(String volumeID) {
        changeDownloadStatus(volumeID, DownloadStatus.WAITING_FOR_CONNECTION);

        cleanDownloadQueuesForVolume(volumeID, false);

        infoManager.addWaitForConnection(volumeID);
    }

    /**
     * The candidates come from the provider's ACTIVE, QUEUED and WAITING_FOR_CONNECTION rows. All
     * of them get one batch status write, then each is removed from the thread with its info
     * cleared and progress kept, and finally one batch report is sent.
     */
    synchronized void pauseAllActiveDownloadsUntilConnected() {
        List<String> volumeIDs = getActiveDownloads();

        DownloadStatus status = DownloadStatus.WAITING_FOR_CONNECTION;

        setDownloadStatusForVolumes(volumeIDs, status, true);

        for (String volumeID : volumeIDs) {
            removeDownloadFromThread(volumeID);
            cleanDownloadQueuesForVolume(volumeID, false);
        }

        infoManager.addWaitForConnection(volumeIDs);

        reportChange(volumeIDs, status);
    }

    /**
     * Puts contentId at the front of the queue and pushes every other volume that is still ACTIVE
     * back into the queue; magazines are requeued as progressive. For example, with A ACTIVE and B
     * QUEUED, a request for C queues C at the front and requeues A at the back as QUEUED, while B
     * is left alone because it is not ACTIVE.
     */
    synchronized public void addAheadOfAllActiveDownloads(final String contentId,
            boolean isProgressive, String startPageIndex) {

        Map<String, ContentType> contentIds = getActiveDownloadsAndType();

        // Dropping contentId from the map keeps the loop below from demoting the volume that was
        // just moved to the front.
        if (contentIds.keySet().contains(contentId)) {
            removeDownloadFromThread(contentId);
            contentIds.remove(contentId);
        }

        // After the removal above, the queue check fails, so the full queue path runs, including
        // the status write and report.
        queueDownload(contentId, isProgressive, true, startPageIndex);

        for(String _contentId : contentIds.keySet()) {
            if (getDownloadStatusForVolume(_contentId) == DownloadStatus.ACTIVE) {
                boolean isMagazine = ContentType.Magazine == contentIds.get(_contentId);
                enqueueActiveDownload(_contentId, isMagazine);
            }
        }
    }

    /**
     * Demotes a running download: pauses its notifier, removes it from the thread, clears its info
     * together with its progress, stores QUEUED, re-adds it at the back and reports the change
     * with ACTIVE as the previous status.
     */
    private void enqueueActiveDownload(String volumeID, boolean isProgressive) {
        DownloadNotifier notifier = infoManager.getDownloadInfoNotifier(volumeID);
        if (notifier != null) {
            notifier.setPaused(true);
        }

        removeDownloadFromThread(volumeID);
        cleanDownloadQueuesForVolume(volumeID);

        DownloadStatus previousStatus = DownloadStatus.ACTIVE;
        DownloadStatus status = DownloadStatus.QUEUED;

        setDownloadStatusForVolume(volumeID, status);

        if (isProgressive) {
            addProgressiveVolumeToQueue(volumeID, false);
        } else {
            addVolumeToQueue(volumeID, false);
        }

        reportChange(volumeID, status, previousStatus, true);
    }

    synchronized public void pauseDownload(String volumeID, boolean updateNotification) {
        pauseDownload(volumeID, DownloadStatus.PAUSED, updateNotification);
    }

    /**
     * Writes the status and pauses the notifier before reporting, then takes the volume off the
     * thread and clears its info, keeping the stored progress.
     */
    private synchronized void pauseDownload(String volumeID, DownloadStatus pauseStatus,
            boolean updateNotification) {
        setDownloadStatusForVolume(volumeID, pauseStatus);

        DownloadNotifier notifier = infoManager.getDownloadInfoNotifier(volumeID);
        if (notifier != null) {
            notifier.setPaused(true);
        }

        reportChange(volumeID, pauseStatus, updateNotification);

        removeDownloadFromThread(volumeID);

        cleanDownloadQueuesForVolume(volumeID, false);
    }

    /**
     * Uses the cached ACTIVE list once download info has been loaded; before that it falls back to
     * the provider query.
     */
    synchronized public void pauseAllActiveDownloads() {
        List<String> activeDownloads;
        if (infoManager.isDownloadInfoAvailable()) {
            activeDownloads = infoManager.getActiveDownloads();
        } else {
            activeDownloads = getActiveDownloads();
        }

        pauseDownloads(activeDownloads, true);
    }

    /**
     * Uses a status distinct from PAUSED, so resetPausedOutOfSpaceDownloads can later find these
     * volumes.
     */
    void downloadRanOutOfSpace(String currentDownloadId) {
        pauseDownload(currentDownloadId, DownloadStatus.PAUSED_OUT_OF_SPACE, true);
        DownloadNotificationManager.getInstance().notifyOutOfSpaceError();
    }

    /**
     * updateOnly is passed straight to the provider's batch save.
     */
    synchronized public void pauseDownloads(Collection<String> downloadsToPause,
            boolean updateOnly) {

        DownloadStatus status = DownloadStatus.PAUSED;

        setDownloadStatusForVolumes(downloadsToPause, status, updateOnly);

        for (String volumeID : downloadsToPause) {
            DownloadNotifier notifier = infoManager.getDownloadInfoNotifier(volumeID);
            if (notifier != null) {
                notifier.setPaused(true);
            }

            removeDownloadFromThread(volumeID);

            cleanDownloadQueuesForVolume(volumeID, false);
        }

        reportChange(downloadsToPause, status);
    }

    /**
     * Same as queueDownload, so a volume that is already queued is left as it is.
     */
    public void resumeDownload(String volumeID, boolean isProgressive) {
        queueDownload(volumeID, isProgressive);
    }

    /**
     * Queues every volume whose status is in PAUSE_STATUSES, read from the provider together with
     * its progressive flag.
     */
    public void resumeAllPausedDownloads() {
        queueDownloads(getPausedDownloadsByDateLastRead());
    }

    /**
     * Called when a transfer begins. It stores the notifier, marks the volume ACTIVE and re-stores
     * its progress, or 0 if none is stored, so downloadProgressChanged has a baseline to compare
     * against.
     */
    synchronized void downloadStarted(String volumeID, DownloadNotifier downloadNotifier) {
        addDownloadNotifier(volumeID, downloadNotifier);

        DownloadStatus status = DownloadStatus.ACTIVE;
        setDownloadStatusForVolume(volumeID, status);

        DownloadProgress progress = infoManager.getDownloadProgress(volumeID);
        setLatestProgress(volumeID, progress != null ? progress.getProgress() : 0);

        reportChange(volumeID, status, true);
    }

    /**
     * Progress 100 is stored before the report so the notification shows it; the info, including
     * that progress, is cleared afterwards.
     */
    synchronized public void completeDownload(String volumeID) {
        if(containsHiddenDownload(volumeID)) {
            removeHiddenDownload(volumeID);
        }

        DownloadStatus status = DownloadStatus.COMPLETE;

        setDownloadStatusForVolume(volumeID, status);
        setLatestProgress(volumeID, 100);
        reportChange(volumeID, status, true);
        cleanDownloadQueuesForVolume(volumeID);
    }

    /**
     * Persists COMPLETE only, without a report, a progress update or queue cleanup.
     */
    synchronized public void markAsDownloadComplete(String volumeID) {
        setDownloadStatusForVolume(volumeID, DownloadStatus.COMPLETE);
    }

    /**
     * Reports FAILED first, then removes the volume from the thread and clears its info along with
     * its progress.
     */
    synchronized public void failDownload(String volumeID) {
        changeDownloadStatus(volumeID, DownloadStatus.FAILED);
        removeDownloadFromThread(volumeID);

        cleanDownloadQueuesForVolume(volumeID);
    }

    /**
     * Stores and reports NOT_IN_QUEUE before cleanup, which also deletes the volume's temporary
     * download files.
     */
    synchronized public void removeDownload(String volumeID) {
        changeDownloadStatus(volumeID, DownloadStatus.NOT_IN_QUEUE);
        cleanupDownload(volumeID);
    }

    /**
     * Empties the main queue and the in-memory info; statuses stored in the provider are not
     * rewritten here.
     */
    synchronized public void clearAllDownloads() {
        downloadThread.clearQueue();
        infoManager.clearAllDownloads();
    }

    /**
     * The temp-file deletion runs as a background task and is not awaited, so the info is cleared
     * while the files may still exist.
     */
    private void cleanupDownload(final String volumeID) {
        removeDownloadFromThread(volumeID);

        new StatelessAsyncTask() {
            @Override
            protected void doTask() {
                EPubUtil.getInstance().deleteDownloadTempFiles(volumeID);
            }
        }.submit();

        cleanDownloadQueuesForVolume(volumeID);
    }

    /**
     * Counts ACTIVE, QUEUED and WAITING_FOR_CONNECTION volumes, from the cache once it is loaded
     * and from the provider before that.
     */
    public int getDownloadQueueSize() {
        return infoManager.isDownloadInfoAvailable() ? infoManager.getNumActiveDownloads() : getNumActiveDownloads();
    }

    public int getPausedDownloadsSize() {
        return infoManager.isDownloadInfoAvailable() ? infoManager.getNumPausedDownloads() : getNumPausedDownloads();
    }

    /**
     * Returns 0 until download info has been loaded, because there is no provider fallback.
     */
    int getNumScheduledDownloads() {
        return infoManager.isDownloadInfoAvailable() ? infoManager.getNumScheduledDownloads() : 0;
    }

    private int getNumActiveDownloads() {
        return SaxLiveContentProvider.getInstance()
                .getNumContentsWithDownloadStatus(DownloadStatus.ACTIVE,
                        DownloadStatus.QUEUED, DownloadStatus.WAITING_FOR_CONNECTION);
    }

    private List<String> getActiveDownloads() {
        return SaxLiveContentProvider.getInstance()
                .getContentIdsWithDownloadStatus(DownloadStatus.ACTIVE,
                        DownloadStatus.QUEUED, DownloadStatus.WAITING_FOR_CONNECTION);
    }

    private Map<String, ContentType> getActiveDownloadsAndType() {
        return SaxLiveContentProvider.getInstance()
                .getContentsAndTypeWithDownloadStatus(DownloadStatus.ACTIVE,
                        DownloadStatus.QUEUED, DownloadStatus.WAITING_FOR_CONNECTION);
    }

    private int getNumPausedDownloads() {
        return SaxLiveContentProvider.getInstance()
                .getNumContentsWithDownloadStatus(DownloadStatus.PAUSE_STATUSES);
    }

    private Map<String, Boolean> getPausedDownloadsByDateLastRead() {
        return SaxLiveContentProvider.getInstance()
                .getLastReadContentsWithDownloadStatus(DownloadStatus.PAUSE_STATUSES);
    }

    /**
     * Runs only while no download info is cached. It loads the info from the provider and caches
     * it. When offline, in-progress volumes are set to wait for a connection. When online,
     * COMPLETE volumes with storage available and an EPub level below 2 are requeued and re-marked
     * QUEUED. Auto-downloadable volumes are queued, and their status is rewritten only when it is
     * not already QUEUED.
     */
    public synchronized void initAllDownloads() {
        if (!infoManager.isDownloadInfoAvailable()) {
            Map<String, DownloadInformation> downloadInformation =
                    SaxLiveContentProvider.getInstance().populateDownloadInformation();
            infoManager.setDownloadInformation(downloadInformation);

            if (!LiveContentRepository.getInstance().isConnected()) {
                setWaitingForConnectionStatus(downloadInformation);
            } else {
                List<String> downloadsThatWereNotQueued = new ArrayList<>();
                Map<String, Boolean> downloadsToQueue = new LinkedHashMap<>();

                for (String volumeID : downloadInformation.keySet()) {
                    DownloadInformation info = downloadInformation.get(volumeID);
                    if (info.status == DownloadStatus.COMPLETE) {
                        if (FileUtil.INSTANCE.isStorageAvailable() &&
                                EPubUtil.getInstance().getHighestExistingEPubLevel(volumeID) < 2) {
                            downloadsToQueue.put(volumeID, info.isProgressive);
                            downloadsThatWereNotQueued.add(volumeID);
                        }
                        continue;
                    }

                    if (info.status.isAutoDownloadable()) {
                        downloadsToQueue.put(volumeID, info.isProgressive);

                        if (info.status != DownloadStatus.QUEUED) {
                            downloadsThatWereNotQueued.add(volumeID);
                        }
                    }
                }
                // Queues every collected volume, but only those in downloadsThatWereNotQueued get
                // their stored status rewritten.
                queueDownloads(downloadsToQueue, downloadsThatWereNotQueued, true);
            }
        }
    }

    /**
     * Always PAUSED, so the public initDownload and the two reset methods all ask for PAUSED.
     */
    private DownloadStatus getInitDownloadStatus() {
        return DownloadStatus.PAUSED;
    }

    /**
     * Resets failed rows in the provider to the init status; the in-memory cache is not updated
     * here.
     */
    public void resetFailedDownloads() {
        DownloadStatus requestedStatus = getInitDownloadStatus();
        SaxLiveContentProvider.getInstance().resetFailedDownloads(requestedStatus);
    }

    public void resetPausedOutOfSpaceDownloads() {
        DownloadStatus requestedStatus = getInitDownloadStatus();
        SaxLiveContentProvider.getInstance().resetPausedOutOfSpaceDownloads(requestedStatus);
    }

    /**
     * Offline start-up. In-progress volumes become WAITING_FOR_CONNECTION and join the waiting
     * list. COMPLETE volumes with storage available and an EPub level below 2 join the list while
     * keeping their COMPLETE status.
     */
    synchronized private void setWaitingForConnectionStatus(Map<String, DownloadInformation> downloadInformation) {
        for (Map.Entry<String, DownloadInformation> entry : downloadInformation.entrySet()) {
            String volumeID = entry.getKey();
            DownloadInformation info = entry.getValue();
            if (info.status.isInProgress()) {
                changeDownloadStatus(info.volumeID, DownloadStatus.WAITING_FOR_CONNECTION);
                infoManager.addWaitForConnection(info.volumeID);
            }
            if (info.status == DownloadStatus.COMPLETE &&
                    FileUtil.INSTANCE.isStorageAvailable() &&
                    EPubUtil.getInstance().getHighestExistingEPubLevel(volumeID) < 2) {
                infoManager.addWaitForConnection(info.volumeID);
            }
        }
    }

    /**
     * Hidden downloads go on the main thread with true as the flag and are tracked in the info
     * manager; the thread is started once, after the loop.
     */
    public void queueHiddenDownloads(Collection<String> hiddenDownloads) {
        for(String contentId : hiddenDownloads) {
            downloadThread.addHiddenDownload(contentId, true);
            addHiddenDownload(contentId);
        }
        startThreadIfNew(downloadThread);
    }

    /**
     * Runs the callback only if the main thread does not already hold the volume. The callback
     * puts it on the preview thread with false as the flag, tracks it and starts that thread if
     * new.
     */
    public void queueInstantDownload(String contentID) {
        downloadThread.runIfNotInQueue(contentID, () -> {
            instantPreviewsDownloadThread.addHiddenDownload(contentID, false);
            addHiddenDownload(contentID);
            startThreadIfNew(instantPreviewsDownloadThread);
        });
    }

    public synchronized void initDownload(String volumeID, boolean isProgressive) {
        DownloadStatus requestedStatus = getInitDownloadStatus();
        initDownload(volumeID, requestedStatus, isProgressive);
    }

    /**
     * A COMPLETE volume is requeued only when its EPub level is below 2. Otherwise a PAUSED
     * request pauses any pausable volume. Failing that, an auto-downloadable volume is queued on
     * Wi-Fi and paused without it. For example, with PAUSED requested and a status that is not
     * pausable but is auto-downloadable, the Wi-Fi check decides.
     */
    private void initDownload(String volumeID, DownloadStatus requestedStatus, boolean isProgressive) {
        DownloadStatus currentStatus = getDownloadStatusForVolume(volumeID);

        if (currentStatus == DownloadStatus.COMPLETE) {
            if (EPubUtil.getInstance().getHighestExistingEPubLevel(volumeID) < 2) {
                queueDownload(volumeID, isProgressive);
            }
            return;
        }

        if (requestedStatus == DownloadStatus.PAUSED && currentStatus.isPausable()) {
            pauseDownload(volumeID, true);
        }
        else if ((requestedStatus == DownloadStatus.QUEUED && currentStatus.isResumable()) ||
                currentStatus.isAutoDownloadable()) {

            if (ConnectionUtil.INSTANCE.isWifiConnected()) {
                queueDownload(volumeID, isProgressive);
            } else {
                pauseDownload(volumeID, true);
            }
        }
    }

    /**
     * Persists the status and reports it with a notification update and no previous status.
     */
    void changeDownloadStatus(String volumeID, DownloadStatus status) {
        setDownloadStatusForVolume(volumeID, status);
        reportChange(volumeID, status, true);
    }

    private void reportChange(String volumeID, DownloadStatus status, boolean updateNotification) {
        reportChange(volumeID, status, null, updateNotification);
    }

    /**
     * Looks up the notifier and progress from the cache, falling back to progress 0 when none is
     * stored. The content-changed broadcast and the download thread's report happen whether or not
     * the notification is updated.
     */
    private void reportChange(String volumeID, DownloadStatus status, DownloadStatus previousStatus,
            boolean updateNotification) {

        DownloadNotifier notifier = infoManager.getDownloadInfoNotifier(volumeID);

        DownloadProgress downloadProgress = infoManager.getDownloadProgress(volumeID);

        if (updateNotification) {
            int progress = downloadProgress != null ? downloadProgress.getProgress() : 0;
            DownloadNotificationManager.getInstance().notifyStatusChange(notifier, status, previousStatus, progress);
        }

        BookDataContentChangedNotifier.notifyBookDownloadStatusChanged(
                Application.getContext(), volumeID, status);

        downloadThread.reportChange(volumeID, status, previousStatus);
    }

    /**
     * The batch form sends one aggregate notification and a list broadcast; it does not report to
     * the download thread.
     */
    private void reportChange(Collection<String> volumeIDs, DownloadStatus status) {
        DownloadNotificationManager.getInstance().notifyStatusChangeForMultiple(status);

        BookDataContentChangedNotifier.notifyBookListDownloadStatusChanged(
                Application.getContext(), volumeIDs, status);
    }

    /**
     * Stores the flag in the cache before broadcasting it.
     */
    void reportOpenable(String contentID, boolean isOpenable) {
        infoManager.setDownloadInfoOpenable(contentID, isOpenable);

        BookDataContentChangedNotifier.notifyBookOpenableChanged(Application.getContext(),
                contentID, isOpenable);
    }

    public DownloadStatus getDownloadStatusForVolume(String volumeID) {
        return getDownloadStatusForVolume(volumeID, false);
    }

    /**
     * Tries the cache first. With onlyCheckCache set, an uncached volume returns null. Otherwise
     * the provider is read and the result cached while holding this instance's lock, so the read
     * and the cache write are not interleaved with synchronized status writers.
     */
    public DownloadStatus getDownloadStatusForVolume(String volumeID, boolean onlyCheckCache) {
        DownloadStatus status = infoManager.getDownloadInfoStatus(volumeID);

        if (status == null && !onlyCheckCache) {
            synchronized (this) {
                status = SaxLiveContentProvider.getInstance().getDownloadStatus(volumeID);
                infoManager.setDownloadInfoStatus(volumeID, status);
            }
        }

        return status;
    }

    /**
     * Writes through to both the cache and the provider, so both hold the same status afterwards.
     */
    synchronized void setDownloadStatusForVolume(String volumeID, DownloadStatus status) {
        infoManager.setDownloadInfoStatus(volumeID, status);
        SaxLiveContentProvider.getInstance().updateDownloadStatus(volumeID, status);
    }

    /**
     * Also counts a volume as complete when only its hidden download is complete.
     */
    public boolean isDownloadComplete(String volumeID) {
        return getDownloadStatusForVolume(volumeID) == DownloadStatus.COMPLETE || isHiddenDownloadComplete(volumeID);
    }

    /**
     * Reads the cache only and returns null for a volume that is not cached.
     */
    public DownloadInformation getDownloadInformationForVolume(String volumeID) {
        return infoManager.getDownloadInformation().get(volumeID);
    }

    /**
     * Updates the cache one volume at a time, but saves to the provider in a single batch call.
     */
    synchronized private void setDownloadStatusForVolumes(Collection<String> volumeIDs,
            DownloadStatus status, boolean updateOnly) {

        for (String volumeID : volumeIDs) {
            infoManager.setDownloadInfoStatus(volumeID, status);
        }

        SaxLiveContentProvider.getInstance().saveDownloadStatusForMultiple(volumeIDs, status, updateOnly);
    }

    /**
     * Touches the main thread only and returns whether it held the volume.
     */
    private boolean removeDownloadFromThread(String volumeID) {
        return downloadThread.removeDownload(volumeID);
    }

    private void addDownloadNotifier(String volumeID, DownloadNotifier downloadNotifier) {
        infoManager.setDownloadInfoNotifier(volumeID, downloadNotifier);
    }

    private void cleanDownloadQueuesForVolume(String volumeID) {
        cleanDownloadQueuesForVolume(volumeID, true);
    }

    /**
     * With clearProgress false, the stored progress survives the cleanup.
     */
    private void cleanDownloadQueuesForVolume(String volumeID, boolean clearProgress) {
        infoManager.clearDownloadInfo(volumeID, clearProgress);
    }

    /**
     * Acts only on paused notifiers. It reads the status fresh and broadcasts it and the paused
     * notification only when the status is resumable.
     */
    public void downloadInProgressStopped(DownloadNotifier downloadNotifier) {
        if (downloadNotifier.isPaused()) {
            String volumeID = downloadNotifier.getVolumeID();
            DownloadStatus status = DownloadManager.getInstance().getDownloadStatusForVolume(volumeID);

            if (status.isResumable()) {
                BookDataContentChangedNotifier.notifyBookDownloadStatusChanged(
                        Application.getContext(), volumeID, status);

                DownloadNotificationManager.getInstance().notifyDownloadPaused(downloadNotifier);
            }
        }
    }

    /**
     * Each of these hidden-download helpers delegates to the info manager while holding this
     * instance's lock.
     */
    synchronized private void addHiddenDownload(String contentID) {
        infoManager.addHiddenDownload(contentID);
    }

    synchronized void updateHiddenDownload(String contentID, boolean isDownloaded) {
        infoManager.updateHiddenDownload(contentID, isDownloaded);
    }

    synchronized public void removeHiddenDownload(String contentID) {
        infoManager.removeHiddenDownload(contentID);
    }

    synchronized public boolean containsHiddenDownload(String contentID) {
        return infoManager.containsHiddenDownload(contentID);
    }

    synchronized private boolean isHiddenDownloadComplete(String contentID) {
        return infoManager.isHiddenDownloadComplete(contentID);
    }
}
