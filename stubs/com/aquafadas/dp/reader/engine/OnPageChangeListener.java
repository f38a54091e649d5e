/*
 * Stand-in for the magazine engine's page change callback (the engine is not served).
 */
package com.aquafadas.dp.reader.engine;

public interface OnPageChangeListener {
    void onPageSelected(ReaderViewAbs sender, int articleIndex, int pageIndex, boolean viewChangedByGesture,
            ReaderViewAbs.NavigationDirection direction);
}
