/*
 * Keeps an in-memory map from chapter number to Dogear for a fixed-layout viewer and mirrors each
 * change to SaxLiveContentProvider. loadDogears rebuilds the map from storage, toggleDogear adds
 * or removes a chapter's dog-ear, and subclasses redraw through doRefreshDogearOnResume. A
 * broadcast receiver, registered in the constructor and unregistered in onDestroy, records whether
 * a refresh is wanted. onResume acts on that flag once, reloading and refreshing on a background
 * task. The map is synchronized on itself because loading can run off the calling thread.
 */
package com.mirivio.android.reading.fixedlayout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.mirivio.android.content.Dogear;
import com.mirivio.android.content.Volume;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.reading.callbacks.ContentViewerLifecycleDispatcher;
import com.mirivio.android.reading.common.AbstractContentViewer;
import com.mirivio.android.reading.dogear.DogEarController;

import java.util.Collections;
import java.util.List;

public abstract class AbstractFLEPubDogEarController implements ContentViewerLifecycleDispatcher.OnViewerListener<Volume> {

    /**
     * Keyed by chapter number, so it holds at most one dog-ear per chapter; it is locked on its
     * own monitor.
     */
    protected SparseArray<Dogear> dogearPageMap = new SparseArray<>();
    public AbstractFLEPubViewer viewer;
    private boolean refreshDogearOnResume;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(DogEarController.REFRESH_DOGEAR_ON_RESUME_ACTION)) {
                // The current flag is the default, so a broadcast without the extra leaves the
                // flag unchanged.
                refreshDogearOnResume = intent.getBooleanExtra("REFRESH_DOGEAR_ON_RESUME_INTENT_PARAM", refreshDogearOnResume);
            }
        }
    };

    public AbstractFLEPubDogEarController(AbstractFLEPubViewer viewer) {
        this.viewer = viewer;
        viewer.registerReceiver(receiver, DogEarController.REFRESH_DOGEAR_ON_RESUME_ACTION_FILTER);
    }

    public void loadDogears() {
        List<Dogear> dogears = SaxLiveContentProvider.getInstance().getDogears(viewer.getContent().getId());
        synchronized (dogearPageMap) {
            dogearPageMap.clear();
            for (Dogear dogear : dogears) {
                // append falls back to put for a key that is not larger than every existing key,
                // so a later stored dog-ear with the same chapter number replaces the earlier one.
                dogearPageMap.append(dogear.getChapterNumber(), dogear);
            }
        }
    }

    public void toggleDogear(int chapterNumber, boolean rightSide) {
        // Presence in the map decides whether to add or remove, so the toggle follows the last
        // load or change rather than a fresh read from storage.
        Dogear pageDogear = getDogear(chapterNumber);
        if (pageDogear != null) {
            removeDogear(pageDogear, rightSide);
        } else {
            addDogear(chapterNumber, rightSide);
        }
    }

    protected Dogear getDogear(int chapterNumber) {
        synchronized (dogearPageMap) {
            return dogearPageMap.get(chapterNumber);
        }
    }

    protected void addDogear(final int chapterNum, final boolean rightSide) {
        Dogear dogear = viewer.createDogearForCurrentPage(chapterNum);
        synchronized (dogearPageMap) {
            // The key comes from the new Dogear, whose chapter number createDogearForCurrentPage
            // sets from chapterNum.
            dogearPageMap.put(dogear.getChapterNumber(), dogear);
        }

        // The map is updated before the save is submitted, so getDogear returns the new entry
        // while the background save is still pending.
        StatelessAsyncTask task = new StatelessAsyncTask() {
            @Override
            protected void doTask() {
                SaxLiveContentProvider.getInstance().saveDogear(dogear);
            }
        };
        task.submit(new Void[0]);
    }

    protected void removeDogear(Dogear pageDogear, boolean rightSide) {
        synchronized (dogearPageMap) {
            dogearPageMap.remove(pageDogear.getChapterNumber());
        }
        // Deletion runs on the calling thread, unlike the save in addDogear.
        SaxLiveContentProvider.getInstance().deleteDogears(Collections.singletonList(pageDogear));
    }

    @Override
    public void onResume(final AbstractContentViewer<Volume> contentViewer) {
        if (refreshDogearOnResume) {
            StatelessAsyncTask task = new StatelessAsyncTask() {
                @Override
                protected void doTask() {
                    //must reload dogears first before refreshing them
                    loadDogears();
                    doRefreshDogearOnResume();
                }
            };
            task.submit(new Void[0]);
            // The flag is cleared right after submitting, so one broadcast triggers at most one
            // reload even when several resumes follow.
            refreshDogearOnResume = false;
        }
    }

    abstract protected void doRefreshDogearOnResume();

    @Override
    public void onDestroy(AbstractContentViewer<Volume> contentViewer) {
        contentViewer.unregisterReceiver(receiver);
    }

    @Override
    public void onCreate(AbstractContentViewer<Volume> contentViewer) {
    }

    @Override
    public void onPostResume(AbstractContentViewer<Volume> contentViewer) {
    }

    @Override
    public void onPause(AbstractContentViewer<Volume> contentViewer) {
    }
}
