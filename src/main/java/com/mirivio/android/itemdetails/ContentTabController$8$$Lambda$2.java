/*
 * A Runnable that holds an Intent, ActivityOptionsCompat and ImageType chosen in advance, and
 * calls a method on the ContentTabController$8 object with all three when it runs.
 */
package com.mirivio.android.itemdetails;

import android.content.Intent;
import android.support.v4.app.ActivityOptionsCompat;

import com.mirivio.android.util.images.ImageType;

import java.lang.invoke.LambdaForm$Hidden;

final class ContentTabController$8$$Lambda$2 implements Runnable {
    private final ContentTabController$8 arg$1;
    private final Intent arg$2;
    private final ActivityOptionsCompat arg$3;
    private final ImageType arg$4;

    /**
     * All three values are fixed here, so the Runnable can wait, for example as a queued task, and
     * still pass the values chosen when it was built.
     */
    private ContentTabController$8$$Lambda$2(ContentTabController$8 callback, Intent intent, ActivityOptionsCompat activityOptionsCompat, ImageType imageType) {
        this.arg$1 = callback;
        this.arg$2 = intent;
        this.arg$3 = activityOptionsCompat;
        this.arg$4 = imageType;
    }

    public static Runnable lambdaFactory$(ContentTabController$8 callback, Intent intent, ActivityOptionsCompat activityOptionsCompat, ImageType imageType) {
        return new ContentTabController$8$$Lambda$2(callback, intent, activityOptionsCompat, imageType);
    }

    @LambdaForm$Hidden
    public void run() {
        // Running it more than once passes the same Intent and options objects each time.
        this.arg$1._lambda$null$137(this.arg$2, this.arg$3, this.arg$4);
    }
}
