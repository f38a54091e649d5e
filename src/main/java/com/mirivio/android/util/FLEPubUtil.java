/*
 * Builds the page spreads the reader shows for a volume and maps a spread back to a chapter index.
 * initializeSpreadToc chooses a layout from the book's rendition spread setting, whether it has
 * SMIL data and the current orientation. It then builds either one spread per TOC item or paired
 * two-page spreads. In two-page mode, each item's slot comes from its declared page-spread type or
 * alternates from the previous item, and the page progression decides which side is filled first.
 * The conversion methods read a spread list against the same TOC it was built from.
 */
package com.mirivio.android.util;

import com.mirivio.android.content.EPubInfo;
import com.mirivio.android.content.EPubItem;
import com.mirivio.android.content.PageSpread;
import com.mirivio.android.content.PageSpreadType;
import com.mirivio.android.content.RenditionSpreadType;
import com.mirivio.android.content.SpineItem;
import com.mirivio.android.content.Volume;
import com.mirivio.android.reading.TOCItemList;

import java.util.ArrayList;
import java.util.List;

public class FLEPubUtil {
    private final static FLEPubUtil INSTANCE = new FLEPubUtil();

    private FLEPubUtil() { }

    public static FLEPubUtil getInstance() { return INSTANCE; }

    /**
     * True exactly when shouldShowSpreadsInDoublePageView gives different answers in landscape and
     * portrait. PORTRAIT and LANDSCAPE always flip, and AUTO flips only without SMIL data. BOTH,
     * or AUTO with SMIL, stays double-page in either orientation.
     */
    public boolean needToReloadSpreadsOnOrientationChange(final Volume volume) {
        final RenditionSpreadType renditionSpreadType = volume.getEPubInfo().getRenditionSpreadType();
        final boolean hasSMILData = volume.getEPubInfo().hasSMILData();

        return renditionSpreadType == RenditionSpreadType.PORTRAIT
                || renditionSpreadType == RenditionSpreadType.LANDSCAPE
                || (!hasSMILData && renditionSpreadType == RenditionSpreadType.AUTO);
    }

    /**
     * BOTH is double-page in any orientation. Landscape also allows LANDSCAPE and AUTO, and
     * portrait allows PORTRAIT, plus AUTO only when SMIL data exists. Every other value gives
     * single pages.
     */
    public boolean shouldShowSpreadsInDoublePageView(final RenditionSpreadType renditionSpreadType, final boolean hasSMILData, final boolean isLandscape) {
        boolean result = false;

        if (renditionSpreadType == RenditionSpreadType.BOTH) {
            result = true;
        } else if (isLandscape) {
            if (renditionSpreadType == RenditionSpreadType.LANDSCAPE || renditionSpreadType == RenditionSpreadType.AUTO) {
                result = true;
            }
        } else {
            if (renditionSpreadType == RenditionSpreadType.PORTRAIT ||
                    (renditionSpreadType == RenditionSpreadType.AUTO && hasSMILData)) {
                result = true;
            }
        }
        return result;
    }


    public List<PageSpread> initializeSpreadToc(final Volume volume, final TOCItemList toc) {
        final RenditionSpreadType renditionSpreadType = volume.getEPubInfo().getRenditionSpreadType();
        final boolean hasSMILData = volume.getEPubInfo().hasSMILData();
        // Orientation is read at call time, so the list reflects the current rotation and may need
        // rebuilding after it changes.
        final boolean isLandscape =  DeviceUtil.isLandscape();
        final boolean shouldShowSpreadsInDoublePageView = shouldShowSpreadsInDoublePageView(renditionSpreadType, hasSMILData, isLandscape);

        return shouldShowSpreadsInDoublePageView ? initializeSpreadTocForDoublePageView(volume, toc) : initializeSpreadTocForOnePageView(toc);
    }

    private List<PageSpread> initializeSpreadTocForOnePageView(final TOCItemList toc) {
        final List<PageSpread> spreadsToc = new ArrayList<>();
        for (EPubItem item : toc.getEPubItems()) {
            spreadsToc.add(new PageSpread(item));
        }
        return spreadsToc;
    }

    /**
     * Walks the TOC once, remembering the previous item and its slot. An item in the first slot
     * waits until a second-slot item pairs with it, or it is emitted alone when a CENTER item,
     * another first-slot item or the end follows. Example, left-to-right with three NONE items A,
     * B, C: A becomes CENTER, B takes LEFT and waits, and C takes RIGHT and pairs with B, giving
     * [A], [B|C].
     */
    public List<PageSpread> initializeSpreadTocForDoublePageView(final Volume volume, final TOCItemList toc) {
        final List<PageSpread> spreadsToc = new ArrayList<>();
        final EPubInfo.PageProgression pageProgression = volume.getEPubInfo().getPageProgression();

        EPubItem prevItem = null;
        PageSpreadType prevSpreadType = null;
        final PageSpreadType firstSpreadType;
        final PageSpreadType secondSpreadType;
        // The first and second slots follow reading order, so right-to-left books fill the right
        // side first.
        if (pageProgression == EPubInfo.PageProgression.RIGHT_TO_LEFT) {
            firstSpreadType = PageSpreadType.RIGHT;
            secondSpreadType = PageSpreadType.LEFT;
        } else {
            firstSpreadType = PageSpreadType.LEFT;
            secondSpreadType = PageSpreadType.RIGHT;
        }

        for (int i = 0; i <  toc.size(); i++) {
            final SpineItem spineItem = toc.getSpineItem(i);
            final EPubItem epubItem = toc.getEPubItem(i);

            final PageSpreadType currSpreadType;
            // Without a declared slot, the first item is centred and later ones alternate. After a
            // first-slot item comes the second slot, and after a second-slot or CENTER item comes
            // the first.
            if (spineItem.getPageSpreadType() == PageSpreadType.NONE) {
                if (prevSpreadType == null) {
                    currSpreadType = PageSpreadType.CENTER;
                } else if (prevSpreadType == firstSpreadType) {
                    currSpreadType = secondSpreadType;
                } else {
                    currSpreadType = firstSpreadType;
                }
            } else {
                currSpreadType = spineItem.getPageSpreadType();
            }

            if (currSpreadType == PageSpreadType.CENTER) {
                // A waiting first-slot item is emitted as a half-empty spread before the centre
                // page; otherwise it would be lost.
                addPrevSpreadIfNecessary(spreadsToc, pageProgression, prevItem, firstSpreadType, prevSpreadType);

                final PageSpread spread = new PageSpread(epubItem);
                prevSpreadType = PageSpreadType.CENTER;
                spreadsToc.add(spread);
            }

            EPubItem itemToInsert = epubItem;
            // Only the second-slot insertion below uses itemToInsert, so a locked chapter there
            // leaves that slot empty.
            if (EPubUtil.getInstance().isChapterLocked(epubItem.getFullPath())) {
                itemToInsert = null;
            }

            if (currSpreadType == secondSpreadType) {
                final PageSpread spread;
                if (prevItem == null || prevSpreadType == firstSpreadType) {
                    spread = getSpread(pageProgression, prevItem, itemToInsert);
                } else {
                    // The previous page doesn't occupy the first slot, so the current page
                    // gets a spread of its own with the first slot left empty.
                    spread = getSpread(pageProgression, null, itemToInsert);
                }

                spreadsToc.add(spread);
            } else if (currSpreadType == firstSpreadType) {
                // The current item now waits for a partner, so any earlier waiting item is emitted
                // alone first.
                addPrevSpreadIfNecessary(spreadsToc, pageProgression, prevItem, firstSpreadType, prevSpreadType);
            }
            prevSpreadType = currSpreadType;
            prevItem = epubItem;
        }

        addPrevSpreadIfNecessary(spreadsToc, pageProgression, prevItem, firstSpreadType, prevSpreadType);
        return spreadsToc;
    }

    /**
     * For right-to-left books the arguments are swapped, so the first-slot item becomes the second
     * constructor argument.
     */
    private PageSpread getSpread(final EPubInfo.PageProgression pageProgression, final EPubItem first, final EPubItem second) {
        if (pageProgression == EPubInfo.PageProgression.RIGHT_TO_LEFT) {
            return new PageSpread(second, first);
        } else {
            return new PageSpread(first, second);
        }
    }

    /**
     * Adds prevItem with an empty second slot only when it sat in the first slot and was therefore
     * never added; in other cases it is already in the list.
     */
    private void addPrevSpreadIfNecessary(final List<PageSpread> spreadsToc,
                                          final EPubInfo.PageProgression pageProgression,
                                          final EPubItem prevItem,
                                          final PageSpreadType firstSpreadType,
                                          final PageSpreadType prevSpreadType) {
        if (prevItem != null && prevSpreadType == firstSpreadType) {
            final PageSpread spread = getSpread(pageProgression, prevItem, null);
            spreadsToc.add(spread);
        }
    }

    /**
     * Tries the side that comes first in reading order and falls back to the other side when that
     * lookup returns -1. -1 then means neither side matched.
     */
    public int getFirstChapterNumber(final List<PageSpread> spreadsToc, final TOCItemList toc, final int spreadNum,
                                     final EPubInfo.PageProgression pageProgression) {
        boolean rightSide = false;
        if (pageProgression == EPubInfo.PageProgression.RIGHT_TO_LEFT) {
            rightSide = true;
        }

        int firstChapterNum = convertSpreadNumberToChapterNumber(spreadsToc, toc, spreadNum, rightSide);
        if (firstChapterNum == -1) { // e.g. the slot on this side is empty
            firstChapterNum = convertSpreadNumberToChapterNumber(spreadsToc, toc, spreadNum, !rightSide);
        }
        return firstChapterNum;
    }

    public int convertSpreadNumberToChapterNumber(final List<PageSpread> spreadsToc, final TOCItemList toc, final int spreadNum, final boolean rightSide) {
        final PageSpread spread = spreadsToc.get(spreadNum);
        final EPubItem spreadChapter;
        if (spread.isCenter()) {
            spreadChapter = spread.getCenter();
        } else if (rightSide) {
            spreadChapter = spread.getRight();
        } else {
            spreadChapter = spread.getLeft();
        }

        // Matching is by reference, so it finds only the exact EPubItem instance the TOC returned
        // when the spreads were built. The linear scan returns -1 when nothing matches.
        for (int i = 0; i < toc.size(); i++) {
            final EPubItem chapter = toc.getEPubItem(i);
            if (chapter == spreadChapter) {
                return i;
            }
        }
        return -1;
    }

}
