/*
 * Click listener for an image view. It holds the ContentTabController$8 object and an ImageView,
 * and passes both, with the clicked view, to that object's onBitmapAvailable handler.
 */
package com.mirivio.android.itemdetails;

import android.view.View;
import android.widget.ImageView;

import java.lang.invoke.LambdaForm$Hidden;

final class ContentTabController$8$$Lambda$1 implements View.OnClickListener {
    private final ContentTabController$8 arg$1;
    private final ImageView arg$2;

    private ContentTabController$8$$Lambda$1(ContentTabController$8 callback, ImageView imageView) {
        this.arg$1 = callback;
        // The ImageView is fixed when the listener is built, so clicks always refer to that image
        // even if a different view is clicked.
        this.arg$2 = imageView;
    }

    public static View.OnClickListener lambdaFactory$(ContentTabController$8 callback, ImageView imageView) {
        return new ContentTabController$8$$Lambda$1(callback, imageView);
    }

    @LambdaForm$Hidden
    public void onClick(View view) {
        this.arg$1._lambda$onBitmapAvailable$138(this.arg$2, view);
    }
}
