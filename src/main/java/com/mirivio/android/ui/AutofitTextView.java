/*
 * Draws a text with a StaticLayout at the largest pixel size between a minimum and a maximum that
 * fits the space given by measurement. onMeasure looks up a shared cache keyed on text, measure
 * specs and configuration; on a miss it binary-searches sizes, and each probe goes through
 * doLayout, which rebuilds the layout, sets the measured dimensions and reports whether the text
 * overflows. Views joined by group() share the smallest size any measured member found, and onDraw
 * rebuilds the layout at that shared size before drawing. The text color comes from a
 * ColorStateList that is resolved again when the drawable state changes.
 */
package com.mirivio.android.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.mirivio.android.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AutofitTextView extends View {

    /**
     * Shared by every instance and synchronized because it is static. Entries are only added here.
     * The key holds the text, both measure specs and the view's size bounds, padding and font, so
     * only views that match on all of those share one result.
     */
    private static final Map<CachedSize, Integer> CACHE = Collections.synchronizedMap(new HashMap<CachedSize, Integer>());

    /**
     * Never null after init or setText, which substitute a single space; CachedSize.hashCode and
     * isWordSplit read it directly.
     */
    private CharSequence text;
    /**
     * Defaults to Integer.MAX_VALUE, so the line count never limits the size unless the attribute
     * is set.
     */
    private int maxLines;
    private int gravity;
    private TextPaint textPaint;
    private int textColor;
    private int maximumTextSize;
    private int minimumTextSize;
    /**
     * Replaced on every updateLayout call, so after a binary search it holds the layout of the
     * last probed size.
     */
    private Layout layout;
    private boolean preventWordSplit;
    /**
     * -1 means no cap; any other value limits the width that doLayout uses.
     */
    private int maxWidth;
    /**
     * The same array instance is stored in every member by group().
     */
    private AutofitTextView[] group;
    private int groupTextSize;
    private ColorStateList textColorWithStates;
    /**
     * The size this view chose in its last measure while grouped; 0 until that measure has run.
     */
    private int desiredTextSize;
    /**
     * -1 until updateLayout runs, which tells updateLayoutOnColorChange there is no width to
     * rebuild with yet.
     */
    private int lastAvailableWidth = -1;

    public AutofitTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AutofitTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(final Context context, final AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutofitTextView);
        text = a.getText(R.styleable.AutofitTextView_aft_text);
        if (text == null) {
            text = " ";
        }
        maxLines = a.getInt(R.styleable.AutofitTextView_aft_maxLines, Integer.MAX_VALUE);
        gravity = a.getInt(R.styleable.AutofitTextView_aft_gravity, Gravity.TOP | Gravity.LEFT);
        // Defaults are 1 px and 128 px, the bounds of the size search.
        minimumTextSize = a.getDimensionPixelSize(R.styleable.AutofitTextView_aft_minTextSize, 1);
        maximumTextSize = a.getDimensionPixelSize(R.styleable.AutofitTextView_aft_maxTextSize, 128);
        preventWordSplit = a.getBoolean(R.styleable.AutofitTextView_aft_preventWordSplit, false);
        maxWidth = a.getDimensionPixelSize(R.styleable.AutofitTextView_aft_maxWidth, -1);
        textColorWithStates = a.getColorStateList(R.styleable.AutofitTextView_aft_textColor);
        int style = a.getInt(R.styleable.AutofitTextView_aft_textStyle, 0);
        int fontEnum = a.getInt(R.styleable.AutofitTextView_aft_font, 0);
        // Called before the paint exists and with doLayout false, because createTextPaint reads
        // textColor and there is no layout to rebuild yet.
        updateTextColors(false);
        textPaint = createTextPaint(style, fontEnum);
        a.recycle();
    }

    public void setText(final CharSequence text) {
        // requestLayout runs onMeasure again, which repeats the size search or hits the cache for
        // the new text.
        this.text = text == null ? " " : text;
        requestLayout();
        invalidate();
    }

    public void setText(final int textId) {
        setText(getResources().getString(textId));
    }

    private void updateTextColors(boolean doLayout) {
        if (textColorWithStates == null) {
            textColorWithStates = ColorStateList.valueOf(Color.BLACK);
        }
        // Black is used when the list has no color for the current state.
        final int color = textColorWithStates.getColorForState(getDrawableState(), Color.BLACK);
        if (color != textColor) {
            textColor = color;
            if (doLayout) {
                updateLayoutOnColorChange();
                invalidate();
            }
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only a stateful list can give a different color for a new state.
        if (textColorWithStates != null  &&  textColorWithStates.isStateful()) {
            updateTextColors(true);
        }
    }

    public void setTextColor(int newTextColor) {
        textColorWithStates = ColorStateList.valueOf(newTextColor);
        updateTextColors(true);
    }

    public void setTextColorByResID(int newTextColorID) {
        textColorWithStates = getResources().getColorStateList(newTextColorID);
        updateTextColors(true);
    }

    public int getMinimumTextSize() {
        return minimumTextSize;
    }

    public void setMinimumTextSize(final int minimumTextSize) {
        this.minimumTextSize = minimumTextSize;
        requestLayout();
        invalidate();
    }

    public int getMaximumTextSize() {
        return maximumTextSize;
    }

    public void setMaximumTextSize(final int maximumTextSize) {
        this.maximumTextSize = maximumTextSize;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // The size found in onMeasure can be larger than the group size, so the layout is rebuilt
        // at the group size with the current width before drawing.
        if (group != null  &&  textPaint.getTextSize() != groupTextSize) {
            int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            updateLayout(groupTextSize, availableWidth);
        }
        canvas.save();
        // The x offset is the left padding; the y offset comes from the vertical gravity.
        canvas.translate(getPaddingLeft(), getVerticalAlignment());
        layout.draw(canvas);
        canvas.restore();
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Arrays.asList compares its elements with equals, so two keys built from equal values
        // match even though each measure builds a new list.
        final CachedSize cacheKey = new CachedSize(text, widthMeasureSpec, heightMeasureSpec, Arrays.asList(minimumTextSize, maximumTextSize,
                getPaddingLeft(), getPaddingRight(), getPaddingTop(), getPaddingBottom(), maxWidth, maxLines, preventWordSplit,
                textPaint.getTypeface(), textPaint.isFakeBoldText(), textPaint.getTextSkewX()));
        Integer cachedSize = CACHE.get(cacheKey);
        int size;
        if (cachedSize != null) {
            size = cachedSize.intValue();
            // A cache hit still needs one layout, to set the measured dimensions and build the
            // layout at that size.
            doLayout(widthMeasureSpec, heightMeasureSpec, size);
        }
        else {
            // binary search for the largest text size that still fits
            int lower = minimumTextSize;
            // The upper bound is exclusive, so maximumTextSize itself can be chosen. With 1 and
            // 128 the first probe is (1 + 129) >> 1 = 65; if it fits, lower becomes 65 and the
            // next probe is 97.
            int higher = maximumTextSize + 1;
            size = (lower + higher) >> 1;
            boolean shouldDecrease = doLayout(widthMeasureSpec, heightMeasureSpec, size);
            // Ends once the range narrows to lower and lower + 1, when the midpoint equals lower;
            // the last doLayout then ran at the chosen size. If even minimumTextSize overflows,
            // the search ends there and keeps it.
            while (lower < size) {
                if (shouldDecrease) {
                    higher = size;
                }
                else {
                    lower = size;
                }
                size = (lower + higher) >> 1;
                shouldDecrease = doLayout(widthMeasureSpec, heightMeasureSpec, size);
            }
            CACHE.put(cacheKey, Integer.valueOf(size));
        }

        if (group != null) {
            // A member that has not measured yet still holds desiredTextSize 0 and is skipped, so
            // it does not pull groupTextSize to 0.
            groupTextSize = desiredTextSize = size;
            // Example: members that found 40, 30 and 0 give a group size of 30, since the 0 is
            // skipped.
            for (final AutofitTextView textView : group) {
                if (textView.desiredTextSize > 0) {
                    groupTextSize = Math.min(groupTextSize, textView.desiredTextSize);
                }
            }
            // Each member is invalidated so its onDraw rebuilds the layout at the new group size.
            for (final AutofitTextView textView : group) {
                textView.groupTextSize = groupTextSize;
                textView.invalidate();
            }
        }
    }

    private boolean doLayout(final int widthMeasureSpec, final int heightMeasureSpec, final int textSize) {
        // A spec of 0 (UNSPECIFIED with size 0) is read as unbounded.
        final int requestedWidth = widthMeasureSpec == 0 ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        int preferredWidth = requestedWidth;
        if (maxWidth > -1) {
            if (preferredWidth > maxWidth) {
                preferredWidth = maxWidth;
            }
        }
        final int requestedHeight = heightMeasureSpec == 0 ? Integer.MAX_VALUE : MeasureSpec.getSize(heightMeasureSpec);

        // The result can be negative with large padding; updateLayout clamps it to 0.
        final int availableWidth = preferredWidth - getPaddingLeft() - getPaddingRight();
        final int availableHeight = requestedHeight - getPaddingTop() - getPaddingBottom();

        updateLayout(textSize, availableWidth);

        int modeHeightSpec = MeasureSpec.getMode(heightMeasureSpec);
        // With an EXACTLY height the view takes the given height; otherwise it takes the layout
        // height, cut at the top of line maxLines when there are more lines, plus vertical
        // padding.
        if (modeHeightSpec == MeasureSpec.EXACTLY) {
            setMeasuredDimension(preferredWidth, requestedHeight);
        }
        else {
            int measureHeight;
            if (layout.getLineCount() > maxLines) {
                measureHeight = layout.getLineTop(maxLines);
            }
            else {
                measureHeight = layout.getHeight();
            }
            setMeasuredDimension(preferredWidth, measureHeight + getPaddingTop() + getPaddingBottom());
        }

        // True means the size is too large: too tall, too many lines, or a word broken across
        // lines.
        return layout.getHeight() > availableHeight  ||  layout.getLineCount() > maxLines  ||  isWordSplit();
    }

    private boolean isWordSplit() {
        if (preventWordSplit) {
            int nlines = layout.getLineCount();
            for (int i = 1;  i < nlines;  i++) {
                int caret = layout.getLineStart(i);
                if (caret > 0  &&  caret < text.length()) {
                    // A break with no whitespace on either side splits a word: "hello" broken as
                    // "hel" and "lo" has caret 3, with 'l' before and 'l' at the caret.
                    if (!Character.isWhitespace(text.charAt(caret - 1))  &&  !Character.isWhitespace(text.charAt(caret))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void updateLayout(final int textSize, int availableWidth) {
        // StaticLayout is built with a width of at least 0.
        if (availableWidth < 0) {
            availableWidth = 0;
        }
        textPaint.setTextSize(textSize);
        // Kept so updateLayoutOnColorChange can rebuild the layout at the same width.
        lastAvailableWidth = availableWidth;
        // Line spacing multiplier 1.0, no extra spacing, and font padding included.
        layout = new StaticLayout(text, textPaint, availableWidth, getHorizontalAlignment(), 1.0f, 0, true);
    }

    private void updateLayoutOnColorChange() {
        int availableWidth = lastAvailableWidth;
        // The rebuild is skipped before the first layout, when lastAvailableWidth is still -1. The
        // paint keeps its last text size.
        if (textPaint != null) {
            textPaint.setColor(textColor);
        }
        if (availableWidth >= 0  &&  textPaint != null) {
            // Rebuilt with the last width and the paint's current text size, so only the color
            // differs.
            layout = new StaticLayout(text, textPaint, availableWidth, getHorizontalAlignment(), 1.0f, 0, true);
        }
    }

    private Layout.Alignment getHorizontalAlignment() {
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
        // Only CENTER_HORIZONTAL and RIGHT are matched; LEFT and every other value fall back to
        // ALIGN_NORMAL.
        case Gravity.CENTER_HORIZONTAL:
            return Layout.Alignment.ALIGN_CENTER;
        case Gravity.RIGHT:
            return Layout.Alignment.ALIGN_OPPOSITE;
        default:
            return Layout.Alignment.ALIGN_NORMAL;
        }
    }

    private int getVerticalAlignment() {
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
        case Gravity.CENTER_VERTICAL:
            // Example: height 100, paddings top 10 and bottom 20, layout 40 gives (100 - 20 - 40 +
            // 10) >> 1 = 25.
            return (getHeight() - getPaddingBottom() - layout.getHeight() + getPaddingTop()) >> 1;
        case Gravity.BOTTOM:
            return getHeight() - getPaddingBottom() - layout.getHeight();
        default:
            return getPaddingTop();
        }
    }

    private TextPaint createTextPaint(int style, int fontEnum) {
        Typeface baseFont = Typeface.DEFAULT;
        // 0 and any unlisted value keep Typeface.DEFAULT.
        switch (fontEnum) {
        case 1:
            baseFont = Typeface.SANS_SERIF;
            break;
        case 2:
            baseFont = Typeface.SERIF;
            break;
        case 3:
            baseFont = Typeface.MONOSPACE;
            break;
        }
        final Typeface typeface = Typeface.create(baseFont, style);
        final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.density = getResources().getDisplayMetrics().density;
        textPaint.setColor(textColor);
        textPaint.setTypeface(typeface);
        // Styles the typeface already provides are removed, and the rest is simulated: bold with
        // fake bold text, italic with a skew of -0.25. A bold-italic request on a typeface with
        // only bold gives skew only.
        style &= ~typeface.getStyle();
        textPaint.setFakeBoldText((style & Typeface.BOLD) != 0);
        textPaint.setTextSkewX((style & Typeface.ITALIC) != 0 ? -0.25f : 0);
        return textPaint;
    }

    /**
     * Key of CACHE; equals compares the text by characters with TextUtils.equals and the specs and
     * config by value.
     */
    private static class CachedSize {
        private CharSequence text;
        private int widthSpec;
        private int heightSpec;
        private Object config;

        public CachedSize(final CharSequence text, final int widthSpec, final int heightSpec, final Object config) {
            this.text = text;
            this.widthSpec = widthSpec;
            this.heightSpec = heightSpec;
            this.config = config;
        }

        @Override
        public int hashCode() {
            // Sums the parts, so keys that are equal give equal sums.
            return text.hashCode() + widthSpec + heightSpec + config.hashCode();
        }

        @Override
        public boolean equals(final Object o) {
            boolean equals = false;
            if (o instanceof CachedSize) {
                CachedSize k = (CachedSize) o;
                equals = TextUtils.equals(text, k.text)
                        &&  widthSpec == k.widthSpec
                        &&  heightSpec == k.heightSpec
                        &&  config.equals(k.config);
            }
            return equals;
        }
    }

    public static void group(final AutofitTextView... textViews) {
        for (final AutofitTextView textView : textViews) {
            // Each view is re-measured so it records its desiredTextSize and pushes the group
            // minimum to the others.
            textView.group = textViews;
            textView.requestLayout();
            textView.invalidate();
        }
    }

    public static void setText(final View view, final int textId) {
        setText(view, view.getResources().getString(textId));
    }

    public static void setText(final View view, final String text) {
        // Other view types are rejected with IllegalArgumentException.
        if (view instanceof AutofitTextView) {
            ((AutofitTextView) view).setText(text);
        }
        else if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
        else {
            throw new IllegalArgumentException("View must be AutofitTextView or TextView");
        }
    }
}
