/*
 * Holds a String and a String array for a ContentDbProvider and forwards them, with the cursor
 * container passed to run, to _lambda$getRecommendation$61, returning its result.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.providers.DbProviderImpl;

final class ContentDbProvider$$Lambda$37 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final String arg$2;
    /**
     * The array reference is stored as given, so writes to its elements before run change what the
     * provider method receives.
     */
    private final String[] arg$3;

    private ContentDbProvider$$Lambda$37(ContentDbProvider contentDbProvider, String str, String[] strArr) {
        this.arg$1 = contentDbProvider;
        this.arg$2 = str;
        this.arg$3 = strArr;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider contentDbProvider, String str, String[] strArr) {
        return new ContentDbProvider$$Lambda$37(contentDbProvider, str, strArr);
    }

    @Override
    public Object run(DbProviderImpl.CursorContainer container) {
        return this.arg$1._lambda$getRecommendation$61(this.arg$2, this.arg$3, container);
    }
}
