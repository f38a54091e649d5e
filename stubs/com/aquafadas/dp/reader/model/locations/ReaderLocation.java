/*
 * Stand-in for the magazine engine's reader location (the engine is not served): "article/page"
 * as text.
 */
package com.aquafadas.dp.reader.model.locations;

public class ReaderLocation {
    public final int article;
    public final int page;

    public ReaderLocation(int article, int page) {
        this.article = article;
        this.page = page;
    }

    /** Null for a missing or unreadable location. */
    public static ReaderLocation decode(String s) {
        if (s == null) {
            return null;
        }
        String[] parts = s.trim().split("\\s*/\\s*");
        try {
            return new ReaderLocation(Integer.parseInt(parts[0]), parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
