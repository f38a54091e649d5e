/*
 * A stateless Func1 that casts its input to Content and returns getId(); one shared instance
 * serves every caller.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.content.Content;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func1;

final class ContentDbProvider$$Lambda$72 implements Func1 {
    private static final ContentDbProvider$$Lambda$72 instance = new ContentDbProvider$$Lambda$72();

    private ContentDbProvider$$Lambda$72() {
    }

    public static Func1 lambdaFactory$() {
        return instance;
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object obj) {
        // A non-Content input throws ClassCastException, and a null input throws
        // NullPointerException on the getId call.
        return ((Content) obj).getId();
    }
}
