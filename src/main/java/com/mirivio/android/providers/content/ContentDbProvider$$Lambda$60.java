/*
 * Captures a ContentDbProvider and a String as a DbProviderImpl.DbQuery; run forwards the String
 * and the CursorContainer to _lambda$deleteSpineItems$84.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.providers.DbProviderImpl;

import java.lang.invoke.LambdaForm$Hidden;

final class ContentDbProvider$$Lambda$60 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final String arg$2;

    private ContentDbProvider$$Lambda$60(ContentDbProvider contentDbProvider, String str) {
        this.arg$1 = contentDbProvider;
        this.arg$2 = str;
    }

    /**
     * A new instance is built on every call, holding the given provider and String.
     */
    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider contentDbProvider, String str) {
        return new ContentDbProvider$$Lambda$60(contentDbProvider, str);
    }

    @Override
    @LambdaForm$Hidden
    public Object run(DbProviderImpl.CursorContainer cursorContainer) {
        // The provider method's result is returned as is, with no check or conversion.
        return this.arg$1._lambda$deleteSpineItems$84(this.arg$2, cursorContainer);
    }
}
