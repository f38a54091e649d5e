/*
 * Turns a click on a view into a call on the owning ContentTabController, so that controller's
 * preview-now handler can be installed as an ordinary View.OnClickListener.
 */
package com.mirivio.android.itemdetails;

import android.view.View;

import java.lang.invoke.LambdaForm$Hidden;

final class ContentTabController$$Lambda$1 implements View.OnClickListener {
    private final ContentTabController arg$1;

    private ContentTabController$$Lambda$1(ContentTabController contentTabController) {
        this.arg$1 = contentTabController;
    }

    /**
     * Each call builds a new listener bound to the given controller; the clicked view is passed on
     * to the controller unchanged.
     */
    public static View.OnClickListener lambdaFactory$(ContentTabController contentTabController) {
        return new ContentTabController$$Lambda$1(contentTabController);
    }

    @LambdaForm$Hidden
    public void onClick(View view) {
        this.arg$1._lambda$setupPreviewNow$128(view);
    }
}
