/*
 * Wraps _lambda$getHighlightsForQuery$53 as a DbProviderImpl.DbQuery: lambdaFactory$ records a
 * ContentDbProvider and one string. Each run call forwards that string and the given cursor
 * container and returns the method's result unchanged.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.providers.DbProviderImpl;

import java.lang.invoke.LambdaForm$Hidden;

final class ContentDbProvider$$Lambda$28 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final String arg$2;

    private ContentDbProvider$$Lambda$28(ContentDbProvider provider, String value) {
        this.arg$1 = provider;
        this.arg$2 = value;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider provider, String value) {
        return new ContentDbProvider$$Lambda$28(provider, value);
    }

    @Override
    @LambdaForm$Hidden
    public Object run(DbProviderImpl.CursorContainer cursorContainer) {
        return this.arg$1._lambda$getHighlightsForQuery$53(this.arg$2, cursorContainer);
    }
}
