/*
 * Holds a ContentDbProvider and three Strings as a DbProviderImpl.DbQuery; run hands the Strings
 * and the CursorContainer to _lambda$deleteRelatedReadingByContentId$79.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.providers.DbProviderImpl;

final class ContentDbProvider$$Lambda$55 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final String arg$2;
    private final String arg$3;
    private final String arg$4;

    /**
     * All three strings share one type, so the order at the factory call is the only thing that
     * places them: arg$2, arg$3 and arg$4 reach the provider method in that same order, and
     * swapping two at the call site compiles but passes them to the wrong parameters.
     */
    private ContentDbProvider$$Lambda$55(ContentDbProvider contentDbProvider, String str, String str2, String str3) {
        this.arg$1 = contentDbProvider;
        this.arg$2 = str;
        this.arg$3 = str2;
        this.arg$4 = str3;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider contentDbProvider, String str, String str2, String str3) {
        return new ContentDbProvider$$Lambda$55(contentDbProvider, str, str2, str3);
    }

    @Override
    public Object run(DbProviderImpl.CursorContainer cursorContainer) {
        return this.arg$1._lambda$deleteRelatedReadingByContentId$79(this.arg$2, this.arg$3, this.arg$4, cursorContainer);
    }
}
