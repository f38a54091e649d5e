/*
 * Downloads one magazine issue in stages so it can be opened before the whole download ends.
 * StartDownloadTask first fills in a missing download URL, then fetches the DRM link and the
 * redirect URL, and stores a content key. getZave then queues a chain of three tasks: download,
 * then unzip, then part builder. If the issue directory already exists, it queues only a part
 * builder. Listeners bound to the head of the chain turn cancel, exception, progress and
 * completion events into downloader callbacks. When the part builder reports its first part, the
 * issue is reported openable. Each end, pause or failure path clears isActive and notifies the
 * shared lock.
 */
package com.mirivio.android.download;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.aquafadas.events.EventArgs;
import com.aquafadas.events.GenericEvent;
import com.aquafadas.events.SimpleEvent;
import com.aquafadas.exceptions.NetworkLostException;
import com.aquafadas.exceptions.NoActiveNetworkException;
import com.aquafadas.exceptions.NoNetworkException;
import com.aquafadas.exceptions.NoSpaceAvailableException;
import com.aquafadas.tasks.GlobalProgress;
import com.aquafadas.tasks.SimpleProgress;
import com.aquafadas.tasks.Task;
import com.aquafadas.tasks.TasksManagerProxy;
import com.aquafadas.utils.web.DownloadUrlTask;
import com.aquafadas.zip.UnzipTask;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.content.Magazine;
import com.mirivio.android.debug.DebugPrefs;
import com.mirivio.android.download.zave.ZavePartBuilderTask;
import com.mirivio.android.helpers.CurrentReadHelper;
import com.mirivio.android.helpers.WebStoreHelper;
import com.mirivio.android.providers.InsufficientStorageSpaceException;
import com.mirivio.android.providers.LiveContentRepository;
import com.mirivio.android.providers.api.onestore.OneStore;
import com.mirivio.android.providers.api.onestore.responses.DrmInfo;
import com.mirivio.android.providers.api.onestore.responses.metadata.MagazineIssueMetadata;
import com.mirivio.android.providers.api.onestore.responses.metadata.OneStoreDownloadUrlFiller;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.util.ZAveUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Responsible for downloading zaves in a progressive manner.
 * Provides the opportunity to stream content as the download is taking place.
 */
public class ProgressiveDownloader extends AbstractDownloader {
    /**
     * Part name handed to the part builder through setFirstDownloadedPart, in both the
     * fresh-download and the existing-directory branches.
     */
    private final String firstPart;
    // TODO protect access to downloadNotifier
    private DownloadNotifier downloadNotifier;
    /**
     * Includes hashCode so that log lines from different downloader instances can be told apart.
     */
    private final String mTag = "Downloader|ProgressiveDownloader[" + hashCode() + "]";
    /**
     * These listeners are built once and kept in fields. bindTask registers them through the
     * addWeak methods, and these fields keep a reference for the downloader's lifetime. bindTask
     * can remove and re-add these same instances.
     */
    private final SimpleEvent cancelListener = getCancelListener();
    private final GenericEvent<Exception> exceptionListener = getExceptionListener();
    private final GenericEvent<GlobalProgress> globalProgressListener = getGlobalProgressListener();
    private final SimpleEvent allTasksCompletedListener = getAllTasksCompletedListener();
    private final GenericEvent<String> firstPartCompleteEvent = getFirstPartCompleteEvent();
    // Lock to be acquired before downloading begins, and released when the entire download and extraction process completes.
    private final Object lock = new Object();
    /**
     * Maps an issue id to the head task queued for it. getZave reuses an existing entry instead of
     * building a second chain. The cancel, exception and completion listeners remove the entry.
     */
    private final Map<String, Task<?, ?, ?>> issueIDToFirstLinkedTasksRunning = new HashMap<String, Task<?, ?, ?>>();
    private final TasksManagerProxy taskManagerProxy = TasksManagerProxy.getInstance(Application.getContext());

    /**
     * Starts true and is set false only by releaseLock. It lets StartDownloadTask and the progress
     * listener see that the download was already stopped, so they don't report a stop twice.
     */
    private final AtomicBoolean isActive = new AtomicBoolean(true);

    ProgressiveDownloader(String volumeId, String partToBeDownloadedFirst) {
        super(volumeId);
        this.firstPart = partToBeDownloadedFirst;
    }

    @Override
    public Object getLockObject() {
        return lock;
    }

    /**
     * Clears isActive under the lock before calling notify, so the thread that wakes sees the
     * download as inactive. notify wakes a single thread waiting on the lock.
     */
    private void releaseLock() {
        synchronized (lock) {
            isActive.set(false);
            lock.notify();
        }
    }

    @Override
    protected void downloadVolume() {
        // Hands the network and disk work to StartDownloadTask through submit and returns without
        // waiting.
        Log.d(mTag, "submitting StartDownloadTask: " + currentDownloadId);
        new StartDownloadTask().submit();
    }

    class StartDownloadTask extends StatelessAsyncTask {
        @Override
        protected void doTask() {
            final String magazineId = currentDownloadId;
            // If this is null, title, imageId and productUrl keep their empty defaults for the
            // notifier.
            final Magazine magazine = (Magazine) SaxLiveContentProvider.getInstance().getLocalContent(magazineId);
            String title = "";
            String imageId = "";
            String productUrl = "";
            if (magazine == null) {
              // TODO handle this?
            } else {
              title = magazine.getPublicationName() + " " + magazine.getTitle();
              imageId = magazine.getImageId();
              productUrl = WebStoreHelper.INSTANCE.getMagazineUrl(magazine.getSlug());
            }
            Log.d(mTag, "Downloading item with title: " + title);
            // The notifier is created here. shouldStopDownload and the progress listener
            // dereference it, so both depend on this step having run. abortDownload is the only
            // reader that checks it for null.
            downloadNotifier = new DownloadNotifier(currentDownloadId, title, null, imageId, productUrl);

            taskManagerProxy.sendNotifications(false);

            // Debug option: waits 10000 ms (10 seconds) before reporting the start.
            if(DebugPrefs.getInstance().addDelayDuringMagDownloadInitialization()){
                Log.d(mTag, "[START] Wait for 10 seconds before telling downloadManager that download has started: " + currentDownloadId);
                SystemClock.sleep(10000);
                Log.d(mTag, "[END]   Wait for 10 seconds before telling downloadManager that download has started: " + currentDownloadId);
            }

            // An abort during the delay has already called releaseLock, so the task returns
            // without reporting a start it would then have to undo.
            if (!isActive.get()) {
                Log.d(mTag, "download is no longer active, so ending prematurely: " + title);
                return;
            }
            Log.d(mTag, "telling downloadmanager that download has started: " + title);
            downloadStarted(downloadNotifier);

            String downloadUrl;
            DrmInfo drmInfo = null;

            try {
                // When the magazine has no download URL, it is fetched from the issue metadata.
                // The magazine is then saved with the URL filled in.
                if (TextUtils.isEmpty(magazine.getDownloadUrl())) {
                    MagazineIssueMetadata metadata = OneStore.getInstance().getMagazineMetadata(magazineId);
                    if (metadata == null) {
                        throw new Exception("Missing download url for magazine, and unable to retrieve it remotely");
                    }
                    OneStoreDownloadUrlFiller.fillUrl(magazine, metadata);
                    SaxLiveContentProvider.getInstance().saveContent(magazine);
                    // shouldStopDownload has already reported the stop and released the lock, so
                    // the caller only returns.
                    if (shouldStopDownload("fetching missing download url")) {
                        return;
                    }
                }

                Log.d(mTag, "fetching drm link and download url for " + magazineId);

                // Debug failure: after 1.5 seconds it throws either
                // InsufficientStorageSpaceException or a plain Exception. Both go to the catch
                // below, which pauses or fails depending on connectivity.
                if(DebugPrefs.getInstance().failDownload()){
                    SystemClock.sleep(1500);
                    if(DebugPrefs.getInstance().failDownloadNoSpace()){
                        throw new InsufficientStorageSpaceException("Failing magazine drm request because debug option is enabled");
                    }
                    else{
                        throw new Exception("Failing magazine drm request because debug option is enabled");
                    }
                }

                if(DebugPrefs.getInstance().addDelayDuringDrmRequest()){
                    Log.d(mTag, "[START] Wait for 10 seconds during Magazine DRM request due to debug option");
                    SystemClock.sleep(10000);
                    Log.d(mTag, "[END]   Wait for 10 seconds during Magazine DRM request due to debug option");
                }

                // first is the DRM link and second is the redirect URL used for the download. An
                // empty second is an error. An empty first skips the DRM request, so drmInfo stays
                // null and no key is stored.
                Pair<String, String> linkAndUrl = OneStore.getInstance().getDrmLinkAndDownloadUrl(magazine.getDownloadUrl());
                if (shouldStopDownload("fetching drm link and download url")) {
                    return;
                }
                if (TextUtils.isEmpty(linkAndUrl.second)) {
                    throw new Exception("Couldn't fetch re-direct url for magazine download");
                }
                downloadUrl = linkAndUrl.second;

                if (!TextUtils.isEmpty(linkAndUrl.first)) {
                    Log.d(mTag, "starting drm request for " + magazineId);
                    drmInfo = OneStore.getInstance().getDrm(linkAndUrl.first);
                }
            } catch (Exception ex) {
                // Any failure in the block above is sorted by connectivity: offline pauses the
                // download until a connection returns, online fails it. The lock is released in
                // both cases.
                Log.e(mTag, "drm request failed for " + magazineId + ". Is connected? " + LiveContentRepository.getInstance().isConnected(), ex);

                if (!LiveContentRepository.getInstance().isConnected()) {
                    pauseDownloadUntilConnected();
                } else {
                    failDownload();
                }
                releaseLock();
                return;
            }
            Log.d(mTag, "finished drm request for " + magazineId);

            // store proper symmetric key for decryption when reading
            if (drmInfo != null && !drmInfo.getContentKeys().isEmpty()) {
                // Only the first value from the content key map's iterator is stored. With several
                // keys, which one is kept depends on the map's iteration order.
                magazine.setDecryptKey(drmInfo.getContentKeys().values().iterator().next());
                SaxLiveContentProvider.getInstance().saveContent(magazine);
            }

            if (shouldStopDownload("fetching magazine drm info")) {
                return;
            }

            // Requests the multipart layout, which gives weights 13/1/1 and a part-builder total
            // of 85 in createNewTask.
            getZave(Application.getContext(), currentDownloadId, downloadUrl, ZaveType.MULTIPART);
        }
    }

    /**
     * The parameter only labels the step for the log. A true result means the stop has been
     * reported and the lock released.
     */
    private boolean shouldStopDownload(String fetchingMissingDownloadUrl) {
        if (downloadNotifier.isPaused() || downloadNotifier.isCanceled()) {
            downloadInProgressStopped(downloadNotifier);
            Log.d(mTag, "While " + fetchingMissingDownloadUrl + ", download was paused or cancelled");
            releaseLock();
            return true;
        }
        return false;
    }

    /**
     * Chooses the progress weights, and whether an existing issue directory is resumed with a part
     * builder alone.
     */
    private enum ZaveType {
        SINGLEPART,
        MULTIPART,
    }

    private void getZave(final Context context, final String issueId, String downloadURL, ZaveType zaveType) {
        // If a chain is already running for this issue, it is moved to the front of the queue
        // rather than queued again.
        Task<?, ?, ?> downloadTask = issueIDToFirstLinkedTasksRunning.get(issueId);
        if (downloadTask == null) {
            createNewTask(context, issueId, downloadURL, zaveType);
        } else {
            taskManagerProxy.putFirst(downloadTask);
        }
    }

    private void createNewTask(final Context context, final String issueId, String downloadURL, ZaveType zaveType) {
        // zavePath is the directory for the extracted issue. The archive is downloaded beside it
        // to zavePath plus ".zave", then unzipped into zavePath.
        String zavePath = ZAveUtil.getInstance().getZaveSavePath(currentDownloadId);
        String zavePathTemp = zavePath + ".zave";
        try {
            File issueDirectory = new File(zavePath);
            if (!issueDirectory.exists()) {
                final DownloadUrlTask downloadTask = new DownloadUrlTask(context, downloadURL, zavePathTemp);
                // Each head task is tagged with KeyIssueID. The listeners call head() and read
                // this key to remove the map entry.
                downloadTask.setTag(new HashMap<String, Object>() {
                    private static final long serialVersionUID = 8011043291339396960L;

                    {
                        put("KeyIssueID", issueId);
                    }
                });

                final UnzipTask unzipTask = new UnzipTask(context, zavePathTemp, zavePath, true);
                unzipTask.setTag(new HashMap<String, Object>() {
                    private static final long serialVersionUID = -8965387981918259705L;

                    {
                        put("KeyIssueID", issueId);
                    }
                });

                final ZavePartBuilderTask zavePartBuilder = new ZavePartBuilderTask(context, zavePath, downloadURL, zavePathTemp, downloadNotifier, currentDownloadId);
                // The chain is download, then unzip, then part builder. Listeners reach the tagged
                // head through head().
                unzipTask.linkedTo(zavePartBuilder, true);


                // Only the part builder gets the first-part listener, since it is the task that
                // reports the first readable part.
                zavePartBuilder.addWeakCompleteListener(firstPartCompleteEvent);

                downloadTask.linkedTo(unzipTask, true);
                if (zaveType == ZaveType.MULTIPART) {
                    // Multipart weights are 13:1:1, with the part builder's total set to 85.
                    // Single-part weights are 70:29:1. getGlobalProgress multiplies each task's
                    // own progress by its weight.
                    downloadTask.setProgressWeight(13);
                    unzipTask.setProgressWeight(1);
                    zavePartBuilder.setProgressWeight(1);
                    zavePartBuilder.setTotalProgress(85);
                    zavePartBuilder.setFirstDownloadedPart(firstPart);
                } else {
                    downloadTask.setProgressWeight(70);
                    unzipTask.setProgressWeight(29);
                    zavePartBuilder.setProgressWeight(1);
                }

                // The head's global size of 100 makes 100 / size equal 1 in getGlobalProgress.
                downloadTask.getGlobalProgress().setSize(100);
                // Listeners are bound and the map entry recorded before posting, so early events
                // and repeat requests find them in place.
                bindTask(downloadTask);
                issueIDToFirstLinkedTasksRunning.put(issueId, downloadTask);
                taskManagerProxy.postSerial(downloadTask);
                // postSerial queues the chain and putFirst then moves it ahead of other queued
                // tasks.
                taskManagerProxy.putFirst(downloadTask);

            } else if (zaveType == ZaveType.MULTIPART) {
                ZavePartBuilderTask zavePartBuilder = new ZavePartBuilderTask(context, zavePath, downloadURL, zavePathTemp, downloadNotifier, currentDownloadId);
                zavePartBuilder.setTotalProgress(85);
                zavePartBuilder.getGlobalProgress().setSize(100);
                bindTask(zavePartBuilder);
                zavePartBuilder.setTag(new HashMap<String, Object>() {
                    private static final long serialVersionUID = 8011043291339396960L;

                    {
                        put("KeyIssueID", issueId);
                    }
                });
                zavePartBuilder.setFirstDownloadedPart(firstPart);
                issueIDToFirstLinkedTasksRunning.put(issueId, zavePartBuilder);
                // The part builder starts at 15 of 100, the share the download and unzip would
                // have added. Size 100 gives a factor of 1, so getGlobalProgress adds 15 to every
                // reading.
                zavePartBuilder.getGlobalProgress().addGlobalProgress(15);
                taskManagerProxy.postSerial(zavePartBuilder);
                taskManagerProxy.putFirst(zavePartBuilder);
            }
        } catch (Exception e) {
            // Any exception while building or queuing tasks fails the download and releases the
            // lock.
            e.printStackTrace();
            failDownload();
            releaseLock();
        }
    }

    private void bindTask(Task<?, ?, ?> t) {
        // Listeners go on the head task, the same one the listeners read tags from.
        t = t.head();
        // Removing before adding keeps a repeated bind from registering the same listener twice.
        t.removeWeakCancelListener(cancelListener);
        t.removeWeakExceptionListener(exceptionListener);
        t.removeWeakGlobalProgressListener(globalProgressListener);
        t.removeWeakAllTasksCompleteListener(allTasksCompletedListener);

        t.addWeakCancelListener(cancelListener);
        t.addWeakExceptionListener(exceptionListener);
        t.addWeakGlobalProgressListener(globalProgressListener);
        t.addWeakAllTasksCompleteListener(allTasksCompletedListener);
    }

    /**
     * Returns -1 when the task is cancelled or the progress is not a SimpleProgress. The progress
     * listener skips -1.
     */
    private int getGlobalProgress(Task<?, ?, ?> t, GlobalProgress globalProgress) {
        int progress = -1;
        if (!t.isCancelled() && globalProgress.getProgress() instanceof SimpleProgress) {

            SimpleProgress sp = (SimpleProgress) globalProgress.getProgress();

            // Worked example: own progress 100, weight 13, size 100 and global 15 give 13 + 15 +
            // 0.5 = 28.5, which the cast cuts to 28. Adding 0.5 before the cast rounds
            // non-negative values half up. 100 / size is integer division.
            progress = (int) (sp.getProgress().intValue() * t.getProgressWeight() / globalProgress.size() + (globalProgress.getGlobalProgress() * (100 / globalProgress.size()))
                + 0.5);
        }
        return progress;
    }

    /**
     * Re-reads the issue content, saves it and signals a current-read change. It always returns
     * true.
     */
    private boolean parseMetadata() {
        Magazine localContent = (Magazine) SaxLiveContentProvider.getInstance().getContent(currentDownloadId);
        SaxLiveContentProvider.getInstance().saveContent(localContent);
        CurrentReadHelper.getInstance().onCurrentReadChanged();
        return true;
    }

    @Override
    public void abortDownload() {
        Log.d(mTag, "aborting download, telling downloadManager to stop and releasing lock for: " + currentDownloadId);
        // The notifier is read once into a local. It is null if StartDownloadTask has not yet
        // created it.
        DownloadNotifier notifier = downloadNotifier;
        if (notifier != null) {
            // Marking it paused makes shouldStopDownload and the progress listener stop at their
            // next check.
            notifier.setPaused(true);
            downloadInProgressStopped(notifier);
        }
        // Runs even when there is no notifier, so the isActive check after the debug delay ends
        // the start task.
        releaseLock();
    }

    /**
     * Drops the issue's map entry and releases the lock. It reports no stop itself.
     */
    private SimpleEvent getCancelListener() {
        return new SimpleEvent() {
            @Override
            public void performed(Object host) {
                Log.d(mTag, "cancelled: " + currentDownloadId);
                Task<?, ?, ?> t = (Task<?, ?, ?>) host;
                t = t.head();
                @SuppressWarnings("unchecked")
                Map<String, Object> tags = (Map<String, Object>) t.getTag();
                String issueId = (String) tags.get("KeyIssueID");
                issueIDToFirstLinkedTasksRunning.remove(issueId);

                releaseLock();
            }
        };
    }

    /**
     * Network-loss exceptions pause until connected, NoSpaceAvailableException reports running out
     * of space, and anything else fails the download. The map entry is removed first so a later
     * request builds a new chain.
     */
    private GenericEvent<Exception> getExceptionListener() {
        return new GenericEvent<Exception>() {
            @Override
            public void performed(Object host, EventArgs args) {
                Task<?, ?, ?> t = (Task<?, ?, ?>) host;
                t = t.head();
                @SuppressWarnings("unchecked")
                Map<String, Object> tags = (Map<String, Object>) t.getTag();
                String issueId = (String) tags.get("KeyIssueID");
                issueIDToFirstLinkedTasksRunning.remove(issueId);

                Exception ex = (Exception) args.getValue1();
                Log.d(mTag, "exception", ex);

                if (ex instanceof NetworkLostException || ex instanceof NoNetworkException || ex instanceof NoActiveNetworkException) {
                    pauseDownloadUntilConnected();
                } else if (ex instanceof NoSpaceAvailableException){
                	downloadRanOutOfSpace();
                } else {
                    failDownload();
                }
                releaseLock();
            }
        };
    }

    private GenericEvent<GlobalProgress> getGlobalProgressListener() {
        return new GenericEvent<GlobalProgress>() {
            // Kept per listener instance so a progress value is logged only when it changes.
            int oldProgress = -1;
            @Override
            public void performed(Object host, EventArgs<GlobalProgress> arg) {
                GlobalProgress globalProgress = arg.getValue1();
                Task<?, ?, ?> task = (Task<?, ?, ?>) host;
                // When paused or cancelled, the task sending the event is cancelled. The stop is
                // reported only while isActive is true, because releaseLock clears it and later
                // events would report a second stop.
                if (downloadNotifier.isPaused() || downloadNotifier.isCanceled()) {
                    task.cancel(true);
                    if (isActive.get()) {
                        downloadInProgressStopped(downloadNotifier);
                        Log.d(mTag, "download paused or cancelled: " + currentDownloadId);
                        releaseLock();
                    } else {
                        Log.d(mTag, "ignoring event passed to inactive ProgressiveDownload thread: " + currentDownloadId);
                    }
                } else {
                    int progress = getGlobalProgress(task, globalProgress);
                    if(oldProgress != progress){
                        Log.d(mTag, "progress: " + progress);
                        oldProgress = progress;
                    }
                    if (progress != -1) {
                        // Only values from getGlobalProgress other than -1 reach the download
                        // manager.
                        DownloadManager.getInstance().downloadProgressChanged(downloadNotifier, progress);
                    }
                }
            }
        };
    }

    /**
     * Reports the download complete before releasing the lock, so a thread woken by the lock sees
     * the completed state.
     */
    private SimpleEvent getAllTasksCompletedListener() {
        return new SimpleEvent() {
            @Override
            public void performed(Object host) {
                Log.d(mTag, "all tasks completed");
                Task<?, ?, ?> t = (Task<?, ?, ?>) host;
                t = t.head();
                @SuppressWarnings("unchecked")
                Map<String, Object> tags = (Map<String, Object>) t.getTag();
                String issueId = (String) tags.get("KeyIssueID");
                // Removing the entry lets a later getZave for this issue build a fresh chain.
                issueIDToFirstLinkedTasksRunning.remove(issueId);

                reportDownloadComplete(currentDownloadId);
                releaseLock();
            }
        };
    }

    private GenericEvent<String> getFirstPartCompleteEvent() {
        return new GenericEvent<String>() {
            public void performed(Object host, EventArgs args) {
                Log.d(mTag, "first part completed");
                final Task<?, ?, ?> t = (Task<?, ?, ?>) host;
                // Metadata saving runs on a new StatelessAsyncTask rather than inside the listener
                // call.
                new StatelessAsyncTask() {
                    @Override
                    protected void doTask() {
                        boolean success = parseMetadata();
                        if (!success) {
                            t.cancel(true);
                            failDownload();
                            releaseLock();
                        } else {
                            // Marks the issue openable while later parts are still downloading.
                            DownloadManager.getInstance().reportOpenable(currentDownloadId, true);
                        }
                    }
                }.submit();
            }
        };
    }
}
