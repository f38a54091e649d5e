/*
 * A vertical layout of four named children: a top view whose height moves between a collapsed and
 * an expanded size, a divider, a bottom view that gets the rest of the height, and a handle
 * centred over the divider. The child ids come from required XML attributes in the constructor,
 * and the views are found in onFinishInflate. A missing id or view throws. A 0-to-1 level stored
 * in a FloatHolder decides where the top view sits between collapsed and expanded. setCollapsed
 * changes it, at once or with an animation, and each change asks for layout. onMeasure turns the
 * level into pixel heights, and onLayout stacks the children.
 */
package com.mirivio.android.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.mirivio.android.R;

public class CollapsibleDividedLayout extends ViewGroup {

    private int topViewId;
    private int dividerViewId;
    private int bottomViewId;
    private int handleViewId;
    private int collapsedHeight;
    private boolean startCollapsed;

    /**
     * Share of the first measured height used as the fully expanded top height.
     */
    private float expandedPercent = 0.33f;
    /**
     * -1 means not computed yet. onMeasure fills it on the first pass and keeps that value even if
     * the layout's height changes later.
     */
    private int maxExpandedHeight =-1;

    private View topView;
    private View dividerView;
    private View bottomView;
    private View handleView;

    /**
     * Collapse level: 0 is fully collapsed and 1 fully expanded. Values in between come from the
     * animation.
     */
    private FloatHolder currentLevel;

    public CollapsibleDividedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.CollapsibleDividedLayout, 0, 0);

        // A missing child id fails inflation here.
        topViewId = a.getResourceId(R.styleable.CollapsibleDividedLayout_cdl_topView, -1);
        if (topViewId == -1) {
            throw new IllegalArgumentException("Must specify a top view id");
        }

        dividerViewId = a.getResourceId(R.styleable.CollapsibleDividedLayout_cdl_dividerView, -1);
        if (dividerViewId == -1) {
            throw new IllegalArgumentException("Must specify a divider view id");
        }

        bottomViewId = a.getResourceId(R.styleable.CollapsibleDividedLayout_cdl_bottomView, -1);
        if (bottomViewId == -1) {
            throw new IllegalArgumentException("Must specify a bottom view id");
        }

        handleViewId = a.getResourceId(R.styleable.CollapsibleDividedLayout_cdl_handleView, -1);
        if (handleViewId == -1) {
            throw new IllegalArgumentException("Must specify a handle view id");
        }

        // Top view height at level 0, 0 when the attribute is absent.
        collapsedHeight = (int)a.getDimension(R.styleable.CollapsibleDividedLayout_cdl_collapsedHeight,
        		0);
        startCollapsed = a.getBoolean(R.styleable.CollapsibleDividedLayout_cdl_startCollapsed, true);

        a.recycle();

        currentLevel = new FloatHolder();
        // Collapsed unless the attribute says otherwise, since startCollapsed defaults to true.
        currentLevel.setValue(startCollapsed ? 0 : 1);
    }

    public CollapsibleDividedLayout(Context context) {
        this(context, null);
    }

    public void setCollapsed(boolean isCollapsed) {
        setCollapsed(isCollapsed, true);
    }

    /**
     * The animation starts from the current level, so reversing partway through carries on from
     * there. Each frame stores the level and requests layout, so the top view resizes smoothly
     * over 400 ms.
     */
    public void setCollapsed(boolean isCollapsed, boolean animate) {
        if (animate) {
            final float targetLevel = isCollapsed ? 0.0f : 1.0f;
            ObjectAnimator anim = ObjectAnimator.ofFloat(currentLevel, "value", currentLevel.getValue(), targetLevel);
            anim.addUpdateListener(animation -> {
                final float animVal = (Float) animation.getAnimatedValue();
                currentLevel.setValue(animVal);
                requestLayout();
            });
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    requestLayout();
                }
            });
            anim.setDuration(400);
            anim.start();
        } else {
            // Without animation the level jumps to the end value and one layout pass applies it.
            currentLevel.setValue(isCollapsed ? 0 : 1);
            requestLayout();
        }
    }

    /**
     * Finds the four children by the ids from the attributes. A wrong id throws here instead of
     * failing later in measure or layout.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        topView = findViewById(topViewId);
        if (topView == null) {
            throw new IllegalArgumentException("Could not find top view");
        }
        dividerView = findViewById(dividerViewId);
        if (dividerView == null) {
            throw new IllegalArgumentException("Could not find divider view");
        }
        bottomView = findViewById(bottomViewId);
        if (bottomView == null) {
            throw new IllegalArgumentException("Could not find bottom view");
        }
        handleView = findViewById(handleViewId);
        if (handleView == null) {
            throw new IllegalArgumentException("Could not find handle view");
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Uses the spec size whatever the measure mode, so the first pass fixes the expanded
        // height for the layout's lifetime.
        if(maxExpandedHeight < 0) {
            maxExpandedHeight = (int) (measuredHeight * expandedPercent);
        }

        // calculate our expected size
        int collapsibleHeight = collapsedHeight + (int) ((maxExpandedHeight - collapsedHeight) * currentLevel.getValue());
        // E.g. a height of 1200 gives a maximum of 396. With collapsedHeight 100 and level 0.5 the
        // top gets 100 + 296 × 0.5 = 248, and the bottom view gets 1200 − 248 = 952.
        int fixedHeight = measuredHeight - collapsibleHeight;

        // measure the children
        topView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(collapsibleHeight, MeasureSpec.EXACTLY));
        // The divider and handle size themselves under the parent's specs, while the top and
        // bottom views get exact heights.
        measureChild(dividerView, widthMeasureSpec, heightMeasureSpec);
        bottomView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(fixedHeight, MeasureSpec.EXACTLY));
        measureChild(handleView, widthMeasureSpec, heightMeasureSpec);

        // set our size
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Stacks top, divider and bottom from y = 0 at full measured width, using the heights set
        // in onMeasure.
        int top = 0;
        int bottom = topView.getMeasuredHeight();
        topView.layout(0, top, topView.getMeasuredWidth(), bottom);
        top = bottom;
        bottom += dividerView.getMeasuredHeight();
        dividerView.layout(0, top, dividerView.getMeasuredWidth(), bottom);
        top = bottom;
        bottom += bottomView.getMeasuredHeight();
        bottomView.layout(0, top, bottomView.getMeasuredWidth(), bottom);
        int handleWidth = handleView.getMeasuredWidth();
        int handleHeight = handleView.getMeasuredHeight();
        // Centres the handle across the width left after subtracting padding.
        int left = (getWidth() - getPaddingLeft() - getPaddingRight() - handleWidth) / 2;
        // Here top is the divider's bottom edge. With a top of 248, a divider of 10 and a handle
        // of 40, the handle spans 233 to 273, centred on the divider's midpoint at 253.
        top =  top - (dividerView.getMeasuredHeight() + handleHeight) / 2;
        handleView.layout(left, top, left + handleWidth, top + handleHeight);
    }

    /**
     * Mutable holder whose getValue/setValue pair serves as the "value" property the
     * ObjectAnimator in setCollapsed animates.
     */
    private class FloatHolder {
        private float value;

        public void setValue(float value) {
            this.value = value;
        }

        public float getValue() {
            return value;
        }
    }


}
