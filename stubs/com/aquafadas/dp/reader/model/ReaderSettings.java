/*
 * Stand-in for the magazine engine's reader settings (the engine is not served).
 */
package com.aquafadas.dp.reader.model;

public class ReaderSettings {
    public Constants.PageCaptionSummary getPageCaptionSummary() {
        return Constants.PageCaptionSummary.PageIndex;
    }
}
