/*
 * Captures a ContentDbProvider, a String, a String array and another String as a
 * DbProviderImpl.DbQuery; run forwards them and the CursorContainer to
 * _lambda$getNewMagazineCount$91.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.providers.DbProviderImpl;

import java.lang.invoke.LambdaForm$Hidden;

final class ContentDbProvider$$Lambda$67 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final String arg$2;
    private final String[] arg$3;
    private final String arg$4;

    /**
     * The array sits between the two Strings in both the factory and the call to the provider
     * method, so arguments must be supplied in exactly this order.
     */
    private ContentDbProvider$$Lambda$67(ContentDbProvider contentDbProvider, String str, String[] strArr, String str2) {
        this.arg$1 = contentDbProvider;
        this.arg$2 = str;
        this.arg$3 = strArr;
        this.arg$4 = str2;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider contentDbProvider, String str, String[] strArr, String str2) {
        return new ContentDbProvider$$Lambda$67(contentDbProvider, str, strArr, str2);
    }

    @Override
    @LambdaForm$Hidden
    public Object run(DbProviderImpl.CursorContainer cursorContainer) {
        // The array goes through by reference, and the result comes back from the provider method
        // unchanged.
        return this.arg$1._lambda$getNewMagazineCount$91(this.arg$2, this.arg$3, this.arg$4, cursorContainer);
    }
}
