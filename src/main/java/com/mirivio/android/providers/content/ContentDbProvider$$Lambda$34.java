/*
 * Defers _lambda$saveRecommendations$59 on a ContentDbProvider, holding the Iterable to save until
 * run receives a cursor container.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.providers.DbProviderImpl;

final class ContentDbProvider$$Lambda$34 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    /**
     * Raw Iterable kept by reference; this class never iterates it, so its element type and
     * contents are left entirely to the provider method.
     */
    private final Iterable arg$2;

    private ContentDbProvider$$Lambda$34(ContentDbProvider contentDbProvider, Iterable iterable) {
        this.arg$1 = contentDbProvider;
        this.arg$2 = iterable;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider contentDbProvider, Iterable iterable) {
        return new ContentDbProvider$$Lambda$34(contentDbProvider, iterable);
    }

    @Override
    public Object run(DbProviderImpl.CursorContainer container) {
        return this.arg$1._lambda$saveRecommendations$59(this.arg$2, container);
    }
}
