/*
 * Owns the page-turn animation for an EPUB3 viewer. It builds the `Transition` that matches the
 * current page-transition setting and passes page-turn and page-load callbacks to it. Screen
 * orientation is held fixed while an animation runs. A setting change or a caller's runnable that
 * arrives mid-animation is stored in `pendingChange` or `runWhenReady`, then applied when the
 * transition reports READY.
 */
package com.mirivio.android.reading.callbacks;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.mirivio.android.content.Volume;
import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.reading.common.AbstractContentViewer;
import com.mirivio.android.reading.epub3.EPub3Viewer;
import com.mirivio.android.reading.epub3.transitions.BaseTransition;
import com.mirivio.android.reading.epub3.transitions.CurlTransition;
import com.mirivio.android.reading.epub3.transitions.FadeTransition;
import com.mirivio.android.reading.epub3.transitions.SlideTransition;
import com.mirivio.android.reading.epub3.transitions.StaticTransition;
import com.mirivio.android.reading.epub3.transitions.Transition;

public class PageTransitionViewerListener implements ContentViewerLifecycleDispatcher.OnPageTurnListener<Volume>, ContentViewerLifecycleDispatcher.OnViewerListener<Volume>, Transition.OnTransitionStateChangeListener {

    private EPub3Viewer viewer;
    private Transition transition;
    /**
     * Set when the transition setting changes mid-animation; it is consumed on the next READY
     * state.
     */
    private boolean pendingChange;
    /**
     * Holds at most one deferred action, so a second call to `runWhenReady` while busy replaces
     * the first.
     */
    private Runnable runWhenReady;

    public PageTransitionViewerListener(EPub3Viewer viewer) {
        this.viewer = viewer;
    }

    public void onPageTransitionChange() {
        // Swapping transitions during an animation is deferred rather than done now;
        // `onTransitionStateChanged` calls this method again on READY.
        if (isBusy()) {
            pendingChange = true;
        } else {
            if (transition != null) {
                // The old transition is cleaned up before being replaced so it no longer holds
                // onto the viewer's views.
                transition.cleanUp();
            }
            //See if we have a new transition
            switch (SettingsHelper.getInstance().getPageTransition()) {
            case FADE:
                transition = new FadeTransition(viewer, viewer.getePubContainer(), viewer.getScreenshotContainer());
                break;
            case NONE:
                transition = new StaticTransition(viewer);
                break;
            case SLIDE:
                transition = new SlideTransition(viewer);
                break;
            case CURL:
                transition = new CurlTransition(viewer);
                break;
            default:
            }
            // The new transition reports its states back here, which is how orientation locking
            // and the deferred work are driven.
            transition.setOnTransitionStateChangeListener(this);
        }
    }

    public boolean isBusy() {
        // With no transition built yet, this reports not busy, so deferred work runs at once.
        return transition != null && transition.isBusy();
    }


    @Override
    public void onPageLoaded(AbstractContentViewer<Volume> viewer) {
        // These callbacks use the transition without a null check, so `onPageTransitionChange`
        // must have built one first.
        transition.runTransition();
    }

    @Override
    public void onGoForward(AbstractContentViewer<Volume> viewer) {
        // The flag gives the direction of the turn: true for forward, false for backward.
        transition.initializeTransition(true);
    }

    @Override
    public void onGoBackward(AbstractContentViewer<Volume> viewer) {
        transition.initializeTransition(false);
    }


    public void onFinishFingerTracking(AbstractContentViewer<Volume> viewer, boolean success) {
        // Passes on whether the finger drag completed the turn, so the transition can either
        // finish or undo it.
        transition.finishTransition(success);
    }

    @Override
    public void onDestroy(AbstractContentViewer<Volume> viewer) {
        if (transition != null) {
            transition.cleanUp();
        }
    }

    @Override
    public void onTransitionStateChanged(BaseTransition transition, Transition.TransitionState state) {
        // INITIALIZED marks the start of an animation: orientation is pinned so a rotation cannot
        // interrupt it, and the loading spinner is made transparent.
        if (state == Transition.TransitionState.INITIALIZED) {
            lockOrientation();
            viewer.getWebviewController().setSpinnerTransparent(true);
        } else if (state == Transition.TransitionState.READY) {
            viewer.getWebviewController().setSpinnerTransparent(false);
            // The deferred setting change is applied before the queued runnable, so that runnable
            // already sees the new transition.
            if (pendingChange) {
                pendingChange = false;
                onPageTransitionChange();
            }
            if (runWhenReady != null) {
                runWhenReady.run();
                runWhenReady = null;
            } else {
                // When nothing was queued, the viewer re-applies its own orientation setting,
                // which releases the lock taken at INITIALIZED.
                viewer.onOrientationSettingChange();
            }
        }
    }

    public void lockOrientation() {
        Display display = ((WindowManager)viewer.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation();
        int configurationOrientation = viewer.getResources().getConfiguration().orientation;
        // Stays landscape if the configuration reports neither landscape nor portrait.
        int orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        // Maps the current orientation and display rotation to a fixed request. For example,
        // portrait at `ROTATION_180` becomes reverse portrait, while a rotation of 90 or 270 falls
        // back to the sensor variant of that orientation.
        switch(configurationOrientation)
        {
            case Configuration.ORIENTATION_LANDSCAPE:
                // if the device's natural orientation is landscape or if the device is square:
                if(rotation == Surface.ROTATION_0 )
                {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
                // if the device's natural orientation is portrait:
                else if(rotation == Surface.ROTATION_180)
                {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
                else
                {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                }
                break;

            case Configuration.ORIENTATION_PORTRAIT:
                // if the device's natural orientation is portrait or if the device is square:
                if(rotation == Surface.ROTATION_0)
                {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
                // if the device's natural orientation is landscape:
                else if(rotation == Surface.ROTATION_180)
                {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                }
                else
                {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                }
                break;
        }
        viewer.setRequestedOrientation(orientation);
    }

    @Override
    public void onCreate(AbstractContentViewer<Volume> viewer) {
    }

    @Override
    public void onResume(AbstractContentViewer<Volume> viewer) {
    }

    @Override
    public void onPostResume(AbstractContentViewer<Volume> viewer) {
    }

    @Override
    public void onPause(AbstractContentViewer<Volume> viewer) {
    }

    public void runWhenReady(Runnable runWhenReady) {
        // Runs at once on the caller's thread when idle; otherwise it runs later from the READY
        // callback.
        if (!isBusy()) {
            runWhenReady.run();
        } else {
            this.runWhenReady = runWhenReady;
        }
    }
}
