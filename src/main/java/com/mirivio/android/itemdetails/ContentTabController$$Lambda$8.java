/*
 * Click listener for the reviews section. It holds a ContentTabController and a List of reviews,
 * and passes the list, with the clicked view, to the controller's setupReviews handler.
 */
package com.mirivio.android.itemdetails;

import android.view.View;

import java.lang.invoke.LambdaForm$Hidden;
import java.util.List;

final class ContentTabController$$Lambda$8 implements View.OnClickListener {
    private final ContentTabController arg$1;
    private final List arg$2;

    private ContentTabController$$Lambda$8(ContentTabController contentTabController, List list) {
        this.arg$1 = contentTabController;
        // Only the reference is stored, so the controller sees the list's contents as they are at
        // click time.
        this.arg$2 = list;
    }

    public static View.OnClickListener lambdaFactory$(ContentTabController contentTabController, List list) {
        return new ContentTabController$$Lambda$8(contentTabController, list);
    }

    @LambdaForm$Hidden
    public void onClick(View view) {
        this.arg$1._lambda$setupReviews$135(this.arg$2, view);
    }
}
