/*
 * Keeps a stack of open elements, each with a CSS selector and a running count of its text, and
 * turns characters into word, ideograph and punctuation tokens on the pipe. The stream position
 * grows by one for each character of recorded text and by one more at each non-inline tag. Each
 * token carries the position just past its end. Each text run's stream start, selector and offset
 * within the innermost open element go to the node provider, so a token can be mapped back to the
 * page. endDocument must come last: it writes the pending word and closes the pipe.
 */
package com.mirivio.android.ir.search.analysis.html;

import com.mirivio.android.ir.search.analysis.html.parse.HTMLParser;
import com.mirivio.android.ir.search.analysis.input.WordExtractorTypeHelper;
import com.mirivio.android.ir.search.stream.StreamToStoragePipe;
import com.mirivio.android.ir.search.stream.Token;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Turns the parser's events into tokens on the pipe and records where each run of text sits in
 * the document (see HTMLNodeProviderImpl). Only displayed text is read: the head, script and
 * style are left out, and ruby annotations are skipped. A word may run across inline elements
 * (a drop cap in a span), while any other element ends it and leaves a one-position gap in the
 * stream.
 */
public class HTMLReader implements HTMLParser.Handler {
    /**
     * Tags that may sit inside a word: opening or closing one neither writes the pending word nor
     * adds a gap, so "<span>T</span>he" yields the one word "The".
     */
    private static final Set<String> INLINE = new HashSet<String>(Arrays.asList("a", "abbr", "b", "bdi", "bdo",
            "big", "cite", "code", "del", "dfn", "em", "font", "i", "ins", "kbd", "label", "mark", "q", "ruby", "rb",
            "s", "samp", "small", "span", "strike", "strong", "sub", "sup", "time", "tt", "u", "var"));
    /**
     * Elements with no end tag; they count toward their siblings' nth-of-type numbers but are
     * never pushed on the open stack, since no end tag would pop them.
     */
    private static final Set<String> VOID = new HashSet<String>(Arrays.asList("area", "base", "br", "col", "embed",
            "hr", "img", "input", "link", "meta", "param", "source", "track", "wbr"));

    private static class Element {
        final String name;
        final String path;
        final Map<String, Integer> children = new HashMap<String, Integer>();
        /**
         * Characters of text reported anywhere inside this element so far, descendants included;
         * the next run directly inside it starts at this offset.
         */
        int textLength;

        Element(String name, String path) {
            this.name = name;
            this.path = path;
        }
    }

    private final StreamToStoragePipe pipe;
    private final HTMLNodeProviderImpl nodeProvider;
    private final List<Element> open = new ArrayList<Element>();
    private final Map<String, Integer> rootChildren = new HashMap<String, Integer>();
    private final StringBuilder word = new StringBuilder();
    /**
     * Stream position just past the last character added to word; the word starts at this minus
     * its length, because the characters of one word take consecutive positions.
     */
    private int wordEnd;
    private int position;
    /**
     * Depth of open head, script and style elements; while above zero, text is dropped without
     * moving the position.
     */
    private int hidden;
    private int ruby;

    public HTMLReader(StreamToStoragePipe pipe, HTMLNodeProviderImpl nodeProvider) {
        this.pipe = pipe;
        this.nodeProvider = nodeProvider;
    }

    /**
     * Sibling counting comes first, so void and self-closing elements still shift later
     * nth-of-type numbers, although they get no selector and are not pushed.
     */
    @Override
    public void startTag(String name, Map<String, String> attributes, boolean selfClosing) throws IOException {
        if (!INLINE.contains(name)) {
            breakWord();
        }
        Element parent = open.isEmpty() ? null : open.get(open.size() - 1);
        Map<String, Integer> counts = parent == null ? rootChildren : parent.children;
        Integer n = counts.get(name);
        n = n == null ? 1 : n + 1;
        counts.put(name, n);
        if (selfClosing || VOID.contains(name)) {
            return;
        }
        String id = attributes.get("id");
        String path;
        // An id makes the selector absolute, and children build on it. Without ids, the second p
        // in the first body under html is "html > body:nth-of-type(1) > p:nth-of-type(2)".
        if (id != null && id.length() > 0) {
            path = name + "#" + cssEscape(id);
        } else {
            path = parent == null ? name : parent.path + " > " + name + ":nth-of-type(" + n + ")";
        }
        open.add(new Element(name, path));
        if (isHidden(name)) {
            hidden++;
        } else if (name.equals("rt") || name.equals("rp")) {
            ruby++;
        }
    }

    /**
     * Pops back to the innermost open element of that name, closing whatever is still open above
     * it, such as an unclosed p inside a div; an end tag matching no open element pops nothing,
     * and the depths drop for every element popped.
     */
    @Override
    public void endTag(String name) throws IOException {
        if (!INLINE.contains(name)) {
            breakWord();
        }
        for (int i = open.size() - 1; i >= 0; i--) {
            if (open.get(i).name.equals(name)) {
                while (open.size() > i) {
                    String closed = open.remove(open.size() - 1).name;
                    if (isHidden(closed)) {
                        hidden--;
                    } else if (closed.equals("rt") || closed.equals("rp")) {
                        ruby--;
                    }
                }
                break;
            }
        }
    }

    @Override
    public void text(String text) throws IOException {
        if (hidden > 0 || open.isEmpty()) {
            return;
        }
        Element e = open.get(open.size() - 1);
        nodeProvider.add(position, text.length(), e.path, e.textLength);
        // Every open ancestor grows too, because an element's text includes that of its
        // descendants.
        for (Element o : open) {
            o.textLength += text.length();
        }
        // Ruby annotation text keeps its positions and segment, so offsets after it still line up,
        // but it yields no tokens, and each of its runs ends any pending word.
        if (ruby > 0) {
            breakWord();
            position += text.length();
            return;
        }
        for (int i = 0; i < text.length(); i++, position++) {
            char c = text.charAt(i);
            switch (WordExtractorTypeHelper.charType(c)) {
                case WordExtractorTypeHelper.CHAR_WORD:
                    word.append(c);
                    wordEnd = position + 1;
                    break;
                case WordExtractorTypeHelper.CHAR_APOSTROPHE:
                    // An apostrophe joins a word only after the word has begun; a leading one is
                    // punctuation, and trailing ones are split off in flushWord.
                    if (word.length() > 0) {
                        word.append(c);
                        wordEnd = position + 1;
                    } else {
                        pipe.write(new Token(WordExtractorTypeHelper.PUNC, String.valueOf(c), position + 1));
                    }
                    break;
                case WordExtractorTypeHelper.CHAR_IDEOGRAPH:
                    flushWord();
                    pipe.write(new Token(WordExtractorTypeHelper.IDEOGRAPH, String.valueOf(c), position + 1));
                    break;
                case WordExtractorTypeHelper.CHAR_PUNC:
                    flushWord();
                    pipe.write(new Token(WordExtractorTypeHelper.PUNC, String.valueOf(c), position + 1));
                    break;
                default:
                    flushWord();
                    break;
            }
        }
    }

    @Override
    public void endDocument() throws IOException {
        flushWord();
        pipe.close();
    }

    /** Ends the current word and leaves a gap, at an element boundary. */
    private void breakWord() throws IOException {
        flushWord();
        // The extra position belongs to no segment, so text on either side of a block boundary is
        // never adjacent in the stream.
        position++;
    }

    /** Writes the pending word; apostrophes at its end become punctuation tokens. */
    private void flushWord() throws IOException {
        int len = word.length();
        if (len == 0) {
            return;
        }
        int end = len;
        while (end > 0 && WordExtractorTypeHelper.charType(word.charAt(end - 1)) == WordExtractorTypeHelper.CHAR_APOSTROPHE) {
            end--;
        }
        // Example: "dogs'" at positions 10 to 14 has wordEnd 15, len 5 and end 4, so start is 10;
        // "dogs" gets offset 14 and the apostrophe offset 15. The first character is always a word
        // character, so end stays above zero.
        int start = wordEnd - len;
        pipe.write(new Token(WordExtractorTypeHelper.WORD, word.substring(0, end), start + end));
        for (int i = end; i < len; i++) {
            pipe.write(new Token(WordExtractorTypeHelper.PUNC, String.valueOf(word.charAt(i)), start + i + 1));
        }
        word.setLength(0);
    }

    private static boolean isHidden(String name) {
        return name.equals("head") || name.equals("script") || name.equals("style");
    }

    /** Escapes an id for a CSS selector: "kobo.12.3" gives "kobo\.12\.3". */
    private static String cssEscape(String id) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            // A leading digit becomes its hex code and a space, because a CSS identifier cannot
            // start with a digit: "1a" gives "\31 a".
            if (i == 0 && c >= '0' && c <= '9') {
                sb.append('\\').append(Integer.toHexString(c)).append(' ');
            } else if (Character.isLetterOrDigit(c) || c == '-' || c == '_' || c > 0x7f) {
                sb.append(c);
            } else {
                sb.append('\\').append(c);
            }
        }
        return sb.toString();
    }
}
