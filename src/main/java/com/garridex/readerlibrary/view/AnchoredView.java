/*
 * Lays out its single child inside a padded bubble and draws a pointer from the bubble's edge
 * toward a target. onMeasure sizes the bubble as the child plus padding plus the pointer along the
 * pointer's axis. onLayout asks getTarget for the aim point, places the bubble beside it and
 * clamps it inside this view, then stores the bubble rectangle and pointer position for onDraw and
 * onTouchEvent to read. The target comes from an anchor view, found by id on attach if none was
 * given in code, or from a fixed screen point.
 */
package com.garridex.readerlibrary.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.garridex.readerlibrary.R;

/**
 * A bubble holding one content view, with a pointer on one of its sides aimed at an anchor view
 * or a point on screen. Pointer sides: 0 top (bubble below the anchor), 1 right, 2 bottom (bubble
 * above), 3 left. Pointer align: where the pointer sits along that side, 0 near the start, 1 in
 * the middle, 2 near the end. A tap outside the bubble goes to the outside-click listener.
 */
public class AnchoredView extends ViewGroup {
    public static final int POINTER_TOP = 0;
    public static final int POINTER_RIGHT = 1;
    public static final int POINTER_BOTTOM = 2;
    public static final int POINTER_LEFT = 3;

    /**
     * Fallback pointer size in dp; it is also the default pointer margin and bubble padding and
     * sets the default corner radius, once converted to pixels in the constructor.
     */
    private static final int DEFAULT_POINTER_SIZE_DP = 12;

    private View mAnchorView;
    private int mAnchorId;
    /**
     * Screen coordinates (x, y) of a fixed target, used only when no anchor view is set.
     */
    private int[] mAnchorPoint;
    private int mPointerSide;
    private int mPointerAlign;
    private int mPointerMargin;
    private int mPointerXOffset;
    private int mPointerYOffset;
    private int mBubblePadding;
    private Drawable mBackground;
    /**
     * Custom pointer drawables indexed by side constant; a null slot means the triangle drawn in
     * onDraw is used instead.
     */
    private final Drawable[] mPointers = new Drawable[4];
    private final int mDefaultPointerSize;
    private final Paint mPointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Bubble rectangle in this view's coordinates, set by onLayout and read by onDraw and
     * onTouchEvent; it stays empty until a layout with a child has run.
     */
    private final Rect mBubbleRect = new Rect();
    /**
     * Pointer position computed in onLayout; onDraw uses mPointerX for top and bottom pointers and
     * mPointerY for left and right ones.
     */
    private int mPointerX;
    private int mPointerY;
    private OnClickListener mOnOutsideClickListener;

    public AnchoredView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converted first because the attribute defaults below depend on it; at density 2 it is 24
        // px.
        mDefaultPointerSize = (int) (DEFAULT_POINTER_SIZE_DP * getResources().getDisplayMetrics().density);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AnchoredViewParameters);
        // An id of 0 means no anchor; onAttachedToWindow resolves a non-zero id against the
        // parent.
        mAnchorId = a.getResourceId(R.styleable.AnchoredViewParameters_arl__anchor, 0);
        mPointerSide = a.getInt(R.styleable.AnchoredViewParameters_arl__pointer_side, POINTER_TOP);
        mPointerAlign = a.getInt(R.styleable.AnchoredViewParameters_arl__pointer_align, 1);
        mPointerMargin = a.getDimensionPixelSize(R.styleable.AnchoredViewParameters_arl__pointer_margin, mDefaultPointerSize);
        mPointerXOffset = a.getDimensionPixelOffset(R.styleable.AnchoredViewParameters_arl__pointer_x_offset, 0);
        mPointerYOffset = a.getDimensionPixelOffset(R.styleable.AnchoredViewParameters_arl__pointer_y_offset, 0);
        mBubblePadding = a.getDimensionPixelSize(R.styleable.AnchoredViewParameters_arl__bubble_padding, mDefaultPointerSize);
        mBackground = a.getDrawable(R.styleable.AnchoredViewParameters_arl__av_background);
        mPointers[POINTER_TOP] = a.getDrawable(R.styleable.AnchoredViewParameters_arl__top_pointer);
        mPointers[POINTER_RIGHT] = a.getDrawable(R.styleable.AnchoredViewParameters_arl__right_pointer);
        mPointers[POINTER_BOTTOM] = a.getDrawable(R.styleable.AnchoredViewParameters_arl__bottom_pointer);
        mPointers[POINTER_LEFT] = a.getDrawable(R.styleable.AnchoredViewParameters_arl__left_pointer);
        a.recycle();
        // init runs after the attributes are read, so it only fills in a background when none was
        // given.
        init();
    }

    public AnchoredView(Context context, View anchorView, int pointerSide, int pointerAlign) {
        // With null attributes the styled values take their defaults; the anchor, side and align
        // given here then override them.
        this(context, null);
        mAnchorView = anchorView;
        mPointerSide = pointerSide;
        mPointerAlign = pointerAlign;
    }

    public AnchoredView(Context context, int[] anchorPoint, int pointerSide, int pointerAlign) {
        this(context, null);
        mAnchorPoint = anchorPoint;
        mPointerSide = pointerSide;
        mPointerAlign = pointerAlign;
    }

    private void init() {
        if (mBackground == null) {
            GradientDrawable bubble = new GradientDrawable();
            bubble.setColor(Color.WHITE);
            // The corner radius is half the default pointer size, for example 12 px at density 2.
            bubble.setCornerRadius(mDefaultPointerSize / 2f);
            mBackground = bubble;
        }
        mPointerPaint.setColor(Color.WHITE);
        // A ViewGroup skips onDraw by default; clearing this flag lets the bubble and pointer be
        // painted.
        setWillNotDraw(false);
    }

    public void setContent(View content) {
        // Only the first child is measured, laid out and framed, so any earlier content is removed
        // first.
        removeAllViews();
        addView(content);
    }

    public void setAnchorView(View anchorView) {
        mAnchorView = anchorView;
        // The anchor only affects placement, which onLayout computes, so a new layout pass is
        // needed.
        requestLayout();
    }

    public void setOnOutsideClickListener(OnClickListener listener) {
        mOnOutsideClickListener = listener;
    }

    private int getPointerSize() {
        // The & 3 mask maps any side value to one of the four slots.
        Drawable pointer = mPointers[mPointerSide & 3];
        if (pointer == null) {
            return mDefaultPointerSize;
        }
        // A custom pointer's depth is its height for top and bottom pointers and its width for
        // left and right ones, which is the room it takes from the bubble.
        return isVerticalSide() ? pointer.getIntrinsicHeight() : pointer.getIntrinsicWidth();
    }

    private boolean isVerticalSide() {
        return mPointerSide == POINTER_TOP || mPointerSide == POINTER_BOTTOM;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resolved here because the parent, and so the sibling with that id, is only known once
        // attached; an anchor set in code wins.
        if (mAnchorView == null && mAnchorId != 0 && getParent() instanceof View) {
            mAnchorView = ((View) getParent()).findViewById(mAnchorId);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The pointer adds to the width only for left and right pointers and to the height only
        // for top and bottom ones, and padding counts on both edges: padding 24 with a 24 px top
        // pointer gives extraWidth 48 and extraHeight 72.
        int extraWidth = 2 * mBubblePadding + (isVerticalSide() ? 0 : getPointerSize());
        int extraHeight = 2 * mBubblePadding + (isVerticalSide() ? getPointerSize() : 0);
        int contentWidth = 0;
        int contentHeight = 0;
        if (getChildCount() > 0) {
            View content = getChildAt(0);
            measureChild(content, widthMeasureSpec, heightMeasureSpec);
            // Width is capped at the spec size minus the extras, never below 0; with a 500 px
            // spec, 48 extra and content measuring 600, it becomes 452.
            contentWidth = Math.min(content.getMeasuredWidth(), Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - extraWidth));
            contentHeight = content.getMeasuredHeight();
            // Measured again at exact size so the child's measured size matches the capped width
            // that onLayout uses.
            content.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(resolveSize(contentWidth + extraWidth, widthMeasureSpec),
                resolveSize(contentHeight + extraHeight, heightMeasureSpec));
    }

    @Override
    protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
        // This first child measure subtracts padding plus the pointer on both axes, a tighter
        // limit than onMeasure's side-dependent extras.
        int extra = 2 * mBubblePadding + getPointerSize();
        LayoutParams lp = child.getLayoutParams();
        child.measure(getChildMeasureSpec(parentWidthMeasureSpec, extra, lp.width),
                getChildMeasureSpec(parentHeightMeasureSpec, extra, lp.height));
    }

    /**
     * The point the pointer aims at, in this view's coordinates; null when there is none.
     */
    private int[] getTarget() {
        // Both locations are on screen, so subtracting this view's position turns the anchor into
        // local coordinates however the two views are nested.
        int[] own = new int[2];
        getLocationOnScreen(own);
        if (mAnchorView != null) {
            int[] anchor = new int[2];
            mAnchorView.getLocationOnScreen(anchor);
            // Default for a bottom pointer, with the bubble above: aim at the anchor's top edge at
            // its horizontal middle.
            int x = anchor[0] - own[0] + mAnchorView.getWidth() / 2;
            int y = anchor[1] - own[1];
            if (mPointerSide == POINTER_TOP) {
                // For a top pointer the bubble sits below, so aim at the anchor's bottom edge.
                y += mAnchorView.getHeight();
            } else if (mPointerSide == POINTER_LEFT || mPointerSide == POINTER_RIGHT) {
                y += mAnchorView.getHeight() / 2;
                // Side pointers aim at the anchor's vertical middle, at its right edge for a left
                // pointer and at its left edge for a right pointer.
                x = anchor[0] - own[0] + (mPointerSide == POINTER_LEFT ? mAnchorView.getWidth() : 0);
            }
            // The XML offsets shift the target after it is derived, whichever source it came from.
            return new int[] {x + mPointerXOffset, y + mPointerYOffset};
        }
        if (mAnchorPoint != null) {
            return new int[] {mAnchorPoint[0] - own[0] + mPointerXOffset, mAnchorPoint[1] - own[1] + mPointerYOffset};
        }
        return null;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() == 0) {
            return;
        }
        View content = getChildAt(0);
        int pointer = getPointerSize();
        int bubbleWidth = content.getMeasuredWidth() + 2 * mBubblePadding;
        int bubbleHeight = content.getMeasuredHeight() + 2 * mBubblePadding;
        int width = r - l;
        int height = b - t;
        int[] target = getTarget();
        int left;
        int top;
        if (target == null) {
            // Without a target the bubble sits at the origin, shifted only to leave room for a
            // left or top pointer.
            left = mPointerSide == POINTER_LEFT ? pointer : 0;
            top = mPointerSide == POINTER_TOP ? pointer : 0;
        } else if (isVerticalSide()) {
            // The pointer sits alignOffset from the bubble's start, so the bubble begins that far
            // before the target: target x 300, bubble width 200 and middle align give left 200.
            left = target[0] - alignOffset(bubbleWidth);
            // A top pointer puts the bubble one pointer length below the target; otherwise the
            // bubble's bottom sits one pointer length above it.
            top = mPointerSide == POINTER_TOP ? target[1] + pointer : target[1] - pointer - bubbleHeight;
        } else {
            top = target[1] - alignOffset(bubbleHeight);
            left = mPointerSide == POINTER_LEFT ? target[0] + pointer : target[0] - pointer - bubbleWidth;
        }
        // Clamping keeps the bubble inside this view; when the bubble is larger than the view, the
        // max with 0 wins and it starts at the edge.
        left = Math.max(0, Math.min(left, width - bubbleWidth));
        top = Math.max(0, Math.min(top, height - bubbleHeight));
        mBubbleRect.set(left, top, left + bubbleWidth, top + bubbleHeight);
        // After clamping, the pointer is held within the bubble's span: target x 30 with left 0
        // stays 30, and target x -10 becomes 0.
        mPointerX = target != null ? Math.max(left, Math.min(target[0], left + bubbleWidth)) : left + alignOffset(bubbleWidth);
        mPointerY = target != null ? Math.max(top, Math.min(target[1], top + bubbleHeight)) : top + alignOffset(bubbleHeight);
        // The content is inset by the padding inside the bubble, at its measured size.
        content.layout(left + mBubblePadding, top + mBubblePadding, left + mBubblePadding + content.getMeasuredWidth(),
                top + mBubblePadding + content.getMeasuredHeight());
    }

    private int alignOffset(int length) {
        switch (mPointerAlign) {
            case 0:
                // Start align keeps the pointer mPointerMargin from the start but never past the
                // middle: margin 24 on length 40 gives 20.
                return Math.min(mPointerMargin, length / 2);
            case 2:
                // End align mirrors it: length 200 with margin 24 gives 176, and length 40 gives
                // 20.
                return Math.max(length - mPointerMargin, length / 2);
            default:
                // Any other value, including 1, centers the pointer.
                return length / 2;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getChildCount() == 0) {
            return;
        }
        mBackground.setBounds(mBubbleRect);
        mBackground.draw(canvas);
        int size = getPointerSize();
        Drawable pointer = mPointers[mPointerSide & 3];
        // Base point of the pointer: on the bubble edge of the chosen side, at the computed
        // pointer position along that edge.
        int x = mPointerSide == POINTER_LEFT ? mBubbleRect.left : mPointerSide == POINTER_RIGHT ? mBubbleRect.right : mPointerX;
        int y = mPointerSide == POINTER_TOP ? mBubbleRect.top : mPointerSide == POINTER_BOTTOM ? mBubbleRect.bottom : mPointerY;
        if (pointer != null) {
            int w = pointer.getIntrinsicWidth();
            int h = pointer.getIntrinsicHeight();
            // A custom pointer is centered on the base point along the edge and placed outside the
            // bubble, for example above the top edge or left of the left edge.
            int px = isVerticalSide() ? x - w / 2 : (mPointerSide == POINTER_LEFT ? x - w : x);
            int py = isVerticalSide() ? (mPointerSide == POINTER_TOP ? y - h : y) : y - h / 2;
            pointer.setBounds(px, py, px + w, py + h);
            pointer.draw(canvas);
            return;
        }
        // Without a custom pointer, a triangle is drawn with its base on the bubble edge, 2 times
        // size wide and size deep, filled with the white pointer paint.
        Path path = new Path();
        switch (mPointerSide) {
            case POINTER_TOP:
                path.moveTo(x - size, y);
                path.lineTo(x, y - size);
                path.lineTo(x + size, y);
                break;
            case POINTER_BOTTOM:
                path.moveTo(x - size, y);
                path.lineTo(x, y + size);
                path.lineTo(x + size, y);
                break;
            case POINTER_LEFT:
                path.moveTo(x, y - size);
                path.lineTo(x - size, y);
                path.lineTo(x, y + size);
                break;
            default:
                path.moveTo(x, y - size);
                path.lineTo(x + size, y);
                path.lineTo(x, y + size);
                break;
        }
        path.close();
        canvas.drawPath(path, mPointerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The touch coordinates and mBubbleRect are both local, so this tests whether the touch
        // misses the bubble.
        if (!mBubbleRect.contains((int) event.getX(), (int) event.getY())) {
            if (event.getAction() == MotionEvent.ACTION_UP && mOnOutsideClickListener != null) {
                mOnOutsideClickListener.onClick(this);
            }
            // Outside touches are consumed only when a listener exists, which keeps the gesture
            // coming to this view so that ACTION_UP can fire the callback; otherwise they fall
            // through.
            return mOnOutsideClickListener != null;
        }
        // Touches on the bubble get the normal View handling.
        return super.onTouchEvent(event);
    }
}
