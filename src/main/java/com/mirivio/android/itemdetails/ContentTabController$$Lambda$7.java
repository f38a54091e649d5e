/*
 * Click listener for the write-review buttons. It holds a ContentTabController and the Review
 * captured when it was built, and passes both, with the clicked view, to the controller.
 */
package com.mirivio.android.itemdetails;

import android.view.View;

import com.mirivio.android.content.Review;

import java.lang.invoke.LambdaForm$Hidden;

final class ContentTabController$$Lambda$7 implements View.OnClickListener {
    private final ContentTabController arg$1;
    private final Review arg$2;

    /**
     * The Review is fixed when the listener is built. Every click passes that same object, even if
     * the controller's own data has changed since.
     */
    private ContentTabController$$Lambda$7(ContentTabController contentTabController, Review review) {
        this.arg$1 = contentTabController;
        this.arg$2 = review;
    }

    public static View.OnClickListener lambdaFactory$(ContentTabController contentTabController, Review review) {
        return new ContentTabController$$Lambda$7(contentTabController, review);
    }

    @LambdaForm$Hidden
    public void onClick(View view) {
        this.arg$1._lambda$setupWriteReviewButtons$134(this.arg$2, view);
    }
}
