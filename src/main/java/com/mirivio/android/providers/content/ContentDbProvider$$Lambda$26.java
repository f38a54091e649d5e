/*
 * Carries a raw Iterable with a ContentDbProvider. Run forwards it and the cursor container to
 * _lambda$saveHighlights$51.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.providers.DbProviderImpl;

import java.lang.invoke.LambdaForm$Hidden;

final class ContentDbProvider$$Lambda$26 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final Iterable arg$2;

    private ContentDbProvider$$Lambda$26(ContentDbProvider provider, Iterable iterable) {
        this.arg$1 = provider;
        // The Iterable is stored by reference and never iterated here, so the method sees it as it
        // stands when run is called.
        this.arg$2 = iterable;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider provider, Iterable iterable) {
        return new ContentDbProvider$$Lambda$26(provider, iterable);
    }

    @Override
    @LambdaForm$Hidden
    public Object run(DbProviderImpl.CursorContainer cursorContainer) {
        return this.arg$1._lambda$saveHighlights$51(this.arg$2, cursorContainer);
    }
}
