/*
 * Maps a magazine issue's JSON to a Magazine. Gson fills the serialized fields, and the
 * transformer copies them onto a new Magazine on top of the base transformer's result. It then
 * hands the Magazine and this metadata to OneStoreDownloadUrlFiller.
 */
package com.mirivio.android.providers.api.onestore.responses.metadata;

import com.google.gson.annotations.SerializedName;
import com.mirivio.android.content.Magazine;

/**
 * Magazine issue metadata from JSON. mIssueDate is transient: MagazineIssueMetadataAdapter reads it
 * from the "IssueDate" string, and the download URLs through its DownloadUrlAdapter.
 */
public class MagazineIssueMetadata extends ProductMetadata<Magazine> {

    @SerializedName ("PublicationId")
    String mPublicationId;

    @SerializedName ("PublicationTitle")
    String mPublicationTitle;

    @SerializedName ("IssueNumber")
    int mIssueNumber;

    /**
     * Plain Gson skips transient fields, so this stays 0 unless an adapter such as
     * MagazineIssueMetadataAdapter sets it.
     */
    public transient long mIssueDate;

    @Override
    MetadataTransformer<Magazine, MagazineIssueMetadata> getTransformer() {
        return new MagazineIssueMetadataTransformer(this);
    }

    private static final class MagazineIssueMetadataTransformer extends MetadataTransformer<Magazine, MagazineIssueMetadata> {

        MagazineIssueMetadataTransformer(MagazineIssueMetadata metadata) {
            super(metadata);
        }

        @Override
        Magazine newContent() {
            return new Magazine();
        }

        @Override
        Magazine toContent() {
            // The base result is taken first, so the issue fields below are set on top of what it
            // filled.
            Magazine magazine = super.toContent();
            magazine.setPublicationID(mMetadata.mPublicationId);
            magazine.setPublicationName(mMetadata.mPublicationTitle);
            magazine.setIssueNumber(mMetadata.mIssueNumber);
            magazine.setPublicationDate(mMetadata.mIssueDate);
            // Given both the content and the metadata, and called only after the issue fields are
            // set.
            OneStoreDownloadUrlFiller.fillUrl(magazine, mMetadata);
            return magazine;
        }
    }
}
