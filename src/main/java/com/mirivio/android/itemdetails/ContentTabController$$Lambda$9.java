/*
 * Click listener for the read-more button. It holds a ContentTabController and an Intent, and
 * passes both, with the clicked view, to the controller's handler.
 */
package com.mirivio.android.itemdetails;

import android.content.Intent;
import android.view.View;

import java.lang.invoke.LambdaForm$Hidden;

final class ContentTabController$$Lambda$9 implements View.OnClickListener {
    private final ContentTabController arg$1;
    private final Intent arg$2;

    private ContentTabController$$Lambda$9(ContentTabController contentTabController, Intent intent) {
        this.arg$1 = contentTabController;
        // The same Intent object is passed on every click, so any change the handler makes to it
        // is still there on the next click.
        this.arg$2 = intent;
    }

    public static View.OnClickListener lambdaFactory$(ContentTabController contentTabController, Intent intent) {
        return new ContentTabController$$Lambda$9(contentTabController, intent);
    }

    @LambdaForm$Hidden
    public void onClick(View view) {
        this.arg$1._lambda$setupReadMoreButton$136(this.arg$2, view);
    }
}
