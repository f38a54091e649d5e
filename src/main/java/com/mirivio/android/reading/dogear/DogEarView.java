/*
 * Image view that draws a dog-ear on the right or left corner, chosen by the isRightDogEar XML
 * attribute (right by default) or by setIsRight. show and hide pass an animation drawable to
 * AnimationInertia and return its result. DogEarController uses that result as the delay in
 * milliseconds before switching to the static frame. setVisible sets that static frame or clears
 * it by passing resource 0.
 */
package com.mirivio.android.reading.dogear;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.mirivio.android.R;
import com.mirivio.android.ui.AnimationInertia;

public class DogEarView extends ImageView {
    private boolean isRight = true;
    private AnimationInertia animationInertia;

    public DogEarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Created before attributes are read, so every constructor path ends up with it.
        animationInertia = new AnimationInertia(this);

        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.DogEarView);
            // The TypedArray must be recycled after use.
            isRight = ta.getBoolean(R.styleable.DogEarView_isRightDogEar, true);
            ta.recycle();
        }
    }

    public DogEarView(Context context) {
        this(context, null);
    }

    /**
     * defStyle is ignored; the call is forwarded to the two-argument constructor.
     */
    public DogEarView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }

    public void setIsRight(boolean isRight) {
        this.isRight = isRight;
    }

    public int hide() {
        return isRight ? startAnimation(com.mirivio.android.tw.R.drawable.dogear_reverse_right, false) : startAnimation(com.mirivio.android.tw.R.drawable.dogear_reverse_left, false);
    }

    public int show() {
        return isRight ? startAnimation(com.mirivio.android.tw.R.drawable.dogear_right, true) : startAnimation(com.mirivio.android.tw.R.drawable.dogear_left, true);
    }

    public boolean isVisible() {
        // A view can be VISIBLE yet still count as hidden after setVisible(false) has cleared its
        // background.
        return getVisibility() == View.VISIBLE && getBackground() != null;
    }

    public void setVisible(boolean visible) {
        if (isRight) {
            animationInertia.setBackgroundResource(visible ? com.mirivio.android.tw.R.drawable.bbq_dogear0005_right : 0, true);
        } else {
            animationInertia.setBackgroundResource(visible ? com.mirivio.android.tw.R.drawable.bbq_dogear0005_left : 0, true);
        }
    }

    public boolean hasActiveAnimation() {
        return animationInertia.hasActiveAnimation();
    }

    private int startAnimation(int dogearResource, boolean gotoLastOnActiveAnimation) {
        return animationInertia.setBackgroundDrawable(dogearResource, gotoLastOnActiveAnimation);
    }
}
