/*
 * SAX handler that turns a SMIL document into a list of SMILInfo entries, one per par element.
 * startElement creates an entry on each par and fills it from the text and audio elements inside
 * it. endElement adds the entry to the list when the par closes. getResult is read after parsing,
 * and the audio paths are resolved against the directory given to the constructor.
 */
package com.mirivio.android.util;

import com.mirivio.android.content.SMILInfo;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SMILHandler extends DefaultHandler {

    private SMILInfo currentInfo;
    private ArrayList<SMILInfo> infoList;
    private String parentFilePath;

    public SMILHandler(final String parentFilePath) {
        super();
        infoList = new ArrayList<>();
        this.parentFilePath = parentFilePath;
    }

    public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
        // Element names are matched ignoring case. The text and audio branches write into
        // currentInfo, so those elements must appear inside a par or a NullPointerException
        // follows.
        if(qName.equalsIgnoreCase("par")) {
            //beginning of new entry
            currentInfo = new SMILInfo();
        } else if(qName.equalsIgnoreCase("text")) {
            //span id
            currentInfo.spanId = attrs.getValue("src");
            // Keeps only the fragment after '#', so "ch1.xhtml#s12" becomes "s12". A src with no
            // '#' is stored whole.
            int index = currentInfo.spanId.indexOf("#");
            if(index >= 0)
                currentInfo.spanId = currentInfo.spanId.substring(index + 1);
        } else if(qName.equalsIgnoreCase("audio")) {
            //begin and end time
            currentInfo.clipBeginMillis = ReaderDateUtil.INSTANCE.getSMILTimeStringInMillisecond(attrs.getValue("clipBegin"));
            currentInfo.clipEndMillis = ReaderDateUtil.INSTANCE.getSMILTimeStringInMillisecond(attrs.getValue("clipEnd"));
            // The src is joined to parentFilePath with "/", with no normalisation.
            currentInfo.audioFilePath = parentFilePath + "/" + attrs.getValue("src");
        }
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        if(qName.equalsIgnoreCase("par")) {
            // ending of an item
            infoList.add(currentInfo);
            currentInfo = null;
        }
    }

    public ArrayList<SMILInfo> getResult() {
        // Returns null rather than an empty list when no par elements were found.
        return (infoList.size() == 0) ? null : infoList;
    }
}
