/*
 * Stand-in for the magazine engine's spread position callback (the engine is not served).
 */
package com.aquafadas.dp.reader.engine.navigation;

public interface OnPageIndexChangeListener {
    void onPageIndexChange(LayoutContainer container, int position);
}
