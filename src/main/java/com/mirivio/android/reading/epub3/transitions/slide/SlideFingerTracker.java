/*
 * Drives a finger-following slide of the transition's animation view. startTracking captures the
 * start and end translations from the SlideTransition along with the touch handle, and setTarget
 * turns finger x into a target offset. A java.util.Timer ticking every 16 ms then eases
 * currentOffset toward that target along the SlideInterpolator curve, posting each frame to the
 * view's thread. Until a run reaches its target, finger moves only shift the target; after that,
 * allowDirectTarget lets them set the translation at once. stopTracking aims at the end, or swaps
 * the ends on failure so the view slides back, and the timer field is shared under the instance
 * lock.
 */
package com.mirivio.android.reading.epub3.transitions.slide;

import android.view.View;

import com.mirivio.android.reading.epub3.transitions.FingerTracker;
import com.mirivio.android.reading.epub3.transitions.SlideTransition;
import com.mirivio.android.ui.ViewSlider;

import java.util.Timer;
import java.util.TimerTask;

public class SlideFingerTracker implements FingerTracker {

    private SlideTransition transition;
    private View view;
    private SlideInterpolator interpolator;
    private Timer timer;
    private ViewSlider slider;
    private float initialOffset;
    private float finalOffset;
    private float handle;
    private float currentOffset;
    private float targetOffset;
    private boolean allowDirectTarget;
    private boolean isForward;
    private boolean isTracking;
    private boolean hasStarted;

    public SlideFingerTracker(SlideTransition transition) {
        this.transition = transition;
        interpolator = new SlideInterpolator();
    }

    public void startTracking(float handle, float y, boolean isForward) {
        isTracking = true;
        this.isForward = isForward;
        allowDirectTarget = false;
        hasStarted = false;

        slider = transition.getSlider();
        view = transition.getAnimationView();
        initialOffset = transition.getTranslation(true);
        finalOffset = transition.getTranslation(false);
        this.handle = handle;
        currentOffset = initialOffset;
        targetOffset = currentOffset;
    }

    public void startAnimating() {
        hasStarted = true;
        startAnimating(null);
    }

    public void startAnimating(final Runnable onAnimationFinished) {
        // Resumes the 300 ms curve where the view already is: the fraction of the distance already
        // covered is mapped back to a time through getTime, so half the distance starts the clock
        // at 300 * getTime(0.5).
        final long startTime = (long) (300 * interpolator.getTime((currentOffset - initialOffset) / (finalOffset - initialOffset)));
        final Timer animationTimer = new Timer();
        // The previous timer is cancelled before the new one is recorded, under the lock, so a run
        // started earlier stops before this one becomes current.
        synchronized (this) {
            stopAnimating();
            timer = animationTimer;
        }

        animationTimer.scheduleAtFixedRate(new TimerTask() {
            long time = startTime;

            // One Runnable is reused for every frame of this run; it reads currentOffset when it
            // runs on the view's thread, so it applies the latest value rather than the value from
            // the tick that posted it.
            Runnable frameRunnable = () -> slider.setTranslation(view, currentOffset, 0);

            public void run() {
                time += 16;
                // Clamping to 300 keeps the interpolated fraction at the end of the curve once
                // time runs out.
                time = Math.min(time, 300);

                float newFraction = interpolator.getValue(time / 300f); //get the normalized time

                float newOffset = initialOffset + (finalOffset - initialOffset) * newFraction;

                //We overshot the target. Manually set it to the target
                if((finalOffset - initialOffset) * (newOffset - targetOffset) > 0) {
                    // The sign test is positive only when newOffset lies past targetOffset in the
                    // direction of travel: going from 0 to -500 with target -200, a newOffset of
                    // -250 gives (-500)(-50) > 0. Snapping to the target makes the equality check
                    // below exact.
                    newOffset = targetOffset;
                }


                currentOffset = newOffset;
                view.post(frameRunnable);

                // hasStarted is reset only when a finish callback was given.
                if (newOffset == targetOffset) {
                    stopAnimating(animationTimer);
                    if (onAnimationFinished != null) {
                        onAnimationFinished.run();
                        hasStarted = false;
                    }
                    allowDirectTarget = true;
                }
            }
        }, 0, 16);
    }

    private synchronized void stopAnimating() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Clears the field only if it still holds this timer, so a run that finishes after a newer run
     * has started leaves the newer timer registered.
     */
    private synchronized void stopAnimating(Timer owner) {
        owner.cancel();
        if (timer == owner) {
            timer = null;
        }
    }

    public void setTarget(float x, float y) {
        // The finger's displacement from the handle is added to the starting offset: initialOffset
        // 0, handle 100 and x 40 give -60.
        float newOffset = initialOffset + x - handle;

        if (allowDirectTarget) {
            currentOffset = newOffset;
            slider.setTranslation(view, currentOffset, 0f);
        } else {
            targetOffset = newOffset;
        }
    }

    public boolean isForward() {
        return isForward;
    }

    public void stopTracking(boolean success, Runnable onAnimationFinished) {
        isTracking = false;
        if (!success) {
            // Swapping the ends makes the animation run back toward the original position, and the
            // curve time in startAnimating is measured against the reversed span.
            float t = initialOffset;
            initialOffset = finalOffset;
            finalOffset = t;
        }
        targetOffset = finalOffset;
        startAnimating(onAnimationFinished);
    }

    public void cancelTracking() {
        isTracking = false;
    }

    public boolean isTracking() {
        return isTracking;
    }

    public boolean hasStarted() {
        return hasStarted;
    }
}
