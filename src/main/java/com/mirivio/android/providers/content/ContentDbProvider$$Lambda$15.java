/*
 * Lets a ContentDbProvider query be passed around as a DbProviderImpl.DbQuery value. One string is
 * captured at construction, and run supplies it with the cursor container to
 * _lambda$getContentsAndTypeWithDownloadStatus$40.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.providers.DbProviderImpl;

import java.lang.invoke.LambdaForm$Hidden;

final class ContentDbProvider$$Lambda$15 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final String arg$2;

    private ContentDbProvider$$Lambda$15(ContentDbProvider provider, String value) {
        this.arg$1 = provider;
        this.arg$2 = value;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider provider, String value) {
        return new ContentDbProvider$$Lambda$15(provider, value);
    }

    @Override
    @LambdaForm$Hidden
    public Object run(DbProviderImpl.CursorContainer cursorContainer) {
        // The returned Object is exactly what that method produced.
        return this.arg$1._lambda$getContentsAndTypeWithDownloadStatus$40(this.arg$2, cursorContainer);
    }
}
