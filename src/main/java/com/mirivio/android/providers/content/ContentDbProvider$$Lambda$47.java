/*
 * Captures one String so that _lambda$deleteDogears$71 on a ContentDbProvider runs later, when run
 * is handed a cursor container.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.providers.DbProviderImpl;

final class ContentDbProvider$$Lambda$47 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final String arg$2;

    private ContentDbProvider$$Lambda$47(ContentDbProvider contentDbProvider, String str) {
        this.arg$1 = contentDbProvider;
        this.arg$2 = str;
    }

    /**
     * Returns a fresh instance per call, so queries built from different strings share no state.
     */
    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider contentDbProvider, String str) {
        return new ContentDbProvider$$Lambda$47(contentDbProvider, str);
    }

    @Override
    public Object run(DbProviderImpl.CursorContainer container) {
        return this.arg$1._lambda$deleteDogears$71(this.arg$2, container);
    }
}
