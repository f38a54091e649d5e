/*
 * An RxJava Action1 for reading stats that holds two TextViews and a View, not a controller. On
 * each item it hands those views and the item to a static method on ContentTabController.
 */
package com.mirivio.android.itemdetails;

import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

final class ContentTabController$$Lambda$4 implements Action1 {
    private final TextView arg$1;
    private final View arg$2;
    private final TextView arg$3;

    /**
     * The three views are fixed at construction, so every item is drawn into the same views.
     */
    private ContentTabController$$Lambda$4(TextView textView, View view, TextView textView2) {
        this.arg$1 = textView;
        this.arg$2 = view;
        this.arg$3 = textView2;
    }

    public static Action1 lambdaFactory$(TextView textView, View view, TextView textView2) {
        return new ContentTabController$$Lambda$4(textView, view, textView2);
    }

    @LambdaForm$Hidden
    public void call(Object obj) {
        // Each emitted item must be an android.util.Pair, or the cast throws; the argument order
        // is first TextView, View, second TextView, pair.
        ContentTabController._lambda$setupReadingStats$131(this.arg$1, this.arg$2, this.arg$3, (Pair) obj);
    }
}
