/*
 * Builds a Volume from book metadata: the base transformer fills the shared fields, then this
 * class adds the book fields and the download URLs.
 */
package com.mirivio.android.providers.api.onestore.responses.metadata;

import com.mirivio.android.content.Volume;

import java.util.Collections;
import java.util.List;

final class BookMetadataTransformer extends MetadataTransformer<Volume, BookMetadata> {

    BookMetadataTransformer(BookMetadata volumeMetadata) {
        super(volumeMetadata);
    }

    @Override
    Volume newContent() {
        return new Volume();
    }

    @Override
    Volume toContent() {
        Volume volume = super.toContent();

        volume.setLanguage(mMetadata.mLanguage);
        volume.setISBN(mMetadata.mIsbn);
        volume.setSubtitle(mMetadata.mSubtitle);
        // Series fields are set only when a series is present; otherwise the Volume keeps its own
        // values.
        if (mMetadata.mSeries != null) {
            volume.setSeriesName(mMetadata.mSeries.mSeriesName);
            volume.setSeriesNumber(mMetadata.mSeries.mNumber);
            volume.setSeriesId(mMetadata.mSeries.mSeriesId);
            volume.setSeriesNumberFloat(mMetadata.mSeries.mNumberFloat);
        }
        // A missing list becomes an empty list, so the Volume never receives null here.
        volume.setApplicableSubscriptions(mMetadata.mApplicableSubscriptions == null ? Collections.<String>emptyList() : mMetadata.mApplicableSubscriptions);

        OneStoreDownloadUrlFiller.fillUrls(volume, mMetadata);

        return volume;
    }
}
