package com.mirivio.android.ir.search.analysis.html;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps positions of the text stream back to the document. Each run of text is stored with the
 * CSS selector of the element holding it and its start within that element's text. A selector is
 * "tag#id" for an element with an id, else its parent's selector, " > " and
 * "tag:nth-of-type(n)", from "html" down. An element's text is that of all its text nodes in
 * document order, those in script and style left out, so a page script finds a position by
 * walking the element's text nodes.
 * Written by the parsing thread and read by the searching one.
 */
public class HTMLNodeProviderImpl {

    public static class Location {
        public final String path;
        public final int offset;

        Location(String path, int offset) {
            this.path = path;
            this.offset = offset;
        }
    }

    private static class Segment {
        final int start;
        final int length;
        final String path;
        final int localStart;

        Segment(int start, int length, String path, int localStart) {
            this.start = start;
            this.length = length;
            this.path = path;
            this.localStart = localStart;
        }
    }

    private final List<Segment> segments = new ArrayList<Segment>();

    public synchronized void add(int start, int length, String path, int localStart) {
        segments.add(new Segment(start, length, path, localStart));
    }

    /**
     * The element and offset of a stream position: the first character of a token (end false) or
     * the position just past its last character (end true). Null if no text lies there.
     */
    public synchronized Location locate(int position, boolean end) {
        int lo = 0, hi = segments.size() - 1, found = -1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int start = segments.get(mid).start;
            if (end ? start < position : start <= position) {
                found = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        if (found < 0) {
            return null;
        }
        Segment s = segments.get(found);
        return new Location(s.path, s.localStart + Math.min(position - s.start, s.length));
    }
}
