/*
 * Wraps a ContentDbProvider and two Strings as a DbProviderImpl.DbQuery; run forwards both
 * Strings, then the CursorContainer, to _lambda$getSpineItems$83 on the captured provider.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.providers.DbProviderImpl;

import java.lang.invoke.LambdaForm$Hidden;

final class ContentDbProvider$$Lambda$59 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final String arg$2;
    private final String arg$3;

    /**
     * The Strings keep their factory order: the first becomes arg$2 and is passed first, the
     * second becomes arg$3 and is passed second.
     */
    private ContentDbProvider$$Lambda$59(ContentDbProvider contentDbProvider, String str, String str2) {
        this.arg$1 = contentDbProvider;
        this.arg$2 = str;
        this.arg$3 = str2;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider contentDbProvider, String str, String str2) {
        return new ContentDbProvider$$Lambda$59(contentDbProvider, str, str2);
    }

    @Override
    @LambdaForm$Hidden
    public Object run(DbProviderImpl.CursorContainer cursorContainer) {
        // The query result is whatever _lambda$getSpineItems$83 returns, unchanged.
        return this.arg$1._lambda$getSpineItems$83(this.arg$2, this.arg$3, cursorContainer);
    }
}
