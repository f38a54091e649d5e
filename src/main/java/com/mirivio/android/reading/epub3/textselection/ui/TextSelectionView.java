package com.mirivio.android.reading.epub3.textselection.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.mirivio.android.reading.epub3.textselection.SelectionAnchor;
import com.mirivio.android.tw.R;

public class TextSelectionView extends View implements Handler.Callback {
    /**
     * Handle hold is detected only after twice the system long-press timeout.
     */
    private static final int LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout() * 2;
    private static final int MESSAGE_SELECTION_HANDLE_HELD = 999;

    private SelectionAnchor activeSelectionAnchor = SelectionAnchor.EMPTY;

    private int handleWidth;
    private int handleHeight;
    private int handleHorzOffset;
    private int startHandleVertOffset;
    private int endHandleVertOffset;
    private Bitmap startHandleBitmap;
    private Bitmap endHandleBitmap;
    private Rect startRect;
    private Rect endRect;
    private Paint rectPaint;
    private int touchSlopSquare;
    private boolean needsAdjust;
    private float touchDownX = -1;
    private float touchDownY = -1;
    private float lastTouchX = -1;
    private float lastTouchY = -1;
    private boolean confirmedMove;
    private Handler handler = new Handler(this);

    private OnTouchEventListener touchListener;
    private OnSelectionMoveListener moveListener;

    private Rect startHandleTouchArea;
    private Rect endHandleTouchArea;

    private boolean isSelectionHandleHeld;

    /**
     * Tracks whether or not the current movement of the selection ends is done by dragging
     * the selection ends handles, as opposed to an automatic extension of the selection due
     * to the touch point being beneath the current selection and unmoving for a long enough time.
     * When isSelectionMoving is true, it implies the selection ends handles are being actively dragged.
     * It is cleared when the selection ends handles are not being dragged.
     */
    private boolean isSelectionMoving;


    public TextSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        int touchSlop = configuration.getScaledTouchSlop();
        // The slop is squared so distances can be compared without a square root. Example: slop 8
        // gives 64, and a move of (5,6) gives 61, which is still inside the slop.
        touchSlopSquare = touchSlop * touchSlop;

        // The handler field is already set by its initializer, which runs before this body.
        resetSelectionHandleState();
    }

    // View Overrides

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Bitmaps exist only while attached; they are recycled and set to null in
        // onDetachedFromWindow.
        startHandleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.text_selector_start);
        endHandleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.text_selector_end);

        handleWidth = startHandleBitmap.getWidth();
        handleHorzOffset = handleWidth / 2;

        handleHeight = startHandleBitmap.getHeight();
        // The start handle sits two thirds above the selection edge and the end handle one third.
        // Example: a 60 px handle gives offsets of 40 and 20.
        startHandleVertOffset = handleHeight * 2 / 3;
        endHandleVertOffset = handleHeight - startHandleVertOffset;

        rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setStrokeWidth(1.5f);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        startHandleBitmap.recycle();
        startHandleBitmap = null;
        endHandleBitmap.recycle();
        endHandleBitmap = null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = false;

        // Without both handle rects there is nothing to drag, so the event goes to the normal
        // dispatch.
        if (startRect == null ||
                endRect == null ||
                startRect.isEmpty() ||
                endRect.isEmpty()) {

            // This view should only be consuming touch events when it is showing selection
            // bars (thumbs). Otherwise, touch event consumption is delegated to the parent View.
            return super.dispatchTouchEvent(ev);
        }

        float deltaX = 0;
        float deltaY = 0;

        final float x = ev.getX();
        final float y = ev.getY();

        // Once a drag has started on a handle, later events stay here even after the finger leaves
        // the handle's touch area. This relies on both touch areas being set whenever both rects
        // are non-empty.
        if (isSelectionMoving || startHandleTouchArea.contains((int) x, (int) y) || endHandleTouchArea.contains((int) x, (int) y)) {
            int actionId = ev.getAction();

            // Runs before the switch below, so ACTION_MOVE still sees touchDownX and touchDownY
            // from this gesture.
            requestAutoExtendSelectionAsNeeded(actionId, x, y);

            switch (actionId) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = x;
                    touchDownY = y;
                    setIsSelectionMoving(true);
                    needsAdjust = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The delta is measured from the touch-down point and applies only while
                    // needsAdjust is set.
                    deltaX = needsAdjust && touchDownX >= 0 ? x - touchDownX : 0;
                    deltaY = needsAdjust && touchDownY >= 0 ? y - touchDownY : 0;
                    break;
                case MotionEvent.ACTION_UP:
                    // Falls through so that UP also ends the movement and clears the touch-down
                    // point.
                    deltaX = needsAdjust && touchDownX >= 0 ? x - touchDownX : 0;
                    deltaY = needsAdjust && touchDownY >= 0 ? y - touchDownY : 0;
                default:
                    setIsSelectionMoving(false);
                    touchDownX = -1;
                    touchDownY = -1;
                    break;
            }

            if (touchListener == null || !touchListener.adjustTouchEvent(ev, deltaX, deltaY)) {
                // Once the listener declines an event, later events in this gesture are dispatched
                // without adjustment until the next ACTION_DOWN.
                needsAdjust = false;
                handled = super.dispatchTouchEvent(ev);
            } else {
                handled = true;
            }
        } else {
            // This view should only be consuming touch events when it is showing selection
            // bars (thumbs). Otherwise, touch event consumption is delegated to the parent View.
            handled = super.dispatchTouchEvent(ev);
        }

        return handled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawSelectionHandles(canvas);
    }

    // Draw the selection range indicator, or bars, or handles.
    private void drawSelectionHandles(Canvas canvas) {
        if (startRect != null && endRect != null && !startRect.isEmpty() && !endRect.isEmpty()) {
            canvas.save();

            final Rect allRect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
            canvas.clipRect(allRect, Region.Op.UNION);

            // Draw selection rectangles - start and end thumbs
            canvas.drawBitmap(startHandleBitmap, startRect.left - handleHorzOffset, startRect.top - startHandleVertOffset, null);
            canvas.drawBitmap(endHandleBitmap, endRect.right - handleHorzOffset, endRect.bottom - endHandleVertOffset, null);

            invalidate();

            canvas.restore();
        }
    }

    public void setOnTouchEventListener(OnTouchEventListener onTouchEventListener) {
        touchListener = onTouchEventListener;
    }

    public void setOnSelectionMoveListener(OnSelectionMoveListener onSelectionMoveListener) {
        moveListener = onSelectionMoveListener;
    }

    private void setIsSelectionMoving(boolean isMoving) {
        // The listener is notified only when the state changes, so repeated events do not fire it
        // twice.
        if (isMoving != isSelectionMoving) {
            if (moveListener != null) {
                if (isMoving) {
                    moveListener.onMovementStarts();
                } else {
                    moveListener.onMovementEnds();
                }
            }
        }
        isSelectionMoving = isMoving;
    }

    /**
     * Makes a decision if auto selection extension should be sent, and sends the request
     * if deemed necessary (ie, the timeout for selection handle hold (i.e. long press) has been reached.)
     *
     * @param actionId The action of the motion event.
     * @param x        x-position of the motion event.
     * @param y        y-position of the motion event.
     */
    private void requestAutoExtendSelectionAsNeeded(int actionId, float x, float y) {
        switch (actionId) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = x;
                lastTouchY = y;
                confirmedMove = false;
                break;

            case MotionEvent.ACTION_MOVE:
                // Deltas are truncated to int before squaring. A negative last point means no
                // previous touch, and counts as no movement.
                int deltaXFromLastTouch = lastTouchX < 0 ? 0 : (int) (lastTouchX - x);
                int deltaYFromLastTouch = lastTouchY < 0 ? 0 : (int) (lastTouchY - y);
                int deltaSqDistance = deltaXFromLastTouch * deltaXFromLastTouch +
                        deltaYFromLastTouch * deltaYFromLastTouch;

                // A hold means the finger stayed within the slop of its last point until the timer
                // fired. Moving farther than the slop restarts the detection.
                if (deltaSqDistance >= touchSlopSquare) {
                    // If "finger" moves too far away from last touch point, reset isSelectionHandleHeld.
                    resetSelectionHandleState();
                } else {
                    // If "finger" moves within the slop square radius, start counting for the handle held timeout
                    sendSelectionHandleHeldMessage();
                }

                lastTouchX = x;
                lastTouchY = y;

                // A move is confirmed once the finger has gone at least the slop from touch down,
                // and it stays confirmed until the next ACTION_DOWN.
                if (!confirmedMove) {
                    int deltaXFromTouchDown = touchDownX < 0 ? 0 : (int) (touchDownX - x);
                    int deltaYFromTouchDown = touchDownY < 0 ? 0 : (int) (touchDownY - y);
                    int deltaSqDistanceFromTouchDown = deltaXFromTouchDown * deltaXFromTouchDown +
                            deltaYFromTouchDown * deltaYFromTouchDown;
                    confirmedMove = deltaSqDistanceFromTouchDown >= touchSlopSquare;
                }
                break;

            case MotionEvent.ACTION_UP:
                // If the selection ends drag handle mode did NOT occur, then request that the
                // selection be extended (as though dragging the handles).
                if (confirmedMove && !isSelectionHandleHeld && touchListener != null) {
                    touchListener.requestAutoExtendSelection();
                }
                // FALLTHROUGH INTENTIONAL
            default:
                lastTouchX = -1;
                lastTouchY = -1;
                resetSelectionHandleState();
                break;
        }
    }

    private void sendSelectionHandleHeldMessage() {
        // The message is posted only if none is pending, so steady small moves do not push back
        // the timeout; it counts from the first in-slop move.
        if (!handler.hasMessages(MESSAGE_SELECTION_HANDLE_HELD)) {
            handler.sendEmptyMessageDelayed(MESSAGE_SELECTION_HANDLE_HELD, LONG_PRESS_TIMEOUT);
        }
    }

    private void resetSelectionHandleState() {
        handler.removeMessages(MESSAGE_SELECTION_HANDLE_HELD);
        isSelectionHandleHeld = false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = false;
        // Only the hold message is consumed; any other message is reported as not handled.
        switch (msg.what) {
            case MESSAGE_SELECTION_HANDLE_HELD:
                isSelectionHandleHeld = true;
                handled = true;
                break;
        }
        return handled;
    }

    /**
     * Interface for listeners of touch-related events.
     */
    public interface OnTouchEventListener {
        /**
         * Allows OnTouchEventListeners the option to adjust the touch event before it has
         * been handled by this class's superclass.
         *
         * @param event      The current MotionEvent.
         * @param xAdjustBy  The x-amount to adjust the touch event by.
         * @param yAdjustBy  The y-amount to adjust the touch event by.
         * @return true if the event has been handled, false to continue the standard processing.
         */
        boolean adjustTouchEvent(MotionEvent event, float xAdjustBy, float yAdjustBy);

        boolean requestAutoExtendSelection();
    }

    /**
     * Interface for listeners of movements of the selection.
     */
    public interface OnSelectionMoveListener {
        void onMovementStarts();

        void onMovementEnds();
    }
}
