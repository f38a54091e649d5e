/*
 * Wraps a ContentDbProvider, a String and a String array as a DbProviderImpl.DbQuery; run forwards
 * the String, then the array, then the CursorContainer to _lambda$getRelatedReading$78.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.providers.DbProviderImpl;

final class ContentDbProvider$$Lambda$54 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final String arg$2;
    private final String[] arg$3;

    /**
     * The array is stored by reference, not copied, so any change the caller makes to its elements
     * before run fires is seen by the provider method.
     */
    private ContentDbProvider$$Lambda$54(ContentDbProvider contentDbProvider, String str, String[] strArr) {
        this.arg$1 = contentDbProvider;
        this.arg$2 = str;
        this.arg$3 = strArr;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider contentDbProvider, String str, String[] strArr) {
        return new ContentDbProvider$$Lambda$54(contentDbProvider, str, strArr);
    }

    @Override
    public Object run(DbProviderImpl.CursorContainer cursorContainer) {
        // The Object result comes straight from the provider method.
        return this.arg$1._lambda$getRelatedReading$78(this.arg$2, this.arg$3, cursorContainer);
    }
}
