/*
 * Sets up a content viewer's action bar: dark background, home-as-up, no title, a logo chosen by
 * IS_JAPAN_APP, and a right-aligned reading top navigation view as the custom view. The search
 * button in that view appears only if the viewer allows search. The bar starts hidden, and
 * isShowing follows this class's show and hide calls. On a layout change of the navigation view, a
 * caller-supplied view is placed directly under the action bar once, and a configuration change
 * clears that so the next layout places it again.
 */
package com.mirivio.android.screens.nav;

import android.app.ActionBar;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;

import com.mirivio.android.Application;
import com.mirivio.android.content.Content;
import com.mirivio.android.reading.common.AbstractContentViewer;
import com.mirivio.android.tw.R;
import com.mirivio.android.views.ReadingTopNavView;
import com.mirivio.android.views.ReadingTopNavViewActionListener;

public class ContentViewerActionBarController<T extends Content> extends AbstractActionBarController implements View.OnLayoutChangeListener {
    protected AbstractContentViewer<T> viewer;
    protected ReadingTopNavView topNavigationOverlay;

    private View viewToAlignToBottom;
    /**
     * True once viewToAlignToBottom has been positioned; reset by onConfigurationChanged.
     */
    private boolean isLayedOut;
    /**
     * Follows this controller's own show and hide calls instead of asking the bar; starts from the
     * bar's state.
     */
    private boolean isShowing;

    public ContentViewerActionBarController(AbstractContentViewer<T> viewer) {
        this.viewToAlignToBottom = null;
        this.viewer = viewer;
        this.actionBar = viewer.getActionBar();
        this.isShowing = actionBar != null && actionBar.isShowing();
        if (viewer != null && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setBackgroundDrawable(viewer.getResources().getDrawable(R.drawable.reading_top_nav_bg_dark_slice));
            // Hides the bar and sets isShowing to false, replacing the value read earlier in the
            // constructor.
            hide();

            if (Application.IS_JAPAN_APP) {
                actionBar.setLogo(com.aquafadas.utils.R.drawable.icon);
            } else {
                actionBar.setLogo(R.drawable.action_bar_up_arrow_white);
            }
            actionBar.setDisplayUseLogoEnabled(true);

            topNavigationOverlay = new ReadingTopNavView(viewer);
            actionBar.setCustomView(topNavigationOverlay, new ActionBar.LayoutParams(Gravity.RIGHT));
            View searchView = topNavigationOverlay.findViewById(R.id.reading_top_nav_button_search_in_book);
            searchView.setVisibility(viewer.allowsSearch() ? View.VISIBLE : View.GONE);
            topNavigationOverlay.addOnLayoutChangeListener(this);
        }
    }

    @Override
    public void onDestroy() {
        // Do nothing.
    }

    @Override
    public void onResume() {
        // Do nothing.
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reset the isLayedOut state.
        isLayedOut = false;
    }

    public boolean isShowing() {
        return isShowing;
    }

    @Override
    public void hide() {
        super.hide();
        // The flag changes even when super.hide skipped a null bar.
        this.isShowing = false;
    }

    @Override
    public void show() {
        super.show();
        this.isShowing = true;
    }

    public void setReadingTopNavViewActionListener(ReadingTopNavViewActionListener listener) {
        if (topNavigationOverlay != null) {
            topNavigationOverlay.setReadingTopNavViewActionListener(listener);
        }
    }

    public void setViewToAlignToBottom(View viewToAlignToBottom) {
        this.viewToAlignToBottom = viewToAlignToBottom;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        alignViewToBottom();
    }

    private void alignViewToBottom() {
        // Positioning happens at most once per configuration; later layout passes return here
        // straight away.
        if (isLayedOut) {
            return;
        }
        if (viewToAlignToBottom == null) {
            return;
        }
        // The container ID is looked up by name in the platform's "android" package, first as
        // "top_action_bar" and then as "action_bar_container". getIdentifier returns 0 when the
        // name is not found.
        int actionBarContainerId = viewer.getResources().getIdentifier("top_action_bar", "id", "android");
        if (actionBarContainerId == 0) {
            actionBarContainerId = viewer.getResources().getIdentifier("action_bar_container", "id", "android");
        }
        View actionBarContainer = viewer.getWindow().getDecorView().findViewById(actionBarContainerId);
        // If the container is not found, isLayedOut stays false, so the next layout change tries
        // again.
        if (actionBarContainer == null) {
            return;
        }
        // The view's top is set to the container's bottom edge; for example, a bar ending at 168
        // px puts the view's Y at 168.
        viewToAlignToBottom.setY(actionBarContainer.getBottom());
        isLayedOut = true;
    }
}
