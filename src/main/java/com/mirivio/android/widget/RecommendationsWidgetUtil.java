package com.mirivio.android.widget;

import com.mirivio.android.content.Recommendation;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.util.images.ImageConfig;

/**
 * Requests the cover image of a recommendation so that it is loaded for the widget.
 */
public class RecommendationsWidgetUtil {
    /**
     * Uses the builder's cover type so the requested image matches the one the widget shows; the
     * return value is discarded.
     */
    static void getRecommendationImage(Recommendation rec) {
        ImageConfig imageConfig = new ImageConfig(rec.getImageId(), RecommendationsWidgetBuilder.COVER_IMAGE_TYPE);
        SaxLiveContentProvider.getInstance().getImage(imageConfig, true);
    }
}
