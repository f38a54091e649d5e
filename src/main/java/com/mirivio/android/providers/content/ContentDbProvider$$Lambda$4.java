/*
 * Defers _lambda$getMostRecentlyReadContents$29 on a ContentDbProvider, keeping its single String
 * argument until run supplies a cursor container.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.providers.DbProviderImpl;

final class ContentDbProvider$$Lambda$4 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final String arg$2;

    private ContentDbProvider$$Lambda$4(ContentDbProvider contentDbProvider, String str) {
        this.arg$1 = contentDbProvider;
        this.arg$2 = str;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider contentDbProvider, String str) {
        return new ContentDbProvider$$Lambda$4(contentDbProvider, str);
    }

    /**
     * Passes the String first and the container second, and the Object returned is whatever the
     * provider method returns.
     */
    @Override
    public Object run(DbProviderImpl.CursorContainer container) {
        return this.arg$1._lambda$getMostRecentlyReadContents$29(this.arg$2, container);
    }
}
