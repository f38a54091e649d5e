/*
 * A process-wide singleton that turns download and openable broadcasts into calls on registered
 * listeners and into messages on two Rx subjects. Listeners are kept in a map keyed by content ID,
 * plus two reserved keys: one for listeners of every book and one for listeners of batch changes.
 * init must be called with a Context before broadcasts are heard, though the public report methods
 * work without it. Each report takes a snapshot of the matching listeners under the map lock,
 * calls them outside the lock, and then publishes a message that observers filtered by content ID
 * receive.
 */
package com.garridex.readerlibrary.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.garridex.readerlibrary.content.DownloadProgress;
import com.garridex.readerlibrary.content.DownloadStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.Observable;
import rx.functions.Func1;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

public class DownloadListenerManager {

    /**
     * Reserved map key for listeners told about every content ID; a real content ID equal to this
     * string would share the same set.
     */
    private static final String ALL_BOOKS = "ALL_BOOKS";
    /**
     * Reserved key for listeners that get one null-ID call per list change and are also called for
     * each single-item change.
     */
    private static final String BATCH_CHANGES = "BATCH_CHANGES";
    private static DownloadListenerManager instance;

    /**
     * Set once the receiver is registered, so repeated init calls do not register it again.
     */
    private boolean mIsInitialized;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String statusString = intent.getStringExtra("BOOK_DOWNLOAD_STATUS_INTENT_PARAM");
            DownloadStatus status = DownloadStatus.safeValueOf(statusString);
            if (action.equals("com.mirivio.android.tw.DownloadStatusChanged")) {
                String bookId = intent.getStringExtra("ContentID");
                DownloadProgress downloadProgress = null;
                // Progress is built only when the extra is present, so listeners get null instead
                // of a progress made from the default 0.
                if (intent.hasExtra("BOOK_DOWNLOAD_PROGRESS_INTENT_PARAM")) {
                    long progress = intent.getLongExtra("BOOK_DOWNLOAD_PROGRESS_INTENT_PARAM", 0L);
                    downloadProgress = DownloadProgress.fromLong(progress);
                }
                reportDownloadChange(bookId, status, downloadProgress);

            } else if (action.equals("com.mirivio.android.tw.ListDownloadStatusChanged")) {
                // For this action the ContentID extra is a string list, not a single string.
                ArrayList<String> bookIds = intent.getStringArrayListExtra("ContentID");
                reportDownloadChange(bookIds, status);

            } else if (action.equals("com.mirivio.android.tw.BookOpenableChanged")) {
                String bookId = intent.getStringExtra("ContentID");
                // A missing extra counts as not openable.
                boolean isOpenable = intent.getBooleanExtra("BOOK_OPENABLE_INTENT_PARAM", false);
                reportOpenableChange(bookId, isOpenable);
            }
        }
    };
    /**
     * Each set holds a listener once per key, but the same listener under ALL_BOOKS and under an
     * ID gets both entries in a report, so it is called twice.
     */
    private HashMap<String, Set<DownloadStatusListener>> mNotificationListeners = new HashMap<>();
    /**
     * toSerialized keeps calls to onNext from different threads in order, as the Rx contract
     * requires.
     */
    private final Subject<OpenableStatusChangeMessage, OpenableStatusChangeMessage> mOpenableChangeSubject = PublishSubject.<OpenableStatusChangeMessage>create().toSerialized();
    private final Subject<DownloadStatusChangeMessage, DownloadStatusChangeMessage> mDownloadStatusChangeSubject =
            PublishSubject.<DownloadStatusChangeMessage>create().toSerialized();

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static DownloadListenerManager getInstance() {
        if (instance == null) {
            instance = new DownloadListenerManager();
        }
        return instance;
    }

    /**
     * On API 33 and later the receiver is registered as not exported, so other apps cannot deliver
     * these actions to it.
     */
    public DownloadListenerManager init(Context context) {
        if (!mIsInitialized) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mirivio.android.tw.DownloadStatusChanged");
            filter.addAction("com.mirivio.android.tw.ListDownloadStatusChanged");
            filter.addAction("com.mirivio.android.tw.BookOpenableChanged");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(mReceiver, filter);
            }
            mIsInitialized = true;
        }
        return this;
    }

    /**
     * Batch listeners get one call with null ID and null progress, and the per-item pass leaves
     * them out. With three IDs, a batch listener is called once, an all-books listener three
     * times, and three messages are published.
     */
    public void reportDownloadChange(Collection<String> volumeIDs, DownloadStatus status) {
        List<DownloadStatusListener> batchListeners = getDownloadStatusListeners(BATCH_CHANGES);
        for (DownloadStatusListener listener : batchListeners) {
            listener.onStatusChanged(null, status, null);
        }
        for (String volumeID : volumeIDs) {
            reportDownloadChange(volumeID, status, null, false);
        }
    }

    /**
     * Unlike the list form, this path includes batch listeners, so they receive the real ID and
     * progress.
     */
    public void reportDownloadChange(String volumeID, DownloadStatus status, DownloadProgress progress) {
        reportDownloadChange(volumeID, status, progress, true);
    }

    /**
     * Batch listeners are included here too; the message is published only after every listener
     * has returned.
     */
    public void reportOpenableChange(String volumeID, boolean isOpenable) {
        List<DownloadStatusListener> listeners = getDownloadStatusListeners(volumeID, true);
        for (DownloadStatusListener listener : listeners) {
            listener.onOpenableChanged(volumeID, isOpenable);
        }

        mOpenableChangeSubject.onNext(new OpenableStatusChangeMessage(volumeID, isOpenable));
    }

    private void reportDownloadChange(String volumeID, DownloadStatus status, DownloadProgress progress, boolean includeBatchListeners) {
        List<DownloadStatusListener> listeners = getDownloadStatusListeners(volumeID, includeBatchListeners);
        for (DownloadStatusListener listener : listeners) {
            listener.onStatusChanged(volumeID, status, progress);
        }

        // Published after the listener calls, so subject observers see the change after the direct
        // listeners do.
        mDownloadStatusChangeSubject.onNext(new DownloadStatusChangeMessage(volumeID, status, progress));
    }

    /**
     * get all the download status listeners that need to be contacted for a given volume ID
     *
     * @param includeBatchChangeListeners Whether to include listeners who only need to know when a batch change is performed
     */
    private List<DownloadStatusListener> getDownloadStatusListeners(String volumeID, boolean includeBatchChangeListeners) {
        // Holding the lock across the three lookups gives one consistent snapshot, ordered
        // all-books, then batch, then per-ID listeners; the nested calls re-enter the same lock.
        synchronized (mNotificationListeners) {
            // Start with the general listeners registered for all books
            List<DownloadStatusListener> listeners = getDownloadStatusListeners(ALL_BOOKS);
            if (includeBatchChangeListeners) {
                listeners.addAll(getDownloadStatusListeners(BATCH_CHANGES));
            }
            listeners.addAll(getDownloadStatusListeners(volumeID));
            return listeners;
        }
    }

    public void addDownloadStatusListener(DownloadStatusListener listener) {
        synchronized (mNotificationListeners) {
            addDownloadStatusListener(listener, ALL_BOOKS);
        }
    }

    public void addBatchDownloadStatusListener(DownloadStatusListener listener) {
        synchronized (mNotificationListeners) {
            addDownloadStatusListener(listener, BATCH_CHANGES);
        }
    }

    /**
     * The set for an ID is created on first use and stays in the map after it empties.
     */
    public void addDownloadStatusListener(DownloadStatusListener listener, String volumeID) {
        synchronized (mNotificationListeners) {
            Set<DownloadStatusListener> listeners = mNotificationListeners.get(volumeID);
            if (listeners == null) {
                listeners = new HashSet<>();
                mNotificationListeners.put(volumeID, listeners);
            }
            listeners.add(listener);
        }
    }

    /**
     * Removes the listener under every key, including the reserved ones, and leaves empty sets in
     * place.
     */
    public void removeDownloadStatusListener(DownloadStatusListener listener) {
        synchronized (mNotificationListeners) {
            for (Set<DownloadStatusListener> listeners : mNotificationListeners.values()) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Does nothing if no set exists for the key.
     */
    public void removeDownloadStatusListener(DownloadStatusListener listener, String volumeID) {
        synchronized (mNotificationListeners) {
            Set<DownloadStatusListener> listeners = mNotificationListeners.get(volumeID);
            if (listeners != null)
                listeners.remove(listener);
        }
    }

    /**
     * Returns a copy, so callers can iterate it or add to it without holding the lock; an unknown
     * key gives an empty list.
     */
    public ArrayList<DownloadStatusListener> getDownloadStatusListeners(String volumeID) {
        ArrayList<DownloadStatusListener> listeners = new ArrayList<>();
        synchronized (mNotificationListeners) {
            if (mNotificationListeners.containsKey(volumeID)) {
                listeners = new ArrayList<>(mNotificationListeners.get(volumeID));
            }
        }
        return listeners;
    }

    /**
     * A PublishSubject replays nothing, so subscribers see only changes published after they
     * subscribe, kept when the message ID equals contentId.
     */
    public Observable<DownloadStatusChangeMessage> downloadStatusChanges(final String contentId) {
        return mDownloadStatusChangeSubject.filter(new Func1<DownloadStatusChangeMessage, Boolean>() {
            @Override
            public Boolean call(DownloadStatusChangeMessage status) {
                return status.getContentId().equals(contentId);
            }
        });
    }

    /**
     * Same rules as downloadStatusChanges, applied to openable changes.
     */
    public Observable<OpenableStatusChangeMessage> openableStatusChanges(final String contentId) {
        return mOpenableChangeSubject.filter(new Func1<OpenableStatusChangeMessage, Boolean>() {
            @Override
            public Boolean call(OpenableStatusChangeMessage status) {
                return status.getContentId().equals(contentId);
            }
        });
    }

    /**
     * Immutable record of one per-ID status change; progress may be null when the broadcast
     * carried none.
     */
    public static class DownloadStatusChangeMessage {
        private final String mContentId;
        private final DownloadStatus mDownloadStatus;
        private final DownloadProgress mDownloadProgress;

        public DownloadStatusChangeMessage(String contentId,
                                           DownloadStatus downloadStatus,
                                           DownloadProgress downloadProgress) {
            mContentId = contentId;
            mDownloadStatus = downloadStatus;
            mDownloadProgress = downloadProgress;
        }

        public String getContentId() {
            return mContentId;
        }

        public DownloadStatus getDownloadStatus() {
            return mDownloadStatus;
        }

        public DownloadProgress getDownloadProgress() {
            return mDownloadProgress;
        }

        @Override
        public String toString() {
            return "DownloadStatusChangeMessage{" +
                    "mContentId='" + mContentId + '\'' +
                    ", mDownloadStatus=" + mDownloadStatus +
                    ", mDownloadProgress=" + mDownloadProgress +
                    '}';
        }
    }

    /**
     * Immutable record of one openable change for a content ID.
     */
    public static class OpenableStatusChangeMessage {
        private final String mContentId;
        private final boolean isOpenable;

        public OpenableStatusChangeMessage(String contentId, boolean openable) {
            mContentId = contentId;
            isOpenable = openable;
        }

        public String getContentId() {
            return mContentId;
        }

        public boolean isOpenable() {
            return isOpenable;
        }
    }

}
