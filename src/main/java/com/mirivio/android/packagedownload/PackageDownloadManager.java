/*
 * Keeps one download task per file id and passes its progress to the listeners registered for that
 * id. downloadPackage checks connectivity, asks the subclass for a task, records it in tasks and
 * submits it. While the id stays in tasks, isDownloading reports it as busy and further
 * downloadPackage calls start nothing new. dispatchTaskDoneEvent clears that entry, so a later
 * call can start a fresh task. Listener sets are created the first time an id is used and are kept
 * after listeners are removed, so listeners can subscribe before a task exists.
 */
package com.mirivio.android.packagedownload;

import android.app.Activity;
import android.content.Context;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.providers.LiveContentRepository;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public abstract class PackageDownloadManager {
    
    public interface ProgressListener {
        public void setupProgress (String fileId, int downloadSize, int bytesDownloaded);
        public void updateProgress (String fileId, int downloadSize, int bytesDownloaded);
        public void onTaskDone (String fileId, boolean hadError);
    }

    /**
     * An id is present only while its task runs: it is added when the task is submitted and
     * removed in dispatchTaskDoneEvent.
     */
    private Map<String, PackageDownloadTask> tasks = Collections.synchronizedMap(new HashMap<String, PackageDownloadTask>());
    /**
     * Keyed by file id. Each value is a synchronized set created by getBucket.
     */
    private Map<String, Set<ProgressListener>> listeners = Collections.synchronizedMap(new HashMap<String, Set<ProgressListener>>());

    // Subclasses return the task that downloads the given package, or null if none can be created.
    protected abstract PackageDownloadTask createDownloadTask (String fileId); 

    protected abstract void showNoInternetDialog(String fileId, final Activity activity);

    /**
     * Used to build the download dialog's header from the header resource id; the result is turned
     * into a String with toString.
     */
    protected abstract CharSequence fillInPackageName(Context context, String fileId, int title);
    
    /**
     * Returns true if a task was already running or has just been submitted, and false when
     * offline or when createDownloadTask gives null. For example, a second call for an id that is
     * still downloading returns true without making a new task.
     */
    public synchronized boolean downloadPackage (String fileId, final Activity activity) {        
        boolean didDownload = true;
        if (!isDownloading(fileId)) {
            if (!LiveContentRepository.getInstance().isConnected()) {
                // If there's an activity, tell the user that they're not connected.
                if (activity != null) {
                    showNoInternetDialog(fileId, activity);
                } else {
                    // If there's no activity, some part of the code called downloadPackage() from the
                    // background.  Just report the failure to the listeners.
                    dispatchSetupProgressEvent(fileId, 100, 0);
                    dispatchTaskDoneEvent(fileId, true);
                }
                didDownload = false;
            } else {
                PackageDownloadTask task = createDownloadTask(fileId);
                if (task != null) {
                    // The task is stored before submit so that isDownloading is already true when
                    // the task starts running, and dispatchTaskDoneEvent has an entry to remove.
                    tasks.put(fileId, task);
                    task.submit();
                } else {
                    didDownload = false;
                }
            }
        }        
        return didDownload;
    }

    /**
     * Not synchronized, so blocking here does not hold the manager's monitor, which every other
     * public method and every dispatch method needs.
     */
    public void waitForFinish (final String fileId, final long maxTime) {
        PackageDownloadTask task = tasks.get(fileId);
        if (task != null) {
            try {
                // Any exception from get is logged and swallowed, so the caller gets no sign of
                // whether the task finished within maxTime.
                task.get(maxTime, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                Log.e(getClass().getName(), "Could not wait for font download to finish.", e);
            }
        }
    }

    /**
     * The positive button calls downloadPackage again for the same id and activity. The negative
     * action is null.
     */
    protected void showPackageDownloadDialog(final String fileId, final Activity activity, int header, int message, int ok, int cancel) {
        DialogFactory.getTwoButtonDialog(
            fillInPackageName(activity, fileId, header).toString(),
            activity.getString(message), 
            activity.getString(ok), 
            activity.getString(cancel),
            () -> downloadPackage(fileId, activity),
            null, false).show(activity);
    }
    
    public synchronized boolean isDownloading (String fileId) {
        return tasks.containsKey(fileId);
    }
    
    /**
     * Does nothing if no task is registered for the id.
     */
    public synchronized void forceFail (String fileId) {
        if (isDownloading(fileId)) {
            PackageDownloadTask task = tasks.get(fileId);
            task.fail();
        }
    }
    
    public synchronized void addProgressListener (final String fileId, final ProgressListener listener) {
        // A new listener is brought up to date with the current size and bytes only if the task
        // has started and the listener is not already in the set. Adding the same listener twice
        // gives it no second setup call, and the set keeps one copy.
        if (isDownloading(fileId) && !getBucket(fileId).contains(listener) && tasks.get(fileId).hasStarted()) {
            listener.setupProgress(fileId, tasks.get(fileId).getDownloadSize(), tasks.get(fileId).getBytesDownloaded());
        }
        getBucket(fileId).add(listener);
    }
    
    public synchronized void removeProgressListener (final String fileId, final ProgressListener listener) {
        getBucket(fileId).remove(listener);
    }
    
    protected Set<ProgressListener> getBucket (String fileId) {
        // Collections.synchronizedMap uses the map itself as its lock, so holding it here makes
        // the check-then-put atomic. Two threads cannot create separate sets for the same id.
        synchronized (listeners) {
            Set<ProgressListener> listenersForFileId = listeners.get(fileId);
            if (listenersForFileId == null) {
                listenersForFileId = Collections.synchronizedSet(new HashSet<ProgressListener>());
                listeners.put(fileId, listenersForFileId);
            }
            
            return listenersForFileId;
        }
    }
    
    protected synchronized void dispatchUpdateProgressEvent (String fileId, int downloadSize, int bytesDownloaded) {
        Set<ProgressListener> bucket = getBucket(fileId);
        // A synchronized set must be locked by hand while it is iterated. Without this lock, a
        // concurrent add or remove could break the loop.
        synchronized (bucket) {
            for (ProgressListener listener : bucket) {
                listener.updateProgress(fileId, downloadSize, bytesDownloaded);
            }
        }
    }

    protected synchronized void dispatchSetupProgressEvent (String fileId, int downloadSize, int bytesDownloaded) {
        Set<ProgressListener> bucket = getBucket(fileId);
        synchronized (bucket) {
            for (ProgressListener listener : bucket) {
                listener.setupProgress(fileId, downloadSize, bytesDownloaded);
            }            
        }
    }
    
    protected synchronized void dispatchTaskDoneEvent (String fileId, boolean hadError) {
        // The task is removed before listeners are told, so a listener that calls downloadPackage
        // from onTaskDone (a retry, for example) sees isDownloading as false and starts a new
        // task.
        tasks.remove(fileId);
        Set<ProgressListener> bucket = getBucket(fileId);
        synchronized (bucket) {
            for (ProgressListener listener : bucket) {
                listener.onTaskDone(fileId, hadError);
            }
        }
    }
    
}
