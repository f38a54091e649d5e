/*
 * Pairs a String with a String array and defers _lambda$getRecommendations$65 on a
 * ContentDbProvider until run supplies the cursor container, then returns that method's result.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.providers.DbProviderImpl;

final class ContentDbProvider$$Lambda$41 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final String arg$2;
    private final String[] arg$3;

    private ContentDbProvider$$Lambda$41(ContentDbProvider contentDbProvider, String str, String[] strArr) {
        this.arg$1 = contentDbProvider;
        this.arg$2 = str;
        this.arg$3 = strArr;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider contentDbProvider, String str, String[] strArr) {
        return new ContentDbProvider$$Lambda$41(contentDbProvider, str, strArr);
    }

    /**
     * Forwards the String, then the array, then the container, matching the order captured by
     * lambdaFactory$.
     */
    @Override
    public Object run(DbProviderImpl.CursorContainer container) {
        return this.arg$1._lambda$getRecommendations$65(this.arg$2, this.arg$3, container);
    }
}
