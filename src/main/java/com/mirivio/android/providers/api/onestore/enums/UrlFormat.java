/*
 * Names content download formats and keeps four fixed lists of them, for book previews, book
 * tables of contents, full books and full magazines. The lists are filled once in the static
 * initializer, and the getters return read-only views, so callers cannot change their contents or
 * order. List order is insertion order; for example, getFullBookFormats() starts with KEPUB and
 * ends with EPUBAV at index 7.
 */
package com.mirivio.android.providers.api.onestore.enums;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public enum UrlFormat {
    @Deprecated KXML,
    KEPUB,
    PDF,
    EPUB_SAMPLE,
    @Deprecated EPUB_TABLEOFCONTENTS,
    EPUB,
    FLEPUB,
    @Deprecated JPUB,
    @Deprecated JPUB_SAMPLE,
    EPUBAV,
    EPUB3,
    EPUBAV_SAMPLE,
    @Deprecated EPUBAV_TABLEOFCONTENTS,
    EPUB3_SAMPLE,
    @Deprecated EPUB3_TABLEOFCONTENTS,
    EPUB3FL,
    EPUB3FL_SAMPLE,
    EPUB3AV,
    EPUB3AV_SAMPLE,
    EPUB3OMF,
    EPUB3OMF_SAMPLE,
    EPUB3WEB,
    ADF_AVE,
    ADF_AVE_SAMPLE,
    ADF_SWF_SAMPLE,
    ADF_WEB_PREVIEW,
    ADF_TABLET_PREVIEW,
    ADF_TABLET_LOW,
    ADF_PHONE_LOW,
    ADF_PHONE_HIGH,
    ADF_PHONE_PREVIEW,
    ADF_TABLET_HIGH;

    private static List<UrlFormat> supportedPrioritizedBookPreviewFormats = null;
    /**
     * Every entry added to this list is itself a deprecated constant.
     */
    @Deprecated
    private static List<UrlFormat> bookTocFormats = null;
    private static List<UrlFormat> supportedPrioritizedFullBookFormats = null;
    private static List<UrlFormat> supportedPrioritizedFullMagazineFormats = null;

    static {
        // Sample formats only; of the six, EPUB3_SAMPLE comes first and EPUBAV_SAMPLE last.
        supportedPrioritizedBookPreviewFormats = new ArrayList<UrlFormat>();
        supportedPrioritizedBookPreviewFormats.add(EPUB3_SAMPLE);
        supportedPrioritizedBookPreviewFormats.add(EPUB_SAMPLE);
        supportedPrioritizedBookPreviewFormats.add(EPUB3FL_SAMPLE);
        supportedPrioritizedBookPreviewFormats.add(EPUB3OMF_SAMPLE);
        supportedPrioritizedBookPreviewFormats.add(EPUB3AV_SAMPLE);
        supportedPrioritizedBookPreviewFormats.add(EPUBAV_SAMPLE);

        bookTocFormats = new ArrayList<UrlFormat>();
        bookTocFormats.add(EPUB_TABLEOFCONTENTS);
        bookTocFormats.add(EPUBAV_TABLEOFCONTENTS);
        bookTocFormats.add(EPUB3_TABLEOFCONTENTS);

        // Eight full-book formats; none of the sample, table-of-contents or deprecated constants
        // appear here.
        supportedPrioritizedFullBookFormats = new ArrayList<UrlFormat>();
        supportedPrioritizedFullBookFormats.add(KEPUB);
        supportedPrioritizedFullBookFormats.add(EPUB3);
        supportedPrioritizedFullBookFormats.add(EPUB);
        supportedPrioritizedFullBookFormats.add(EPUB3FL);
        supportedPrioritizedFullBookFormats.add(EPUB3OMF);
        supportedPrioritizedFullBookFormats.add(EPUB3AV);
        supportedPrioritizedFullBookFormats.add(FLEPUB);
        supportedPrioritizedFullBookFormats.add(EPUBAV);

        // Only the ADF tablet and phone LOW/HIGH variants; the ADF preview and sample constants
        // are left out.
        supportedPrioritizedFullMagazineFormats = new ArrayList<UrlFormat>();
        supportedPrioritizedFullMagazineFormats.add(ADF_TABLET_LOW);
        supportedPrioritizedFullMagazineFormats.add(ADF_PHONE_LOW);
        supportedPrioritizedFullMagazineFormats.add(ADF_PHONE_HIGH);
        supportedPrioritizedFullMagazineFormats.add(ADF_TABLET_HIGH);
    }

    /**
     * Each getter wraps the backing list afresh; writes through the returned view throw
     * UnsupportedOperationException, while reads reflect the static list.
     */
    public static List<UrlFormat> getBookPreviewFormats() { return Collections.unmodifiableList(supportedPrioritizedBookPreviewFormats); }
    public static List<UrlFormat> getBookTocFormats() { return Collections.unmodifiableList(bookTocFormats); }

    public static List<UrlFormat> getFullBookFormats() { return Collections.unmodifiableList(supportedPrioritizedFullBookFormats); }
    public static List<UrlFormat> getFullMagazineFormats() { return Collections.unmodifiableList(supportedPrioritizedFullMagazineFormats); }

}
