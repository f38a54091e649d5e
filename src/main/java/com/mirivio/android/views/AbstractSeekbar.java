package com.mirivio.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garridex.readerlibrary.util.Log;

/**
 * Keeps an integer progress and a fractional thumb position (tempProgress), both clamped to
 * 0..max. Subclasses map touches to a 0..1 position and decide hit-testing.
 */
public abstract class AbstractSeekbar extends View {

    /**
     * A callback that notifies clients when the progress level has been
     * changed. This includes changes that were initiated by the user through a
     * touch gesture as well as changes that were initiated programmatically.
     */
    public interface OnAbstractSeekbarChangeListener {

        /**
         * Notification that the progress level has changed. Clients can use the
         * fromUser parameter to distinguish user-initiated changes from those
         * that occurred programmatically.
         *
         * @param abstractSeekbar the AbstractSeekbar whose progress has changed
         * @param progress the current progress level. This will be in the range
         *                 0..max where max was set by
         *                 {@link AbstractSeekbar#setMax(int)}.
         * @param fromUser True if the progress change was initiated by the user.
         */
        void onProgressChanged(AbstractSeekbar abstractSeekbar, int progress, boolean fromUser);

        /**
         * Notification that the user has started a touch gesture. Clients may want to use this
         * to disable advancing the seekbar.
         *
         * @param abstractSeekbar The AbstractSeekbar in which the touch gesture began
         */
        void onStartTrackingTouch(AbstractSeekbar abstractSeekbar);

        /**
         * Notification that the user has finished a touch gesture. Clients may want to use this
         * to re-enable advancing the seekbar.
         *
         * @param abstractSeekbar The AbstractSeekbar in which the touch gesture began
         */
        void onStopTrackingTouch(AbstractSeekbar abstractSeekbar);

        /**
         * Notification that the thumb position has moved. This includes changes that were initiated
         * by the user through a touch gesture as well as changes that were initiated
         * programmatically.
         *
         * @param abstractSeekbar the AbstractSeekbar whose thumb has moved
         * @param percentage the unrounded progress value of the thumb, in the range 0..max
         */
        void onThumbMoved(AbstractSeekbar abstractSeekbar, double percentage);
    }

    /**
     * Empty implementation of {@link OnAbstractSeekbarChangeListener}.
     */
    public static class OnAbstractSeekbarChangeAdapter implements OnAbstractSeekbarChangeListener {
        @Override
        public void onProgressChanged(AbstractSeekbar abstractSeekbar, int progress, boolean fromUser) {}

        @Override
        public void onStartTrackingTouch(AbstractSeekbar abstractSeekbar) {}

        @Override
        public void onStopTrackingTouch(AbstractSeekbar abstractSeekbar) {}

        @Override
        public void onThumbMoved(AbstractSeekbar abstractSeekbar, double percentage) {}
    }


    private boolean isTouching;
    private int max;
    private int progress;
    protected double tempProgress;

    protected OnAbstractSeekbarChangeListener onProgressChangedListener;

    public AbstractSeekbar(Context context) {
        this(context, null);
    }

    public AbstractSeekbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbstractSeekbar(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        this.setClickable(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar consumes no events.
        if(isEnabled()) {
            final float x = event.getX();
            final float y = event.getY();
            final double pos = getPositionForTouch(x, y);

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A gesture starts only when the down lands on the bar. Otherwise false is
                // returned, and the rest of that gesture is not delivered here.
                if (isTouchInSeekbar(x, y)) {
                    // disallow parent touch intercept while the progress is being changed
                    getParent().requestDisallowInterceptTouchEvent(true);
                    isTouching = true;
                    startTouch(pos);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Up, cancel and move events without a tracked down are ignored.
                if (isTouching) {
                    // allow touch intercept events
                    getParent().requestDisallowInterceptTouchEvent(false);
                    endTouch(pos);
                    isTouching = false;
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isTouching) {
                    moveTouch(pos);
                    return true;
                }
            }
        }
        return false;
    }

    protected abstract boolean isTouchInSeekbar(float x, float y);

    /**
     * Start tracking is dispatched before the first move, so listeners see it before any progress
     * change.
     */
    protected void startTouch(double percent){
        dispatchOnStartTrackingTouch();
        moveTouch(percent);
    }

    /**
     * The percent argument is unused. The thumb snaps to the rounded progress, e.g. a thumb at 4.3
     * on release lands on 4.0.
     */
    protected void endTouch(double percent){
        // snap to integer progress
        setTempProgress(getProgress());
        invalidate();
        dispatchOnStopTrackingTouch();
    }

    /**
     * The thumb follows every move, but progress is dispatched only when its rounded value
     * changes. For example, max 10 at 0.46 gives a thumb at 4.6 and progress 5.
     */
    protected void moveTouch(double percent){
        // round to integer progress
        setTempProgress(getMax()*percent);
        int newProgress = (int)Math.round(tempProgress);
        if(newProgress != getProgress()){
            setProgressInternal(newProgress, true);
        }
        invalidate();
    }

    /**
     * Get the position along the seekbar for the given touch coordinates
     * @return double [0.0,1.0]
     */
    protected abstract double getPositionForTouch(float x, float y);


    protected void setTempProgress(double progress){
        // Notifies onThumbMoved on every call, even when the clamped value is unchanged.
        tempProgress = Math.max(0, Math.min(max, progress));
        dispatchOnThumbMoved(tempProgress);
    }

    /**
     * Only progress is clamped to a lowered max, with fromUser false. tempProgress keeps its value
     * until it is next set.
     */
    public void setMax(int max) {
        this.max = max;
        if (progress > max) {
            setProgressInternal(max, false);
        }
    }


    /**
     * Get the maximum allowable progress
     * @return int
     */
    public int getMax() {
        return max;
    }


    /**
     * This is the programmatic path. Listeners always get onProgressChanged with fromUser false,
     * even if the value is unchanged, followed by onThumbMoved.
     */
    public void setProgress(int progress) {
        setProgressInternal(progress, false);
        setTempProgress(progress);
        invalidate();
    }

    protected void setProgressInternal(int progress, boolean fromUser) {
        // Out-of-range values are logged and then clamped, not rejected.
        if (progress < 0 || progress > max) {
            Log.w("AbstractSeekbar", "value=" + progress + " not in [0," + max + "]");
        }
        this.progress = Math.max(0, Math.min(progress, max));
        dispatchOnProgressChanged(this.progress, fromUser);
    }


    /**
     * Get the current progress value
     * @return int
     */
    public int getProgress() {
        return progress;
    }

    public boolean isTrackingTouch() {
        return isTouching;
    }

    /**
     * Only one listener is held. Setting a new one replaces the old, and null stops all callbacks.
     */
    public void setOnAbstractSeekbarChangeListener(OnAbstractSeekbarChangeListener l) {
        onProgressChangedListener = l;
    }

    protected void dispatchOnProgressChanged(int progress, boolean fromUser) {
        if(onProgressChangedListener != null) {
            onProgressChangedListener.onProgressChanged(this, progress, fromUser);
        }

    }

    protected void dispatchOnStartTrackingTouch() {
        if(onProgressChangedListener != null) {
            onProgressChangedListener.onStartTrackingTouch(this);
        }

    }

    protected void dispatchOnStopTrackingTouch() {
        if(onProgressChangedListener != null) {
            onProgressChangedListener.onStopTrackingTouch(this);
        }
    }

    protected void dispatchOnThumbMoved(double percentage) {
        if(onProgressChangedListener != null) {
            onProgressChangedListener.onThumbMoved(this, percentage);
        }
    }

}
