/*
 * Holds a ContentDbProvider, a String and an Iterable as a DbProviderImpl.DbQuery; run passes the
 * String, the Iterable and the CursorContainer to _lambda$saveSpineItems$85.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.providers.DbProviderImpl;

import java.lang.invoke.LambdaForm$Hidden;

final class ContentDbProvider$$Lambda$61 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final String arg$2;
    private final Iterable arg$3;

    /**
     * The Iterable is kept by reference and never iterated here; if the provider method walks it,
     * that happens when run fires, so it reflects the source's contents at that time.
     */
    private ContentDbProvider$$Lambda$61(ContentDbProvider contentDbProvider, String str, Iterable iterable) {
        this.arg$1 = contentDbProvider;
        this.arg$2 = str;
        this.arg$3 = iterable;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider contentDbProvider, String str, Iterable iterable) {
        return new ContentDbProvider$$Lambda$61(contentDbProvider, str, iterable);
    }

    @Override
    @LambdaForm$Hidden
    public Object run(DbProviderImpl.CursorContainer cursorContainer) {
        // Returns whatever the provider method returns.
        return this.arg$1._lambda$saveSpineItems$85(this.arg$2, this.arg$3, cursorContainer);
    }
}
