/*
 * Defers _lambda$getLastReadContentsWithDownloadStatus$42 on a ContentDbProvider behind the
 * DbProviderImpl.DbQuery interface, holding one captured string. Run passes that string first and
 * the received cursor container second, then returns the method's result.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.providers.DbProviderImpl;

import java.lang.invoke.LambdaForm$Hidden;

final class ContentDbProvider$$Lambda$17 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final String arg$2;

    private ContentDbProvider$$Lambda$17(ContentDbProvider provider, String value) {
        this.arg$1 = provider;
        this.arg$2 = value;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider provider, String value) {
        return new ContentDbProvider$$Lambda$17(provider, value);
    }

    @Override
    @LambdaForm$Hidden
    public Object run(DbProviderImpl.CursorContainer cursorContainer) {
        return this.arg$1._lambda$getLastReadContentsWithDownloadStatus$42(this.arg$2, cursorContainer);
    }
}
