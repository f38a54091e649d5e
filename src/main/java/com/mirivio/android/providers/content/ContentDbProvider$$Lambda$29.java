/*
 * Captures three strings with a ContentDbProvider so _lambda$getHighlights$54 can be called later
 * through DbProviderImpl.DbQuery.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.providers.DbProviderImpl;

import java.lang.invoke.LambdaForm$Hidden;

final class ContentDbProvider$$Lambda$29 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final String arg$2;
    private final String arg$3;
    private final String arg$4;

    private ContentDbProvider$$Lambda$29(ContentDbProvider provider, String firstValue, String secondValue, String thirdValue) {
        this.arg$1 = provider;
        this.arg$2 = firstValue;
        this.arg$3 = secondValue;
        // All fields are final and assigned once, so every run call sees the same three values.
        this.arg$4 = thirdValue;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider provider, String firstValue, String secondValue, String thirdValue) {
        return new ContentDbProvider$$Lambda$29(provider, firstValue, secondValue, thirdValue);
    }

    @Override
    @LambdaForm$Hidden
    public Object run(DbProviderImpl.CursorContainer cursorContainer) {
        // The strings are passed in factory order (first, second, third), with the cursor
        // container last. The method's result is returned as is.
        return this.arg$1._lambda$getHighlights$54(this.arg$2, this.arg$3, this.arg$4, cursorContainer);
    }
}
