/*
 * Shows an image with pressed-state feedback in one of two ways, picked per device. On Lollipop or
 * later with hit state on, every image or drawable set on the view is wrapped in a RippleDrawable
 * coloured by hitStateColors. On earlier devices, a colour filter taken from hitStateColors for
 * the current drawable state is applied, and drawableStateChanged refreshes it. Because the
 * displayed drawable may be a RippleDrawable wrapper, the last bitmap set is kept through a weak
 * reference so getBitmap can still return it. init runs from every constructor and settles
 * useHitState before anything else reads it.
 */
package com.mirivio.android.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.mirivio.android.R;
import com.mirivio.android.factories.DeviceFactory;

import java.lang.ref.WeakReference;

public class ColorHitStateImageView extends ImageView {

    private ColorStateList hitStateColors;
    private boolean useHitState;
    WeakReference<Bitmap> bitmap;

    public ColorHitStateImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public ColorHitStateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ColorHitStateImageView(Context context) {
        super(context);
        init(context, null);
    }

    private void init(Context context, AttributeSet attrs) {
        // The default comes from an overridable method called during construction, so an override
        // must not depend on subclass fields, which are not yet initialised here.
        useHitState = shouldUseHitStateByDefault();
        if (attrs != null) {
            TypedArray myAttrs = context.obtainStyledAttributes(attrs, R.styleable.ColorHitStateImageView);
            useHitState = myAttrs.getBoolean(R.styleable.ColorHitStateImageView_chs_useHitState, useHitState);
            myAttrs.recycle();
        }
        if (useHitState && !isInEditMode()) {
            hitStateColors = getResources().getColorStateList(com.mirivio.android.tw.R.color.cover_image_hit_state);
            if (DeviceFactory.INSTANCE.isLollipopOrLater()) {
                // Installs a ripple with no content layer, so the view has touch feedback before
                // any image is set.
                setRippleSelector(null);
            } else {
                setColorFilterFromStateList();
            }
        } else {
            // An empty list keeps hitStateColors non-null when hit state is off or the view is in
            // a layout editor.
            hitStateColors = new ColorStateList(new int[][]{}, new int[] {});
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        if (useHitState &&  DeviceFactory.INSTANCE.isLollipopOrLater()) {
            // Remembered weakly so getBitmap can return it while the view shows the RippleDrawable
            // wrapper.
            this.bitmap = new WeakReference<>(bm);
            setRippleSelector(new BitmapDrawable(getResources(), bm));
        } else {
            super.setImageBitmap(bm);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (useHitState && DeviceFactory.INSTANCE.isLollipopOrLater()) {
            // A plain drawable has no bitmap to remember, and the displayed drawable is now a
            // RippleDrawable, so getBitmap returns null in this case.
            this.bitmap = null;
            setRippleSelector(drawable);
        } else {
            super.setImageDrawable(drawable);
        }
    }

    public Bitmap getBitmap() {
        // A stored reference takes precedence even when its bitmap has been collected, giving null
        // without falling back to the displayed drawable.
        return bitmap != null ? bitmap.get() : getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable)getDrawable()).getBitmap() : null;
    }

    /**
     * Every caller checks isLollipopOrLater first, so this runs only where RippleDrawable exists.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setRippleSelector(Drawable drawable) {
        super.setImageDrawable(new RippleDrawable(hitStateColors, drawable, null));
    }

    protected boolean shouldUseHitStateByDefault() {
        return true;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (!DeviceFactory.INSTANCE.isLollipopOrLater()) {
            setColorFilterFromStateList();
            invalidate();
        }
    }

    private void setColorFilterFromStateList() {
        if (useHitState) {
            // Falls back to the list's default colour when no entry matches the current state, for
            // example when the view is not pressed.
            int filterColor = hitStateColors.getColorForState(getDrawableState(), hitStateColors.getDefaultColor());
            // SRC_ATOP tints only the opaque pixels of the image and leaves transparent areas
            // untouched.
            setColorFilter(filterColor, PorterDuff.Mode.SRC_ATOP);
        }
    }

}
