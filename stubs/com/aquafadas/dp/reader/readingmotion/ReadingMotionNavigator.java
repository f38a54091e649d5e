/*
 * Stand-in for the magazine engine's guided reading (the engine is not served). The stand-in
 * documents carry no reading motion, so guided reading steps whole pages.
 */
package com.aquafadas.dp.reader.readingmotion;

import com.aquafadas.dp.reader.engine.ReaderView;

public class ReadingMotionNavigator {
    private final ReaderView readerView;

    public ReadingMotionNavigator(ReaderView readerView) {
        this.readerView = readerView;
    }

    public void next() {
        readerView.next(true);
    }

    public void previous() {
        readerView.previous(true);
    }
}
