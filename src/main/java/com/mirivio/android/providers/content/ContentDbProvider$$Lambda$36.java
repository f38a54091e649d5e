/*
 * Carries a Where built by the caller to _lambda$getRecommendationIds$60 on a ContentDbProvider,
 * deferring that call until run is given a cursor container.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.helpers.db.Where;
import com.mirivio.android.providers.DbProviderImpl;

final class ContentDbProvider$$Lambda$36 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    /**
     * Held by reference; the provider method receives this same Where object at run time, so any
     * change made to it after capture is included.
     */
    private final Where arg$2;

    private ContentDbProvider$$Lambda$36(ContentDbProvider contentDbProvider, Where where) {
        this.arg$1 = contentDbProvider;
        this.arg$2 = where;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider contentDbProvider, Where where) {
        return new ContentDbProvider$$Lambda$36(contentDbProvider, where);
    }

    @Override
    public Object run(DbProviderImpl.CursorContainer container) {
        return this.arg$1._lambda$getRecommendationIds$60(this.arg$2, container);
    }
}
