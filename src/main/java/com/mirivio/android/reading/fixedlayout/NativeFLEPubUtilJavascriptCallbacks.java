/*
 * Forwards reportError to the superclass; the controller registers it as the "util" bridge when
 * the native web view is used.
 */
package com.mirivio.android.reading.fixedlayout;

import com.mirivio.android.reading.common.AbstractContentViewer;

public class NativeFLEPubUtilJavascriptCallbacks extends FLEPubUtilJavascriptCallbacks {

    public NativeFLEPubUtilJavascriptCallbacks(AbstractContentViewer<?> viewer) {
        super(viewer);
    }

    @Override
    public void reportError() {
        super.reportError();
    }
}
