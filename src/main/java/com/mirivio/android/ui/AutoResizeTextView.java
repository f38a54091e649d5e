/*
 * Sizing runs on every layout. onLayout passes the size inside the compound padding to resizeText.
 * That method measures the text with a StaticLayout on a copy of the paint, and steps down 1px at
 * a time from the maximum until the text height fits or the minimum is reached. Changing either
 * bound requests a layout, which runs the sizing again.
 */
package com.mirivio.android.ui;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that picks the largest text size between its minimum and maximum at which the text
 * fits its size; text that does not fit at the minimum is ellipsized when asked to.
 */
public class AutoResizeTextView extends TextView {

    private float minTextSize;
    private float maxTextSize;
    private boolean addEllipsis = true;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The maximum starts at the size set from XML or the theme. The minimum starts at 8sp
        // converted to pixels.
        maxTextSize = getTextSize();
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8, getResources().getDisplayMetrics());
    }

    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
        requestLayout();
    }

    public void setMaxTextSize(float maxTextSize) {
        this.maxTextSize = maxTextSize;
        requestLayout();
    }

    public void setAddEllipsis(boolean addEllipsis) {
        this.addEllipsis = addEllipsis;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only the content box counts. For example, a view 200px wide with left and right compound
        // padding of 10px each gives a width of 180.
        resizeText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight(),
                bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom());
    }

    private void resizeText(int width, int height) {
        CharSequence text = getText();
        if (width <= 0 || height <= 0 || TextUtils.isEmpty(text) || maxTextSize <= 0) {
            return;
        }
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        int textHeight = measureHeight(text, paint, width, size);
        while (textHeight > height && size > minTextSize) {
            // Clamping makes the last step land exactly on the minimum. For example, with a
            // minimum of 8.5 the sizes go 20, 19, … 9, then 8.5, and the loop stops.
            size = Math.max(size - 1, minTextSize);
            textHeight = measureHeight(text, paint, width, size);
        }
        // Sizes here are in pixels, hence COMPLEX_UNIT_PX. The size is set only when it differs
        // from the current one.
        if (getTextSize() != size) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
        if (textHeight > height && addEllipsis) {
            setEllipsize(TextUtils.TruncateAt.END);
            paint.setTextSize(size);
            int lineHeight = Math.max(1, paint.getFontMetricsInt(null));
            // This is how many lines fit. For example, a height of 100 and a line height of 23
            // give 4 lines. The outer Math.max keeps at least one line.
            int maxLines = Math.max(1, height / lineHeight);
            if (getMaxLines() != maxLines) {
                setMaxLines(maxLines);
            }
        }
    }

    private int measureHeight(CharSequence text, TextPaint paint, int width, float size) {
        paint.setTextSize(size);
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), true);
        return layout.getHeight();
    }
}
