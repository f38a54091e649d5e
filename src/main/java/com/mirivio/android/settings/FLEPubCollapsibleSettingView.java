/*
 * Animates a collapsible settings menu in two stages, using the buttons container set up in
 * onFinishInflate as shared state. Opening fades the container in over 400 ms, then stretches the
 * panel from height 0 to its measured height over 500 ms. Closing runs the same stages in reverse,
 * shrinking first and then fading out. finishAnimation runs at the end of either direction and
 * updates menuVisibility, selection and the controller.
 */
package com.mirivio.android.settings;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.mirivio.android.tw.R;

public class FLEPubCollapsibleSettingView extends CollapsibleSettingView {

    public FLEPubCollapsibleSettingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FLEPubCollapsibleSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLEPubCollapsibleSettingView(Context context) {
        super(context);
    }
    
    /** A container for the buttons in the collapsible menu, code here checks for touches against this view rather than the one passed in */
    private View buttonsContainer;
    
    @SuppressLint("NewApi")
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        buttonsContainer = findViewById(R.id.setting_buttons_container);
        buttonsContainer.setBackgroundResource(R.drawable.settings_view_background);
        // Starting fully transparent and invisible makes the first fade-in begin from zero.
        buttonsContainer.setAlpha(0f);
        buttonsContainer.setVisibility(View.INVISIBLE);
    }
    
    @Override
    public boolean containsLocation(int x, int y) {
        if (buttonsContainer != null) {
            float realWidth = buttonsContainer.getWidth();
            float realHeight = buttonsContainer.getHeight();
            // The hit test uses the container's position in its parent, edges included: with x0 10
            // and width 100, any x from 10 to 110 hits. Before layout, when width or height is 0,
            // or without a container, the superclass decides.
            if (realWidth > 0 && realHeight > 0) {
                float x0 = buttonsContainer.getX();
                float y0 = buttonsContainer.getY();
                return x >= x0 && x <= (x0 + realWidth) && y >= y0 && y <= (y0 + realHeight);
            }
        }
        return super.containsLocation(x, y);
    }
    
    @Override
    protected void menuButtonAnimation(AnchoredSettingComponent comp, ViewGroup v, boolean show) {
        if (show) {
            fadeButton(comp, v, show);
        } else {
            stretchBox(comp, v, show);
        }
    }
    
    private void fadeButton(final AnchoredSettingComponent comp, final ViewGroup v, final boolean show) {
        // The show flag selects the direction; when opening, the container is made visible first
        // so its rising alpha can be seen.
        float finalAlpha = show ? 1f : 0f;
        if (show) {
            buttonsContainer.setVisibility(View.VISIBLE);
        }
        buttonsContainer.animate().alpha(finalAlpha).setDuration(400).setListener(new AnimatorListenerAdapter() {
            
            @Override
            public void onAnimationEnd(Animator animation) {
                // Opening continues with the stretch; closing ends here, and the container is
                // hidden once it is fully transparent.
                if (show) {
                    stretchBox(comp, v, show);
                } else {
                    finishAnimation(comp, v, show);
                    buttonsContainer.setVisibility(View.INVISIBLE);
                }
            }
            
        });
    }
    
    private void stretchBox(final AnchoredSettingComponent comp, final ViewGroup v, final boolean show) {
        // calculate expected height
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // v.measure is called directly with unspecified specs, so the natural height is found even
        // when a previous close left the layout height at 0.
        v.measure(widthSpec, heightSpec);
        float targetHeight = v.getMeasuredHeight();
        
        // For a measured height of 300, opening runs from 0 to 300 and closing from 300 to 0.
        float startHeight = show ? 0.0f : targetHeight;
        float endHeight = show ? targetHeight : 0.0f;
        v.setVisibility(View.VISIBLE);
        
        // create the animator
        ValueAnimator va = ValueAnimator.ofFloat(startHeight, endHeight);
        va.setDuration(500);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                // apply the new values
                v.getLayoutParams().height = (int) value;
                // Each frame writes the height, truncated to an int, into the layout params and
                // requests a layout pass to apply it.
                v.requestLayout();
            }
        });
        
        va.addListener(new AnimatorListenerAdapter() {
            
            @Override
            public void onAnimationEnd(Animator animation) {
                if (show) {
                    finishAnimation(comp, v, show);
                } else {
                    fadeButton(comp, v, show);
                }
            }
            
        });
        
        
        // start the animation
        va.start();
    }
    
    private void finishAnimation(AnchoredSettingComponent comp, ViewGroup v, boolean show) {
        // A close requested while opening was still running is only marked, and is carried out
        // here once opening completes.
        if (show) {
            // Okay we are all done opening. If we were marked for closing, we should do that now.
            boolean close = menuVisibility.getAndSet(MenuVisibility.SHOWN) == MenuVisibility.MARKED_FOR_CLOSE;
            comp.getAnchoredView().setSelected(true);
            if (close) {
                closeMenu(comp);
            }
        } else {
            // Closing marks the menu hidden, then closes the bubble, deselects the anchor and the
            // active component, and runs the superclass finishing step.
            menuVisibility.set(MenuVisibility.HIDDEN);
            controller.closeBubble();
            comp.getAnchoredView().setSelected(false);
            controller.unselectActive();
            finishClosing();
        }
    }
}
