/*
 * Pairs a String and a String array for _lambda$getRatings$76 on a ContentDbProvider, calling it
 * from run with the cursor container given there and returning its result.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.providers.DbProviderImpl;

final class ContentDbProvider$$Lambda$52 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final String arg$2;
    /**
     * Stored by reference, so writes to the array's elements before run change what the provider
     * method receives.
     */
    private final String[] arg$3;

    private ContentDbProvider$$Lambda$52(ContentDbProvider contentDbProvider, String str, String[] strArr) {
        this.arg$1 = contentDbProvider;
        this.arg$2 = str;
        this.arg$3 = strArr;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider contentDbProvider, String str, String[] strArr) {
        return new ContentDbProvider$$Lambda$52(contentDbProvider, str, strArr);
    }

    @Override
    public Object run(DbProviderImpl.CursorContainer container) {
        return this.arg$1._lambda$getRatings$76(this.arg$2, this.arg$3, container);
    }
}
