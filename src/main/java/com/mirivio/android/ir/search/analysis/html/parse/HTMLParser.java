/*
 * Reads the source one character at a time, with one character of pushback, and collects text
 * until a '<' starts markup; the collected text is passed on before each tag event. After a script
 * or style start tag it reads raw text until that element's end tag. Character references are
 * decoded in text by decodeReference and in attribute values by decode, and both go through
 * reference. At the end, leftover text is reported and endDocument is called.
 */
package com.mirivio.android.ir.search.analysis.html.parse;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A forgiving streaming parser for HTML and XHTML. It reports start tags (names and attribute
 * names in lower case), end tags and text with its character references decoded; comments,
 * CDATA markers, processing instructions and declarations are skipped. The text of script and
 * style elements is reported as it stands.
 */
public class HTMLParser {

    /**
     * Events arrive in document order: the text between two pieces of markup comes as one call,
     * and endDocument comes once, after the last text.
     */
    public interface Handler {
        void startTag(String name, Map<String, String> attributes, boolean selfClosing) throws IOException;

        void endTag(String name) throws IOException;

        void text(String text) throws IOException;

        void endDocument() throws IOException;
    }

    /**
     * Named references that get decoded, filled from two arrays matched by index; any other name
     * stays as written.
     */
    private static final Map<String, Character> ENTITIES = new HashMap<String, Character>();

    static {
        String[] names = {"amp", "lt", "gt", "quot", "apos", "nbsp", "shy", "copy", "reg", "trade", "mdash",
                "ndash", "hellip", "lsquo", "rsquo", "ldquo", "rdquo", "laquo", "raquo", "bull", "middot", "deg",
                "eacute", "egrave", "agrave", "ccedil", "uuml", "ouml", "auml", "szlig", "thinsp", "ensp", "emsp"};
        char[] chars = {'&', '<', '>', '"', '\'', '\u00A0', '\u00AD', '\u00A9', '\u00AE', '\u2122', '\u2014',
                '\u2013', '\u2026', '\u2018', '\u2019', '\u201C', '\u201D', '\u00AB', '\u00BB', '\u2022', '\u00B7', '\u00B0',
                '\u00E9', '\u00E8', '\u00E0', '\u00E7', '\u00FC', '\u00F6', '\u00E4', '\u00DF', '\u2009', '\u2002', '\u2003'};
        for (int i = 0; i < names.length; i++) {
            ENTITIES.put(names[i], chars[i]);
        }
    }

    private Reader in;
    /**
     * One character pushed back by unread, or -2 for none; -1 cannot mark empty, because the end
     * of input can itself be pushed back.
     */
    private int pushback = -2;

    public void parse(Reader source, Handler handler) throws IOException {
        in = source;
        StringBuilder text = new StringBuilder();
        // Name of the script or style element being read; while it is set, '&' is not decoded and
        // only that element's end tag counts as markup.
        String rawUntil = null;
        int c;
        while ((c = read()) != -1) {
            if (c != '<') {
                if (c == '&' && rawUntil == null) {
                    decodeReference(text);
                } else {
                    text.append((char) c);
                }
                continue;
            }
            if (rawUntil != null) {
                // inside script or style only the matching end tag counts
                if (!lookingAtEndTag(rawUntil)) {
                    text.append('<');
                    continue;
                }
                flush(text, handler);
                readUntil('>');
                handler.endTag(rawUntil);
                rawUntil = null;
                continue;
            }
            // The character after '<' picks the markup: '!' a comment, CDATA or declaration, '?' a
            // processing instruction, '/' an end tag, a letter a start tag.
            int next = read();
            if (next == '!') {
                flush(text, handler);
                skipMarkup(text);
            } else if (next == '?') {
                flush(text, handler);
                readUntil('>');
            } else if (next == '/') {
                flush(text, handler);
                String name = readUntil('>').trim();
                int sp = indexOfSpace(name);
                // Anything after the name in an end tag is dropped: "</P class=x>" reports "p".
                handler.endTag((sp < 0 ? name : name.substring(0, sp)).toLowerCase(Locale.ROOT));
            } else if (Character.isLetter(next)) {
                flush(text, handler);
                unread(next);
                String name = startTag(handler);
                // A self-closing script or style returns null here and so never starts raw mode.
                if (name != null && (name.equals("script") || name.equals("style"))) {
                    rawUntil = name;
                }
            } else {
                // Any other '<' is literal text, as in "a < b"; the next character is pushed back
                // to be read again by the loop.
                text.append('<');
                unread(next);
            }
        }
        flush(text, handler);
        handler.endDocument();
    }

    private int read() throws IOException {
        if (pushback != -2) {
            int c = pushback;
            pushback = -2;
            return c;
        }
        return in.read();
    }

    private void unread(int c) {
        pushback = c;
    }

    private static void flush(StringBuilder text, Handler handler) throws IOException {
        if (text.length() > 0) {
            handler.text(text.toString());
            text.setLength(0);
        }
    }

    private static int indexOfSpace(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (Character.isWhitespace(s.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    private String readUntil(char end) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = read()) != -1 && c != end) {
            sb.append((char) c);
        }
        return sb.toString();
    }

    /** Checks for "/name" after a '<', consuming what it read. */
    private boolean lookingAtEndTag(String name) throws IOException {
        // On a match, the rest of the tag after the name, up to '>', is left for the caller to
        // consume.
        int c = read();
        if (c != '/') {
            unread(c);
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            c = read();
            if (c == -1 || Character.toLowerCase((char) c) != name.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /** Skips a comment, a declaration or a CDATA marker, whose content is text. */
    private void skipMarkup(StringBuilder text) throws IOException {
        String start = readUntilAny(2);
        if (start.equals("--")) {
            // a and b hold the two previous characters, so the loop stops right after "-->".
            int a = 0, b = 0, c;
            while ((c = read()) != -1 && !(a == '-' && b == '-' && c == '>')) {
                a = b;
                b = c;
            }
        } else if (start.equals("[C")) {
            // Consumes "DATA[" up to the bracket; the section's content then joins the text as it
            // stands, with no references decoded.
            readUntil('[');
            int a = 0, b = 0, c;
            while ((c = read()) != -1) {
                if (a == ']' && b == ']' && c == '>') {
                    // Removes the two ']' already added once the closing '>' arrives.
                    text.setLength(text.length() - 2);
                    break;
                }
                text.append((char) c);
                a = b;
                b = c;
            }
        } else if (!start.endsWith(">")) {
            readUntil('>');
        }
    }

    private String readUntilAny(int count) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while (sb.length() < count && (c = read()) != -1) {
            sb.append((char) c);
            if (c == '>') {
                break;
            }
        }
        return sb.toString();
    }

    /** Reads a start tag after its '<'; returns its name unless the tag closes itself. */
    private String startTag(Handler handler) throws IOException {
        StringBuilder sb = new StringBuilder();
        char quote = 0;
        int c;
        while ((c = read()) != -1) {
            // A quoted value is copied whole, so a '>' inside it, as in src="a>b.png", does not
            // end the tag.
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                quote = (char) c;
            } else if (c == '>') {
                break;
            }
            sb.append((char) c);
        }
        // A '/' just before '>' marks the tag self-closing and is cut off: "<br/>" gives the name
        // "br".
        boolean selfClosing = sb.length() > 0 && sb.charAt(sb.length() - 1) == '/';
        if (selfClosing) {
            sb.setLength(sb.length() - 1);
        }
        String tag = sb.toString();
        int sp = indexOfSpace(tag);
        String name = (sp < 0 ? tag : tag.substring(0, sp)).toLowerCase(Locale.ROOT);
        handler.startTag(name, sp < 0 ? new HashMap<String, String>() : attributes(tag.substring(sp)), selfClosing);
        return selfClosing ? null : name;
    }

    private static Map<String, String> attributes(String s) {
        Map<String, String> map = new HashMap<String, String>();
        int i = 0, n = s.length();
        while (i < n) {
            // Each pass reads a name, then an optional '=' with a quoted or bare value: ` id="x"
            // hidden class=a` gives id "x", hidden "" and class "a". A repeated name keeps its
            // last value.
            while (i < n && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            int start = i;
            while (i < n && s.charAt(i) != '=' && !Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            String name = s.substring(start, i).toLowerCase(Locale.ROOT);
            while (i < n && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            String value = "";
            if (i < n && s.charAt(i) == '=') {
                i++;
                while (i < n && Character.isWhitespace(s.charAt(i))) {
                    i++;
                }
                if (i < n && (s.charAt(i) == '"' || s.charAt(i) == '\'')) {
                    char q = s.charAt(i++);
                    int end = s.indexOf(q, i);
                    end = end < 0 ? n : end;
                    value = s.substring(i, end);
                    i = Math.min(n, end + 1);
                } else {
                    start = i;
                    while (i < n && !Character.isWhitespace(s.charAt(i))) {
                        i++;
                    }
                    value = s.substring(start, i);
                }
            }
            // Text starting with '=' has an empty name, so its value is read and dropped.
            if (name.length() > 0) {
                map.put(name, decode(value));
            }
        }
        return map;
    }

    private static String decode(String value) {
        if (value.indexOf('&') < 0) {
            return value;
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < value.length()) {
            char c = value.charAt(i++);
            // Only "&name;" with a reference that reference() knows is replaced; a lone '&' or an
            // unknown name is copied one character at a time.
            int semi = c == '&' ? value.indexOf(';', i) : -1;
            String ch = semi > 0 ? reference(value.substring(i, semi)) : null;
            if (ch != null) {
                sb.append(ch);
                i = semi + 1;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Decodes a character reference after its '&'; an unknown one stays as it was written. */
    private void decodeReference(StringBuilder text) throws IOException {
        StringBuilder ref = new StringBuilder();
        int c;
        // Reads at most ten letters, digits or '#', stopping at ';' or any other character.
        while ((c = read()) != -1 && c != ';' && ref.length() < 10
                && (Character.isLetterOrDigit(c) || c == '#')) {
            ref.append((char) c);
        }
        String ch = c == ';' ? reference(ref.toString()) : null;
        if (ch != null) {
            text.append(ch);
            return;
        }
        // An unknown or unfinished reference is written back as it was: in "AT&T rocks" the text
        // keeps "&T", and the space that ended it is pushed back to be read as text.
        text.append('&').append(ref);
        if (c == ';') {
            text.append(';');
        } else if (c != -1) {
            unread(c);
        }
    }

    private static String reference(String ref) {
        try {
            // Numeric references decode to any code point, so "#x41" and "#65" both give "A"; a
            // bad number or code point throws IllegalArgumentException, which
            // NumberFormatException extends, and the result is null.
            if (ref.startsWith("#x") || ref.startsWith("#X")) {
                return new String(Character.toChars(Integer.parseInt(ref.substring(2), 16)));
            } else if (ref.startsWith("#")) {
                return new String(Character.toChars(Integer.parseInt(ref.substring(1))));
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
        Character ch = ENTITIES.get(ref);
        return ch == null ? null : String.valueOf(ch.charValue());
    }
}
