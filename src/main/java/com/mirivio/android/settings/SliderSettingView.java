/*
 * Builds a horizontal row with a seek bar between two clickable icons, inflated from a layout.
 * Optional XML attributes can replace either icon and the seek bar's thumb and track. Tapping the
 * left or right icon moves the bar down or up by about a tenth of its maximum, and always by at
 * least one unit when the maximum is positive. Callers reach the bar through getSeekBar to set its
 * range and attach listeners.
 */
package com.mirivio.android.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mirivio.android.R;
import com.mirivio.android.views.AbstractSeekbar;
import com.mirivio.android.views.CustomSeekbar;

public class SliderSettingView extends LinearLayout {

    /**
     * Assigned during construction by setup, so getSeekBar is usable once the constructor returns.
     */
    private CustomSeekbar slider;

    public SliderSettingView(Context context) {
        this(context, null);
    }

    /**
     * The single-argument constructor passes null attrs, so every attribute takes its default and
     * setup keeps the layout's own icons and drawables.
     */
    public SliderSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Missing attributes give 0 or null, which setup skips.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SettingsParameters);
        int minIconId = a.getResourceId(R.styleable.SettingsParameters_sp_minIcon, 0);
        int maxIconId = a.getResourceId(R.styleable.SettingsParameters_sp_maxIcon, 0);
        Drawable seekerDrawable = a.getDrawable(R.styleable.SettingsParameters_sp_seeker);
        Drawable trackDrawable = a.getDrawable(R.styleable.SettingsParameters_sp_track);
        // The TypedArray is released only after both drawables have been read; reading from it
        // after recycle is not allowed.
        a.recycle();

        setup(minIconId, maxIconId, seekerDrawable, trackDrawable);
    }

    /**
     * The layout must be inflated into this view before the findViewById calls, or they find
     * nothing. The icons get their listeners whether or not custom images replace them.
     */
    private void setup(int minIconId, int maxIconId, Drawable seekerDrawable, Drawable trackDrawable) {
        setGravity(Gravity.CENTER_VERTICAL);

        // XXX style the padding and space via TypedArray
        int horizontalPadding = getContext().getResources().getDimensionPixelSize(com.mirivio.android.tw.R.dimen.setting_list_item_padding);
        // The single padding dimension is used on all four sides, vertical as well as horizontal.
        setPadding(horizontalPadding, horizontalPadding, horizontalPadding, horizontalPadding);

        inflate(getContext(), com.mirivio.android.tw.R.layout.setting_slider, this);

        slider = (CustomSeekbar) findViewById(com.mirivio.android.tw.R.id.setting_slider_seekbar);

        ImageView minIcon = (ImageView) findViewById(com.mirivio.android.tw.R.id.setting_slider_min_icon);
        // A negative fraction steps down and a positive one steps up; both use the same magnitude.
        minIcon.setOnClickListener(new PageIncrementListener(slider, -0.1f));
        ImageView maxIcon = (ImageView) findViewById(com.mirivio.android.tw.R.id.setting_slider_max_icon);
        maxIcon.setOnClickListener(new PageIncrementListener(slider, 0.1f));

        if (minIconId != 0) {
            minIcon.setImageResource(minIconId);
        }
        if (maxIconId != 0) {
            maxIcon.setImageResource(maxIconId);
        }
        if (seekerDrawable != null) {
            slider.setThumb(seekerDrawable);
        }
        if (trackDrawable != null) {
            slider.setTrack(trackDrawable);
        }
    }

    /**
     * Passes the enabled state on to the seek bar so it stops responding together with its
     * container. Because slider is read here, this relies on setup having already run.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        slider.setEnabled(enabled);
    }

    public CustomSeekbar getSeekBar() {
        return slider;
    }

    /**
     * Click handler that moves the bar by a fraction of its maximum.
     */
    private static class PageIncrementListener implements View.OnClickListener {

        private final AbstractSeekbar bar;
        private final float diffPc;

        public PageIncrementListener(AbstractSeekbar bar, float diffPc) {
            this.bar = bar;
            this.diffPc = diffPc;
        }

        @Override
        public void onClick(View view) {
            final int value = bar.getProgress();
            final int maxValue = bar.getMax();
            // Clamped into [0, max] so that it can be compared with the clamped new value below.
            final int oldValue = Math.max(0, Math.min(maxValue, value));

            int delta = 0;
            float step = Math.abs(diffPc);
            for (int n = 0; n < 100; n++) { // guard against failure -- max 100 steps
                // Keeps multiplying the step until rounding gives a non-zero delta. Example: with
                // max 3 and step 0.1, the first pass gives round(0.3) = 0, and the second gives
                // round(0.6) = 1. For any max of 1 or more, the fifth pass reaches half of max, so
                // the loop ends within five passes. With max 0, every pass gives 0.
                delta = Math.round(maxValue * step * (n+1));
                if (delta != 0)
                    break;
            }

            // The loop worked on the absolute step, so the direction is put back here.
            if (diffPc < 0f)
                delta *= -1;

            final int newValue = Math.max(0, Math.min(maxValue, value + delta));
            // setProgress is skipped when clamping leaves the value unchanged, as happens when the
            // plus icon is tapped at max or with max 0.
            if (oldValue != newValue) {
                bar.setProgress(newValue);
            }
        }

    }

}
