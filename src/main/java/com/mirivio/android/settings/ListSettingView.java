/*
 * A list container that rebuilds its rows from parallel arrays of icons, texts and accessory
 * layouts, one ListItemSettingView per text.
 */
package com.mirivio.android.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.mirivio.android.tw.R;

public class ListSettingView extends ContainerSettingView {

    public ListSettingView(Context context) {
        super(context);
    }

    public ListSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListItemSettingView[] populate(int[] icon, CharSequence[] text, int[] accessory, boolean fixedSize) {
        // The child at index 0 is kept and every later child is removed, so repeated calls replace
        // rows rather than append them.
        removeViews(1, getChildCount() - 1);
        // text sets the row count. icon may be null, but accessory is indexed for every row, so it
        // needs at least text.length entries, with 0 meaning none.
        ListItemSettingView[] views = new ListItemSettingView[text.length];
        for (int i = 0; i < text.length; i++) {
            ListItemSettingView view = new ListItemSettingView(getContext());
            view.getTextView().setText(text[i]);
            if (icon != null) view.setIcon(icon[i]);
            if (accessory[i] != 0) view.setRightAccessoryLayout(accessory[i]);
            // With fixedSize, each row takes the setting_list_item_min_height dimension as its
            // height; otherwise rows wrap their content.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, fixedSize ? getContext().getResources().getDimensionPixelSize(R.dimen.setting_list_item_min_height) : LinearLayout.LayoutParams.WRAP_CONTENT);
            addView(view, params);
            views[i] = view;
        }
        return views;
    }

}
