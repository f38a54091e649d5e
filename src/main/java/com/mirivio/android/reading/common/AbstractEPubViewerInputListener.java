/*
 * Turns raw touches on a reading screen into overlay, settings, scrubber and page-turn actions,
 * with page direction following the book's page progression. The constructor reads display metrics
 * and builds a central overlay rectangle, and the tap and fling handlers test touch points against
 * that rectangle. Horizontal flings and taps in the side margins call goBack or goForward, which
 * first record the touch point and then ask the viewer to turn the page. While isConsumeInput is
 * set, the fling and tap handlers act on nothing and the viewer is never called. Subclasses supply
 * onTouch and may override handleMarginTap.
 */
package com.mirivio.android.reading.common;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.mirivio.android.Application;
import com.mirivio.android.content.EPubInfo;
import com.mirivio.android.reading.AbstractEPubViewer;
import com.mirivio.android.reading.FlingResult;
import com.mirivio.android.ui.InteractionType;

public abstract class AbstractEPubViewerInputListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

    /**
     * Subtracted directly from the pixel height when the overlay rectangle is built, with no
     * density scaling.
     */
    private static int BOTTOM_BAR_HEIGHT = 48;
    /**
     * Central region whose bounds decide every tap outcome in handleDefaultTap. It is rebuilt only
     * by setOverlayDisplayArea.
     */
    protected Rect overlayDisplayArea;
    protected Point navigationTouch;
    protected AbstractEPubViewer viewer;
    protected boolean isConsumeInput = false;
    protected DisplayMetrics metrics;
    protected DisplayMetrics realMetrics;

    public AbstractEPubViewerInputListener(AbstractEPubViewer viewer){
        this.viewer = viewer;
        metrics = Application.getContext().getResources().getDisplayMetrics();
        // From API 17 the real metrics give the full display size. Older versions reuse the same
        // metrics object.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Display d = viewer.getWindowManager().getDefaultDisplay();
            realMetrics = new DisplayMetrics();
            d.getRealMetrics(realMetrics);
        }else{
            realMetrics = metrics;
        }
        // Must run after metrics is assigned, since the rectangle is computed from it.
        setOverlayDisplayArea();
    }

    @Override
    public abstract boolean onTouch(View v, MotionEvent ev);

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Returning true still reports the fling as handled, so nothing else acts on it while
        // input is consumed.
        if(isConsumeInput){
            return true;
        }
        // The start event's raw screen position is the point recorded for the page turn.
        int touchX = (int)e1.getRawX();
        int touchY = (int)e1.getRawY();

        FlingResult result = FlingResult.interpretFlingResultForReading(metrics, e1, e2, velocityX);

        // The same swipe means opposite directions in the two progressions: in left-to-right books
        // a left-to-right swipe goes back, and in right-to-left books it goes forward. Any other
        // result, or another progression, turns no page but still returns true.
        if (result == FlingResult.leftToRight) {
            if(viewer.getPageProgression() == EPubInfo.PageProgression.LEFT_TO_RIGHT){
                goBack(touchX, touchY);
            }else if(viewer.getPageProgression() == EPubInfo.PageProgression.RIGHT_TO_LEFT){
                goForward(touchX, touchY);
            }
        } else if(result == FlingResult.rightToLeft) {
            if(viewer.getPageProgression() == EPubInfo.PageProgression.LEFT_TO_RIGHT){
                goForward(touchX, touchY);
            }else if (viewer.getPageProgression() == EPubInfo.PageProgression.RIGHT_TO_LEFT) {
                goBack(touchX, touchY);
            }
        }
        return true;
    }

    public void hideOverlay(){
        viewer.hideOverlay();
    }

    public void toggleOverlay(InteractionType interactionType){
        viewer.toggleOverlay(interactionType);
    }

    public void showScrubber(){
        viewer.showScrubber();
    }

    public void goBack(int touchX, int touchY){
        setNavigationTouch(touchX, touchY);
        viewer.goBack();
    }

    public void goForward(int touchX, int touchY){
        setNavigationTouch(touchX, touchY);
        viewer.goForward();
    }

    /**
     * A new Point is stored on each turn, so a Point already returned by getNavigationTouch is not
     * changed later.
     */
    protected void setNavigationTouch(int x, int y){
        navigationTouch = new Point(x, y);
    }

    /**
     * An open settings panel takes priority over margin handling. A true result means the tap was
     * used, and false is returned whenever input is being consumed.
     */
    public boolean handleTapAction(int touchX, int touchY){
        if(!isConsumeInput) {
            //if settings panel shown then hide overlay and return
            if (viewer.isSettingsShowingPanel()) {
                hideOverlay();
                return true;
                //else if the margin is tapped then do stuff
            } else if (handleMarginTap(touchX, touchY)) {
                return true;
            }
        }

        return false;
    }

    protected boolean handleMarginTap(int touchX, int touchY){
        return false;
    }

    /**
     * The checks run in a fixed order: the central rectangle toggles the overlay, then the
     * settings hit area, then anything below the rectangle shows the scrubber. Only taps left or
     * right of it can turn a page.
     */
    public boolean handleDefaultTap(int touchX, int touchY){
        if(!isConsumeInput){
            if (overlayDisplayArea.contains(touchX, touchY)) {
                toggleOverlay(InteractionType.TAP);
                return true;
            } else if (!viewer.isSettingsActive() && viewer.getSettings().containsLocation(touchX, touchY)) {
                viewer.getSettings().onShowOverlay(InteractionType.TAP);
                return true;
            } else if (touchY > overlayDisplayArea.bottom) {
                showScrubber();
                return true;
            }
            // In left-to-right books the left margin goes back and the right goes forward. The
            // right-to-left block below swaps them.
            if (viewer.getPageProgression() == EPubInfo.PageProgression.LEFT_TO_RIGHT) {
                if (touchX < overlayDisplayArea.left) {
                    goBack(touchX, touchY);
                    return true;
                } else if (touchX > overlayDisplayArea.right) {
                    goForward(touchX, touchY);
                    return true;
                }
            }
            if (viewer.getPageProgression() == EPubInfo.PageProgression.RIGHT_TO_LEFT) {
                if (touchX < overlayDisplayArea.left) {
                    goForward(touchX, touchY);
                    return true;
                } else if (touchX > overlayDisplayArea.right) {
                    goBack(touchX, touchY);
                    return true;
                }
            }
        }
        return false;
    }

    public void setOverlayDisplayArea() {
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // For a 1080 by 1920 screen this gives left 216, top 0, right 864 and bottom 1872, so each
        // side margin is a fifth of the width.
        overlayDisplayArea = new Rect(width / 5, 0,
                width - width / 5, height - BOTTOM_BAR_HEIGHT);
    }

    public void setConsumeInput(boolean consumeTouch) {
        isConsumeInput = consumeTouch;
    }

    public Point getNavigationTouch() {
        return navigationTouch;
    }
}
