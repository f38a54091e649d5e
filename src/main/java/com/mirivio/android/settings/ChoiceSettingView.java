/*
 * Shows a row of icons of which at most one is selected at a time. populate builds the icons, and
 * the selection is kept as an index where -1 means none. A tap goes through ImageClickedListener
 * into setSelectedIndexInternal with userInteraction true, while setSelectedIndex reports false.
 * The listener hears only real changes.
 */
package com.mirivio.android.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mirivio.android.tw.R;

/**
 * A custom widget that implements a simple is chosen/is not chosen selector. Displays a row of
 * icons, and the drawable states are switched depending on which one is touched.
 */
public class ChoiceSettingView extends LinearLayout {
    private ImageView[] imageViews;
    /**
     * Position of the selected icon in imageViews, or -1 when none is selected.
     */
    private int index;

    private OnSelectionChangedListener listener;

    public ChoiceSettingView(Context context) {
        this(context, null);
    }

    public ChoiceSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        final int padding = context.getResources().getDimensionPixelSize(R.dimen.setting_list_item_padding);
        setPadding(padding, padding, padding, padding);
        setBackgroundResource(R.drawable.settings_list_background);
        index = -1;
    }

    /**
     * Replaces all children with the given icons. A weighted spacer goes before the first icon and
     * after each icon, so n icons get n+1 spacers and equal gaps. Each icon's tag holds its
     * position for the click handler. The selection is reset to -1. This must run before
     * setSelectedIndex is given a non-negative index, because imageViews is created here.
     */
    public ImageView[] populate(int[] icon) {
        removeAllViews();
        imageViews = new ImageView[icon.length];
        ImageClickedListener imageClickedListener = new ImageClickedListener();

        for(int i = 0; i < icon.length; i++) {
            if (i == 0) {
                addSpacer();
            }
            ImageView imageView = new ImageView(getContext());
            imageView.setImageResource(icon[i]);
            imageView.setTag(i);
            imageView.setOnClickListener(imageClickedListener);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            this.addView(imageView, params);
            imageViews[i] = imageView;
            addSpacer();
        }
        this.setSelectedIndex(-1);
        return imageViews;
    }

    /**
     * Zero width with weight 1 makes every spacer take an equal share of the free width. The
     * spacer stays invisible but still takes up space.
     */
    private void addSpacer() {
        View spacer = new View(getContext());
        spacer.setVisibility(View.INVISIBLE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 1);
        params.weight = 1.0f;
        this.addView(spacer, params);
    }

    /**
     * Sets the selected index, clear any existing selection
     * @param index the index to select
     */
    public void setSelectedIndex(int index) {
        setSelectedIndexInternal(index, false);
    }
    
    /**
     * Does nothing when the index is unchanged, so the listener never fires for a repeat. The old
     * icon is deselected before the new one is selected. The index must be -1 or a valid icon
     * position, because it is not checked.
     */
    private void setSelectedIndexInternal(int index, boolean userInteraction) {
        if(this.index != index) {
            if(this.index != -1) {
                imageViews[this.index].setSelected(false);
            }
            if(index != -1) {
                imageViews[index].setSelected(true);
            }
            this.index = index;
            dispatchOnSelectionChanged(index, userInteraction);
        }
    }

    /**
     * With no listener set, changes are applied silently.
     */
    private void dispatchOnSelectionChanged(int index, boolean userInteraction) {
        if(listener != null) {
            listener.onSelectionChanged(this, index, userInteraction);
        }
    }

    /**
     * Sets the listener for monitor the index selection changing
     * @param listener
     */
    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        this.listener = listener;
    }

    /**
     * One shared instance serves every icon and reads the position back from the view's tag.
     */
    private class ImageClickedListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Integer index = (Integer) view.getTag();
            setSelectedIndexInternal(index, true);
        }
    }

    /**
     * Listener to see when the user selects a different index
     */
    public static interface OnSelectionChangedListener {
        public void onSelectionChanged(ChoiceSettingView choiceSettingView, int index, boolean userInteraction);
    }
}
