/*
 * Keeps a dog-ear view in step with the viewer and a DogEarDelegate. show and hide play the view's
 * animation and have the delegate save or delete the dog-ear. After a hide animation, a Timer task
 * clears the view on the UI thread once the returned animation time has passed. On each page load,
 * and on a resume that follows a refresh broadcast, the view's visibility is set from hasDogEar.
 * On such a resume, a StatelessAsyncTask first rebuilds the page mapping. The receiver is
 * registered in the constructor and unregistered in onDestroy.
 */
package com.mirivio.android.reading.dogear;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.mirivio.android.Application;
import com.mirivio.android.content.Volume;
import com.mirivio.android.reading.callbacks.ContentViewerLifecycleDispatcher;
import com.mirivio.android.reading.common.AbstractContentViewer;
import com.mirivio.android.tw.R;

import java.util.Timer;
import java.util.TimerTask;

public class DogEarController implements ContentViewerLifecycleDispatcher.OnPageTurnListener<Volume>, ContentViewerLifecycleDispatcher.OnViewerListener<Volume> {
    /**
     * Senders pair this action with the boolean extra that the receiver at the bottom reads.
     */
    public static final String REFRESH_DOGEAR_ON_RESUME_ACTION = Application.getContext().getPackageName() + ".reading.dogear.DogEarController.refreshDogearOnResumeAction";
    public static IntentFilter REFRESH_DOGEAR_ON_RESUME_ACTION_FILTER = new IntentFilter(REFRESH_DOGEAR_ON_RESUME_ACTION);

    private DogEarDelegate dogEarDelegate;
    private AbstractContentViewer<Volume> viewer;
    private DogEarView dogEarView;
    /**
     * Created only when the layout contains a dog-ear view, so it is null otherwise; onDestroy
     * checks for that.
     */
    private Timer timer;
    private boolean refreshDogearOnResume;

    public DogEarController(AbstractContentViewer<Volume> viewer, DogEarDelegate dogEarDelegate) {
        this.viewer = viewer;
        this.dogEarDelegate = dogEarDelegate;

        dogEarView = (DogEarView) viewer.findViewById(R.id.dogEar);
        if (dogEarView != null) {
            timer = new Timer();
        }
        // Registered even when there is no dog-ear view, which keeps the unconditional unregister
        // in onDestroy balanced.
        viewer.registerReceiver(receiver, REFRESH_DOGEAR_ON_RESUME_ACTION_FILTER);
    }

    public void initializePageMapping() {
        dogEarDelegate.initializePageMapping();
    }

    public void hide() {
        if (dogEarView != null) {
            int frameAnimationTime = dogEarView.hide();
            // A non-positive animation time leaves nothing to wait for, so the static frame is
            // cleared at once; otherwise clearing waits frameAnimationTime milliseconds so the
            // reverse animation can finish.
            if (frameAnimationTime <= 0) {
                dogEarView.setVisible(false);
            } else {
                TimerTask tt = new TimerTask() {
                    @Override
                    public void run() {
                        // TimerTask runs on the Timer's own thread, so the view change is posted
                        // back to the UI thread.
                        viewer.runOnUiThread(() -> dogEarView.setVisible(false));
                    }
                };
                timer.schedule(tt, frameAnimationTime);
            }
            // The delete happens immediately, without waiting for the animation.
            dogEarDelegate.delete();
        }
    }

    public void show() {
        if (dogEarView != null) {
            dogEarView.show();
            dogEarDelegate.save();
        }
    }

    public boolean isVisible() {
        return dogEarView.isVisible();
    }

    public void toggle() {
        // Toggles during a running animation are ignored, so a show and a hide never overlap.
        if (!dogEarView.hasActiveAnimation()) {
            if (dogEarView.isVisible()) {
                hide();
            } else {
                show();
            }
        }
    }

    @Override
    public void onCreate(AbstractContentViewer<Volume> viewer) {
    }

    @Override
    public void onDestroy(AbstractContentViewer<Volume> viewer) {
        if (timer != null) {
            timer.cancel();
        }
        viewer.unregisterReceiver(receiver);
    }

    @Override
    public void onGoForward(AbstractContentViewer<Volume> viewer) {
    }

    @Override
    public void onGoBackward(AbstractContentViewer<Volume> viewer) {
    }

    @Override
    public void onPageLoaded(AbstractContentViewer<Volume> viewer) {
        checkForDogEarOnCurrentPage();
    }

    @Override
    public void onPause(AbstractContentViewer<Volume> viewer) {
    }

    @Override
    public void onResume(AbstractContentViewer<Volume> viewer) {

        // While a chapter is still loading, the refresh is deferred and the flag stays set, so a
        // later resume retries.
        if (!viewer.isChapterLoadingInProgress() && refreshDogearOnResume) {
            new StatelessAsyncTask() {

                @Override
                protected void doTask() {
                    initializePageMapping();
                }

                @Override
                protected void onPostExecute() {
                    checkForDogEarOnCurrentPage();
                }

            }.submit();

            // Cleared right after submitting, so one broadcast leads to at most one refresh.
            refreshDogearOnResume = false;
        }
    }

    @Override
    public void onPostResume(AbstractContentViewer<Volume> viewer) {
    }

    private void checkForDogEarOnCurrentPage() {
        if (dogEarView != null) {
            dogEarView.setVisible(dogEarDelegate.hasDogEar());
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (REFRESH_DOGEAR_ON_RESUME_ACTION.equals(intent.getAction())) {
                // When the extra is missing, the current flag value is kept.
                refreshDogearOnResume = intent.getBooleanExtra("REFRESH_DOGEAR_ON_RESUME_INTENT_PARAM", refreshDogearOnResume);
            }
        }
    };
}
