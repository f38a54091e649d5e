/*
 * Holds a ContentDbProvider, two Strings and a List as a DbProviderImpl.DbQuery; run passes the
 * Strings, the List and the CursorContainer to _lambda$getBackIssueMagazines$92.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.providers.DbProviderImpl;

import java.lang.invoke.LambdaForm$Hidden;
import java.util.List;

final class ContentDbProvider$$Lambda$68 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final String arg$2;
    private final String arg$3;
    private final List arg$4;

    /**
     * Only the List reference is stored; items the caller adds or removes before run fires are
     * what the provider method sees.
     */
    private ContentDbProvider$$Lambda$68(ContentDbProvider contentDbProvider, String str, String str2, List list) {
        this.arg$1 = contentDbProvider;
        this.arg$2 = str;
        this.arg$3 = str2;
        this.arg$4 = list;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider contentDbProvider, String str, String str2, List list) {
        return new ContentDbProvider$$Lambda$68(contentDbProvider, str, str2, list);
    }

    @Override
    @LambdaForm$Hidden
    public Object run(DbProviderImpl.CursorContainer cursorContainer) {
        // The two Strings keep their factory order, and whatever the provider method returns is
        // handed back unchanged.
        return this.arg$1._lambda$getBackIssueMagazines$92(this.arg$2, this.arg$3, this.arg$4, cursorContainer);
    }
}
