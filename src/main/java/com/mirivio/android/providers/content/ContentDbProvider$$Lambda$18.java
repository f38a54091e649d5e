/*
 * Holds a ContentDbProvider and one string so _lambda$getContentsAndDownloadStatus$43 can be run
 * later through DbProviderImpl.DbQuery. The private constructor leaves lambdaFactory$ as the only
 * creator, and both captured fields are final, so repeated run calls reuse the same string.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.providers.DbProviderImpl;

import java.lang.invoke.LambdaForm$Hidden;

final class ContentDbProvider$$Lambda$18 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final String arg$2;

    private ContentDbProvider$$Lambda$18(ContentDbProvider provider, String value) {
        this.arg$1 = provider;
        this.arg$2 = value;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider provider, String value) {
        return new ContentDbProvider$$Lambda$18(provider, value);
    }

    @Override
    @LambdaForm$Hidden
    public Object run(DbProviderImpl.CursorContainer cursorContainer) {
        return this.arg$1._lambda$getContentsAndDownloadStatus$43(this.arg$2, cursorContainer);
    }
}
