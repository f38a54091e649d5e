/*
 * Stand-in for the magazine engine's gesture callback (the engine is not served).
 */
package com.aquafadas.dp.reader.engine.navigation;

import com.aquafadas.dp.reader.engine.ITouchEventWell;
import com.aquafadas.dp.reader.model.Constants;

public interface OnCatchEventWellListener {
    void onCatchBeginGesture(LayoutContainer container, ITouchEventWell.GestureType type,
            ITouchEventWell.GestureDirection direction, Constants.Point p);

    void onCatchEndGesture(LayoutContainer container, ITouchEventWell.GestureType type,
            ITouchEventWell.GestureDirection direction);
}
