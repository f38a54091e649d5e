/*
 * Restyles the main navigation list for the shelf screen. It uses its own row layout and a
 * sans-serif font on every row. Text is dark grey except on add-collection rows, which keep the
 * parent's colour, and side padding separates the add-collection icon from its label.
 */
package com.mirivio.android.screens.nav;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Typeface;

import com.mirivio.android.tw.R;

public class ShelfFragmentListAdapter extends MainNavListAdapter{
    public ShelfFragmentListAdapter(Activity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.library_shelf_list_item;
    }

    @Override
    protected ColorStateList getTextColor(MainNavItem item) {
        return item.isAddCollection()?
                super.getTextColor(item):
                activity.getResources().getColorStateList(R.color.darker_grey);
    }

    @Override
    protected Typeface getTypeface(MainNavItem item) {
        return Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
    }

    @Override
    protected int getDrawablePadding(){
        return activity.getResources().getDimensionPixelSize(R.dimen.main_nav_section_side_padding);
    }
}
