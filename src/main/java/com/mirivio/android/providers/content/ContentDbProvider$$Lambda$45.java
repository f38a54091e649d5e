/*
 * Holds a String and a String array and, when run gets a cursor container, calls
 * _lambda$getDogears$69 on the captured ContentDbProvider with them, returning what it returns.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.providers.DbProviderImpl;

final class ContentDbProvider$$Lambda$45 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    /**
     * Neither reference is checked or copied here, so a null value or later element changes reach
     * the provider method as they stand at run time.
     */
    private final String arg$2;
    private final String[] arg$3;

    private ContentDbProvider$$Lambda$45(ContentDbProvider contentDbProvider, String str, String[] strArr) {
        this.arg$1 = contentDbProvider;
        this.arg$2 = str;
        this.arg$3 = strArr;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider contentDbProvider, String str, String[] strArr) {
        return new ContentDbProvider$$Lambda$45(contentDbProvider, str, strArr);
    }

    @Override
    public Object run(DbProviderImpl.CursorContainer container) {
        return this.arg$1._lambda$getDogears$69(this.arg$2, this.arg$3, container);
    }
}
