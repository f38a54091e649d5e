/*
 * Drives the page-curl model from finger input: a VectorChaser eases a chased point toward the
 * finger's world-space position, and every 16 ms step copies that point into mTarget and has
 * ModelUpdater clamp it against the handle, derive the curl axis, axis origin and minimum radius,
 * then queue them onto the GL thread. startTracking must run before setTarget or stopTracking,
 * since it seeds the handle, chaser, target and speeds. A Timer thread advances the chaser while
 * input arrives on another thread, so writes to mTarget are guarded by the ModelUpdater monitor.
 * Once the chaser first reaches the finger, later targets skip the easing.
 */
package com.mirivio.android.reading.epub3.transitions.pagecurl.controller;

import android.graphics.PointF;

import com.mirivio.android.reading.epub3.transitions.FingerTracker;
import com.mirivio.android.reading.epub3.transitions.pagecurl.geometry.VectorMath;
import com.mirivio.android.reading.epub3.transitions.pagecurl.model.CurledPage;
import com.mirivio.android.reading.epub3.transitions.pagecurl.view.PageTurnGLView;
import com.mirivio.android.reading.epub3.transitions.pagecurl.view.Viewport;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Class to handle the drag vector and finger drag event of the curled page.  Inherits from RadiusCalculator for logic that
 * modifies the curled page/radius.
 *
 */
public class CurledPageFingerTracker extends RadiusCalculator implements FingerTracker {

    private VectorChaser vectorChaser;

    private PageTurnGLView mGLView;

    private ModelUpdater modelUpdater;

    private PointF mTarget;

    private PointF tempTarget;

    private boolean isTracking;

    /**
     * Set once the chaser first reaches its target and cleared by startTracking; when true,
     * setTarget moves mTarget directly.
     */
    private boolean allowDirectTarget;

    private boolean animationForward;

    private boolean isForward;

    private Timer timer;

    private boolean hasStarted;

    public CurledPageFingerTracker(PageTurnGLView glView, CurledPage currentPage, Viewport viewport) {
        super(currentPage, viewport);

        this.vectorChaser = new VectorChaser();
        this.mGLView = glView;

        this.modelUpdater = new ModelUpdater();
        this.mTarget = new PointF();
        this.tempTarget = new PointF();
    }

    @Override
    public void startTracking(float x, float y, boolean forward) {
        isTracking = true;
        allowDirectTarget = false;
        this.isForward = forward;
        // In double-page mode the curl always animates forward, while isForward keeps the
        // requested direction for callers.
        this.animationForward = mViewport.isDoublePage() ? true : forward;
        setHandle(y);

        PointF origChaser = new PointF();
        getHandle(origChaser);
        // Backward curls mirror the handle's x so the chaser starts from the opposite edge.
        if (!animationForward) {
            origChaser.x = -origChaser.x;
        }

        mTarget.set(origChaser);

        // Speeds scale with the viewport; for a width of 1000 the maximum force is 10 and the
        // moving force 1.5 per step.
        float normalMaxForce = 0.01f * mViewport.getWidth();
        float forceWhenMoving = 0.0015f * mViewport.getWidth();
        float correlatedWidth = mViewport.getWidth();

        vectorChaser.setSpeeds(forceWhenMoving, normalMaxForce, correlatedWidth);

        vectorChaser.setChaser(origChaser);

        PointF target = new PointF(x, y);
        mViewport.transformPointToWorldSpace(target);
        vectorChaser.setTarget(target);
    }

    public void startAnimating() {
        hasStarted = true;
        // Runs with no callback, so hasStarted stays true after the chaser arrives until
        // cancelTracking or a callback-driven run resets it.
        startAnimating(null);
    }

    private void startAnimating(final Runnable onAnimationFinished) {
        // Cancels any earlier timer so that only one chase loop updates mTarget at a time.
        stopAnimating();
        final Timer newTimer = new Timer();
        timer = newTimer;
        newTimer.scheduleAtFixedRate(
            new TimerTask() {

                @Override
                public void run() {
                    // The 16 ms step matches the timer period below.
                    vectorChaser.evolve(16);
                    synchronized (modelUpdater) {
                        vectorChaser.getChaser(mTarget);
                        modelUpdater.update();
                    }
                    if (vectorChaser.hasReachedTarget()) {
                        // Cancels the timer captured by this task, not the field, which a later
                        // startAnimating may have replaced.
                        newTimer.cancel();
                        if (onAnimationFinished != null) {
                            onAnimationFinished.run();
                            hasStarted = false;
                        }

                        allowDirectTarget = true;
                    }
                }
            },
            0,
            16);
    }

    private void stopAnimating() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    @Override
    public boolean isForward() {
        return isForward;
    }

    @Override
    public boolean hasStarted() {
        return hasStarted;
    }

    @Override
    public void stopTracking(boolean success, final Runnable callback) {
        isTracking = false;

        // A successful drag finishes in the animation direction; a failed one reverses it.
        boolean goingForward;
        if (success) {
            goingForward = animationForward;
        } else {
            goingForward = !animationForward;
        }

        // Figure out where the handle is, and direction points to curl
        PointF handlePos = new PointF();
        getHandle(handlePos);

        // Animate current page out of view
        handlePos.x = goingForward ? -mViewport.getWidth() : mViewport.getWidth();

        // The chaser restarts from the last clamped target and heads a full viewport width
        // off-screen, e.g. x = -800 going forward with width 800.
        vectorChaser.setChaser(mTarget);
        vectorChaser.setTarget(handlePos);
        float normalMaxForce = 0.0033f * mViewport.getWidth();
        // About a third of the drag-start maximum force, so the release animation moves more
        // slowly.
        vectorChaser.setSpeed(normalMaxForce);

        startAnimating(callback);
    }

    @Override
    public void cancelTracking() {
        // Stops the chase without running any pending callback.
        stopAnimating();
        hasStarted = false;
        isTracking = false;
    }

    @Override
    public boolean isTracking() {
        return isTracking;
    }

    @Override
    public void setTarget(float targetX, float targetY) {
        tempTarget.set(targetX, targetY);
        mViewport.transformPointToWorldSpace(tempTarget);

        // Both branches store a world-space point; the direct path holds the ModelUpdater lock so
        // the timer thread cannot interleave its own write of mTarget.
        if (allowDirectTarget) {
            synchronized (modelUpdater) {
                mTarget.set(targetX, targetY);
                mViewport.transformPointToWorldSpace(mTarget);
                modelUpdater.update();
            }
        } else {
            vectorChaser.setTarget(tempTarget);
        }
    }

    /**
     * Class that handles the updating of the curl page model.
     *
     */
    class ModelUpdater {

        private PointF difference = new PointF();

        private PointF axis = new PointF();

        private PointF axisOrigin = new PointF();

        /**
         * Runs on the GL thread; it reads the axis values under the same monitor update holds, so
         * it never sees a half-written axis.
         */
        private Runnable frameRunnable = () -> {
            synchronized (ModelUpdater.this) {
                mCurledPage.setAxisOrigin(axisOrigin.x, axisOrigin.y);
                mCurledPage.setAxis(axis.x, axis.y);
                mCurledPage.setRadius(getRadius(mTarget.x));
            }
            mGLView.requestRender();
        };

        private ModelUpdater() {
        }

        public synchronized void update() {
            // Difference between the target and the handle
            difference.set(mTarget.x - mHandle.x, mTarget.y - mHandle.y);

            // The target may not pass the handle on the x axis.
            if (difference.x > 0) {
                // The target may not lie right of the handle, which leaves difference.x at zero or
                // below for the slope clamps.
                mTarget.x = mHandle.x;
                difference.x = 0;
            }

            // Keep the y-drag within 0.35 times the x-drag in either direction.
            if (difference.y > difference.x * -0.35f) {
                // Together these keep difference.y within plus or minus 0.35 times difference.x;
                // with difference.x = -100, a y-drag of 50 becomes 35 and -50 becomes -35.
                difference.y = difference.x * -0.35f;
                mTarget.y = difference.y + mHandle.y;
            }
            if (difference.y < difference.x * 0.35f) {
                difference.y = difference.x * 0.35f;
                mTarget.y = difference.y + mHandle.y;
            }

            // Height of the page, used as the origin when the target is not below the handle.
            float upperPageCorner = mCurledPage.getHeight();

            // A target at or below the handle's y anchors the axis at the page height; otherwise
            // at zero.
            if (mTarget.y <= mHandle.y) {
                axisOrigin.set(0, upperPageCorner);
            } else {
                axisOrigin.set(0, 0); // Set and get rid of old values.
            }

            // Now set the line as the axis of our curl.
            axis.set(difference.y, -difference.x);

            // Use ratio of mitigated y-drag to expected y-drag as margin
            float expectedAngle = 0.35f;
            float deviatedAngle = 0f;
            float absMargin;

            // A zero-length axis means the target sits on the handle; the vertical fallback leaves
            // deviatedAngle at 0, so no margin.
            if (VectorMath.getLength(axis) == 0.0f) {
                // No drag distance, use a vertical axis and no margin
                axis.y = 1;
            } else {
                // Slope of the drag
                deviatedAngle = Math.abs(difference.y / difference.x);
            }

            // Margin grows with the drag slope; width 600 and slope 0.35 give 0.1 * 600 * 1 = 60,
            // and because the slope is clamped the margin never exceeds a tenth of the page width.
            absMargin = .1f * mCurledPage.getWidth() * (deviatedAngle / expectedAngle);

            // The 0.001 term keeps the minimum radius above zero even with no margin.
            setMinRadius(.001f + absMargin);

            // Hands the computed values to the GL thread, which applies them and requests a
            // render.
            mGLView.queueEvent(frameRunnable);
        }
    }

}
