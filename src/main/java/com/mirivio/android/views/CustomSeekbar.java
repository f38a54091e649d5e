/*
 * A seekbar that draws a track drawable and a thumb drawable and maps progress to a horizontal
 * position and back. trackPadding is half the thumb's intrinsic width and is kept clear at each
 * end of the track, so the thumb's centre travels only over the inner width. Progress comes from
 * tempProgress divided by getMax, through getFraction, and onDraw, getThumbX and
 * getPositionForTouch all share the same geometry. When reversed, position is measured from the
 * right edge, and drawing is mirrored with a negative horizontal scale.
 */
package com.mirivio.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.mirivio.android.R;

public class CustomSeekbar extends AbstractSeekbar {

    private Drawable thumb;
    private Drawable track;
    private int trackPadding;
    private Rect tempRect = new Rect();
    private boolean isReversed;

    public CustomSeekbar(Context context) {
        this(context, null);
    }

    public CustomSeekbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomSeekbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray myAttrs =
                context.obtainStyledAttributes(attrs, R.styleable.ScrubberParameters);
        thumb = myAttrs.getDrawable(R.styleable.ScrubberParameters_sbp_thumb);
        if (thumb == null) {
            thumb = context.getResources().getDrawable(com.mirivio.android.tw.R.drawable.scrubber_handle);
        }
        track = myAttrs.getDrawable(R.styleable.ScrubberParameters_sbp_track);
        if (track == null) {
            track = context.getResources().getDrawable(com.mirivio.android.tw.R.drawable.scrubber_track);
        }
        myAttrs.recycle();
        // Half the thumb width inset at each end keeps the whole thumb inside the track area at
        // both extremes.
        trackPadding = thumb.getIntrinsicWidth() / 2;
    }

    public boolean isReversed() {
        return isReversed;
    }

    public void setReversed(boolean isReversed) {
        this.isReversed = isReversed;
    }

    public void setTrack(int res) {
        Drawable track = getContext().getResources().getDrawable(res);
        setTrack(track);
    }
    public void setTrack(Drawable track) {
        this.track = track;
        postInvalidate(); // maybe setLevel() to make it show properly
    }

    public void setThumb(int res) {
        this.thumb = getContext().getResources().getDrawable(res);
        // The inset is recomputed because it depends on the thumb's width.
        trackPadding = thumb.getIntrinsicWidth() / 2;
        postInvalidate();
    }

    public void setThumb(Drawable thumb) {
        this.thumb = thumb;
        trackPadding = thumb.getIntrinsicWidth() / 2;
        postInvalidate();
    }

    public float getThumbX() {
        int w= getWidth() - getPaddingLeft() - getPaddingRight();
        int width= w - trackPadding * 2;

        if(!isReversed()) {
            // Example: a view 200 wide with no padding and a thumb 20 wide gives trackPadding 10
            // and width 180. A fraction of 0.5 then gives 10 + 90 = 100.
            return (float) (getPaddingLeft() + trackPadding + getFraction() * width);
        }
        else {
            return (float) (getWidth() - getPaddingRight() - trackPadding - getFraction() * width);
        }
    }

    @Override
    protected boolean isTouchInSeekbar(float x, float y) {
        // Every touch anywhere in the view counts as a touch on the seekbar.
        return true;
    }

    @Override
    protected double getPositionForTouch(float x, float y) {
        int w= getWidth() - getPaddingLeft() - getPaddingRight();
        int width= w - trackPadding * 2;
        double position;

        if(!isReversed()) {
            // Inverse of getThumbX: with the numbers there, x = 100 gives (100 - 10) / 180 = 0.5.
            // x is a float, so the division is not truncated.
            position= (x - trackPadding - getPaddingLeft()) / width;
        }
        else {
            position= (getWidth() - getPaddingRight() - trackPadding - x) / width;
        }
        // Clamped so that touches beyond the ends stay between 0 and getMax().
        return Math.max(0, Math.min(getMax(), position));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int measuredWidth;
        int measuredHeight;
        if (widthMode == MeasureSpec.UNSPECIFIED) {
            // With no width constraint, the view asks only for its horizontal padding.
            measuredWidth = getPaddingLeft() + getPaddingRight();
        } else {
            measuredWidth = width;
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            measuredHeight = height;
        } else {
            // Unless the height is fixed, it wants the taller of thumb and track plus vertical
            // padding, capped by any AT_MOST limit.
            measuredHeight = Math.max(thumb.getIntrinsicHeight(), track.getIntrinsicHeight()) + getPaddingTop() + getPaddingBottom();
            if (heightMode == MeasureSpec.AT_MOST) {
                measuredHeight = Math.min(height, measuredHeight);
            }
        }
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // When the bounds change, the current progress is dispatched again so anything
            // following the thumb can use its new position.
            dispatchOnThumbMoved(tempProgress);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();
        if(!isReversed()) {
            canvas.translate(getPaddingLeft(), getPaddingTop());
        }
        else {
            canvas.scale(-1, 1);
            // After the mirror, this translation puts the drawing origin at the inner right edge,
            // so x grows leftward and the same drawing code serves both directions.
            canvas.translate(-(getWidth() - getPaddingRight()), getPaddingTop());
        }

        int w= getWidth() - getPaddingLeft() - getPaddingRight();
        int h= getHeight() - getPaddingTop() - getPaddingBottom();
        // Rounds the height down to an even number, for example 31 to 30, so h / 2 is an exact
        // centre line for the thumb.
        h= (h / 2) * 2;
        int width= w - trackPadding * 2;
        double fraction = getFraction();
        tempRect.set(trackPadding, 0, trackPadding + width, h);
        track.setBounds(tempRect);
        // Drawable levels run from 0 to 10000, so a fraction of 0.25 sets level 2500.
        track.setLevel((int)(fraction * 10000));
        track.draw(canvas);
        int thumbW= thumb.getIntrinsicWidth() / 2;
        int thumbH= thumb.getIntrinsicHeight() / 2;
        // Thumb bounds are centred on the origin, so the translation that follows puts its centre
        // on the track at the progress point.
        tempRect.set(-thumbW, -thumbH, thumbW, thumbH);
        thumb.setBounds(tempRect);
        canvas.translate((int)(trackPadding + width * fraction), h / 2);
        thumb.draw(canvas);
        canvas.restore();
    }

    private double getFraction() {
        // Fraction of the track covered by the current progress
        double fraction;
        if (getMax() > 0) {
            fraction = tempProgress / getMax();
        } else {
            // With no positive maximum, the thumb sits in the middle of the track.
            fraction = 0.5;
        }
        return fraction;
    }

}
