package com.garridex.readerlibrary.flow.ui;

import android.graphics.Point;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.garridex.readerlibrary.flow.views.CustomAdapterView;

/**
 * General-purpose onScroll and onScrollStateChanged listener.
 * An OnScrollAdapter can be used in place of both an {@link AbsListView.OnScrollListener} or
 * {@link CustomAdapterView.OnScrollListener}.
 * Also provides method overloads where the very general 'v' variable is a
 * {@link ViewGroup} so you don't need to cast even if you only care about one kind of scroll view.
 */
public class OnScrollAdapter implements AbsListView.OnScrollListener, CustomAdapterView.OnScrollListener {
    /*No Implementation*/
    public void onScroll(Point newOffset, int deltaX, int deltaY, boolean isFling) {
    }

    /**
     * The cast to ViewGroup is required. Without it, overload resolution picks this same method
     * and it recurses forever. The ListView callback is forwarded to the single ViewGroup
     * overload.
     */
    public final void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        onScroll((ViewGroup) absListView, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    /**
     * Forwards the CustomAdapterView callback to the same ViewGroup overload, so one override
     * covers both view kinds.
     */
    public final void onScroll(CustomAdapterView<?> adapterView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        onScroll((ViewGroup) adapterView, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    /**
     * Override this method rather than the final ones to receive scrolls from either view type.
     */
    public void onScroll(ViewGroup v, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * The ViewGroup cast is required here too, for the same recursion reason.
     */
    public final void onScrollStateChanged(AbsListView absListView, int scrollState) {
        onScrollStateChanged((ViewGroup) absListView, scrollState);
    }

    public final void onScrollStateChanged(CustomAdapterView<?> adapterView, int scrollState) {
        onScrollStateChanged((ViewGroup) adapterView, scrollState);
    }

    /**
     * Override this method to receive state changes from either view type.
     */
    public void onScrollStateChanged(ViewGroup v, int scrollState) {
    }
}
