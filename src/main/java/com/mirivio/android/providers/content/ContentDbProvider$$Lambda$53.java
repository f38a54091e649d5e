/*
 * Wraps a ContentDbProvider, a List and a String as a DbProviderImpl.DbQuery; when run is called
 * it passes them, followed by the CursorContainer, to _lambda$saveRelatedReading$77 on that
 * provider.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.providers.DbProviderImpl;

import java.util.List;

final class ContentDbProvider$$Lambda$53 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final List arg$2;
    private final String arg$3;

    private ContentDbProvider$$Lambda$53(ContentDbProvider contentDbProvider, List list, String str) {
        this.arg$1 = contentDbProvider;
        this.arg$2 = list;
        this.arg$3 = str;
    }

    /**
     * The constructor is private, so this factory is the only way to get an instance, and each
     * call builds a new one.
     */
    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider contentDbProvider, List list, String str) {
        return new ContentDbProvider$$Lambda$53(contentDbProvider, list, str);
    }

    @Override
    public Object run(DbProviderImpl.CursorContainer cursorContainer) {
        // Whatever the provider method returns is handed back unchanged as the query result.
        return this.arg$1._lambda$saveRelatedReading$77(this.arg$2, this.arg$3, cursorContainer);
    }
}
