/*
 * Writes a small English dictionary into the directory DictionaryInfo.ENGLISH names, so look-up
 * tests have files to read: a plain word list, gzip-compressed definition files of <w> entries,
 * and an empty content.verify file.
 */
package com.mirivio.android.dictionary;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/** An English dictionary as a download leaves it: the word list, two definition files and the marker. */
public final class InstalledDictionary {
    private InstalledDictionary() {
    }

    public static void install() throws IOException {
        File dir = new File(DictionaryInfo.ENGLISH.getLocalDirectory());
        // One word per line. "Paris" keeps its capital letter, and every other word is lower case.
        FileUtils.writeStringToFile(new File(dir, "words"), "Paris\nparish\nriver\nriverside\nstone\n", StandardCharsets.UTF_8);
        // Each definition file is named after the first two letters of its words, lower-cased, so
        // river and riverside share ri.html and Paris sits in pa.html.
        definitions(new File(dir, "ri.html"), "<w><a name=\"river\"/><b>river</b> a large natural stream of water</w>"
                + "<w><a name=\"riverside\"/><b>riverside</b> the ground along a river</w>");
        definitions(new File(dir, "pa.html"), "<w><a name=\"Paris\"/><b>Paris</b> the capital of France</w>");
        // The marker file is created empty. Only its existence is written here.
        new File(dir, "content.verify").createNewFile();
    }

    /**
     * Writes the UTF-8 bytes of entries through gzip into file. Try-with-resources closes the
     * stream, and closing is what writes the gzip trailer, so the file is complete when this
     * returns.
     */
    private static void definitions(File file, String entries) throws IOException {
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(file))) {
            out.write(entries.getBytes(StandardCharsets.UTF_8));
        }
    }
}
