/*
 * Wraps a deferred call to _lambda$getDownloadStatus$39 as a DbProviderImpl.DbQuery. The factory
 * records a ContentDbProvider and one string, and each run call forwards that same string with the
 * given cursor container.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.providers.DbProviderImpl;

import java.lang.invoke.LambdaForm$Hidden;

final class ContentDbProvider$$Lambda$14 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final String arg$2;

    private ContentDbProvider$$Lambda$14(ContentDbProvider provider, String value) {
        this.arg$1 = provider;
        this.arg$2 = value;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider provider, String value) {
        return new ContentDbProvider$$Lambda$14(provider, value);
    }

    @Override
    @LambdaForm$Hidden
    public Object run(DbProviderImpl.CursorContainer cursorContainer) {
        return this.arg$1._lambda$getDownloadStatus$39(this.arg$2, cursorContainer);
    }
}
