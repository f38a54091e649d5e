package com.mirivio.android.providers.responsehandlers;

import com.mirivio.android.content.Anchor;
import com.mirivio.android.content.EPubItem;
import com.mirivio.android.content.Volume;
import com.mirivio.android.reading.EPubDecryptKeysStringStorableHashmap;
import com.mirivio.android.util.EPubUtil;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads an EPUB 2 NCX navigation map into the volume's EPub items. Each navPoint, in document
 * order, gets the next NCX order and its nesting depth as level. The first navPoint that points at
 * an item gives the item its NCX order, level and title; later navPoints that point into the same
 * item with a fragment become anchors of it. Content paths are taken relative to rootDirectory.
 */
public class NCXHandler extends DefaultHandler {
    private final Volume volume;
    private final String rootDirectory;

    private boolean inNavMap;
    private boolean inText;
    private final StringBuilder text = new StringBuilder();
    /** One entry per open navPoint: its title and its content src, once read. */
    private final List<String[]> openNavPoints = new ArrayList<>();
    private int order;

    public NCXHandler(Volume volume, String rootDirectory) {
        this.volume = volume;
        this.rootDirectory = rootDirectory;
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
        if ("navMap".equals(name)) {
            inNavMap = true;
        } else if (!inNavMap) {
            return;
        } else if ("navPoint".equals(name)) {
            openNavPoints.add(new String[2]);
        } else if ("text".equals(name) && !openNavPoints.isEmpty()) {
            inText = true;
            text.setLength(0);
        } else if ("content".equals(name) && !openNavPoints.isEmpty()) {
            current()[1] = attributes.getValue("src");
            addIfComplete();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (inText) {
            text.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String name = name(localName, qName);
        if ("navMap".equals(name)) {
            inNavMap = false;
        } else if ("text".equals(name) && inText) {
            inText = false;
            if (current()[0] == null) {
                current()[0] = text.toString().trim();
                addIfComplete();
            }
        } else if ("navPoint".equals(name) && !openNavPoints.isEmpty()) {
            openNavPoints.remove(openNavPoints.size() - 1);
        }
    }

    private String[] current() {
        return openNavPoints.get(openNavPoints.size() - 1);
    }

    private void addIfComplete() {
        String[] navPoint = current();
        if (navPoint[0] == null || navPoint[1] == null) {
            return;
        }
        int navOrder = order++;
        int level = openNavPoints.size();
        String src = navPoint[1];
        String path = EPubUtil.getInstance().stripAnchor(src);
        String fragment = path.length() < src.length() ? src.substring(path.length() + 1) : null;

        EPubDecryptKeysStringStorableHashmap items = volume.getEPubInfo().getEPubItems();
        EPubItem item = items != null ? items.get(rootDirectory + path) : null;
        if (item == null) {
            return;
        }
        if (item.getNcxOrder() < 0) {
            item.setNcxOrder(navOrder);
            item.setLevel(level);
            item.setTitle(navPoint[0]);
            item.setShowInTOC(true);
        } else if (fragment != null && item.getAnchorByValue(fragment) == null) {
            Anchor anchor = new Anchor();
            anchor.setValue(fragment);
            anchor.setTitle(navPoint[0]);
            anchor.setLevel(level);
            anchor.setShowInTOC(true);
            anchor.setNavOrder(navOrder);
            item.addAnchor(anchor);
        }
    }
}
