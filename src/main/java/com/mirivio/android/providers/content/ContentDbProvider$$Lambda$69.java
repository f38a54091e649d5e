/*
 * Wraps a ContentDbProvider, a String, a String array and two more Strings as a
 * DbProviderImpl.DbQuery; run forwards all four values and the CursorContainer to
 * _lambda$getCurrentMagazineIssue$93.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.providers.DbProviderImpl;

import java.lang.invoke.LambdaForm$Hidden;

final class ContentDbProvider$$Lambda$69 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final String arg$2;
    private final String[] arg$3;
    private final String arg$4;
    private final String arg$5;

    /**
     * The order is String, String array, String, String; because the last three strings share a
     * type, only their position at the factory call decides which parameter each fills.
     */
    private ContentDbProvider$$Lambda$69(ContentDbProvider contentDbProvider, String str, String[] strArr, String str2, String str3) {
        this.arg$1 = contentDbProvider;
        this.arg$2 = str;
        this.arg$3 = strArr;
        this.arg$4 = str2;
        this.arg$5 = str3;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider contentDbProvider, String str, String[] strArr, String str2, String str3) {
        return new ContentDbProvider$$Lambda$69(contentDbProvider, str, strArr, str2, str3);
    }

    @Override
    @LambdaForm$Hidden
    public Object run(DbProviderImpl.CursorContainer cursorContainer) {
        // The array is passed by reference, and the provider method's result is returned
        // unchanged.
        return this.arg$1._lambda$getCurrentMagazineIssue$93(this.arg$2, this.arg$3, this.arg$4, this.arg$5, cursorContainer);
    }
}
