/*
 * Turns taps and flings in the comics viewer into speech-bubble handling, dogear toggles and
 * chapter moves. A confirmed tap tries bubble detection first, then the dogear rectangles, then
 * the base tap handling. A fling does not page directly. It picks the adjacent table-of-contents
 * position in reading order and passes it to checkChapter when the viewer allows fling paging.
 * Margin taps are treated as default taps, and onShowPress and onTouch do nothing.
 */
package com.mirivio.android.reading.comics;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.mirivio.android.content.EPubInfo;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.reading.FlingResult;
import com.mirivio.android.reading.common.AbstractEPubViewerInputListener;

public class ComicsViewerInputListener extends AbstractEPubViewerInputListener {

    /**
     * Refers to the same viewer passed to the base class, kept with its comics type so comics-only
     * methods can be called.
     */
    private ComicsViewer comicsViewer;

    public ComicsViewerInputListener(ComicsViewer viewer) {
        super(viewer);
        this.comicsViewer = viewer;
    }

    @Override
    public void goBack(int x, int y) {
        // The touch point is recorded before paging.
        setNavigationTouch(x, y);
        comicsViewer.goBack(false, true);
    }

    @Override
    public void goForward(int x, int y) {
        setNavigationTouch(x, y);
        comicsViewer.goForward(false, true);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // If either event is missing, nothing happens.
        if (e1 == null || e2 == null) {
            return false;
        }

        if (comicsViewer == null || !comicsViewer.allowPageAction()) {
            return false;
        }

        // Starts from the current position. For example, in a right-to-left book a left-to-right
        // fling from position 4 targets 5, after allowPagingFromFling(true) agrees. If the fling
        // matches neither direction, checkChapter receives the unchanged position.
        int newPosition = comicsViewer.getCurrentTocPosition();
        FlingResult flingResult = FlingResult.interpretFlingResultForReading(metrics, e1, e2, velocityX);
        boolean allowPagingFromFling = true;

        EPubInfo.PageProgression progression = viewer.getPageProgression();
        if ((flingResult == FlingResult.leftToRight && progression == EPubInfo.PageProgression.RIGHT_TO_LEFT) ||
                (flingResult == FlingResult.rightToLeft && progression == EPubInfo.PageProgression.LEFT_TO_RIGHT)) {
            // fling towards the next position in reading order
            newPosition++;
            allowPagingFromFling = comicsViewer.allowPagingFromFling(true);
        } else if ((flingResult == FlingResult.leftToRight && progression == EPubInfo.PageProgression.LEFT_TO_RIGHT) ||
                (flingResult == FlingResult.rightToLeft && progression == EPubInfo.PageProgression.RIGHT_TO_LEFT)) {
            // fling towards the previous position in reading order
            newPosition--;
            allowPagingFromFling = comicsViewer.allowPagingFromFling(false);
        }
        if (allowPagingFromFling) {
            comicsViewer.checkChapter(newPosition);
        }
        // Returns false on every path after the paging decision.
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Each tap restarts the custom screen timeout before the base class handles it.
        viewer.startCustomScreenTimeout();
        return super.onSingleTapUp(e);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // A bubble hit consumes the tap and hides the overlay. This only happens when the setting
        // is on and the viewer allows bubble detection.
        if (SettingsProvider.BooleanPrefs.SETTINGS_IS_BUBBLE_DETECTION_ENABLED.get() && comicsViewer.allowBubbleDetection()) {
            ComicsZoomView zoomView = comicsViewer.getCurrentZoomView();
            if (zoomView != null && zoomView.getBubbleDelegate() != null && zoomView.getBubbleDelegate().handleBubble(e)) {
                hideOverlay();
                return true;
            }
        }

        // Raw screen coordinates are used because the dogear rectangles are tested against them.
        int rawX = (int) e.getRawX();
        int rawY = (int) e.getRawY();
        if (handleTapAction(rawX, rawY)) {
            return true;
        }

        return true;
    }

    @Override
    public boolean handleTapAction(int rawX, int rawY) {
        boolean consumed = false;
        Rect dogearRectLeft = comicsViewer.getCurrentDogearRect(false);
        Rect dogearRectRight = comicsViewer.getCurrentDogearRect(true);

        // The left rectangle is checked first, so it wins if both contain the point. If
        // toggleDogear returns false, the tap falls through to the base handling.
        if (dogearRectLeft != null && dogearRectLeft.contains(rawX, rawY)) {
            // check for dogear
            consumed = comicsViewer.toggleDogear(false);
        } else if (dogearRectRight != null && dogearRectRight.contains(rawX, rawY)) {
            // check for dogear
            consumed = comicsViewer.toggleDogear(true);
        }

        if (consumed) {
            return true;
        }

        return super.handleTapAction(rawX, rawY);
    }

    @Override
    protected boolean handleMarginTap(int rawX, int rawY) {
        return handleDefaultTap(rawX, rawY);
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * Returns false so the event is not consumed here.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
