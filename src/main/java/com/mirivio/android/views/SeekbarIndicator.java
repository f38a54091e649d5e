/*
 * Shows a read-only progress bar between a min icon and a max icon, and fades the whole row in and
 * out. It starts fully transparent, and show and hide animate alpha over 300 ms. The isShown flag
 * turns repeated calls into no-ops, so calling show twice starts only one fade-in.
 */
package com.mirivio.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mirivio.android.tw.R;

public class SeekbarIndicator extends LinearLayout {

    private boolean isShown;
    private ImageView minIconView;
    private ImageView maxIconView;

    private CustomSeekbar seekBar;

    public SeekbarIndicator(Context context) {
        this(context, null);
    }

    public SeekbarIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        setAlpha(0);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);


        minIconView = new ImageView(context);
        maxIconView = new ImageView(context);
        seekBar = new CustomSeekbar(context);
        seekBar.setThumb(R.drawable.brightness_indicator_thumb);
        seekBar.setTrack(R.drawable.scrubber_track_night);

        addView(minIconView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Width 0 with weight 1 lets the bar take all the width the two wrap-content icons leave.
        addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        addView(maxIconView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        seekBar.setEnabled(false); // display only, not draggable by the user
    }

    public void setMax(int max) {
        seekBar.setMax(max);
    }

    public void setProgress(int progress) {
        seekBar.setProgress(progress);
    }

    /**
     * Both arguments are drawable resource ids.
     */
    public void setIcons(int minIcon, int maxIcon) {
        minIconView.setImageResource(minIcon);
        maxIconView.setImageResource(maxIcon);
    }

    public void show() {
        if (!isShown) {
            isShown = true;
            // A hide during a running fade-in starts a new alpha animation from the current value,
            // which replaces the old one.
            animate()
                    .alpha(1)
                    .setDuration(300L);
        }
    }

    public void hide() {
        if (isShown) {
            isShown = false;
            animate()
                    .alpha(0)
                    .setDuration(300L);
        }
    }

}
