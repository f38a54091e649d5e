/*
 * Stand-in for the magazine engine's reader view base (the engine is not served).
 */
package com.aquafadas.dp.reader.engine;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class ReaderViewAbs extends FrameLayout {
    public enum NavigationDirection {
        FORWARDPAGE,
        BACKWARDPAGE,
        FORWARDARTICLE,
        BACKWARDARTICLE,
        SEEKTO
    }

    public ReaderViewAbs(Context context) {
        super(context);
    }
}
