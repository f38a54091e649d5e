/*
 * Places a toast box, its bottom part and its arrow horizontally at a pixel position, after the
 * normal RelativeLayout pass. Children with the ids box, box_bottom and arrow must be in the
 * inflated layout, because layout reads them without checks.
 */
package com.mirivio.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.mirivio.android.tw.R;

public class SlidingToast extends RelativeLayout {
    private View box;
    private View arrow;
    private View boxBottom;
    private int position;

    public SlidingToast(Context context) {
        this(context, null);
    }

    public SlidingToast(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        this.box = findViewById(R.id.box);
        this.boxBottom = findViewById(R.id.box_bottom);
        this.arrow = findViewById(R.id.arrow);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        doToastLayout();
    }

    private void doToastLayout() {
        int left;
        // Centres the box on position but keeps it inside the view. With a view width of 400 and a
        // box width of 200, position 50 gives left 0 and position 380 gives left 200.
        left = Math.min(getWidth() - box.getWidth(), Math.max(0, position - box.getWidth() / 2));
        box.layout(left, box.getTop(), box.getWidth() + left, box.getBottom());
        boxBottom.layout(left, boxBottom.getTop(), boxBottom.getWidth() + left, boxBottom.getBottom());

        // The arrow is not clamped and stays centred on position: a 20-wide arrow at position 380
        // spans 370 to 390.
        left = -arrow.getWidth() / 2 + position;
        arrow.layout(left, arrow.getTop(), arrow.getWidth() + left, arrow.getBottom());
    }

    public void setPosition(int position) {
        this.position = position;
        doToastLayout();
        invalidate();
    }
}
