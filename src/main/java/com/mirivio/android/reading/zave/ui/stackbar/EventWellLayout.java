/*
 * On each ACTION_DOWN, picks from the registered receivers every shown view whose screen bounds
 * contain the touch. Each event of the gesture, the down included, is then copied, shifted into
 * each target's own coordinates and dispatched to it. Targets are kept until the next down or
 * clearViewsToReceiveEvents.
 */
package com.mirivio.android.reading.zave.ui.stackbar;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A layer over nested pagers that hands every gesture to each registered view under its first
 * touch, so an outer pager and the inner one under the finger both follow it.
 */
public class EventWellLayout extends FrameLayout {
    private final List<View> receivers = new ArrayList<View>();
    private final List<View> targets = new ArrayList<View>();
    /**
     * Reused buffers for screen positions, so no array is allocated per event.
     */
    private final int[] here = new int[2];
    private final int[] there = new int[2];

    public EventWellLayout(Context context) {
        super(context);
    }

    public void addViewToReceiveEvents(View view) {
        receivers.add(view);
    }

    public void clearViewsToReceiveEvents() {
        receivers.clear();
        targets.clear();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        getLocationOnScreen(here);
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            targets.clear();
            for (View v : receivers) {
                v.getLocationOnScreen(there);
                // Maps the touch into the receiver: with this layout at screen x 0 and a receiver
                // at x 300, a touch at x 420 becomes x 120.
                float x = ev.getX() + here[0] - there[0];
                float y = ev.getY() + here[1] - there[1];
                if (v.isShown() && x >= 0 && y >= 0 && x < v.getWidth() && y < v.getHeight()) {
                    targets.add(v);
                }
            }
        }
        boolean handled = false;
        // Iterates over a copy, so a receiver that clears the lists while handling the event does
        // not break the loop.
        for (View v : new ArrayList<View>(targets)) {
            v.getLocationOnScreen(there);
            // Each target gets its own copy because offsetLocation changes the event it is called
            // on; the incoming event stays unshifted.
            MotionEvent copy = MotionEvent.obtain(ev);
            copy.offsetLocation(here[0] - there[0], here[1] - there[1]);
            handled |= v.dispatchTouchEvent(copy);
            copy.recycle();
        }
        // Claims the gesture whenever the down found a target, so the later events keep arriving
        // here; with no target, returning false at the down stops the rest of that gesture from
        // arriving.
        return handled || !targets.isEmpty();
    }
}
