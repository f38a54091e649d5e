package com.garridex.jni;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native trie look-up: a small prefix search over a plain-text word file, one
 * entry a line (a word, optionally followed by tab-separated fields). The file is read once and
 * kept sorted.
 */
public class MarisaBridge {
    private static final Map<String, List<String>> sWordFiles = new HashMap<String, List<String>>();

    private MarisaBridge() {
    }

    /**
     * Up to max entries of the word file at path whose word starts with prefix, in sorted order.
     */
    public static String[] find(String prefix, int max, String path) {
        List<String> entries = getEntries(path);
        List<String> result = new ArrayList<String>();
        int index = Collections.binarySearch(entries, prefix);
        for (int i = index < 0 ? -index - 1 : index; i < entries.size() && result.size() < max; i++) {
            String entry = entries.get(i);
            if (!entry.startsWith(prefix)) {
                break;
            }
            result.add(entry);
        }
        return result.toArray(new String[result.size()]);
    }

    private static synchronized List<String> getEntries(String path) {
        List<String> entries = sWordFiles.get(path);
        if (entries == null) {
            entries = new ArrayList<String>();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (line.length() > 0) {
                            entries.add(line);
                        }
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                android.util.Log.e("MarisaBridge", "Unable to read word file " + path, e);
            }
            Collections.sort(entries);
            sWordFiles.put(path, entries);
        }
        return entries;
    }
}
