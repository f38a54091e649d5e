package com.mirivio.android.ui;

/**
 * Pull-to-refresh support of the library pages.
 */
public final class PullToRefreshLayout {

    /**
     * A page whose contents a pull-down gesture refreshes, once it is scrolled to its top.
     */
    public interface PullToRefreshable {
        boolean canScrollUp();
    }

    private PullToRefreshLayout() {
    }
}
