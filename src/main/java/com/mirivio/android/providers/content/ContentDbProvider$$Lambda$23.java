/*
 * Holds one string with a ContentDbProvider. Through the DbProviderImpl.DbQuery run method, it
 * passes the string and the supplied cursor container to _lambda$removeContents$48; nothing
 * reaches the provider until run is called.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.providers.DbProviderImpl;

import java.lang.invoke.LambdaForm$Hidden;

final class ContentDbProvider$$Lambda$23 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final String arg$2;

    private ContentDbProvider$$Lambda$23(ContentDbProvider provider, String value) {
        this.arg$1 = provider;
        this.arg$2 = value;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider provider, String value) {
        return new ContentDbProvider$$Lambda$23(provider, value);
    }

    @Override
    @LambdaForm$Hidden
    public Object run(DbProviderImpl.CursorContainer cursorContainer) {
        return this.arg$1._lambda$removeContents$48(this.arg$2, cursorContainer);
    }
}
