package com.mirivio.android.reading;

import android.text.TextUtils;

import com.mirivio.android.content.EPubItem;
import com.mirivio.android.content.SpineItem;
import com.mirivio.android.providers.content.SaxLiveContentProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A special {@link HashMap} used in correlation with the DRM scheme
 * used in ePub content.
 */
public class EPubDecryptKeysStringStorableHashmap extends HashMap<String, EPubItem> {

    private static final long serialVersionUID = 1L;
    
    private TOCItemList orderedSpine;
    private TOCItemList orderedTOC;

    private final String volumeID;

    public EPubDecryptKeysStringStorableHashmap(final String volumeID) {
        super();
        this.volumeID = volumeID;
    }

    /**
     * @return the chapters in reading order
     */
    public TOCItemList getChaptersInReadingOrder() {
        // An empty list is rebuilt on every call, so a volume with no chapters queries the spine
        // provider each time.
        if (orderedSpine == null || orderedSpine.isEmpty()) {
            populateChaptersInReadingOrder();
        }
        return orderedSpine;
    }

    public TOCItemList getOrderedTableOfContents() {
        if (orderedTOC == null || orderedTOC.isEmpty()) {
            populateOrderedTableOfContents();
        }
        return orderedTOC;
    }

    /**
     * @return a map of chapter full path to its reading order index
     */
    public Map<String, Integer> getChaptersInReadingOrderAsMap() {
        TOCItemList orderedTOC = getChaptersInReadingOrder();
        // If two chapters share a full path, the entry keeps the later index but its first
        // insertion position.
        Map<String, Integer> orderedTOCMap = new LinkedHashMap<>(orderedTOC.size());
        // Map full file path to index of chapter for easy retrieval.
        for (int i = 0; i < orderedTOC.size(); i++) {
            orderedTOCMap.put(orderedTOC.getEPubItem(i).getFullPath(), i);
        }
        return orderedTOCMap;
    }

    /**
     * Populates the TOC and Spine data from manifest/ncx/nav.
     */
    public void init() {
        populateOrderedTableOfContents();
        populateChaptersInReadingOrder();
    }

    /**
     * Populates the table of contents of this object with the contents of the NCX or NAV file in the epub.
     */
    private void populateOrderedTableOfContents() {
        // NAV order is preferred, then NCX order. Spine order is used only when both are empty. If
        // the spine is missing too, the empty list is stored.
        Collection<EPubItem> items = values();
        TOCItemList output = getTOC(items);

        if (output.isEmpty()) {
            // get the spine order from saxlivecontentprovider b/c if it's empty we can't reorder without it
            List<SpineItem> spineItems = SaxLiveContentProvider.getInstance().getSpineItemsForVolume(volumeID);
            if (spineItems != null && !spineItems.isEmpty()) {
                output = getChapterListFromSpine(items, spineItems);
            }
        }
        orderedTOC = output;
    }

    /**
     * Populates the chapters in reading order from the spine, or from the NCX if there is no spine.
     */
    private void populateChaptersInReadingOrder() {
        // Spine order wins. NCX order is used only when the provider has no spine items for this
        // volume.
        Collection<EPubItem> items = values();
        List<SpineItem> spineItems = SaxLiveContentProvider.getInstance().getSpineItemsForVolume(volumeID);
        TOCItemList output ;
        if (spineItems != null && !spineItems.isEmpty()) {
            output = getChapterListFromSpine(items, spineItems);
        } else {
            // parse the toc & pick out the chapters only
            output = getTocFromNCX(items);
        }
        orderedSpine = output;
    }

    /**
     * Returns the chapter items in the order of the given spine items.
     *
     * @param items Collection of EPubItems
     * @param spineItems the spine items giving the order
     * @return the chapter items matched to the spine items, in spine order
     */
    private TOCItemList getChapterListFromSpine(Collection<EPubItem> items, List<SpineItem> spineItems) {
        TOCItemList output = new TOCItemList(spineItems.size());
        EPubItem item;
        // Each spine item takes the first chapter whose OPF ID equals its idref. Spine items with
        // no matching chapter are skipped, so the result can be shorter than the spine and its
        // indexes need not match spine positions. A repeated idref adds the same chapter again.
        for (SpineItem spineItem : spineItems) {
            // iterate through items to find one that matches
            for (EPubItem potentialMatch : items) {
                String ePubID = spineItem.getEPubItemIdRef();
                String referencedID = potentialMatch.getOpfID();
                boolean match = potentialMatch.isChapter()
                        && referencedID != null
                        && referencedID.equals(ePubID);
                if (match) {
                    item = (EPubItem) potentialMatch;
                    output.add(item, spineItem);
                    break;
                }
            }
        }
        return output;
    }

    private TOCItemList getTocFromNCX(Collection<EPubItem> items) {
        return getChapterListForTOCHelper(items, true);
    }

    private TOCItemList getTOC(Collection<EPubItem> items) {
        TOCItemList toc = getChapterListForTOCHelper(items, false);
        if (toc.isEmpty()) toc = getChapterListForTOCHelper(items, true);
        return toc;
    }

    private TOCItemList getChapterListForTOCHelper(Collection<EPubItem> items, final boolean ncxOrder) {
        List<EPubItem> epubItems = new ArrayList<>();
        for (EPubItem item : items) {
            // Only show items that are chapters and have an NCX or NAV order.
            if (item.isChapter()) {
                // A negative NCX or NAV order marks an item as absent from that listing.
                if (ncxOrder && item.getNcxOrder() >= 0) {
                    epubItems.add(item);
                } else if (!ncxOrder && item.getNavOrder() >= 0) {
                    epubItems.add(item);
                }
            }
        }
        return new TOCItemList(epubItems, ncxOrder);
    }
    
    public void populateImageItems(){
        Collection<EPubItem> items = values(); 
        EPubItem imageItem;
        for (EPubItem item : items) {
            if(!TextUtils.isEmpty(item.getImageItemKey())){
                // The image key goes through the lowercasing get, so its case does not have to
                // match the stored key.
                imageItem = get(item.getImageItemKey());
                item.setImageItem(imageItem);
            }
        }
    }

    /**
     * Only String keys are lowercased on lookup. put is not overridden, so entries must be stored
     * under lowercase keys for get and containsKey to find them.
     */
    @Override
    public EPubItem get(Object key) {
        if (key instanceof String) {
            return super.get(((String) key).toLowerCase());
        }
        return super.get(key);
    }

    /**
     * Override containsKey method to convert the key to lowercase.
     */
    @Override
    public boolean containsKey(Object key) {
        if (key instanceof String) {
            return super.containsKey(((String) key).toLowerCase());
        }
        return super.containsKey(key);
    }

}
