/*
 * Click listener that passes each click on a view, with the clicked view, to a method of the
 * ContentTabController$9 layout listener.
 */
package com.mirivio.android.itemdetails;

import android.view.View;

import java.lang.invoke.LambdaForm$Hidden;

final class ContentTabController$9$$Lambda$2 implements View.OnClickListener {
    private final ContentTabController$9 arg$1;

    private ContentTabController$9$$Lambda$2(ContentTabController$9 layoutListener) {
        this.arg$1 = layoutListener;
    }

    /**
     * Each call returns a new listener bound to the given layout listener.
     */
    public static View.OnClickListener lambdaFactory$(ContentTabController$9 layoutListener) {
        return new ContentTabController$9$$Lambda$2(layoutListener);
    }

    @LambdaForm$Hidden
    public void onClick(View view) {
        this.arg$1._lambda$onGlobalLayout$140(view);
    }
}
