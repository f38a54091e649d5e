/*
 * Parses the package document as a series of callbacks. Manifest items are collected by id, spine
 * itemrefs are collected in order, and text is buffered per element for the metadata fields read
 * in endElement. Anything that joins one part of the document to another is left to endDocument,
 * because cover ids, spine idrefs and media-overlay ids may name items declared anywhere. That
 * includes the cover path, chapter flags, overlay links, merging items into the volume's map, and
 * saving the spine. The volume's EPub info is updated in place throughout.
 */
package com.mirivio.android.util;

import android.text.TextUtils;

import com.mirivio.android.content.EPubInfo;
import com.mirivio.android.content.EPubItem;
import com.mirivio.android.content.PageSpreadType;
import com.mirivio.android.content.RenditionSpreadType;
import com.mirivio.android.content.SpineItem;
import com.mirivio.android.content.Volume;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.reading.EPubDecryptKeysStringStorableHashmap;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads an EPUB package document. On import (addOnImport) it also fills the volume's title,
 * author, language, description, publisher and cover path. It adds the manifest items to the
 * volume's EPub items (paths taken relative to rootDirectory), marks the spine items as chapters,
 * records the navigation document and NCX paths, the page progression and the rendition spread,
 * links media overlays, and saves the spine with each itemref's page-spread side.
 */
class OPFHandler extends DefaultHandler {

    private final Volume volume;
    private final String rootDirectory;
    private final boolean addOnImport;

    /**
     * Manifest id to item, for this parse only. It is used to resolve the cover, spine idrefs and
     * overlay ids in endDocument.
     */
    private final Map<String, EPubItem> itemsById = new HashMap<>();
    /**
     * Item id to the id of its media-overlay item. Both are resolved only at the end.
     */
    private final Map<String, String> mediaOverlayById = new HashMap<>();
    /**
     * Kept in itemref order. The list size at each add gives the spine index.
     */
    private final List<SpineItem> spineItems = new ArrayList<>();
    private final StringBuilder text = new StringBuilder();
    /**
     * Restricts meta and metadata-field handling to elements inside metadata.
     */
    private boolean inMetadata;
    /**
     * Property of the open meta element, read when that element ends.
     */
    private String metaProperty;
    /**
     * Set both by an EPUB 2 meta name="cover" and by an item with the cover-image property.
     * Whichever comes later in the document wins.
     */
    private String coverId;
    /**
     * Stays null unless a rendition:spread meta is seen; endDocument then uses AUTO.
     */
    private RenditionSpreadType renditionSpread;

    OPFHandler(Volume volume, String rootDirectory, boolean isOriginalFLEPub, boolean addOnImport) {
        this.volume = volume;
        this.rootDirectory = rootDirectory;
        this.addOnImport = addOnImport;
    }

    private static String name(String localName, String qName) {
        if (localName != null && localName.length() > 0) {
            return localName;
        }
        int colon = qName.indexOf(':');
        return colon >= 0 ? qName.substring(colon + 1) : qName;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        String name = name(localName, qName);
        // Cleared at every start tag, so the value read in endElement is the text since the latest
        // start tag. For leaf elements such as dc:title, that is their whole content.
        text.setLength(0);
        if ("metadata".equals(name)) {
            inMetadata = true;
        } else if (inMetadata && "meta".equals(name)) {
            metaProperty = attributes.getValue("property");
            if ("cover".equals(attributes.getValue("name"))) {
                coverId = attributes.getValue("content");
            }
        } else if ("item".equals(name)) {
            addManifestItem(attributes);
        } else if ("spine".equals(name)) {
            // Any value other than "rtl" (any case), including a missing attribute, gives
            // left-to-right.
            volume.getEPubInfo().setPageProgression("rtl".equalsIgnoreCase(attributes.getValue("page-progression-direction"))
                    ? EPubInfo.PageProgression.RIGHT_TO_LEFT : EPubInfo.PageProgression.LEFT_TO_RIGHT);
        } else if ("itemref".equals(name)) {
            addSpineItem(attributes);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String name = name(localName, qName);
        String value = text.toString().trim();
        if ("metadata".equals(name)) {
            inMetadata = false;
        } else if (inMetadata && "meta".equals(name)) {
            if ("rendition:spread".equals(metaProperty)) {
                renditionSpread = RenditionSpreadType.fromText(value);
            }
            metaProperty = null;
        } else if (inMetadata && addOnImport && !TextUtils.isEmpty(value)) {
            // Each field is filled only while the volume has none, so the first non-empty dc:title
            // wins and values already on the volume are kept.
            if ("title".equals(name) && TextUtils.isEmpty(volume.getTitle())) {
                volume.setTitle(value);
            } else if ("creator".equals(name) && TextUtils.isEmpty(volume.getAuthor())) {
                volume.setAuthor(value);
                // For example, "First Last" also gets the inverted form "Last, First".
                volume.setInvertedAuthor(StringUtil.invertName(value));
            } else if ("language".equals(name) && TextUtils.isEmpty(volume.getLanguage())) {
                volume.setLanguage(value);
            } else if ("description".equals(name) && TextUtils.isEmpty(volume.getDescription())) {
                volume.setDescription(value);
            } else if ("publisher".equals(name) && TextUtils.isEmpty(volume.getPublisher())) {
                volume.setPublisher(value);
            }
        }
    }

    private void addManifestItem(Attributes attributes) {
        String id = attributes.getValue("id");
        String href = attributes.getValue("href");
        if (id == null || href == null) {
            return;
        }
        // rootDirectory is joined without a separator, so it has to end with one, e.g. "OEBPS/" +
        // "ch1.xhtml".
        String fullPath = rootDirectory + href;
        String mediaType = attributes.getValue("media-type");
        String properties = attributes.getValue("properties");
        EPubInfo ePubInfo = volume.getEPubInfo();

        // An item already stored under this path is updated rather than replaced, so whatever else
        // it holds is kept.
        EPubItem item = getItems().get(fullPath);
        if (item == null) {
            item = new EPubItem();
            item.setFullPath(fullPath);
        }
        item.setOpfID(id);
        item.setMediaType(mediaType);
        File file = new File(item.getDecodedFullPath());
        // The size is recorded only when the decoded path names an existing file.
        if (file.isFile()) {
            item.setSize(file.length());
        }
        itemsById.put(id, item);

        if (properties != null && properties.contains("cover-image")) {
            coverId = id;
        }
        // Substring test on the properties list. The last item flagged this way sets the path.
        if (properties != null && properties.contains("nav")) {
            ePubInfo.setNavigationDocumentPath(fullPath);
        }
        // The NCX is recognised by its media type alone.
        if ("application/x-dtbncx+xml".equals(mediaType)) {
            ePubInfo.setNCXPath(fullPath);
        }
        String mediaOverlay = attributes.getValue("media-overlay");
        if (mediaOverlay != null) {
            mediaOverlayById.put(id, mediaOverlay);
        }
    }

    private void addSpineItem(Attributes attributes) {
        String idref = attributes.getValue("idref");
        if (idref == null) {
            return;
        }
        String properties = attributes.getValue("properties");
        PageSpreadType spread = PageSpreadType.NONE;
        if (properties != null) {
            // When several spread properties are present, left wins over right, and right wins
            // over center.
            if (properties.contains("page-spread-left")) {
                spread = PageSpreadType.LEFT;
            } else if (properties.contains("page-spread-right")) {
                spread = PageSpreadType.RIGHT;
            } else if (properties.contains("spread-center")) {
                spread = PageSpreadType.CENTER;
            }
        }
        // The index is the itemref's position, so the first itemref gets 0.
        spineItems.add(new SpineItem(spineItems.size(), idref, spread));
    }

    @Override
    public void endDocument() {
        EPubInfo ePubInfo = volume.getEPubInfo();
        // A package document without the property uses the default spread, "auto".
        ePubInfo.setRenditionSpreadType(renditionSpread != null && renditionSpread != RenditionSpreadType.UNKNOWN
                ? renditionSpread : RenditionSpreadType.AUTO);
        // The cover is applied only on import, only when its id names a manifest item, and only
        // when the volume has no image yet.
        if (addOnImport && coverId != null && itemsById.containsKey(coverId) && TextUtils.isEmpty(volume.getImageId())) {
            volume.setImageId(itemsById.get(coverId).getDecodedFullPath());
        }
        for (SpineItem spineItem : spineItems) {
            // An idref that names no manifest item is skipped.
            EPubItem item = itemsById.get(spineItem.getEPubItemIdRef());
            if (item != null) {
                item.setIsChapter(true);
            }
        }
        for (Map.Entry<String, String> overlay : mediaOverlayById.entrySet()) {
            EPubItem item = itemsById.get(overlay.getKey());
            EPubItem smil = itemsById.get(overlay.getValue());
            // The content item and its overlay item must both be in the manifest. One resolved
            // pair is enough to flag the book as having SMIL data.
            if (item != null && smil != null) {
                item.setSMILPath(smil.getDecodedFullPath());
                ePubInfo.setHasSMILData(true);
            }
        }
        EPubDecryptKeysStringStorableHashmap items = getItems();
        for (EPubItem item : itemsById.values()) {
            // Items are merged under each item's own key, so items already in the map that this
            // manifest does not list stay in it.
            items.put(item.getKey(), item);
        }
        ePubInfo.setEPubItems(items);
        // The spine is saved only when there is at least one itemref and the volume has an id.
        if (!spineItems.isEmpty() && volume.getId() != null) {
            SaxLiveContentProvider.getInstance().saveSpineItemsForVolume(volume.getId(), spineItems);
        }
    }

    /**
     * Creates and attaches an empty map when the info has none, so the first manifest item creates
     * it and later calls reuse it.
     */
    private EPubDecryptKeysStringStorableHashmap getItems() {
        EPubDecryptKeysStringStorableHashmap items = volume.getEPubInfo().getEPubItemsWithoutGoingToDatabase();
        if (items == null) {
            items = new EPubDecryptKeysStringStorableHashmap(volume.getId());
            volume.getEPubInfo().setEPubItems(items);
        }
        return items;
    }
}
