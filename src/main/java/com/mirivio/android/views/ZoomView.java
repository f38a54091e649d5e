/*
 * Lets one child view be panned, pinch-zoomed and double-tap-zoomed inside a LinearLayout by
 * driving the child's scale, translation and pivot. Touch events go from onTouchEvent to a
 * GestureDetector and a ScaleGestureDetector that share one PanZoomListener, and these callbacks
 * change the shared offset, pivotPoint and scale fields. After a gesture, fixLocation snaps the
 * child so it either covers the container edge to edge or is centred. Animations share a listener
 * that clears isAnimating and runs one queued animationEndAction. setContentView must run before
 * the other methods, because it creates offset and pivotPoint.
 */
package com.mirivio.android.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.LinearLayout;

import java.util.HashSet;
import java.util.Set;

public class ZoomView extends LinearLayout {
    protected View contentView;
    /**
     * Uniform factor applied to both axes of contentView; pinch keeps it between getMinScale() and
     * 4.
     */
    protected float scale;
    /**
     * Set by the scroll and scale callbacks so that the next ACTION_UP snaps the content into
     * place.
     */
    protected boolean locationNeedsFixing;
    /**
     * Translation of contentView in this view's pixels, including the compensation added when the
     * pivot moves; it is mutated in place.
     */
    protected PointF offset;
    protected ScaleGestureDetector scaleDetector;
    /**
     * Pivot in the content's unscaled local coordinates, kept equal to contentView's own pivot so
     * getApparentOrigin can reproduce the drawn position.
     */
    private PointF pivotPoint;
    /**
     * Holds at most one pending action; a later assignment replaces an earlier one. It runs once
     * on the next animation end and is then cleared.
     */
    private Runnable animationEndAction = null;
    /**
     * Set by fixLocation and fixLocationAndScale and cleared only in animatorListener; while true,
     * those methods and pinch updates do nothing.
     */
    private boolean isAnimating;
    private AnimatorListenerAdapter animatorListener;
    private GestureDetector gestureDetector;
    private final Set<OnScaleChangeListener> onScaleChangeListeners;
    private OnTapListener onTapListener;
    /**
     * When true, a pinch keeps the scaled content's edges from moving inside the rectangle of the
     * content's own width and height.
     */
    private boolean maintainBounds;
    private PanZoomListener panZoomListener;

    public ZoomView(Context context) {
        this(context, false);
    }

    public ZoomView(Context context, boolean maintainBounds) {
        super(context);
        this.maintainBounds = maintainBounds;
        // Called from the constructor, so a subclass override runs before that subclass's own
        // field initializers.
        panZoomListener = getPanZoomListener();
        // Both detectors get the same listener instance, so scroll and scale callbacks share flags
        // such as scrollDisabled.
        gestureDetector = new GestureDetector(context, panZoomListener);
        scaleDetector = new ScaleGestureDetector(context, panZoomListener);
        onScaleChangeListeners = new HashSet<>();
    }

    protected PanZoomListener getPanZoomListener() {
        return new PanZoomListener();
    }

    @SuppressLint("NewApi")
    public void setContentView(View contentView) {
        scale = 1.0f;
        offset = new PointF(0, 0);
        pivotPoint = new PointF(0, 0);

        this.contentView = contentView;
        // A pivot at the top-left means scale 1 leaves the content exactly at its layout position.
        this.contentView.setPivotX(0);
        this.contentView.setPivotY(0);

        animatorListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isAnimating = false;
                if (animationEndAction != null) {
                    // The field is cleared before running so the action itself may queue a new end
                    // action for the animation it starts.
                    Runnable action = animationEndAction;
                    animationEndAction = null;
                    action.run();
                }
            }
        };

        removeAllViews();
        addView(contentView);
    }

    public void resetLocationAndScale(boolean animate) {
        if (scale != 1.0f) {
            if (isAnimating) {
                // Deferred until the running animation ends; this replaces any action already
                // queued.
                animationEndAction = () -> fixLocationAndScale(1.0f, animate, null);
            } else {
                fixLocationAndScale(1.0f, animate, null);
            }
        }
    }

    public boolean isAnimating() {
        return isAnimating;
    }

    public float getScale() {
        return scale;
    }

    public PointF getOffset() {
        return offset;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before setContentView, touches are consumed but ignored.
        if (contentView != null) {
            gestureDetector.onTouchEvent(event);
            scaleDetector.onTouchEvent(event);
            // getAction() is compared whole, so this fires only when the last pointer lifts.
            if (locationNeedsFixing && event.getAction() == MotionEvent.ACTION_UP) {
                locationNeedsFixing = false;
                fixLocation(true);
            }
        }
        // Always returns true so the view keeps receiving the rest of the gesture.
        return true;
    }

    @SuppressLint("NewApi")
    protected void updateLocation(boolean animate) {
        if (animate) {
            // isAnimating is not set here, but the shared listener still runs animationEndAction
            // at the end; scroll relies on this to apply constraints afterwards.
            contentView.animate()
                    .setDuration(300L)
                    .setListener(animatorListener);
            contentView.animate()
                    .translationX(offset.x)
                    .translationY(offset.y);
        } else {
            contentView.setTranslationX(offset.x);
            contentView.setTranslationY(offset.y);
        }
    }

    @SuppressLint("NewApi")
    private void updateSize() {
        contentView.setScaleX(scale);
        contentView.setScaleY(scale);
    }

    @SuppressLint("NewApi")
    public void fixLocation(boolean animate) {
        if (!isAnimating) {
            // Moving the pivot to (0,0) first makes the scaled top-left equal to getLeft()+offset,
            // which the edge checks below assume; the move adjusts offset so nothing visibly
            // jumps.
            movePivotPointViewCoords(new PointF());

            float scaledViewWidth = contentView.getWidth() * scale;
            float scaledViewHeight = contentView.getHeight() * scale;

            float left = contentView.getLeft() + offset.x;
            float top = contentView.getTop() + offset.y;

            float oldTranslationX = offset.x;
            float oldTranslationY = offset.y;
            float newTranslationX = oldTranslationX;
            float newTranslationY = oldTranslationY;

            // Content at least as wide as the container is snapped edge to edge. Example:
            // container 1000, scaled width 1500. If left is 100, the left edge moves to 0. If left
            // is -600, the right edge sits at 900, so the translation becomes -getLeft()-500.
            if (scaledViewWidth >= getWidth()) {
                if (left > 0) {
                    newTranslationX = -contentView.getLeft();
                } else if (left + scaledViewWidth < getWidth()) {
                    newTranslationX = -contentView.getLeft() + getWidth() - scaledViewWidth;
                }
            } else {
                // Narrower content is centred. Example: container 1000, scaled width 600, so
                // positionX is 200.
                float positionX = (getWidth() - scaledViewWidth) / 2;
                newTranslationX = -contentView.getLeft() + positionX;
            }

            if (scaledViewHeight >= getHeight()) {
                if (top > 0) {
                    newTranslationY = -contentView.getTop();
                } else if (top + scaledViewHeight < getHeight()) {
                    newTranslationY = -contentView.getTop() + getHeight() - scaledViewHeight;
                }
            } else {
                float positionY = (getHeight() - scaledViewHeight) / 2;
                newTranslationY = -contentView.getTop() + positionY;
            }

            // The view is animated only if either axis moves by 3 px or more. Smaller differences
            // are still written to offset but not applied to the view here.
            if (!isFloatEqual(oldTranslationX, newTranslationX, 3.0f) || !isFloatEqual(oldTranslationY, newTranslationY, 3.0f)) {
                // Also set when animate is false: the 0 ms animation still reaches the listener,
                // which clears the flag.
                isAnimating = true;
                contentView.animate()
                        .setDuration(animate ? 300L : 0L)
                        .setListener(animatorListener);
                contentView.animate().translationX(newTranslationX).translationY(newTranslationY);
            }
            // offset takes the target at once rather than when the animation finishes.
            offset.set(newTranslationX, newTranslationY);
        }
    }

    @SuppressLint("NewApi")
    private boolean fixLocationAndScale(float newScale, boolean animate, PointF pivotPointWorldCoords) {
        boolean isSet = false;

        if (!isAnimating) {
            isAnimating = true;

            PointF newPivotWorldCoords = pivotPointWorldCoords;
            // With no pivot, or when returning to 1, it solves for the world pivot P whose scaling
            // maps the current origin O to N, the origin of the content scaled by newScale about
            // its centre. With a = scale/newScale, P(1-a) = O - N*a. At newScale 1, N is simply
            // (getLeft, getTop).
            if (pivotPointWorldCoords == null || newScale == 1.0) {
                float actualScale = scale / newScale;
                PointF origin = getApparentOrigin();

                PointF newOrigin = new PointF(
                        contentView.getLeft() + contentView.getWidth() * (1f - newScale) / 2f,
                        contentView.getTop() + contentView.getHeight() * (1f - newScale) / 2f);
                newOrigin.set(newOrigin.x * actualScale, newOrigin.y * actualScale);

                PointF deltaOrigin = new PointF(origin.x - newOrigin.x, origin.y - newOrigin.y);
                newPivotWorldCoords = new PointF(deltaOrigin.x / (1f - actualScale), deltaOrigin.y / (1f - actualScale));
            }

            movePivotPointWorldCoords(newPivotWorldCoords);
            long duration = animate ? 300L : 0L;
            contentView.animate().scaleX(newScale).scaleY(newScale).setDuration(duration).setListener(animatorListener);

            offset.set(0, 0);
            scale = newScale;
            isSet = true;
        }

        return isSet;
    }

    public void reset() {
        // Scale is left unchanged; only translation and pivot return to zero, and they are applied
        // without animation.
        offset.set(0, 0);
        pivotPoint.set(0, 0);
        contentView.setPivotX(0);
        contentView.setPivotY(0);
        updateLocation(false);
    }

    public void scroll(float distanceX, float distanceY, boolean animate, boolean locConstraints) {
        PointF delta = new PointF(distanceX, distanceY);
        // GestureDetector reports distance as previous minus current position, so subtracting
        // makes the content follow the finger.
        offset.x -= delta.x;
        offset.y -= delta.y;

        if (animate) {
            if (locConstraints) {
                // The constraint runs after the translation animation, through the shared
                // listener.
                animationEndAction = () -> fixLocation(false);
            }
            updateLocation(true);
        } else {
            updateLocation(false);
            if (locConstraints) {
                fixLocation(false);
            }
        }
    }

    /**
     * The pivot is set to half the given size without offset compensation, and the scale is
     * applied at once without notifying listeners.
     */
    public void setScaleFromCenter(float newScale, int parentWidth, int parentHeight) {
        float viewWidth = parentWidth;
        float viewHeight = parentHeight;
        float pivotX = viewWidth / 2.0f;
        float pivotY = viewHeight / 2.0f;

        pivotPoint.set(pivotX, pivotY);
        contentView.setPivotX(pivotX);
        contentView.setPivotY(pivotY);
        setScale(newScale);
    }

    /**
     * Applies the scale immediately. Offset and pivot are not adjusted, and scale listeners are
     * not called.
     */
    public void setScale(float newScale) {
        scale = newScale;
        updateSize();
    }

    // returns the origin of transformed image in local coordinates
    protected PointF getApparentOrigin() {
        // Calculate x,y translation based on scale value
        PointF scaleTranslation = new PointF(-pivotPoint.x * (scale - 1), -pivotPoint.y * (scale - 1));
        return new PointF(contentView.getLeft() + offset.x + scaleTranslation.x, contentView.getTop() + offset.y + scaleTranslation.y);
    }

    private void movePivotPointWorldCoords(PointF newPivotPointInWorldCoords) {
        PointF origin = getApparentOrigin();
        // World to local: subtract the origin, then divide by scale. Example: origin x -100, scale
        // 2, world x 300 gives local x 200.
        PointF newPivotPointInLocalCoords = new PointF(newPivotPointInWorldCoords.x - origin.x, newPivotPointInWorldCoords.y - origin.y);
        newPivotPointInLocalCoords.set(newPivotPointInLocalCoords.x / scale, newPivotPointInLocalCoords.y / scale);
        movePivotPointViewCoords(newPivotPointInLocalCoords);
    }

    private void movePivotPointViewCoords(PointF newPivotPointViewCoords) {
        PointF delta = new PointF(newPivotPointViewCoords.x - pivotPoint.x, newPivotPointViewCoords.y - pivotPoint.y);
        // Moving the pivot by d shifts the scaled content by -d*(scale-1), so adding d*(scale-1)
        // to offset keeps it visually still. Example: scale 2, pivot 0 to 200 gives offset +200.
        // The passed object is stored as pivotPoint.
        delta.set(delta.x * (scale - 1), delta.y * (scale - 1));
        offset.offset(delta.x, delta.y);
        pivotPoint = newPivotPointViewCoords;
        contentView.setPivotX(newPivotPointViewCoords.x);
        contentView.setPivotY(newPivotPointViewCoords.y);
        updateLocation(false);
    }

    private boolean isFloatEqual(float A, float B, float epsilon) {
        // Strict comparison: a difference exactly equal to epsilon counts as unequal.
        return (Math.abs(A - B) < epsilon);
    }

    protected float getMinScale() {
        // Lower clamp for pinch zoom; subclasses may override it. The upper clamp is fixed at 4.
        return 0.25f;
    }

    public void addOnScaleChangeListener(OnScaleChangeListener listener) {
        // Null is ignored; because the listeners are kept in a set, adding the same one twice has
        // no extra effect.
        if (listener != null) {
            onScaleChangeListeners.add(listener);
        }
    }

    public void setOnTapListener(OnTapListener onTapListener) {
        this.onTapListener = onTapListener;
    }

    protected void onScaleChanged(float newScale) {
        // Called when a pinch ends and when a double-tap zoom starts, with the target scale
        // already stored.
        for (OnScaleChangeListener listener : onScaleChangeListeners) {
            listener.onScaleChanged(newScale);
        }
    }

    public interface OnScaleChangeListener {
        /**
         * Provides the new scale after the completion of a zoom/scale gesture
         */
        void onScaleChanged(float newScale);
    }

    public interface OnTapListener {
        void onSingleTapConfirmed();
    }

    /**
     * Handles the pan, zoom and tap gestures of this view; subclasses may extend it
     */
    public class PanZoomListener extends GestureDetector.SimpleOnGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
        /**
         * Used to pan by how far the fingers' midpoint moved between scale events.
         */
        private PointF prevFocus; // on last scale event
        /**
         * Cumulative scale factor of the previous event in this pinch, reset to 1 in onScaleBegin.
         */
        private float prevScaleFactor;
        /**
         * Set when a pinch ends so exactly one following scroll event is dropped.
         */
        private boolean ignoreScroll;
        protected boolean scrollDisabled;

        protected PanZoomListener() { }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (onTapListener != null) {
                onTapListener.onSingleTapConfirmed();
            }
            fixLocation(true);
            // Returns false, so the tap is not reported as consumed.
            return false;
        }

        protected boolean allowGesture() {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, final float distanceX, final float distanceY) {
            if (allowGesture()) {
                if (!scrollDisabled &&
                        !ignoreScroll &&
                        !isAnimating) {
                    // A scroll is skipped during a pinch, right after one, and while animating;
                    // locationNeedsFixing is still set so release snaps the content.
                    scroll(distanceX, distanceY, false, false);
                }
                ignoreScroll = false;
                locationNeedsFixing = true;
            }
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            float newScale = 1.0f;

            if (!isAnimating) {
                // Toggles between zoom levels: within 0.2 of 1 it zooms to 3, otherwise back to 1.
                // At 1 the tap position is ignored by fixLocationAndScale.
                if (isFloatEqual(scale, 1.0f, 0.2f)) {
                    newScale = 3.0f;
                }

                PointF newPivotPoint = new PointF(e.getX(), e.getY());

                // Queued so the content is snapped into bounds once the zoom animation ends.
                animationEndAction = () -> fixLocation(false);
                boolean isSet = fixLocationAndScale(newScale, true, newPivotPoint);
                if (isSet) {
                    onScaleChanged(scale);
                }
            }
            return false;
        }

        @SuppressLint("NewApi")
        @Override
        public boolean onScale(final ScaleGestureDetector detector) {
            // Because onScale returns false, the detector keeps measuring from the span at the
            // gesture start, so getScaleFactor is cumulative. Dividing by the previous value gives
            // this event's step, for example 1.5/1.2 = 1.25.
            float incrementalScaleBy = detector.getScaleFactor() / prevScaleFactor;
            prevScaleFactor = detector.getScaleFactor();
            float newScale = scale * incrementalScaleBy;
            // Example: scale 3.5 with a step of 1.25 gives 4.375, which is clamped to 4.
            newScale = Math.min(4.0f, Math.max(getMinScale(), newScale));
            incrementalScaleBy = newScale / scale;
            PointF focus = new PointF(detector.getFocusX(), detector.getFocusY());

            PointF focusDelta = new PointF(focus.x - prevFocus.x, focus.y - prevFocus.y);
            prevFocus.set(focus.x, focus.y);

            if (!isAnimating) {
                // Pans by the focus movement so content under the fingers follows them while
                // pinching.
                offset.offset(focusDelta.x, focusDelta.y);
                if (maintainBounds) {
                    PointF origin = getApparentOrigin();
                    float corner2x = origin.x + contentView.getWidth() * scale;
                    float corner2y = origin.y + contentView.getHeight() * scale;
                    if (origin.x > 0) {
                        offset.x -= origin.x;
                    }
                    else if (corner2x < contentView.getWidth()) {
                        offset.x += contentView.getWidth() - corner2x;
                    }
                    if (origin.y > 0) {
                        offset.y -= origin.y;
                    }
                    else if (corner2y < contentView.getHeight()) {
                        offset.y += contentView.getHeight() - corner2y;
                    }
                }
                updateLocation(false);

                // The pivot moves to the focus before the scale changes, because
                // movePivotPointViewCoords uses the old scale for its offset compensation.
                movePivotPointWorldCoords(focus);

                scale = newScale;
                updateSize();
            }

            locationNeedsFixing = true;
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Blocks scroll callbacks while two fingers pinch.
            scrollDisabled = true;
            prevScaleFactor = 1.0f;
            prevFocus = new PointF(detector.getFocusX(), detector.getFocusY());
            // Returns true so the detector goes on to deliver onScale and onScaleEnd.
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            scrollDisabled = false;
            ignoreScroll = true;

            if (locationNeedsFixing) {
                fixLocation(true);
                locationNeedsFixing = false;
            }
            // Listeners are notified once per pinch with the final scale, even when the scale did
            // not change.
            ZoomView.this.onScaleChanged(scale);
        }
    }
}
