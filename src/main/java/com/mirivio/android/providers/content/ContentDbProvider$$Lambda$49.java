/*
 * Defers _lambda$replaceAndUpdateRatings$73 on a ContentDbProvider, keeping its List argument
 * until run supplies a cursor container.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.providers.DbProviderImpl;

import java.util.List;

final class ContentDbProvider$$Lambda$49 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final List arg$2;

    private ContentDbProvider$$Lambda$49(ContentDbProvider contentDbProvider, List list) {
        this.arg$1 = contentDbProvider;
        this.arg$2 = list;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider contentDbProvider, List list) {
        return new ContentDbProvider$$Lambda$49(contentDbProvider, list);
    }

    /**
     * Forwards the list and then the container, and an exception from the provider method
     * propagates from run.
     */
    @Override
    public Object run(DbProviderImpl.CursorContainer container) {
        return this.arg$1._lambda$replaceAndUpdateRatings$73(this.arg$2, container);
    }
}
