/*
 * Pages a comic by taking every touch and driving the pager through fake drags and fling
 * detection, then turning each swipe direction into goForward or goBack on the viewer according to
 * the book's page progression. Each event goes to the gesture detector first. When that detector
 * handles a fling, the drag logic is skipped for that event. Otherwise a single finger begins,
 * moves and ends a fake drag, and a second finger ends the drag without paging. markCurrentPage
 * must run before getScrollOffsetForMarkedPage, because the offset is measured from the page it
 * stores.
 */
package com.mirivio.android.reading.comics;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.EPubInfo;
import com.mirivio.android.reading.FlingResult;

/**
 * ViewPager that intercepts all touches and drives paging itself through fake dragging and fling detection.
 */
public class ComicsViewPager extends ViewPager {

    /**
     * Its widthPixels sets both the half-screen swipe threshold and the fling interpretation.
     */
    private DisplayMetrics metrics = getResources().getDisplayMetrics();
    /**
     * Stays null until setComicsViewer copies it from the viewer.
     */
    private EPubInfo.PageProgression pageProgression;
    /**
     * lastX is the pointer x from the previous event. deltaX is the total horizontal travel since
     * ACTION_DOWN, and it is positive when the finger moves right.
     */
    private float lastX;
    private float deltaX;
    private GestureDetector gestureDetector;
    private ComicsViewer comicsViewer;

    public ComicsViewPager(Context context) {
        this(context, null);
    }

    public ComicsViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new ComicsViewPagerGestureListener());
    }

    public void setComicsViewer(ComicsViewer v) {
        this.comicsViewer = v;
        pageProgression = v.getPageProgression();
    }

    public ComicsViewer getComicsViewer() {
        return comicsViewer;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    public void markCurrentPage() {
        int w = getWidth();
        // Rounds the scroll position to a page index. For example, with width 1080, margin 20 and
        // scrollX 2250, the result is 2250 / 1100 = 2.045, which rounds to page 2. A zero width,
        // as before layout, gives page 0 and avoids dividing by the margin alone.
        markedPage = w == 0 ? 0 : Math.round((getScrollX() / (float) (getPageMargin() + w)));
    }

    public int getScrollOffsetForMarkedPage() {
        // Subtracts the marked page's start from scrollX. Continuing the example, 2250 - 2 * 1100
        // = 50. Before any mark, markedPage is 0 and this returns the raw scrollX.
        return getScrollX() - (getPageMargin() * markedPage) - (getWidth() * markedPage);
    }

    private int markedPage;

    @Override
    public boolean onTouchEvent(MotionEvent touchEvent) {
        boolean result = gestureDetector.onTouchEvent(touchEvent);
        if (!result) {
            // A second finger cancels the drag without paging.
            if (touchEvent.getPointerCount() > 1) {
                // multi touch to end fake draging
                if (isFakeDragging()) {
                    try {
                        endFakeDrag();
                    } catch (Exception e) {
                        Log.w("ComicsViewPager", "Could not call endFakeDrag() on ViewPager", e);
                    }
                }
            } else {
                switch (touchEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Failures from the pager's fake-drag calls are logged and swallowed here
                        // and below, so the touch is still consumed.
                        try {
                            beginFakeDrag();
                        } catch (Exception e) {
                            Log.w("ComicsViewPager", "Could not call beginFakeDrag() on ViewPager", e);
                        }
                        lastX = touchEvent.getX();
                        deltaX = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float curX = touchEvent.getX();
                        // The pager is dragged by the step since the last event, while deltaX
                        // keeps the running total. For example, lastX 500 and curX 460 give diff
                        // -40.
                        float diff = curX - lastX;
                        lastX = touchEvent.getX();
                        deltaX += diff;
                        if (isFakeDragging()) {
                            try {
                                fakeDragBy(diff);
                            } catch (Exception e) {
                                Log.w("ComicsViewPager", "Could not call fakeDragBy() on ViewPager", e);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // The page only changes when the total travel exceeds half the screen
                        // width. On a 1080 px screen, deltaX -600 passes the check and calls
                        // goRight, while -500 only lets the drag end.
                        if (Math.abs(deltaX) > metrics.widthPixels/2) {
                            if (deltaX<0) { // deltaX < 0 then swiping right_to_left
                                goRight();
                            } else {
                                goLeft();
                            }
                        }
                        if (isFakeDragging()) {
                            try {
                                endFakeDrag();
                            } catch (Exception e) {
                                Log.w("ComicsViewPager", "Could not call endFakeDrag() on ViewPager", e);
                            }
                        }
                        break;
                    default:
                        Log.d("comic", "event.getAction: " + touchEvent.getAction());
                }

            }
        }
        // Returns true for every event, so the pager keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * Called for a rightward finger movement. In a right-to-left book this means forward.
     * Otherwise it means back, including when the progression is null.
     */
    private void goLeft() {
        if (comicsViewer != null) {
            if (pageProgression == EPubInfo.PageProgression.RIGHT_TO_LEFT) {
                comicsViewer.goForward(true, false);
            } else {
                comicsViewer.goBack(true, false);
            }
        }
    }

    /**
     * Called for a leftward finger movement. It only goes forward in a left-to-right book.
     */
    private void goRight() {
        if (comicsViewer != null) {
            if (pageProgression == EPubInfo.PageProgression.LEFT_TO_RIGHT) {
                comicsViewer.goForward(true, false);
            } else {
                comicsViewer.goBack(true, false);
            }
        }
    }

    class ComicsViewPagerGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Returning false leaves the event to the drag handling in onTouchEvent.
            if (comicsViewer == null || !comicsViewer.allowPageAction()) {
                return false;
            }

            FlingResult flingResult = FlingResult.interpretFlingResultForReading(metrics, e1, e2, velocityX);
            // A valid fling ends any fake drag before paging. Returning true then makes
            // onTouchEvent skip the half-width check for this event, so one gesture cannot page
            // twice.
            if (flingResult.isValid()) {
                if (isFakeDragging()) {
                    try {
                        endFakeDrag();
                    } catch (Exception e) {
                        Log.w("ComicsViewPager", "Could not call endFakeDrag() on ViewPager", e);
                    }
                }
                if (flingResult == FlingResult.leftToRight) {
                    goLeft();
                } else if (flingResult == FlingResult.rightToLeft) {
                    goRight();
                }
                return true;
            }
            return false;
        }
    }

}
