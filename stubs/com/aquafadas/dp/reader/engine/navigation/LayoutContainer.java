/*
 * Stand-in for the magazine engine's article container (the engine is not served): the position
 * within the shown spread, which holds one page here.
 */
package com.aquafadas.dp.reader.engine.navigation;

public class LayoutContainer {
    private OnPageIndexChangeListener listener;

    public void setPageIndexChangeListener(OnPageIndexChangeListener listener) {
        this.listener = listener;
    }

    public int getCurrentPageIndexInSpread() {
        return 0;
    }
}
