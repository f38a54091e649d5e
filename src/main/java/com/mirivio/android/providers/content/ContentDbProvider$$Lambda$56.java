/*
 * Captures a ContentDbProvider and two Strings as a DbProviderImpl.DbQuery whose run passes the
 * Strings and the CursorContainer to _lambda$isFrictionlessReadingEnabled$80.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.providers.DbProviderImpl;

import java.lang.invoke.LambdaForm$Hidden;

final class ContentDbProvider$$Lambda$56 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final String arg$2;
    private final String arg$3;

    private ContentDbProvider$$Lambda$56(ContentDbProvider contentDbProvider, String str, String str2) {
        this.arg$1 = contentDbProvider;
        this.arg$2 = str;
        this.arg$3 = str2;
    }

    /**
     * Returns a new instance on every call; the private constructor leaves no other way to build
     * one.
     */
    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider contentDbProvider, String str, String str2) {
        return new ContentDbProvider$$Lambda$56(contentDbProvider, str, str2);
    }

    @Override
    @LambdaForm$Hidden
    public Object run(DbProviderImpl.CursorContainer cursorContainer) {
        // The result is typed Object, so the code that runs this query must cast it to whatever
        // the provider method actually returns.
        return this.arg$1._lambda$isFrictionlessReadingEnabled$80(this.arg$2, this.arg$3, cursorContainer);
    }
}
