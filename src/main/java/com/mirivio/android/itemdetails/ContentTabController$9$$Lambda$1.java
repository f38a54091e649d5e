/*
 * A Runnable that calls a no-argument method on the ContentTabController$9 layout listener, so
 * that step can be run later as a task.
 */
package com.mirivio.android.itemdetails;

import java.lang.invoke.LambdaForm$Hidden;

final class ContentTabController$9$$Lambda$1 implements Runnable {
    private final ContentTabController$9 arg$1;

    private ContentTabController$9$$Lambda$1(ContentTabController$9 layoutListener) {
        this.arg$1 = layoutListener;
    }

    public static Runnable lambdaFactory$(ContentTabController$9 layoutListener) {
        return new ContentTabController$9$$Lambda$1(layoutListener);
    }

    @LambdaForm$Hidden
    public void run() {
        // No values are captured; the method reads whatever state it needs when it runs.
        this.arg$1._lambda$onGlobalLayout$139();
    }
}
