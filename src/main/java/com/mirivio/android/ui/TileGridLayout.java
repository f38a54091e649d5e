/*
 * Adds no behaviour to GridLayout. Its three constructors pass straight to the matching superclass
 * ones, so the grid can be built in code or inflated from layout XML.
 */
package com.mirivio.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridLayout;

/**
 * The grid of cover pictures inside a tile.
 */
public class TileGridLayout extends GridLayout {

    public TileGridLayout(Context context) {
        super(context);
    }

    public TileGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TileGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
