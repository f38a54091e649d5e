/*
 * Wraps a ContentTabController method as a Callable, so the controller's reading-stats step can be
 * handed to code that expects a Callable.
 */
package com.mirivio.android.itemdetails;

import java.lang.invoke.LambdaForm$Hidden;
import java.util.concurrent.Callable;

final class ContentTabController$$Lambda$2 implements Callable {
    private final ContentTabController arg$1;

    private ContentTabController$$Lambda$2(ContentTabController contentTabController) {
        this.arg$1 = contentTabController;
    }

    public static Callable lambdaFactory$(ContentTabController contentTabController) {
        return new ContentTabController$$Lambda$2(contentTabController);
    }

    @LambdaForm$Hidden
    public Object call() throws Exception {
        // Returns whatever the controller method returns, and any exception it throws passes
        // straight out of call().
        return this.arg$1._lambda$setupReadingStats$129();
    }
}
