/*
 * Holds an Iterable for _lambda$deleteRecommendationsByIds$64 on a ContentDbProvider, which is
 * called only when run is given a cursor container.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.providers.DbProviderImpl;

final class ContentDbProvider$$Lambda$40 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    /**
     * Kept by reference and not iterated here, so elements added or removed before run are seen by
     * the provider method.
     */
    private final Iterable arg$2;

    private ContentDbProvider$$Lambda$40(ContentDbProvider contentDbProvider, Iterable iterable) {
        this.arg$1 = contentDbProvider;
        this.arg$2 = iterable;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider contentDbProvider, Iterable iterable) {
        return new ContentDbProvider$$Lambda$40(contentDbProvider, iterable);
    }

    @Override
    public Object run(DbProviderImpl.CursorContainer container) {
        return this.arg$1._lambda$deleteRecommendationsByIds$64(this.arg$2, container);
    }
}
