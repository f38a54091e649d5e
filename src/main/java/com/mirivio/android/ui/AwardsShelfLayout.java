package com.mirivio.android.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The shelf of award badges on the awards screen.
 */
public class AwardsShelfLayout extends ShelfLayout {

    public AwardsShelfLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
