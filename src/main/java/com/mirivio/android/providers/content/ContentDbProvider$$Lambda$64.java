/*
 * Captures only a ContentDbProvider as a DbProviderImpl.DbQuery; run passes the CursorContainer to
 * _lambda$clearRatingTable$88.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.providers.DbProviderImpl;

import java.lang.invoke.LambdaForm$Hidden;

final class ContentDbProvider$$Lambda$64 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;

    private ContentDbProvider$$Lambda$64(ContentDbProvider contentDbProvider) {
        this.arg$1 = contentDbProvider;
    }

    /**
     * No per-call data is held, but each call still builds a new instance around the given
     * provider.
     */
    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider contentDbProvider) {
        return new ContentDbProvider$$Lambda$64(contentDbProvider);
    }

    @Override
    @LambdaForm$Hidden
    public Object run(DbProviderImpl.CursorContainer cursorContainer) {
        // The provider method's result is returned unchanged.
        return this.arg$1._lambda$clearRatingTable$88(cursorContainer);
    }
}
