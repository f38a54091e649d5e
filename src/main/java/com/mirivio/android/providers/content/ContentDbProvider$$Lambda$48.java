/*
 * Holds a List for _lambda$saveRatings$72 on a ContentDbProvider and calls that method only when
 * run is given a cursor container, returning its result.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.providers.DbProviderImpl;

import java.util.List;

final class ContentDbProvider$$Lambda$48 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    /**
     * Raw List held by reference; an empty or null list is passed on unchanged because this class
     * does no check.
     */
    private final List arg$2;

    private ContentDbProvider$$Lambda$48(ContentDbProvider contentDbProvider, List list) {
        this.arg$1 = contentDbProvider;
        this.arg$2 = list;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider contentDbProvider, List list) {
        return new ContentDbProvider$$Lambda$48(contentDbProvider, list);
    }

    @Override
    public Object run(DbProviderImpl.CursorContainer container) {
        return this.arg$1._lambda$saveRatings$72(this.arg$2, container);
    }
}
