/*
 * Keeps one String so that _lambda$getRecommendationImages$66 on a ContentDbProvider can be called
 * later, inside run, with the cursor container given there.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.providers.DbProviderImpl;

final class ContentDbProvider$$Lambda$42 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    /**
     * Stored as passed, including null; this class does no check and leaves any handling of a
     * missing value to the provider method.
     */
    private final String arg$2;

    private ContentDbProvider$$Lambda$42(ContentDbProvider contentDbProvider, String str) {
        this.arg$1 = contentDbProvider;
        this.arg$2 = str;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider contentDbProvider, String str) {
        return new ContentDbProvider$$Lambda$42(contentDbProvider, str);
    }

    @Override
    public Object run(DbProviderImpl.CursorContainer container) {
        return this.arg$1._lambda$getRecommendationImages$66(this.arg$2, container);
    }
}
