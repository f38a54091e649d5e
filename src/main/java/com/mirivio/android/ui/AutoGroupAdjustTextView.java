package com.mirivio.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple extension of TextView to support easy grouping of titles of a
 * certain type. This allows the child TextViews to have the width and height of
 * the master so the backgrounds look synced.
 */
public class AutoGroupAdjustTextView extends TextView {
    /**
     * Only a master keeps dependents. Call setIsMaster(true) before addDependent, or the
     * dependents are dropped.
     */
    private boolean isMaster = false;

    private List<AutoGroupAdjustTextView> dependents;

    public AutoGroupAdjustTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Every resize of the master pushes its new size to the dependents.
        updateWidths();
    }

    public boolean isMaster() {
        return isMaster;
    }

    public void setIsMaster(boolean isMaster) {
        this.isMaster = isMaster;
    }

    public void addDependent(AutoGroupAdjustTextView dependent) {
        if (isMaster()) {
            if (dependents == null) {
                dependents = new ArrayList<>(2);
            }
            dependents.add(dependent);
        }
    }

    public void updateWidths() {
        if (isMaster() && dependents != null) {
            for (TextView view : this.dependents) {
                // Dependents get the master's size as their minimum. They can still grow beyond it
                // if their own text needs more space.
                view.setMinimumWidth(this.getWidth());
                view.setMinHeight(this.getHeight());
            }
        }
    }
}
