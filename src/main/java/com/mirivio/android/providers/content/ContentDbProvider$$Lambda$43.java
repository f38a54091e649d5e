/*
 * Captures a Recommendation, a FeedbackType and a long with a ContentDbProvider, then on run
 * passes all three plus the cursor container to _lambda$saveTasteProfileFeedback$67 and returns
 * its result.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.content.Recommendation;
import com.mirivio.android.providers.DbProviderImpl;
import com.mirivio.android.tasteprofile.FeedbackType;

final class ContentDbProvider$$Lambda$43 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final Recommendation arg$2;
    private final FeedbackType arg$3;
    /**
     * A primitive, so its value is fixed when lambdaFactory$ is called and later changes to the
     * caller's variable never reach the query, unlike the object fields, whose contents can still
     * change.
     */
    private final long arg$4;

    private ContentDbProvider$$Lambda$43(ContentDbProvider contentDbProvider, Recommendation recommendation, FeedbackType feedbackType, long value) {
        this.arg$1 = contentDbProvider;
        this.arg$2 = recommendation;
        this.arg$3 = feedbackType;
        this.arg$4 = value;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider contentDbProvider, Recommendation recommendation, FeedbackType feedbackType, long value) {
        return new ContentDbProvider$$Lambda$43(contentDbProvider, recommendation, feedbackType, value);
    }

    /**
     * Forwards in the order recommendation, feedback type, long, container.
     */
    @Override
    public Object run(DbProviderImpl.CursorContainer container) {
        return this.arg$1._lambda$saveTasteProfileFeedback$67(this.arg$2, this.arg$3, this.arg$4, container);
    }
}
