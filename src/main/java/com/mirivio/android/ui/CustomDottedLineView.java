/*
 * Draws a repeating two-segment dash as the view's background. The constructor reads an "on-off"
 * ratio pattern, a period length in pixels, an orientation and two colors from XML attributes.
 * renderDrawable then paints one period of the pattern into a one-pixel-thick bitmap and sets it
 * as a tiled BitmapDrawable. Each color setter stores its value and redraws the whole bitmap.
 * Colors given as state lists are resolved only once, in the constructor, against the drawable
 * state at that moment.
 */
package com.mirivio.android.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.mirivio.android.R;

/**
 * Simplistic dotted line drawer that uses BitmapDrawable to allow
 * customized dash line patterns with varying on/off lengths, and varying
 * on/off colors.
 */

public class CustomDottedLineView extends View {

    /**
     * The order is significant: the constructor indexes values() by the cdv_orientation integer,
     * so 0 is HORIZONTAL and 1 is VERTICAL.
     */
    private enum Orientation { HORIZONTAL, VERTICAL }

    /**
     * Holds two integers joined by a hyphen, giving the relative on and off lengths, such as the
     * default "1-1"; getDefaultPatternLength and renderDrawable both parse it.
     */
    private String pattern;
    /**
     * Pixel length of one full on+off period along the line; it becomes the long side of the
     * bitmap.
     */
    private int patternLength;
    private Orientation orientation;
    private int onColor;
    private int offColor;

    public CustomDottedLineView(Context context, AttributeSet attr) {
        super(context, attr);
        TypedArray typedArray = context.obtainStyledAttributes(attr, R.styleable.CustomDottedLineView);
        pattern = typedArray.getString(R.styleable.CustomDottedLineView_cdv_pattern);
        if(pattern == null) {
            pattern = "1-1";
        }
        // The pattern must already be set here, because the default length is the sum of its two
        // numbers in pixels, so "1-1" gives 2 px.
        patternLength = typedArray.getDimensionPixelSize(R.styleable.CustomDottedLineView_cdv_patternLength, getDefaultPatternLength());
        // An attribute value other than 0 or 1 falls outside values() and throws.
        orientation = Orientation.values()[(typedArray.getInt(R.styleable.CustomDottedLineView_cdv_orientation, 0))];
        final ColorStateList onColorStateList = typedArray.getColorStateList(R.styleable.CustomDottedLineView_cdv_onColor);
        if (onColorStateList == null) {
            this.onColor = Color.BLACK;
        } else {
            this.onColor = getColor(onColorStateList);
        }
        final ColorStateList offColorStateList = typedArray.getColorStateList(R.styleable.CustomDottedLineView_cdv_offColor);
        if (offColorStateList == null) {
            this.offColor = Color.TRANSPARENT;
        } else {
            this.offColor = getColor(offColorStateList);
        }
        typedArray.recycle();
        // Runs last because renderDrawable reads every field set above.
        renderDrawable();
    }

    private int getDefaultPatternLength() {
        String[] split = pattern.split("-");
        int onAmount = Integer.valueOf(split[0]);
        int offAmount = Integer.valueOf(split[1]);
        return onAmount + offAmount;
    }

    private void renderDrawable() {
        String[] split = pattern.split("-");
        int onAmount = Integer.valueOf(split[0]);
        int offAmount = Integer.valueOf(split[1]);
        int totalAmount = onAmount + offAmount;
        // Splits the period by ratio: pattern "3-1" with patternLength 8 gives onSize 6 and
        // offSize 2.
        float onSize = ((float) onAmount / totalAmount) * patternLength;
        float offSize = ((float) offAmount / totalAmount) * patternLength;
        // The bitmap is patternLength x 1 when horizontal and 1 x patternLength when vertical.
        Bitmap bitmap = Bitmap.createBitmap(orientation == Orientation.HORIZONTAL ? patternLength : 1, orientation == Orientation.VERTICAL ? patternLength : 1, Bitmap.Config.ARGB_8888);
        RectF onRect = new RectF(0,0, orientation == Orientation.HORIZONTAL ? onSize : 1, orientation == Orientation.VERTICAL ? onSize : 1);
        // The off segment starts where the on segment ends on the main axis and spans the same
        // single pixel on the cross axis.
        RectF offRect = new RectF(orientation == Orientation.HORIZONTAL ? onRect.right : 0, orientation == Orientation.VERTICAL ? onRect.bottom : 0, onRect.right + (orientation == Orientation.HORIZONTAL ? offSize : 1), onRect.bottom + (orientation == Orientation.VERTICAL ? offSize : 1));
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(onColor);
        canvas.drawRect(onRect, paint);
        paint.setColor(offColor);
        canvas.drawRect(offRect, paint);
        Resources res = getContext().getResources();
        BitmapDrawable drawable = new BitmapDrawable(res, bitmap);
        // Repeating on both axes lets the one-pixel strip fill the view's thickness while the
        // period repeats along its length.
        drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        setBackground(drawable);
    }

    public void setOnColor(int color) {
        onColor = color;
        renderDrawable();
    }

    public void setOffColor(int color) {
        offColor = color;
        renderDrawable();
    }

    public void setColors(int onColor, int offColor) {
        this.onColor = onColor;
        this.offColor = offColor;
        renderDrawable();
    }

    /**
     * Only redraws; the on and off colors are not re-resolved from their state lists here.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    /**
     * Picks the list's color for the view's current drawable state, falling back to the list's
     * default color.
     */
    private int getColor(final ColorStateList colorStateList) {
        final int[] myDrawableState = getDrawableState();
        return colorStateList.getColorForState(myDrawableState, colorStateList.getDefaultColor());
    }

}
