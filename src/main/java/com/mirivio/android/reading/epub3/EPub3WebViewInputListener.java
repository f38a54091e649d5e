/*
 * Turns touch gestures on the EPUB3 reading view into reading actions. A one-finger drag that
 * starts outside the overlay display area begins a tracked temporary page turn, and a two-finger
 * drag changes brightness. A pinch steps the font size, a long press starts text selection, and a
 * tap toggles the dogear or falls through to the base handler and the web view's tap callback. The
 * scroll, scale and fling callbacks share gesture flags, and onTouch resets them on ACTION_UP so
 * each gesture starts fresh. handleTapAction reads dogearRect, so setOverlayDisplayArea has to run
 * first. Page dragging only happens after setFingerTracker has supplied a tracker.
 */
package com.mirivio.android.reading.epub3;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.reading.AbstractEPubViewer;
import com.mirivio.android.reading.FlingResult;
import com.mirivio.android.reading.common.AbstractEPubViewerInputListener;
import com.mirivio.android.reading.common.AbstractWebViewController;
import com.mirivio.android.reading.epub3.transitions.FingerTracker;
import com.mirivio.android.tw.R;

public class EPub3WebViewInputListener extends AbstractEPubViewerInputListener implements ScaleGestureDetector.OnScaleGestureListener {

    private EPub3Viewer epub3Viewer;
    private EPub3WebViewController epub3Controller;
    private FingerTracker fingerTracker;

    private BrightnessManager brightnessManager;
    private FontSizeManager fontSizeManager;

    /**
     * Dogear hit area in raw screen coordinates, rebuilt by setOverlayDisplayArea.
     */
    protected Rect dogearRect;
    /**
     * Pixels of pinch-span change per font size step.
     */
    private float fontSizeSensitivity;
    /**
     * Pixels of vertical two-finger scroll per brightness unit.
     */
    private float brightnessSensitivity;

    /**
     * Finger count that decides how onScroll routes events. Once isPointerCountLocked is set it
     * stays frozen, so adding or lifting a finger mid-gesture does not switch modes.
     */
    protected int pointerCount;
    protected boolean isPointerCountLocked;
    private boolean isScrollCancelled;
    private boolean isDoubleScrollCandidate;
    private boolean isScale;
    /**
     * Span at the first onScale of a pinch. Font deltas are measured from it, so each event gives
     * the total change since the pinch began rather than an increment.
     */
    private float initialSpan;
    /**
     * Brightness captured when a two-finger scroll begins, and restored if a pinch cancels that
     * scroll.
     */
    private int initialBrightness;


    public EPub3WebViewInputListener(AbstractEPubViewer epubViewer, AbstractWebViewController webViewController) {
        super(epubViewer);
        epub3Viewer = (EPub3Viewer) epubViewer;
        epub3Controller = (EPub3WebViewController)webViewController;

        brightnessManager = new BrightnessManager(epubViewer);
        fontSizeManager = new FontSizeManager(epub3Viewer);

        brightnessSensitivity = epubViewer.getResources().getDimension(R.dimen.brightness_indicator_brightness_sensitivity);
        fontSizeSensitivity = epubViewer.getResources().getDimension(R.dimen.brightness_indicator_font_sensitivity);
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // The base result is returned unchanged while input is consumed or after cancelScroll,
        // until resumeScroll or ACTION_UP.
        boolean result = super.onScroll(e1, e2, distanceX, distanceY);

        if( !isConsumeInput && !isScrollCancelled ) {

            if (!isPointerCountLocked) {
                pointerCount = e2.getPointerCount();
            }

            if (pointerCount == 1) {
                result = onSingleScroll(e1, e2, distanceX, distanceY);
                // Once a single-finger drag starts finger tracking, the count is locked at one. A
                // second finger landing later cannot turn the drag into a brightness change.
                if (result) {
                    isPointerCountLocked = true;
                }
            } else if (pointerCount == 2) {

                // The first two-finger scroll event only marks the gesture as a candidate
                if( !isDoubleScrollCandidate ) {
                    isDoubleScrollCandidate = true;
                    result = false;
                }
                else {
                    // The second two-finger event locks the count and captures the starting
                    // brightness, which happens only once per gesture.
                    if( !isPointerCountLocked ) {
                        isPointerCountLocked = true;
                        onDoubleScrollBegin();
                    }
                    result = onDoubleScroll(e1, e2, distanceX, distanceY);
                }
            }
        }

        return result;
    }

    /**
     * onScrollCancelled runs before the flag is set because isDoubleScroll returns false once
     * isScrollCancelled is true. Reversing the order would skip the brightness restore.
     */
    protected void cancelScroll() {
        onScrollCancelled(isDoubleScroll());
        isScrollCancelled = true;
    }
    protected void resumeScroll() { isScrollCancelled = false; }

    /**
     * True only after onScroll has locked a pointer count and no cancel has happened since.
     */
    protected boolean isScroll() {
        return (isPointerCountLocked && !isScrollCancelled);
    }
    protected boolean isDoubleScroll() { return isScroll() && pointerCount == 2; }
    protected boolean isScale() { return isScale; }

    /**
     * Without a finger tracker this always returns false. Squared distances are compared to avoid
     * a square root: with a 20 px threshold (400), a drag of (12, 16) gives 144 + 256 = 400 and
     * starts tracking.
     */
    public boolean onSingleScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if(fingerTracker!=null){
            if (!epub3Viewer.isPageTransitionControllerBusy() && !fingerTracker.isTracking()) {
                int fingerTrackingThreshold = epub3Viewer.getResources().getDimensionPixelOffset(R.dimen.finger_tracking_threshold);
                double fingerTrackingThresholdSquared = fingerTrackingThreshold * fingerTrackingThreshold;
                double squareDistance = Math.pow((e2.getRawX() - e1.getRawX()), 2) + Math.pow((e2.getRawY() - e1.getRawY()), 2);

                if (squareDistance >= fingerTrackingThresholdSquared) {
                    boolean startsInSideColumn = false;
                    boolean startPageForward = false;

                    // Only drags that begin left or right of overlayDisplayArea start a turn. The
                    // left side means forward in right-to-left progression and back otherwise, and
                    // the right side is the reverse.
                    if (e1.getRawX() < overlayDisplayArea.left) {
                        startsInSideColumn = true;

                        if(epub3Viewer.isPageProgressionRightToLeft())
                            startPageForward = true;
                        else
                            startPageForward = false;
                    } else if (e1.getRawX() > overlayDisplayArea.right) {
                        startsInSideColumn = true;
                        if(epub3Viewer.isPageProgressionRightToLeft())
                            startPageForward = false;
                        else
                            startPageForward = true;
                    }

                    if (startsInSideColumn) {
                        navigationTouch = new Point((int) e1.getRawX(), (int) e1.getRawY());

                        if (startPageForward) {
                            // The temporary page turn is prepared before the tracker starts
                            // following the finger.
                            epub3Viewer.tempGoForward();
                        } else {
                            epub3Viewer.tempGoBack();
                        }

                        fingerTracker.startTracking(e1.getRawX(), e1.getRawY(), startPageForward);
                    }
                }
            }

            // Once tracking is active, every later scroll event moves the target and is consumed,
            // even when the start checks above are skipped.
            if (fingerTracker.isTracking()) {
                fingerTracker.setTarget(e2.getRawX(), e2.getRawY());
                return true;
            }
        }

        return false;
    }

    protected void onDoubleScrollBegin() {
        initialBrightness = brightnessManager.getCurrentBrightness();
    }

    protected boolean onDoubleScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // The delta is truncated toward zero. With sensitivity 10, distanceY 25 gives 2, but 9
        // gives 0, so events that move less than one sensitivity step change nothing.
        float deltaBrightness = distanceY / brightnessSensitivity;
        boolean result = false;

        if (brightnessManager.canChangeBrightness()) {
            brightnessManager.changeBrightness((int)deltaBrightness);

            epub3Viewer.getBrightnessIndicator().show();
            epub3Viewer.getBrightnessIndicator().setIcons(R.drawable.brightness_indicator_min, R.drawable.brightness_indicator_max);
            // Range and progress are offset by the minimum, so the bar's zero is the lowest
            // allowed brightness.
            epub3Viewer.getBrightnessIndicator().setMax(
                    brightnessManager.getMaxBrightness() - brightnessManager.getMinBrightness());
            epub3Viewer.getBrightnessIndicator().setProgress(
                    brightnessManager.getCurrentBrightness() - brightnessManager.getMinBrightness());

            result = true;
        }

        return result;
    }

    protected void onScrollCancelled(boolean isDoubleScroll) {
        // The captured value is restored only when not following system brightness.
        if( isDoubleScroll && !brightnessManager.isSystemBrightness()) {
            brightnessManager.setBrightness(initialBrightness);
        }
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        boolean result = false;

        if( !isConsumeInput ) {
            if( !isScale ) {
                isScale = true;
                fontSizeManager.init();
                initialSpan = detector.getCurrentSpan();
            }

            float deltaSpan = detector.getCurrentSpan() - initialSpan;
            // Truncated total step count: a span growth of 130 px with sensitivity 60 gives 2.
            int indexDelta = (int)(deltaSpan / fontSizeSensitivity);

            // At two or more steps the pinch wins over any scroll. This runs on every such event,
            // so onScrollCancelled can restore brightness repeatedly, always to the same initial
            // value.
            if( Math.abs(indexDelta) >= 2 )
                cancelScroll();

            fontSizeManager.changeFontSizeIndex(indexDelta);

            // The indicator appears only once the scroll is cancelled, so a one-step pinch changes
            // the index without showing it.
            if (isScrollCancelled) {
                epub3Viewer.getBrightnessIndicator().show();
                epub3Viewer.getBrightnessIndicator().setIcons(R.drawable.font_indicator_min, R.drawable.font_indicator_max);
                epub3Viewer.getBrightnessIndicator().setMax(fontSizeManager.getMaxIndex());
                epub3Viewer.getBrightnessIndicator().setProgress(fontSizeManager.getCurrentIndex());
            }

            result = isScale;
        }

        return result;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // The commit happens only when no scroll is active. Otherwise isScale stays set until
        // ACTION_UP clears it.
        if( isScale() && !isScroll() ) {
            fontSizeManager.commit();
            isScale = false;

            epub3Viewer.getBrightnessIndicator().hide();
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean result = false;

        // Flings are ignored during brightness changes, pinches and cancelled scrolls.
        if( !isConsumeInput && !isDoubleScroll() && !isScale() && !isScrollCancelled) {

            if (fingerTracker != null && fingerTracker.isTracking()) {

                // With tracking active, the fling is accepted only when its direction carries the
                // tracked turn through. In left-to-right progression, a forward turn accepts a
                // right-to-left fling.
                FlingResult flingResult = FlingResult.interpretFlingResultForReading(metrics, e1, e2, velocityX);

                result = false;

                if (flingResult == FlingResult.leftToRight) {
                    if (viewer.isPageProgressionRightToLeft()) {
                        if (fingerTracker.isForward())
                            result = true;
                        else
                            result = false;
                    } else {
                        if (fingerTracker.isForward())
                            result = false;
                        else
                            result = true;
                    }
                } else if (flingResult == FlingResult.rightToLeft) {
                    if (viewer.isPageProgressionRightToLeft()) {
                        if (fingerTracker.isForward())
                            result = false;
                        else
                            result = true;
                    } else {
                        if (fingerTracker.isForward())
                            result = true;
                        else
                            result = false;
                    }
                }

                // If the tracker's animation has started, it is finished through
                // endFingerTracking. Otherwise the tracker is cancelled and the temporary turn is
                // completed directly, aborting the transition first for chapter turns.
                if (result) {
                    if (fingerTracker.hasStarted()) {
                        endFingerTracking(true);
                    } else {
                        fingerTracker.cancelTracking();

                        boolean isChapterTurn = epub3Viewer.getTempPageTurn().isChapterTurn();

                        if (isChapterTurn) {
                            epub3Viewer.abortTempPageTurnTransition();
                        }
                        epub3Viewer.finishTempPageTurn(true, false);
                    }
                } else if (!fingerTracker.hasStarted()) {
                    cancelFingerTracking();
                }
            } else {
                result = super.onFling(e1, e2, velocityX, velocityY);
            }
        }

        return result;
    }

    public void cancelFingerTracking(){
        if (fingerTracker != null && fingerTracker.isTracking()) {
            fingerTracker.cancelTracking();

            // The temporary turn is finished as unsuccessful.
            epub3Viewer.finishTempPageTurn(false, true);
        }
    }

    @Override
    public void onLongPress(MotionEvent e) {
        Log.i("EPub3WebViewInputListener", "onLongPress: isConsumeInput= " + isConsumeInput + " MotionEvent= " + e);
        if (isConsumeInput || isScale()) {
            return;
        }

        // Any selection overlay is cleared before checking the press position, even when the press
        // lands outside the web view.
        epub3Viewer.removeSelectionOverlaysIfShowing();

        int x = (int) e.getRawX();
        int y = (int) e.getRawY();
        if(epub3Controller.contains(x, y)){
            // Raw coordinates become web-view-local: raw (500, 300) with offsets (0, 80) gives
            // (500, 220).
            float adjustedX = x - epub3Controller.getWebviewLeftOffset();
            float adjustedY = y - epub3Controller.getWebviewTopOffset();
            epub3Controller.startTextSelectionMode(adjustedX, adjustedY);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {

            if (fingerTracker != null && fingerTracker.isTracking()) {
                float x = motionEvent.getRawX();
                // Integer halving: a width of 1080 gives 540.
                float half = metrics.widthPixels / 2;

                boolean isForward = false;
                if (!epub3Viewer.isPageProgressionRightToLeft() && x > half)
                    isForward = true;
                else if (epub3Viewer.isPageProgressionRightToLeft() && x < half)
                    isForward = true;

                boolean fingerTrackingSuccessful = false;

                // The turn succeeds when the finger lifts on the half opposite the turn's
                // direction. A left-to-right forward turn released at x = 300 succeeds, while one
                // released at 700 is cancelled.
                if ((fingerTracker.isForward() && !isForward) || (!fingerTracker.isForward() && isForward))
                    fingerTrackingSuccessful = true;

                endFingerTracking(fingerTrackingSuccessful);
            }

            // These flags are cleared on every ACTION_UP, tracked or not. Returning false leaves
            // the event unconsumed.
            isPointerCountLocked = false;
            isScrollCancelled = false;
            isDoubleScrollCandidate = false;
            isScale = false;

            epub3Viewer.getBrightnessIndicator().hide();
        }

        return false;
    }

    private void endFingerTracking(final boolean success){
        // The completion goes through runOnUiThread, so finishTempPageTurn runs on the UI thread
        // whichever thread the tracker calls back on.
        fingerTracker.stopTracking(success, () -> epub3Viewer.runOnUiThread(() -> epub3Viewer.finishTempPageTurn(success, true)));
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        // The screen timeout restarts on every tap, even while input is consumed.
        epub3Viewer.startCustomScreenTimeout();

        int x = (int)motionEvent.getRawX();
        int y = (int)motionEvent.getRawY();

        return handleTapAction(x, y);
    }

    @Override
    public boolean handleTapAction(int x, int y){
        if (isConsumeInput) {
            return false;
        }
        if(epub3Viewer.removeSelectionOverlaysIfShowing()){
            return true;
        }

        if (dogearRect.contains(x, y)) {
            epub3Viewer.toggleDogear();
            return true;
        }
        if (!super.handleTapAction(x, y)) {
            epub3Viewer.getWebviewController().getTapHandlerJavaScriptCallback().saveTap(x, y);
        }else{
            return true;
        }
        return false;
    }

    @Override
    public void setOverlayDisplayArea() {

        super.setOverlayDisplayArea();

        // The hit area is a square with this side. A width of 1080 and a side of 120 give
        // Rect(960, 0, 1080, 120).
        int dogearRectW = viewer.getResources().getDimensionPixelSize(R.dimen.dogear_hit_area);

        int screenWidthPixels =  DeviceFactory.INSTANCE.getRealWindowSize().x;

        // Dogear hit area sits in the top-right corner of the screen
        dogearRect = new Rect((screenWidthPixels - dogearRectW), 0, screenWidthPixels, dogearRectW);
    }

    public void setFingerTracker(FingerTracker fingerTracker) {
        this.fingerTracker = fingerTracker;
    }
}
