/*
 * Holds a single Highlight with a ContentDbProvider and exposes the pair as a
 * DbProviderImpl.DbQuery. Run hands the highlight and the cursor container to
 * _lambda$saveHighlight$50.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.content.Highlight;
import com.mirivio.android.providers.DbProviderImpl;

import java.lang.invoke.LambdaForm$Hidden;

final class ContentDbProvider$$Lambda$25 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final Highlight arg$2;

    private ContentDbProvider$$Lambda$25(ContentDbProvider provider, Highlight highlight) {
        this.arg$1 = provider;
        this.arg$2 = highlight;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider provider, Highlight highlight) {
        return new ContentDbProvider$$Lambda$25(provider, highlight);
    }

    @Override
    @LambdaForm$Hidden
    public Object run(DbProviderImpl.CursorContainer cursorContainer) {
        // Whatever that method returns is passed back unchanged as this query's result.
        return this.arg$1._lambda$saveHighlight$50(this.arg$2, cursorContainer);
    }
}
