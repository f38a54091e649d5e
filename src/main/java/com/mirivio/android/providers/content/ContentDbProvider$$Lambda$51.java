/*
 * Holds a String so that _lambda$deleteRatingForContent$75 on a ContentDbProvider can be invoked
 * later from run with the given cursor container.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.providers.DbProviderImpl;

final class ContentDbProvider$$Lambda$51 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final String arg$2;

    /**
     * Private, so instances are created only through lambdaFactory$, which stores both references
     * without any check.
     */
    private ContentDbProvider$$Lambda$51(ContentDbProvider contentDbProvider, String str) {
        this.arg$1 = contentDbProvider;
        this.arg$2 = str;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider contentDbProvider, String str) {
        return new ContentDbProvider$$Lambda$51(contentDbProvider, str);
    }

    @Override
    public Object run(DbProviderImpl.CursorContainer container) {
        return this.arg$1._lambda$deleteRatingForContent$75(this.arg$2, container);
    }
}
