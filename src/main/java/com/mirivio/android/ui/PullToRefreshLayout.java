package com.mirivio.android.ui;

/**
 * Pull-to-refresh support of the library pages.
 */
public final class PullToRefreshLayout {

    /**
     * Marks a page whose contents a pull-down gesture refreshes.
     */
    public interface PullToRefreshable {
    }

    private PullToRefreshLayout() {
    }
}
