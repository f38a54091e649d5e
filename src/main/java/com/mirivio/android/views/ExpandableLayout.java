/*
 * Links a trigger child to a content child, both named by required XML attributes, and animates
 * the content's height between a collapsed height and its full measured height when the trigger is
 * clicked. onFinishInflate finds both children, applies the starting collapsed state and installs
 * the click handler. Each onMeasure measures the content with no height limit to learn its full
 * height and can hide the trigger when the content already fits. The toggler and animation share
 * isCollapsed, collapsedHeight and contentViewHeight with the layout.
 */
package com.mirivio.android.views;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import com.mirivio.android.R;

/**
 * A generic expandable layout that provides a trigger view connected
 * to a content view, providing collapsing and expanding functionality.
 */
public class ExpandableLayout extends LinearLayout {

    /**
     * Implement this interface to receive expand/collapse notifications.
     */
    public interface OnExpandListener {
        /** Triggered when content is expanded */
        void onExpand(View trigger, View content);
        /** Triggered when content is collapsed */
        void onCollapse(View trigger, View content);
    }

    private OnExpandListener listener;
    private boolean startCollapsed;
    /**
     * Milliseconds; 500 unless the el_animationDuration attribute sets it.
     */
    private int animationDuration;
    private final int triggerViewId;
    private final int contentViewId;
    /**
     * Flipped as soon as a toggle starts, not when its animation ends.
     */
    private boolean isCollapsed;
    /**
     * Pixels; if el_collapsedHeight is absent it is WRAP_CONTENT (-2), so collapsing sets the
     * content back to wrap-content and the trigger is never hidden.
     */
    private int collapsedHeight;
    private View triggerView;
    private View contentView;
    /**
     * The content's unconstrained height from the latest onMeasure, used as the expanded target.
     */
    private int contentViewHeight;
    private boolean shouldHandleTriggerVisibility = true;

    public ExpandableLayout(Context context) {
        this(context, null);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandableLayout, 0, 0);
        this.triggerViewId = a.getResourceId(R.styleable.ExpandableLayout_el_triggerView, -1);
        // -1 is the fallback for a missing attribute, so a layout without el_triggerView fails in
        // the constructor.
        if (triggerViewId == -1) {
            throw new IllegalArgumentException("Must specify a trigger view id");
        }
        this.contentViewId = a.getResourceId(R.styleable.ExpandableLayout_el_contentView, -1);
        if (contentViewId == -1) {
            throw new IllegalArgumentException("Must specify a content view id");
        }

        // getDimension returns pixels as a float; the cast drops the fraction.
        this.collapsedHeight = (int) a.getDimension(R.styleable.ExpandableLayout_el_collapsedHeight, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.animationDuration = a.getInteger(R.styleable.ExpandableLayout_el_animationDuration, 500);
        this.startCollapsed = a.getBoolean(R.styleable.ExpandableLayout_el_startCollapsed, true);
        a.recycle();
    }

    public void setOnExpandListener(OnExpandListener listener) {
        this.listener = listener;
    }

    public void setCollapsedHeight(int height) {
        this.collapsedHeight = height;
    }

    protected int getContentViewId() {
        return contentViewId;
    }

    public void setAnimationDuration(int duration) {
        animationDuration = duration;
    }

    /**
     * Jumps to the state with no animation and no listener callback; contentView is only set after
     * onFinishInflate, so this must not run earlier.
     */
    public void setCollapsed(boolean collapsed) {
        this.isCollapsed = collapsed;
        ViewGroup.LayoutParams lp = contentView.getLayoutParams();
        lp.height = collapsed ? collapsedHeight : ViewGroup.LayoutParams.WRAP_CONTENT;
        contentView.setLayoutParams(lp);
        requestLayout();
    }

    public void setHandleTriggerVisiblility(boolean shouldHandle)
    {
        shouldHandleTriggerVisibility = shouldHandle;
    }

    @Override protected void onConfigurationChanged(Configuration newConfig)
    {
        // keep the content expanded after a configuration change
        if ( ! isCollapsed) {
            // Resets the height to wrap-content so the expanded content is remeasured for the new
            // configuration.
            ViewGroup.LayoutParams lp = contentView.getLayoutParams();
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            contentView.setLayoutParams(lp);
            requestLayout();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children exist only after inflation, so they are looked up here and not in the
        // constructor.
        triggerView = findViewById(triggerViewId);
        if (triggerView == null) {
            throw new IllegalArgumentException("Could not find trigger view");
        }
        contentView = findViewById(contentViewId);
        if (contentView == null) {
            throw new IllegalArgumentException("Could not find content view");
        }
        // startCollapsed defaults to true, so content starts clipped at collapsedHeight unless the
        // attribute turns this off.
        if (startCollapsed) {
            ViewGroup.LayoutParams lp = contentView.getLayoutParams();
            lp.height = collapsedHeight;
            contentView.setLayoutParams(lp);
            isCollapsed = true;
        }
        triggerView.setOnClickListener(new ExpansionToggler());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An UNSPECIFIED height spec lets the content report its full height whatever its current
        // layout height is.
        contentView.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
        contentViewHeight = contentView.getMeasuredHeight();

        // hide the expander if it's smaller than the collapsed size
        if (shouldHandleTriggerVisibility) {
            // Example: with collapsedHeight 200 and content that measures 150, collapsing would
            // hide nothing, so the trigger is set to GONE.
            if (contentViewHeight < collapsedHeight) {
                triggerView.setVisibility(GONE);
            } else {
                triggerView.setVisibility(VISIBLE);
            }
        }

        // The real layout pass runs afterwards and uses the content's current layout height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private class ExpansionToggler implements OnClickListener {
        public void onClick(View v) {
            ExpandAndCollapseAnimation a;
            // The listener is told at the start of the animation, not when it ends.
            if ( ! isCollapsed) {
                // collapse
                a = new ExpandAndCollapseAnimation(contentViewHeight, collapsedHeight);
                if (listener != null) {
                    listener.onCollapse(triggerView, contentView);
                }
            } else {
                // expand
                a = new ExpandAndCollapseAnimation(collapsedHeight, contentViewHeight);
                if (listener != null) {
                    listener.onExpand(triggerView, contentView);
                }
            }
            a.setDuration(animationDuration);
            contentView.startAnimation(a);
            // Flipped right away, so a second click during an animation starts the opposite
            // animation from its own start value.
            isCollapsed = ! isCollapsed;
        }
    }

    /**
     * Animates the content's layout height over the set duration; willChangeBounds returns true
     * because every frame changes the content's size.
     */
    private class ExpandAndCollapseAnimation extends Animation {
        private final int startHeight;
        private final int endHeight;

        public ExpandAndCollapseAnimation(int startHeight, int endHeight) {
            this.startHeight = startHeight;
            // Stores the difference, not the target. Example: start 200 and end 600 store 400.
            this.endHeight = endHeight - startHeight;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            ViewGroup.LayoutParams lp = ExpandableLayout.this.contentView.getLayoutParams();
            // With start 200 and difference 400, interpolatedTime 0.5 gives a height of 400 and
            // 1.0 gives 600.
            lp.height = (int) (startHeight + (endHeight * interpolatedTime));
            ExpandableLayout.this.contentView.setLayoutParams(lp);
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }
}
