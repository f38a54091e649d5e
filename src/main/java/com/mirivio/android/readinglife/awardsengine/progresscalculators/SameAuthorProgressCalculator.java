/*
 * Measures progress as the volume count of the author with the most volumes in the library,
 * divided by the award type's target count. For example, 4 volumes against a target of 10 gives
 * 0.4. Initial and updated progress use the same computation.
 */
package com.mirivio.android.readinglife.awardsengine.progresscalculators;

import com.mirivio.android.providers.AuthorCount;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.readinglife.awardsengine.AwardType;

public class SameAuthorProgressCalculator implements ProgressCalculator {
    public static final SameAuthorProgressCalculator INSTANCE = new SameAuthorProgressCalculator();

    SameAuthorProgressCalculator() {
    }

    @Override
    public double initProgress(AwardType type) {
        return updateProgress(type);
    }

    @Override
    public double updateProgress(AwardType type) {
        double count = 0;
        AuthorCount authorCount = getContentProvider().getAuthorWithMostVolumesInLibrary();
        // With no author result, the count stays 0, so progress is 0.
        if (authorCount != null) {
            count = authorCount.count;
        }

        return count / type.getTotalCountToAchieve();
    }

    SaxLiveContentProvider getContentProvider() {
        return SaxLiveContentProvider.getInstance();
    }
}
