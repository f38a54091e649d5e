/*
 * Captures a string and a string array with a ContentDbProvider. Run forwards both, plus the
 * cursor container, to _lambda$getContentWithDownloadStatus$41.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.providers.DbProviderImpl;

import java.lang.invoke.LambdaForm$Hidden;

final class ContentDbProvider$$Lambda$16 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final String arg$2;
    private final String[] arg$3;

    private ContentDbProvider$$Lambda$16(ContentDbProvider provider, String value, String[] values) {
        this.arg$1 = provider;
        this.arg$2 = value;
        // The array reference is stored, not copied, so any changes the caller makes to its
        // elements before run are seen by the query.
        this.arg$3 = values;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider provider, String value, String[] values) {
        return new ContentDbProvider$$Lambda$16(provider, value, values);
    }

    @Override
    @LambdaForm$Hidden
    public Object run(DbProviderImpl.CursorContainer cursorContainer) {
        return this.arg$1._lambda$getContentWithDownloadStatus$41(this.arg$2, this.arg$3, cursorContainer);
    }
}
