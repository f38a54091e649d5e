/*
 * Stand-in for the magazine engine's touch types (the engine is not served).
 */
package com.aquafadas.dp.reader.engine;

public interface ITouchEventWell {
    enum GestureType {
        SingleTapUpConfirmed,
        Fling
    }

    enum GestureDirection {
        None,
        Left,
        Right
    }
}
