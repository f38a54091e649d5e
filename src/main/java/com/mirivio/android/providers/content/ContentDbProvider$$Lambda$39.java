/*
 * Captures only a ContentDbProvider so that _lambda$deleteAllRecommendations$63 can be run later
 * against a cursor container; no other argument is held.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.providers.DbProviderImpl;

final class ContentDbProvider$$Lambda$39 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;

    private ContentDbProvider$$Lambda$39(ContentDbProvider contentDbProvider) {
        this.arg$1 = contentDbProvider;
    }

    /**
     * Because this query needs the provider, it cannot be shared across callers like a stateless
     * function, so each call builds a new instance.
     */
    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider contentDbProvider) {
        return new ContentDbProvider$$Lambda$39(contentDbProvider);
    }

    @Override
    public Object run(DbProviderImpl.CursorContainer container) {
        return this.arg$1._lambda$deleteAllRecommendations$63(container);
    }
}
