/*
 * Walks an NCX document with SAX and records, for each content src path, the zero-based number of
 * the navPoint that contains it. The caller reads the finished map with getChapterNumbers after
 * parsing.
 */
package com.mirivio.android.providers.dbmigration;

import com.mirivio.android.util.EPubUtil;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Migration86to89NCXHandler extends DefaultHandler {

    /**
     * Starting at -1 makes the first navPoint chapter 0 and ignores any content element that comes
     * before a navPoint.
     */
    private int chapterNumberCounter = -1;
    private HashMap<String, Integer> chapterNumbers = new HashMap<String, Integer>();
    private String ncxParentPath;

    public Migration86to89NCXHandler(String ncxParentPath) {
        this.ncxParentPath = ncxParentPath;
    }

    public HashMap<String, Integer> getChapterNumbers() {
        return chapterNumbers;
    }

    @Override
    public void startElement(String uri, String localName, String name,
                             Attributes attributes) throws SAXException {

        if (localName.equals("content") && chapterNumberCounter >= 0) {
            // The anchor is stripped, so "ch1.html#s2" and "ch1.html" share a key. A later
            // navPoint overwrites the earlier number; for example, navPoints 0 and 1 both pointing
            // into ch1.html leave it mapped to 1.
            String fullPath = ncxParentPath + EPubUtil.getInstance().stripAnchor(attributes.getValue("src"));
            chapterNumbers.put(fullPath, chapterNumberCounter);
        }
        if (localName.equals("navPoint")) {
            chapterNumberCounter++;
        }
    }
}
