package com.mirivio.android.reading.zave.ui;

import android.content.Context;

import com.aquafadas.dp.reader.engine.ReaderView;
import com.aquafadas.dp.reader.engine.navigation.overlay.AbsLayoutPagerPageOverlay;
import com.aquafadas.dp.reader.model.Page;

/**
 * Makes the reader's overlay for a page whose resources are still downloading.
 */
public class ProgressiveOverlayFactory implements ReaderView.ProgressBarFactory {
    @Override
    public AbsLayoutPagerPageOverlay createProgressBar(Context context, Page page) {
        return new ProgressivePageOverlay(context, page);
    }
}
