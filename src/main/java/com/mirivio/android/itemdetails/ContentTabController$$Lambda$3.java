/*
 * Wraps a ContentTabController method as an RxJava Func1, so the controller's reading-stats
 * mapping can be used in an Observable chain.
 */
package com.mirivio.android.itemdetails;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func1;

final class ContentTabController$$Lambda$3 implements Func1 {
    private final ContentTabController arg$1;

    private ContentTabController$$Lambda$3(ContentTabController contentTabController) {
        this.arg$1 = contentTabController;
    }

    public static Func1 lambdaFactory$(ContentTabController contentTabController) {
        return new ContentTabController$$Lambda$3(contentTabController);
    }

    @LambdaForm$Hidden
    public Object call(Object obj) {
        // The input must be a Double, or the cast throws ClassCastException; the controller's
        // result is returned unchanged.
        return this.arg$1._lambda$setupReadingStats$130((Double) obj);
    }
}
