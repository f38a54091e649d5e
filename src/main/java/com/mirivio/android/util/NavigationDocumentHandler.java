/*
 * The parser's callbacks drive a small state machine. startElement opens a table on a nav and
 * tracks ol and a elements, characters gathers link text only while a link is open, and endElement
 * closes them and hands each finished link to addEntry, which writes into the volume's items. The
 * order counter both numbers entries and tells hasValidToc whether any were added.
 * setUseFirstNonEmptyTable has to be called before parsing starts. startDocument resets the parse
 * state but not that flag.
 */
package com.mirivio.android.util;

import com.mirivio.android.content.Anchor;
import com.mirivio.android.content.EPubItem;
import com.mirivio.android.content.Volume;
import com.mirivio.android.reading.EPubDecryptKeysStringStorableHashmap;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an EPUB 3 navigation document's table of contents (the nav whose epub:type is "toc", or
 * with setUseFirstNonEmptyTable the first nav that has entries) into the volume's EPub items. Each
 * link, in document order, gets the next nav order and its list depth as level; the first link to
 * an item gives the item its order, level and title, later links into the same item with a
 * fragment become its anchors. Paths are taken relative to rootDirectory.
 */
class NavigationDocumentHandler extends DefaultHandler {

    private final Volume volume;
    private final String rootDirectory;

    private boolean useFirstNonEmptyTable;
    /**
     * Set when a table closes after at least one entry was added, which stops later nav elements
     * from being read. A table that added nothing leaves it false, so the next nav is tried.
     */
    private boolean tocDone;
    private boolean inToc;
    /**
     * Number of ol elements open inside the current table; it becomes the entry level.
     */
    private int listDepth;
    /**
     * Non-null only between the start and end of an a element that has an href, which also gates
     * text collection in characters.
     */
    private String href;
    private final StringBuilder text = new StringBuilder();
    /**
     * Next nav order to hand out, and so the count of links that matched an item.
     */
    private int order;

    NavigationDocumentHandler(Volume volume, String rootDirectory) {
        this.volume = volume;
        this.rootDirectory = rootDirectory;
    }

    public boolean hasValidToc() {
        return order > 0;
    }

    public void setUseFirstNonEmptyTable(boolean useFirstNonEmptyTable) {
        this.useFirstNonEmptyTable = useFirstNonEmptyTable;
    }

    private static String name(String localName, String qName) {
        if (localName != null && localName.length() > 0) {
            return localName;
        }
        int colon = qName.indexOf(':');
        return colon >= 0 ? qName.substring(colon + 1) : qName;
    }

    @Override
    public void startDocument() {
        // Resetting here lets the same handler parse another document.
        tocDone = false;
        inToc = false;
        listDepth = 0;
        order = 0;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        String name = name(localName, qName);
        if ("nav".equals(name) && !tocDone) {
            String type = attributes.getValue("epub:type");
            if (type == null) {
                type = attributes.getValue("http://www.idpf.org/2007/ops", "type");
            }
            // Matched as a substring, so a type value that contains "toc" counts. With the flag
            // set, any nav opens a table.
            inToc = useFirstNonEmptyTable || (type != null && type.contains("toc"));
        } else if (!inToc) {
            return;
        } else if ("ol".equals(name)) {
            listDepth++;
        } else if ("a".equals(name)) {
            href = attributes.getValue("href");
            text.setLength(0);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (href != null) {
            text.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (!inToc) {
            return;
        }
        String name = name(localName, qName);
        if ("nav".equals(name)) {
            inToc = false;
            // order counts over the whole document, so any table closed after an entry was added
            // ends the search.
            tocDone = order > 0;
        } else if ("ol".equals(name)) {
            listDepth--;
        } else if ("a".equals(name) && href != null) {
            // White space inside the link is collapsed, so "  Chapter\n  One " becomes "Chapter
            // One".
            addEntry(href, text.toString().trim().replaceAll("\\s+", " "));
            href = null;
        }
    }

    private void addEntry(String src, String title) {
        String path = EPubUtil.getInstance().stripAnchor(src);
        // If stripAnchor shortened src, the text after the separator is the fragment: for
        // "ch1.xhtml#s2" the path is "ch1.xhtml" and the fragment is "s2". An unchanged src has no
        // fragment.
        String fragment = path.length() < src.length() ? src.substring(path.length() + 1) : null;
        EPubDecryptKeysStringStorableHashmap items = volume.getEPubInfo().getEPubItemsWithoutGoingToDatabase();
        EPubItem item = items != null ? items.get(rootDirectory + path) : null;
        if (item == null) {
            return;
        }
        // Only links that resolve to an item use up a number. A later duplicate link that adds
        // nothing still takes one.
        int navOrder = order++;
        // A link outside any ol still gets level 1.
        int level = Math.max(listDepth, 1);
        // A negative nav order is taken as "not yet listed". The first link into a file sets the
        // file's own entry, and later links with a new fragment become anchors.
        if (item.getNavOrder() < 0) {
            item.setNavOrder(navOrder);
            item.setLevel(level);
            item.setTitle(title);
            item.setShowInTOC(true);
        } else if (fragment != null && item.getAnchorByValue(fragment) == null) {
            Anchor anchor = new Anchor();
            anchor.setValue(fragment);
            anchor.setTitle(title);
            anchor.setLevel(level);
            anchor.setShowInTOC(true);
            anchor.setNavOrder(navOrder);
            item.addAnchor(anchor);
        }
    }
}
