/*
 * Lets page JavaScript report a failure under the interface name "util". reportError carries no
 * details: it logs a fixed message and hands off to the viewer's general error handling.
 */
package com.mirivio.android.reading.fixedlayout;

import com.garridex.android_epubviewer.webkit.JavascriptInterface;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.reading.IJavaScriptCallback;
import com.mirivio.android.reading.common.AbstractContentViewer;

public class FLEPubUtilJavascriptCallbacks implements IJavaScriptCallback {

    public static final String INTERFACE_NAME = "util";

    private AbstractContentViewer<?> viewer;

    public FLEPubUtilJavascriptCallbacks(AbstractContentViewer<?> viewer) {
        this.viewer = viewer;
    }

    //javascript callbacks
    @JavascriptInterface
    public void reportError() {
        Log.e(getClass().getName(), "javascript error");
        viewer.handleGeneralError();
    }
}
