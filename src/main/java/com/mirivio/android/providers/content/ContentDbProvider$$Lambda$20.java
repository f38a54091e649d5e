/*
 * Captures a WhereBuilderConnector with a ContentDbProvider and exposes the pair as a
 * DbProviderImpl.DbQuery. Run passes the connector and the given cursor container to
 * _lambda$getChapterPulseData$45 and returns its result.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.helpers.db.WhereBuilderConnector;
import com.mirivio.android.providers.DbProviderImpl;

import java.lang.invoke.LambdaForm$Hidden;

final class ContentDbProvider$$Lambda$20 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final WhereBuilderConnector arg$2;

    private ContentDbProvider$$Lambda$20(ContentDbProvider provider, WhereBuilderConnector whereBuilderConnector) {
        this.arg$1 = provider;
        // The connector object itself is stored, so the method receives it in whatever state it
        // holds when run is called.
        this.arg$2 = whereBuilderConnector;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider provider, WhereBuilderConnector whereBuilderConnector) {
        return new ContentDbProvider$$Lambda$20(provider, whereBuilderConnector);
    }

    @Override
    @LambdaForm$Hidden
    public Object run(DbProviderImpl.CursorContainer cursorContainer) {
        return this.arg$1._lambda$getChapterPulseData$45(this.arg$2, cursorContainer);
    }
}
