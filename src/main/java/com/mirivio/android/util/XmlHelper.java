/*
 * Each public entry point opens or wraps an input and hands it to one private parse method, which
 * builds a fresh SAX parser for each call. That method wires the handler in as content, error and
 * DTD handler. The file and zip variants close what they open, while the stream variant leaves the
 * caller's stream open. Read failures carry the path in their message; parser failures carry only
 * the cause's text.
 */
package com.mirivio.android.util;

import com.mirivio.android.reading.EPubParsingException;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.SAXParserFactory;

/**
 * Runs SAX handlers over files, zip entries, streams and bytes. External entities (DTDs) are never
 * fetched. Any failure is thrown as EPubParsingException.
 */
public class XmlHelper {

    public static final XmlHelper INSTANCE = new XmlHelper();

    private XmlHelper() {
    }

    public static String removeNonAlphanumeric(String text) {
        // Keeps only ASCII letters and digits, so accented letters are dropped too: "Café 2!"
        // becomes "Caf2", and null stays null.
        return text == null ? null : text.replaceAll("[^A-Za-z0-9]", "");
    }

    public void parseFile(File file, DefaultHandler handler) {
        // Defaults to namespace-aware and not validating, the same settings the stream and byte
        // variants use.
        parseFile(file, handler, true, false);
    }

    public void parseFile(File file, DefaultHandler handler, boolean namespaceAware, boolean validating) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            parse(in, handler, namespaceAware, validating);
        } catch (IOException e) {
            // Also covers a file that can't be opened, because FileInputStream throws
            // FileNotFoundException, which is an IOException.
            throw new EPubParsingException("Can't read " + file + ": " + e);
        } finally {
            closeQuietly(in);
        }
    }

    public void parseZipEntry(String zipPath, String entryName, DefaultHandler handler) {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zipPath);
            ZipEntry entry = zipFile.getEntry(entryName);
            if (entry == null) {
                // This is not an IOException, so it leaves the catch below unchanged, and the
                // finally block still closes the zip.
                throw new EPubParsingException("No entry " + entryName + " in " + zipPath);
            }
            InputStream in = zipFile.getInputStream(entry);
            try {
                parse(in, handler, true, false);
            } finally {
                // The entry stream is closed here, before the zip file that owns it is closed in
                // the outer finally.
                closeQuietly(in);
            }
        } catch (IOException e) {
            throw new EPubParsingException("Can't read " + entryName + " in " + zipPath + ": " + e);
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    // nothing left to do
                }
            }
        }
    }

    public void parseInputStream(InputStream in, DefaultHandler handler) {
        parse(in, handler, true, false);
    }

    public void parse(DefaultHandler handler, byte[] data) {
        parse(new ByteArrayInputStream(data), handler, true, false);
    }

    private void parse(InputStream in, DefaultHandler handler, boolean namespaceAware, boolean validating) {
        try {
            // A new factory per call means the namespace and validating settings of one parse
            // never carry over to the next.
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(namespaceAware);
            factory.setValidating(validating);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(handler);
            reader.setErrorHandler(handler);
            reader.setDTDHandler(handler);
            // Every external entity resolves to an empty document, so a DOCTYPE naming a DTD
            // parses without any file or network fetch.
            reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            reader.parse(new InputSource(in));
        } catch (Exception e) {
            // Catches whatever the parser or the handler throws, including runtime exceptions, and
            // keeps only its text, not the cause.
            throw new EPubParsingException("Can't parse XML: " + e);
        }
    }

    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}
