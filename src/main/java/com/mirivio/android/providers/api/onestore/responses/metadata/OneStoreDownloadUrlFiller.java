/*
 * Chooses download links from a product's offered URLs and writes them into content objects. Each
 * request names acceptable formats and DRM types. findByType searches platforms in the order
 * getSupportedPlatforms returns them, then DRM types, then formats, and fill stores the chosen
 * link's URL and size into one EPub slot. Books have their full, table-of-contents and sample
 * slots filled; a magazine gets a single URL.
 */
package com.mirivio.android.providers.api.onestore.responses.metadata;

import com.android.internal.util.Predicate;
import com.mirivio.android.content.EPubInfo;
import com.mirivio.android.content.Magazine;
import com.mirivio.android.content.Volume;
import com.mirivio.android.providers.api.onestore.enums.DRMType;
import com.mirivio.android.providers.api.onestore.enums.Platforms;
import com.mirivio.android.providers.api.onestore.enums.UrlFormat;
import com.mirivio.android.util.Helper;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class OneStoreDownloadUrlFiller {

    private static final String TAG = OneStoreDownloadUrlFiller.class.getSimpleName();

    /**
     * Each of the three slots is searched on its own, so a volume can end up with some slots
     * filled and others cleared.
     */
    public static void fillUrls(Volume volume, BookMetadata bookMetadata) {
        fill(volume.getEPubInfo().getFullEPub(), bookMetadata.mDownloadUrls, UrlFormat.getFullBookFormats(), DRMType.getFullBookDrmTypes());
        fill(volume.getEPubInfo().getTocEPub(), bookMetadata.mDownloadUrls, UrlFormat.getBookTocFormats(), Collections.<DRMType>emptyList());
        fillSampleUrl(volume, bookMetadata.mDownloadUrls);
    }

    public static void fillUrl(Magazine magazine, MagazineIssueMetadata magazineIssueMetadata) {
        DownloadUrl download = findByType(magazineIssueMetadata.mDownloadUrls, UrlFormat.getFullMagazineFormats(), DRMType.getMagazineDrmTypes());

        magazine.setDownloadUrl(download == null ? null : download.mDownloadUrl);
    }

    public static void fillSampleUrl(Volume volume, List<DownloadUrl> downloadUrls) {
        fill(volume.getEPubInfo().getSampleEPub(), downloadUrls, UrlFormat.getBookPreviewFormats(), DRMType.getPreviewDrmTypes());
    }

    /**
     * With no match the slot is overwritten with a null URL and a size of 0, clearing any earlier
     * value.
     */
    private static void fill(final EPubInfo.EPubData ePubData, List<DownloadUrl> downloadUrls, Iterable<UrlFormat> supportedFormats, Iterable<DRMType> supportedDrms) {

        DownloadUrl download = findByType(downloadUrls, supportedFormats, supportedDrms);
        String downloadUrl = download == null ? null : download.mDownloadUrl;
        long downloadSize = download == null ? 0 : download.mSize;

        ePubData.setURL(downloadUrl);
        ePubData.setSize(downloadSize);

    }

    /**
     * Priority runs platform first, then DRM type, then format, each in the order its iterable
     * yields. For example, with platforms [A, B] and entries only for B, B's entries are searched
     * only after A's filter comes back empty. A DRM type listed earlier beats a preferred format
     * under a later DRM type.
     */
    private static DownloadUrl findByType(List<DownloadUrl> downloads, Iterable<UrlFormat> supportedFormats, Iterable<DRMType> supportedDrms) {

        for (final Platforms platform : Platforms.getSupportedPlatforms()) {

            Collection<DownloadUrl> filteredByPlatform = Helper.filter(downloads, new Predicate<DownloadUrl>() {
                @Override
                public boolean apply(DownloadUrl download) {
                    return download.mPlatform == platform;
                }
            });

            if (filteredByPlatform.isEmpty()) {
                continue;
            }

            for (final DRMType drm : supportedDrms) {

                Collection<DownloadUrl> filteredByDrm = Helper.filter(filteredByPlatform, new Predicate<DownloadUrl>() {
                    @Override
                    public boolean apply(DownloadUrl download) {
                        return download.mDrmType == drm;
                    }
                });

                if (filteredByDrm.isEmpty()) {
                    continue;
                }

                for (final UrlFormat format : supportedFormats) {
                    Collection<DownloadUrl> filteredByFormat = Helper.filter(filteredByDrm, new Predicate<DownloadUrl>() {
                        @Override
                        public boolean apply(DownloadUrl download) {
                            return download.mUrlFormat == format;
                        }
                    });

                    if (!filteredByFormat.isEmpty()) {
                        // Among several equal matches, the first element the filtered collection
                        // yields wins.
                        return filteredByFormat.iterator().next();
                    }
                }

            }
        }

        // Null when no combination of platform, DRM type and format matches.
        return null;
    }

    private OneStoreDownloadUrlFiller(){}
}
