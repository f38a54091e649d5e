package com.mirivio.android.readinglife.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The title of a stats section. A tap shows or hides the section's view; while it is hidden the
 * title keeps the bottom margin it was given.
 */
public class StatsContainerTitle extends TextView implements View.OnClickListener {

    private View collapsableView;
    private int bottomMarginHidden;
    private int bottomMarginShown = -1;

    public StatsContainerTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setCollapsableView(View view) {
        collapsableView = view;
    }

    public void setBottomMarginHidden(int bottomMarginHidden) {
        this.bottomMarginHidden = bottomMarginHidden;
    }

    @Override
    public void onClick(View v) {
        setCollapsed(!isCollapsed());
    }

    public boolean isCollapsed() {
        return collapsableView != null && collapsableView.getVisibility() != View.VISIBLE;
    }

    /**
     * Hides or shows the section's view; does nothing before the view is set.
     */
    public void setCollapsed(boolean hide) {
        if (collapsableView == null) {
            return;
        }
        collapsableView.setVisibility(hide ? View.GONE : View.VISIBLE);
        setSelected(hide);
        if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
            if (bottomMarginShown < 0) {
                bottomMarginShown = params.bottomMargin;
            }
            params.bottomMargin = hide ? bottomMarginHidden : bottomMarginShown;
            setLayoutParams(params);
        }
    }
}
