package com.mirivio.android.util;

import android.text.TextUtils;

import com.mirivio.android.content.EPubItem;
import com.mirivio.android.reading.EPubDecryptKeysStringStorableHashmap;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.File;

/**
 * Reads the content keys of a side-loaded encrypted fixed-layout book from its rights file: each
 * element naming a file (path/href/uri attribute) carries that file's key, in a key attribute or
 * as its text. The key goes to the EPub item at that path below the book's directory (given, or
 * the directory of the given rights file).
 */
public class SideLoadedEncryptedEPubKeysHandler extends DefaultHandler {

    private final EPubDecryptKeysStringStorableHashmap items;
    private final String directory;
    private final StringBuilder text = new StringBuilder();
    private String currentPath;
    private String currentKey;

    public SideLoadedEncryptedEPubKeysHandler(EPubDecryptKeysStringStorableHashmap items, String directoryOrRightsFile) {
        this.items = items;
        File location = new File(directoryOrRightsFile);
        String dir = location.isFile() ? location.getParent() : directoryOrRightsFile;
        this.directory = dir.endsWith(File.separator) ? dir : dir + File.separator;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        text.setLength(0);
        String path = firstOf(attributes, "path", "href", "uri", "URI");
        if (path != null) {
            currentPath = path;
            currentKey = attributes.getValue("key");
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (currentPath != null) {
            text.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (currentPath == null) {
            return;
        }
        String key = currentKey != null ? currentKey : text.toString().trim();
        if (!TextUtils.isEmpty(key) && items != null) {
            EPubItem item = items.get(directory + currentPath);
            if (item != null) {
                item.setDecryptKey(key);
            }
        }
        currentPath = null;
        currentKey = null;
    }

    private static String firstOf(Attributes attributes, String... names) {
        for (String name : names) {
            String value = attributes.getValue(name);
            if (value != null) {
                return value;
            }
        }
        return null;
    }
}
