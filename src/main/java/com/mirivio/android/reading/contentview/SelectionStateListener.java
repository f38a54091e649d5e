/*
 * Lifecycle callbacks for a text selection: start, move, anchor changes and cancel, each naming
 * the view that reports it.
 */
package com.mirivio.android.reading.contentview;

/**
 * Told of the text selection state of a ReflowableContentView.
 */
public interface SelectionStateListener {
    void onSelectionStart(ReflowableContentView view);

    void onSelectionMove(ReflowableContentView view);

    /**
     * Gives the bounds of the start anchor and of the end anchor, each as x, y, width and height.
     */
    void onSelectionAnchorChange(ReflowableContentView view, int xStart, int yStart, int widthStart, int heightStart,
                                 int xEnd, int yEnd, int widthEnd, int heightEnd);

    void onSelectionCanceled(ReflowableContentView view);
}
