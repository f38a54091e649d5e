/*
 * Captures one String for a ContentDbProvider and defers the call to _lambda$deleteHighlights$58
 * until a cursor container is supplied to run.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.providers.DbProviderImpl;

final class ContentDbProvider$$Lambda$33 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final String arg$2;

    private ContentDbProvider$$Lambda$33(ContentDbProvider contentDbProvider, String str) {
        this.arg$1 = contentDbProvider;
        this.arg$2 = str;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider contentDbProvider, String str) {
        return new ContentDbProvider$$Lambda$33(contentDbProvider, str);
    }

    /**
     * Nothing happens at construction; the provider method runs only inside run, once for each
     * call to run.
     */
    @Override
    public Object run(DbProviderImpl.CursorContainer container) {
        return this.arg$1._lambda$deleteHighlights$58(this.arg$2, container);
    }
}
