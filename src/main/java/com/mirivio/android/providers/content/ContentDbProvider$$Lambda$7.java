/*
 * Captures a ContentDbProvider, a String and a HashMap as a DbProviderImpl.DbQuery; run passes the
 * String, the HashMap and the CursorContainer to _lambda$searchLibraryContents$32.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.providers.DbProviderImpl;

import java.lang.invoke.LambdaForm$Hidden;
import java.util.HashMap;

final class ContentDbProvider$$Lambda$7 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final String arg$2;
    private final HashMap arg$3;

    /**
     * The HashMap reference is kept, not copied, so entries the caller puts in before run fires,
     * or that the provider method puts in during run, are visible through the caller's own
     * reference.
     */
    private ContentDbProvider$$Lambda$7(ContentDbProvider contentDbProvider, String str, HashMap hashMap) {
        this.arg$1 = contentDbProvider;
        this.arg$2 = str;
        this.arg$3 = hashMap;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider contentDbProvider, String str, HashMap hashMap) {
        return new ContentDbProvider$$Lambda$7(contentDbProvider, str, hashMap);
    }

    @Override
    @LambdaForm$Hidden
    public Object run(DbProviderImpl.CursorContainer cursorContainer) {
        // Returns the provider method's result unchanged.
        return this.arg$1._lambda$searchLibraryContents$32(this.arg$2, this.arg$3, cursorContainer);
    }
}
