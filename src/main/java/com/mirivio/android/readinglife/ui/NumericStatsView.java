/*
 * Compound view pairing a formatted value with a label, both AutofitTextViews. The constructor
 * reads styled attributes for the label text, an optional plural resource, and the min and max
 * text sizes of both children; a missing size keeps the child's own setting. The setValue variants
 * format through BookInfoFormatHelper. Only the int overload also swaps the label for a quantity
 * string when a plural resource was given.
 */
package com.mirivio.android.readinglife.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.mirivio.android.R;
import com.mirivio.android.reading.BookInfoFormatHelper;
import com.mirivio.android.ui.AutofitTextView;

/**
 * A view that displays a stats value (a number, a time or a date) to the user with an appropriate
 * label.
 */
public class NumericStatsView extends FrameLayout {

    private AutofitTextView valueView;
    private AutofitTextView labelView;

    /**
     * Plurals resource id, or 0 when the attribute was not set.
     */
    private int pluralLabel;

    public NumericStatsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Load any attributes
        TypedArray myAttrs = context.obtainStyledAttributes(attrs, R.styleable.NumericStatsView);

        // A plural id of 0 means none was given.
        pluralLabel = myAttrs.getResourceId(R.styleable.NumericStatsView_nsv_pluralLabel, 0);
        String label = myAttrs.getString(R.styleable.NumericStatsView_nsv_label);

        // Inflate the rest of the layout and hook up our controls
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated before the size attributes are read, because their defaults come
        // from the inflated views. The TypedArray is recycled only after the last read.
        inflater.inflate(com.mirivio.android.tw.R.layout.numeric_stats_view, this);

        valueView = (AutofitTextView) findViewById(com.mirivio.android.tw.R.id.value);

        int maxNumberSize = myAttrs.getDimensionPixelSize(R.styleable.NumericStatsView_nsv_maxValueSize, valueView.getMaximumTextSize());
        int minNumberSize = myAttrs.getDimensionPixelSize(R.styleable.NumericStatsView_nsv_minValueSize, valueView.getMinimumTextSize());

        valueView.setMaximumTextSize(maxNumberSize);
        valueView.setMinimumTextSize(minNumberSize);

        labelView = (AutofitTextView) findViewById(com.mirivio.android.tw.R.id.label);

        int maxLabelSize = myAttrs.getDimensionPixelSize(R.styleable.NumericStatsView_nsv_maxLabelSize, labelView.getMaximumTextSize());
        int minLabelSize = myAttrs.getDimensionPixelSize(R.styleable.NumericStatsView_nsv_minLabelSize, labelView.getMinimumTextSize());
        myAttrs.recycle();

        labelView.setMaximumTextSize(maxLabelSize);
        labelView.setMinimumTextSize(minLabelSize);

        labelView.setText(label);
    }

    public void setTextColour(int colour) {
        valueView.setTextColor(colour);
    }

    public void setValue(int value) {
        // The value text is set first, then the label is matched to the same count.
        setValue(BookInfoFormatHelper.INSTANCE.formatNum(value));
        updatePluralLabel(value);
    }

    private void updatePluralLabel(int value) {
        if (pluralLabel != 0) {
            // getQuantityString picks the plural form for value under the locale's rules, such as
            // singular for 1 and plural for 5.
            labelView.setText(getContext().getResources().getQuantityString(pluralLabel, value));
        }
    }

    /**
     * Minutes are shown as formatted time text; the label stays as it is.
     */
    public void setTimeValue(int minutes) {
        setValue(BookInfoFormatHelper.INSTANCE.formatTime(minutes));
    }

    /**
     * The long is passed to formatDate under its given name; the label is unchanged.
     */
    public void setDateValue(long minutes) {
        valueView.setText(BookInfoFormatHelper.INSTANCE.formatDate(getContext(), minutes));
    }

    public void setValue(String value) {
        valueView.setText(value);
    }

    public void setValue(int numerator, int denominator) {
        valueView.setText(BookInfoFormatHelper.INSTANCE.formatDiv(numerator, denominator));
    }


}
