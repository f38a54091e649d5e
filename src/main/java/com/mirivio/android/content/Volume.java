/*
 * Represents one book or comic volume: its series and subtitle fields, subscription list,
 * images-only flag and the EPub metadata it owns through a single EPubInfo instance. The main
 * logic builds table-of-contents entries for the reader. getChaptersForTOC chooses one of three
 * layouts (navigation order, page-numbered fixed-layout pages, or plain TOC order) and feeds the
 * private helpers, which turn EPub items and their anchors into Chapter objects. The volume ID is
 * copied into EPubInfo whenever it is set, so both stay in step.
 */
package com.mirivio.android.content;

import android.content.res.Configuration;
import android.text.TextUtils;

import com.mirivio.android.Application;
import com.mirivio.android.providers.api.onestore.responses.metadata.Series;
import com.mirivio.android.reading.EPubDecryptKeysStringStorableHashmap;
import com.mirivio.android.reading.TOCItemList;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.EPubUtil;
import com.mirivio.android.util.FLEPubUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Data object for a volume (EPub/Book) content item.
 */
public class Volume extends Content {
    /**
     * Tri-state flag, so "not yet known" stays separate from a real false; it is stored as an int
     * through fromInt and toInt.
     */
    public enum ImagesOnlyStatus {
        UNKNOWN, TRUE, FALSE;

        /**
         * Maps a stored ordinal back to a constant: 1 gives TRUE, and any value outside 0..2 (for
         * example 7 or -1) falls back to UNKNOWN instead of throwing.
         */
        public static ImagesOnlyStatus fromInt(int value) {
            for (ImagesOnlyStatus status : ImagesOnlyStatus.values()) {
                if (status.ordinal() == value) {
                    return status;
                }
            }
            return ImagesOnlyStatus.UNKNOWN;
        }

        /**
         * A null status is stored as UNKNOWN's ordinal, 0.
         */
        public static int toInt(ImagesOnlyStatus value) {
            return (value == null ? ImagesOnlyStatus.UNKNOWN : value).ordinal();
        }
    }

    /**
     * Starts as an empty list, so getApplicableSubscriptions never has to handle null unless a
     * caller passes null to the setter.
     */
    private List<String> mApplicableSubscriptions = Collections.emptyList();
    private ImagesOnlyStatus isImagesOnly = ImagesOnlyStatus.UNKNOWN;
    private String isbn;
    private byte[] obfuscationKey;
    protected String subtitle;
    private final EPubInfo epubInfo = new EPubInfo();
    private final Series mSeriesData = new Series();

    public Volume() {
        super(ContentType.Volume, ContentOrigin.KOBO);
    }

    /**
     * Side-loaded volumes start at EPub level 3. Every other origin keeps the level EPubInfo sets
     * by default.
     */
    public Volume(ContentOrigin origin) {
        super(ContentType.Volume, origin);

        if (origin == ContentOrigin.SIDE_LOADED) {
            getEPubInfo().setCurrentEPubLevel(3);
        }
    }

    /**
     * Index is a position in reading order, not in the TOC.
     */
    public String getChapterRelativePath(int index) {
        final String chapterFullPath = getEPubInfo().getEPubItems().getChaptersInReadingOrder().getEPubItem(index).getFullPath();
        return EPubUtil.getInstance().getChapterContentPathFromFullPath(chapterFullPath, getId());
    }

    /**
     * Builds the TOC list shown to the reader, with one Chapter per item or anchor. A navigation
     * document plus flattening, or an EPUB3 book, gives navigation order. Fixed-layout and comic
     * books get a cover entry and then one entry per page or spread. Any other book uses the TOC,
     * or the reading order when the TOC is empty.
     */
    public List<Chapter> getChaptersForTOC(int deviceOrientation, boolean flattenTOC) {
        List<Chapter> chapters = new ArrayList<Chapter>();

        final TOCItemList sortedTOCItems = getEPubInfo().getEPubItems().getOrderedTableOfContents();
        final TOCItemList readingOrderChapters = getEPubInfo().getEPubItems().getChaptersInReadingOrder();
        EPubInfo epubInfo = getEPubInfo();
        if(epubInfo.getNavigationDocumentPath() != null && flattenTOC) {
            this.addNavOrderedChapters(chapters, sortedTOCItems, readingOrderChapters);
        } else if (epubInfo.isFLEPubOrComic()) {
            if(readingOrderChapters.size() > 0) {
                String pageChapterTitleFormat = Application.getContext().getString(R.string.flepub_page_number);
                final String pageRangeFormat = Application.getContext().getString(R.string.flepub_page_range);

                // The cover is always reading-order index 0, which is why both page loops below
                // start at 1.
                chapters.add(new Chapter(getId(), 0, Application.getContext().getString(R.string.flepub_page_cover), 1));

                final boolean useDoubleSpread = FLEPubUtil.getInstance().shouldShowSpreadsInDoublePageView(epubInfo.getRenditionSpreadType(), epubInfo.hasSMILData(), deviceOrientation == Configuration.ORIENTATION_LANDSCAPE);
                if(useDoubleSpread) {
                    // Skip first entry in table of contents as it is the cover page which is single
                    final EPubInfo.PageProgression pageProgression = epubInfo.getPageProgression();
                    final List<PageSpread> spreads = FLEPubUtil.getInstance().initializeSpreadTocForDoublePageView(this, readingOrderChapters);
                    // For example, with the cover at spread 0, spread 1 covering pages 1 and 2
                    // gets the range title built from 1 and 2. A single-page spread gets the
                    // single-page title.
                    for (int spreadIndex = 1 ; spreadIndex < spreads.size(); spreadIndex++) {
                        final PageSpread spread = spreads.get(spreadIndex);
                        // The first page of a spread depends on page progression, so the index is
                        // worked out by FLEPubUtil rather than counted here.
                        int chapterIndex = FLEPubUtil.getInstance().getFirstChapterNumber(spreads, readingOrderChapters, spreadIndex, pageProgression);
                        EPubItem chapterFile = readingOrderChapters.getEPubItem(chapterIndex);

                        if (spread.hasTwoPages()) {
                            addChapterAndAnchors(chapters, chapterFile, chapterIndex, String.format(pageRangeFormat, chapterIndex, chapterIndex + 1), flattenTOC);
                        } else {
                            addChapterAndAnchors(chapters, chapterFile, chapterIndex, String.format(pageChapterTitleFormat, chapterIndex), flattenTOC);
                        }
                    }
                } else {
                    // Skip first entry in table of contents as it is the cover page which is single
                    for(int chapterIndex = 1 ; chapterIndex < readingOrderChapters.size(); chapterIndex++) {
                        EPubItem chapterFile = readingOrderChapters.getEPubItem(chapterIndex);
                        addChapterAndAnchors(chapters, chapterFile, chapterIndex, String.format(pageChapterTitleFormat, chapterIndex), flattenTOC);
                    }
                }
            }
        } else if (epubInfo.getType() == EPubInfo.Type.EPUB3) {
            this.addNavOrderedChapters(chapters, sortedTOCItems, readingOrderChapters);
        } else {
            addChapterAndAnchors(chapters, sortedTOCItems.isEmpty() ? readingOrderChapters : sortedTOCItems);
        }

        return chapters;
    }

    /**
     * Returns the decrypt key of the given file, or null if it is unknown.
     */
    public String getDecryptKey(String file) {
        // Returns null when the items map is missing or the file has no entry.
        if (getEPubInfo().getEPubItems() != null) {
            EPubItem chapter = getEPubInfo().getEPubItems().get(file);
            if (chapter != null) {
                return chapter.getDecryptKey();
            }
        }
        return null;
    }

    public String getDisplaySeries() {
        // Without a book number only the series name is returned. Otherwise both go into the
        // localized "name and number" string.
        return TextUtils.isEmpty(mSeriesData.mNumber) ? mSeriesData.mSeriesName : Application.getContext().getString(R.string.series_name_and_book_number, mSeriesData.mSeriesName, mSeriesData.mNumber);
    }

    @Override
    public String getDisplayTitle() {
        String retval = title;
        if (!TextUtils.isEmpty(subtitle)) {
            retval += " - " + subtitle;
        }

        return retval;
    }

    public EPubInfo getEPubInfo() {
        return epubInfo;
    }

    public byte[] getObfuscationKey() {
        return obfuscationKey;
    }

    public String getSeriesName() {
        return mSeriesData.mSeriesName;
    }

    public String getSeriesId() {
        return mSeriesData.mSeriesId;
    }

    public String getSeriesNumber() {
        return mSeriesData.mNumber;
    }

    public String getSeriesNumberFloat() {
        return mSeriesData.mNumberFloat;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getISBN() {
        return isbn;
    }

    /**
     * Callers get a read-only view and cannot change the stored list.
     */
    public List<String> getApplicableSubscriptions() {
        return Collections.unmodifiableList(mApplicableSubscriptions);
    }

    public boolean hasValidEPubs() {
        // Origins that can never be in the cloud library always count as valid. Others need an
        // EPub level of at least 2.
        return !getContentOrigin().canBeInCloudLibrary() || getEPubInfo().getHighestEpubLevel() >= 2;
    }

    public ImagesOnlyStatus isImagesOnly() {
        return isImagesOnly;
    }

    public boolean needsKoboHtmlInjection() {
        final EPubInfo.Type epubType = this.getEPubInfo().getType();
        // Plain EPUB always needs the HTML injection; EPUB3 needs it only when side-loaded.
        return epubType == EPubInfo.Type.EPUB || (isSideloaded() && epubType == EPubInfo.Type.EPUB3);
    }

    @Override
    public void setId(String id) {
        // The ID must also be pushed into EPubInfo, so set it only through this method.
        super.setId(id);
        epubInfo.setVolumeID(id);
    }

    public void setIsImagesOnly(ImagesOnlyStatus imagesOnlyStatus) {
        isImagesOnly = imagesOnlyStatus;
    }

    public void setObfuscationKey(byte[] obfuscationKey) {
        this.obfuscationKey = obfuscationKey;
    }

    public void setSeriesName(String series) {
        mSeriesData.mSeriesName = series;
    }

    public void setSeriesId(String seriesId) {
        mSeriesData.mSeriesId = seriesId;
    }

    public void setSeriesNumber(String seriesNumber) {
        mSeriesData.mNumber = seriesNumber;
    }

    public void setSeriesNumberFloat(String seriesNumberFloat) {
        mSeriesData.mNumberFloat = seriesNumberFloat;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setISBN(String isbn) {
        this.isbn = isbn;
    }

    public void setApplicableSubscriptions(List<String> applicableSubscriptions) {
        mApplicableSubscriptions = applicableSubscriptions;
    }

    @Override
    public boolean supportsCloudBookmarking() {
        // Side-loaded books never support cloud bookmarking, whatever their type.
        if(!EPubUtil.getInstance().isEpubSideloaded(getId())) {
            final EPubInfo.Type epubType = getEPubInfo().getType();
            return epubType == EPubInfo.Type.KEPUB
                    || epubType == EPubInfo.Type.FLEPUB
                    || epubType == EPubInfo.Type.EPUB3
                    || epubType == EPubInfo.Type.COMICS;
        }
        return false;
    }

    /**
     * Finds the reading-order number used for a TOC entry. A locked chapter is not looked up and
     * gets the map's size instead. An unlocked chapter is looked up by its decoded full path.
     */
    private int getChapterNum(Map<String, Integer> chapterNumMap, EPubItem chapterFile) {
        int chapterNumberUsed;
        if(EPubUtil.getInstance().isChapterLocked(chapterFile.getDecodedFullPath())) {
            chapterNumberUsed = chapterNumMap.size();
        } else {
            // Retrieve 'chapterNumber'
            chapterNumberUsed = chapterNumMap.get(chapterFile.getDecodedFullPath());
        }
        return chapterNumberUsed;
    }

    /**
     * The chapter's own entry is skipped only when flattening and the item is hidden from the TOC.
     * Its visible anchors are added in either case, all with the same chapter index. A null title
     * falls back to the item's own title.
     */
    private void addChapterAndAnchors(List<Chapter> chapters, EPubItem chapter, int chapterIndex, String chapterTitle, boolean flattenTOC) {
        if(!flattenTOC || chapter.getShowInTOC()) {
            if (chapterTitle == null) {
                chapterTitle = chapter.getTitle();
            }
            chapters.add(new Chapter(getId(), chapterIndex, chapterTitle, chapter.getLevel()));
        }
        for (Anchor a : chapter.getAnchorsList()) {
            if (a.getShowInTOC()) {
                chapters.add(new Chapter(getId(), chapterIndex, a.getValue(), a.getTitle(),a.getLevel()));
            }
        }
    }

    /**
     * Only items marked as chapters are used, always with flattening on and titles taken from the
     * items.
     */
    private void addChapterAndAnchors(List<Chapter> chapters, TOCItemList tocItems) {
        final Map<String, Integer> chapterNumMap = getEPubInfo().getEPubItems().getChaptersInReadingOrderAsMap();

        for (int x = 0; x < tocItems.size(); x++) {
            EPubItem chapterFile = tocItems.getEPubItem(x);
            if (chapterFile.isChapter()) {
                final int chapterNumberUsed = getChapterNum(chapterNumMap, chapterFile);
                addChapterAndAnchors(chapters, chapterFile, chapterNumberUsed, null, true);

            }
        }
    }

    /**
     * Collects visible entries of level 3 or less, keyed by navigation order. TreeMap iteration
     * then returns them in ascending order, whatever order the TOC list has. If two entries share
     * a navigation order, the later one replaces the earlier.
     */
    private void addNavOrderedChapters(List<Chapter> chapters, TOCItemList tocItems, TOCItemList chaptersInReadingOrder) {
        final Map<String, Integer> chapterNumMap = getEPubInfo().getEPubItems().getChaptersInReadingOrderAsMap();
        final TreeMap<Integer, Chapter> navOrderedMap = new TreeMap<Integer, Chapter>();
        for (int x = 0; x < tocItems.size(); x++) {
            EPubItem chapterFile = tocItems.getEPubItem(x);
            if(chapterFile.isChapter()) {
                final int chapterNumberUsed = getChapterNum(chapterNumMap, chapterFile);


                if(chapterFile.getShowInTOC() && chapterFile.getLevel() <= 3) {
                    navOrderedMap.put(chapterFile.getNavOrder(), new Chapter(getId(), chapterNumberUsed, chapterFile.getTitle(), chapterFile.getLevel()));
                }
                for(Anchor anchor : chapterFile.getAnchorsList()) {
                    if(anchor.getShowInTOC()  && anchor.getLevel() <= 3) {
                        navOrderedMap.put(anchor.getNavOrder(), new Chapter(getId(), chapterNumberUsed, anchor.getValue(), anchor.getTitle(), anchor.getLevel()));
                    }
                }
            }
        }
        for(Integer key : navOrderedMap.keySet()) {
            chapters.add(navOrderedMap.get(key));
        }
    }

    public boolean hasParsedOrderedTableOfContents() {
        final EPubDecryptKeysStringStorableHashmap ePubItems = getEPubInfo().getEPubItems();
        // Only checks that the reading-order list exists and is not empty.
        return(ePubItems != null &&
               ePubItems.getChaptersInReadingOrder() != null &&
               ePubItems.getChaptersInReadingOrder().size() > 0);
    }

    /**
     * Keeps the locally known size and URL when the remote data lacks them. Nothing is copied if
     * the remote data exists or the local data does not.
     */
    public void preserveEPubData(EPubInfo.EPubData remoteEPubData, EPubInfo.EPubData localEPubData) {
        if (!remoteEPubData.exists() && localEPubData.exists()) {
            remoteEPubData.setSize(localEPubData.getSize());
            remoteEPubData.setURL(localEPubData.getURL());
        }
    }

    @Override
    public boolean canBeRated() {
        return getContentOrigin().canBeRated();
    }

    @Override
    public Volume getContent() {
        return this;
    }

    @Override
    public boolean isSocialReadingSupported() {
        final EPubInfo epubInfo = getEPubInfo();
        final EPubInfo.Type epubType = epubInfo.getType();
        // Needs both the KOBO origin and a KEPUB or EPUB3 type.
        return getContentOrigin() == ContentOrigin.KOBO && (epubType == EPubInfo.Type.KEPUB || epubType == EPubInfo.Type.EPUB3);
    }
}
