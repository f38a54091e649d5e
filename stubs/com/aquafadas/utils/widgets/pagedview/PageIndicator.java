/*
 * Stand-in for the magazine engine's page dots (the engine is not served): a row of dots.
 */
package com.aquafadas.utils.widgets.pagedview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PageIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int dotCount;

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
    }

    public void setDotCount(int count) {
        dotCount = count;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = Math.min(getHeight() / 2f, 4 * getResources().getDisplayMetrics().density);
        float step = r * 3;
        float x = (getWidth() - step * (dotCount - 1)) / 2f;
        for (int i = 0; i < dotCount; i++) {
            canvas.drawCircle(x + i * step, getHeight() / 2f, r, paint);
        }
    }
}
