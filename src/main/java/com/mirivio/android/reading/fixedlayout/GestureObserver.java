package com.mirivio.android.reading.fixedlayout;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Watches touch events to tell whether the current gesture is a scroll, a fling or a pinch, and
 * keeps the last DOWN event so the gesture can be cancelled.
 */
public class GestureObserver {

    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private MotionEvent lastDown;
    private boolean scrolling;
    private boolean fling;
    private boolean scaling;

    public GestureObserver(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                scrolling = true;
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                fling = true;
                return false;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                scaling = true;
                return true;
            }
        });
    }

    public void observe(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            scrolling = false;
            fling = false;
            scaling = false;
            if (lastDown != null) {
                lastDown.recycle();
            }
            lastDown = MotionEvent.obtain(event);
        }
        if (event.getPointerCount() > 1) {
            scaling = true;
        }
        gestureDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
    }

    public boolean isScrollingInProgress() {
        return scrolling;
    }

    public boolean isFlingGesture() {
        return fling;
    }

    public boolean isScaleGesture() {
        return scaling;
    }

    /**
     * @return a copy of the last DOWN event with the given action, for the caller to recycle, or
     * null when there was none.
     */
    public MotionEvent createEventFromLastDown(int action) {
        if (lastDown == null) {
            return null;
        }
        MotionEvent event = MotionEvent.obtain(lastDown);
        event.setAction(action);
        return event;
    }
}
