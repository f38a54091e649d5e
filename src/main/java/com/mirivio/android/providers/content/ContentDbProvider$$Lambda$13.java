/*
 * Captures a DownloadStatus and a string alongside a ContentDbProvider, then passes them into
 * _lambda$updateDownloadStatus$38 when run is called with a cursor container.
 */
package com.mirivio.android.providers.content;

import com.garridex.readerlibrary.content.DownloadStatus;
import com.mirivio.android.providers.DbProviderImpl;

import java.lang.invoke.LambdaForm$Hidden;

final class ContentDbProvider$$Lambda$13 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final DownloadStatus arg$2;
    private final String arg$3;

    private ContentDbProvider$$Lambda$13(ContentDbProvider provider, DownloadStatus downloadStatus, String value) {
        this.arg$1 = provider;
        this.arg$2 = downloadStatus;
        this.arg$3 = value;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider provider, DownloadStatus downloadStatus, String value) {
        return new ContentDbProvider$$Lambda$13(provider, downloadStatus, value);
    }

    @Override
    @LambdaForm$Hidden
    public Object run(DbProviderImpl.CursorContainer cursorContainer) {
        // Arguments go as status, then string, then cursor container, matching the order of the
        // factory parameters. The result object is returned without inspection or casting.
        return this.arg$1._lambda$updateDownloadStatus$38(this.arg$2, this.arg$3, cursorContainer);
    }
}
