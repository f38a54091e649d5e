/*
 * Packages two captured strings with a ContentDbProvider as a DbProviderImpl.DbQuery whose run
 * calls _lambda$getEPubItems$35. Nothing reaches the provider until run is called; the factory
 * only stores references.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.providers.DbProviderImpl;

import java.lang.invoke.LambdaForm$Hidden;

final class ContentDbProvider$$Lambda$10 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final String arg$2;
    private final String arg$3;

    private ContentDbProvider$$Lambda$10(ContentDbProvider provider, String firstValue, String secondValue) {
        this.arg$1 = provider;
        this.arg$2 = firstValue;
        this.arg$3 = secondValue;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider provider, String firstValue, String secondValue) {
        return new ContentDbProvider$$Lambda$10(provider, firstValue, secondValue);
    }

    @Override
    @LambdaForm$Hidden
    public Object run(DbProviderImpl.CursorContainer cursorContainer) {
        // The two strings go in the order they were given to lambdaFactory$, so swapping the
        // factory arguments swaps them here too.
        return this.arg$1._lambda$getEPubItems$35(this.arg$2, this.arg$3, cursorContainer);
    }
}
