/*
 * Checks right-fling closing in two ways. The first dispatches synthetic flings to a
 * StorageManagement activity and checks whether it is finishing. The second feeds flings straight
 * to RightFlingCloseDetector instances and counts onClose calls. One helper builds each fling as
 * five touch events (down, three moves, up) spaced 10 ms apart.
 */
package com.garridex.readerlibrary.view;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.storagemgmt.StorageManagement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RightFlingCloseTest {

    @Before
    public void freshApp() throws Exception {
        FreshApp.init();
    }

    /** A quick horizontal fling from x = from to x = to, as the user's finger makes it. */
    private static void fling(View.OnTouchListener target, Activity activity, float from, float to) {
        long t = SystemClock.uptimeMillis();
        // With i from 0 to 4, x moves from from to to in quarter steps at a fixed y of 300. A
        // fling from 300 to 20 passes 300, 230, 160, 90 and 20.
        for (int i = 0; i <= 4; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // downTime stays t for every event while eventTime grows by 10 ms, so the whole
            // gesture spans 40 ms; the trailing 0 is the meta state.
            MotionEvent event = MotionEvent.obtain(t, t + i * 10, action, from + (to - from) * i / 4, 300, 0);
            if (activity != null) {
                activity.dispatchTouchEvent(event);
            } else {
                // Without an activity, the detector is called directly with a null view.
                target.onTouch(null, event);
            }
            // Each obtained event is returned to the pool once it has been delivered.
            event.recycle();
        }
    }

    @Test
    public void slideOutScreenClosesOnARightFling() {
        Activity activity = Robolectric.buildActivity(StorageManagement.class).setup().get();
        // A right-to-left fling must leave the screen open; only the left-to-right fling below
        // finishes it.
        fling(null, activity, 300, 20);
        assertFalse(activity.isFinishing());
        fling(null, activity, 20, 300);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onlyAFlingInTheClosingDirectionPastTheThresholdsCloses() {
        final int[] closes = {0};
        RightFlingCloseDetector.CloseDetectorListener listener = new RightFlingCloseDetector.CloseDetectorListener() {
            public void onClose(boolean isFromSwipe) {
                closes[0]++;
            }
        };
        // With false as the last argument, a left-to-right fling adds nothing and the
        // right-to-left fling raises the count from 0 to 1.
        RightFlingCloseDetector rightToLeft = new RightFlingCloseDetector(RuntimeEnvironment.getApplication(), listener, 0, false);
        fling(rightToLeft, null, 20, 300);
        assertEquals(0, closes[0]);
        fling(rightToLeft, null, 300, 20);
        assertEquals(1, closes[0]);

        RightFlingCloseDetector leftToRight = new RightFlingCloseDetector(RuntimeEnvironment.getApplication(), listener, 0, true);
        // The count stays at 1, because this 30 pixel fling on the detector built with true closes
        // nothing.
        fling(leftToRight, null, 20, 50);
        assertEquals(1, closes[0]);
    }
}
