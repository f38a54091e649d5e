package com.mirivio.android.util;

import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;

import com.mirivio.android.Application;
import com.mirivio.android.tw.R;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers: highlighting parts of a text with spans, trimming, truncating, search patterns,
 * names and HTML.
 */
public class StringUtil {

    public static final StringUtil INSTANCE = new StringUtil();

    private static final Pattern HTML_TAG = Pattern.compile("<[^>]*>");
    private static final Pattern BRACKETED = Pattern.compile("\\s*[\\(\\[][^\\)\\]]*[\\)\\]]");
    private static final Pattern LINK_HEADER_URL = Pattern.compile("<([^>]*)>");

    private StringUtil() {
    }

    /**
     * How highlighted text looks: a typeface style (Typeface.NORMAL, BOLD, ITALIC, BOLD_ITALIC;
     * none by default), a font family, colours, underline and strike-through, and which
     * occurrences are highlighted.
     */
    public static class HighlightTextParams {
        private final Integer style;
        private String font;
        private Integer color;
        private Integer backgroundColor;
        private boolean underline;
        private boolean strikethrough;
        private boolean firstOccurrenceOnly = true;
        private boolean ignoreCase;

        public HighlightTextParams() {
            this.style = null;
        }

        public HighlightTextParams(int style) {
            this.style = style;
        }

        public HighlightTextParams font(String font) {
            this.font = font;
            return this;
        }

        public HighlightTextParams color(int color) {
            this.color = color;
            return this;
        }

        public HighlightTextParams backgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public HighlightTextParams shouldUnderline(boolean underline) {
            this.underline = underline;
            return this;
        }

        public HighlightTextParams shouldStrikethrough(boolean strikethrough) {
            this.strikethrough = strikethrough;
            return this;
        }

        public HighlightTextParams firstOccurrenceOnly(boolean firstOccurrenceOnly) {
            this.firstOccurrenceOnly = firstOccurrenceOnly;
            return this;
        }

        public HighlightTextParams shouldIgnoreCase(boolean ignoreCase) {
            this.ignoreCase = ignoreCase;
            return this;
        }

        void apply(Spannable text, int start, int end) {
            int flags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
            if (style != null && style != Typeface.NORMAL) {
                text.setSpan(new StyleSpan(style), start, end, flags);
            }
            if (font != null) {
                text.setSpan(new TypefaceSpan(font), start, end, flags);
            }
            if (color != null) {
                text.setSpan(new ForegroundColorSpan(color), start, end, flags);
            }
            if (backgroundColor != null) {
                text.setSpan(new BackgroundColorSpan(backgroundColor), start, end, flags);
            }
            if (underline) {
                text.setSpan(new UnderlineSpan(), start, end, flags);
            }
            if (strikethrough) {
                text.setSpan(new StrikethroughSpan(), start, end, flags);
            }
        }
    }

    /**
     * Highlights each of the given parts where it occurs in the text (the first occurrence only,
     * unless the params say otherwise).
     */
    public void highlightText(Spannable text, String[] parts, HighlightTextParams params) {
        String whole = text.toString();
        String searched = params.ignoreCase ? whole.toLowerCase(Locale.getDefault()) : whole;
        for (String part : parts) {
            if (TextUtils.isEmpty(part)) {
                continue;
            }
            String wanted = params.ignoreCase ? part.toLowerCase(Locale.getDefault()) : part;
            int index = searched.indexOf(wanted);
            while (index >= 0) {
                params.apply(text, index, index + wanted.length());
                if (params.firstOccurrenceOnly) {
                    break;
                }
                index = searched.indexOf(wanted, index + wanted.length());
            }
        }
    }

    public CharSequence highlightWholeString(String text, HighlightTextParams params) {
        SpannableString spannable = new SpannableString(text);
        params.apply(spannable, 0, spannable.length());
        return spannable;
    }

    /**
     * Highlights the part together with the characters around it up to the next space (a currency
     * sign or code next to a price).
     */
    public void highlightSurroundingText(Spannable text, String part, HighlightTextParams params) {
        String whole = text.toString();
        int index = TextUtils.isEmpty(part) ? -1 : whole.indexOf(part);
        if (index < 0) {
            return;
        }
        int start = index;
        while (start > 0 && !Character.isWhitespace(whole.charAt(start - 1))) {
            start--;
        }
        int end = index + part.length();
        while (end < whole.length() && !Character.isWhitespace(whole.charAt(end))) {
            end++;
        }
        params.apply(text, start, end);
    }

    /**
     * The string resource filled with the app's name.
     */
    public String getStringWithAppName(int resId) {
        return Application.getContext().getString(resId, Application.getContext().getString(R.string.app_name));
    }

    public boolean isEmptyOrWhitespace(String text) {
        return text == null || text.trim().length() == 0;
    }

    /**
     * Removes white space and punctuation from both ends ("  'word,' " gives "word").
     */
    public String trimWhiteSpaceAndPunctuation(String text) {
        if (text == null) {
            return null;
        }
        int start = 0;
        int end = text.length();
        while (start < end && isSpaceOrPunctuation(text.charAt(start))) {
            start++;
        }
        while (end > start && isSpaceOrPunctuation(text.charAt(end - 1))) {
            end--;
        }
        return text.substring(start, end);
    }

    private static boolean isSpaceOrPunctuation(char c) {
        if (Character.isWhitespace(c) || Character.isSpaceChar(c)) {
            return true;
        }
        switch (Character.getType(c)) {
            case Character.CONNECTOR_PUNCTUATION:
            case Character.DASH_PUNCTUATION:
            case Character.START_PUNCTUATION:
            case Character.END_PUNCTUATION:
            case Character.INITIAL_QUOTE_PUNCTUATION:
            case Character.FINAL_QUOTE_PUNCTUATION:
            case Character.OTHER_PUNCTUATION:
                return true;
            default:
                return false;
        }
    }

    /**
     * Cuts the text to at most maxLength characters, ending on a whole word, followed by "...".
     */
    public String ellipsizeToLastWord(String text, int maxLength) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        String cut = text.substring(0, Math.max(0, maxLength - 3));
        int lastSpace = cut.lastIndexOf(' ');
        if (lastSpace > 0) {
            cut = cut.substring(0, lastSpace);
        }
        return cut.trim() + "...";
    }

    /**
     * Cuts the text to at most maxLength characters, with "..." at the end when asked.
     */
    public String truncate(String text, int maxLength, boolean addEllipsis) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        if (addEllipsis && maxLength > 3) {
            return text.substring(0, maxLength - 3) + "...";
        }
        return text.substring(0, maxLength);
    }

    public Spanned fromHtml(String html) {
        return Html.fromHtml(html == null ? "" : html);
    }

    public String removeHtmlTags(String html) {
        return html == null ? "" : Html.fromHtml(HTML_TAG.matcher(html).replaceAll(" ")).toString();
    }

    /**
     * The first entry of a separated list ("a,b" gives "a"), or the whole text.
     */
    public String getFirstStringFromList(String list, String separator) {
        if (list == null) {
            return null;
        }
        int index = list.indexOf(separator);
        return (index >= 0 ? list.substring(0, index) : list).trim();
    }

    /**
     * The locale as a language tag with the country ("en-US").
     */
    public String getProperLocaleStr(Locale locale) {
        String country = locale.getCountry();
        return TextUtils.isEmpty(country) ? locale.getLanguage() : locale.getLanguage() + "-" + country;
    }

    /**
     * The address in an HTTP Link header ("&lt;http://x&gt;; rel=..." gives "http://x").
     */
    public String getUrlFromLinkHeader(String linkHeader) {
        if (linkHeader == null) {
            return null;
        }
        Matcher matcher = LINK_HEADER_URL.matcher(linkHeader);
        return matcher.find() ? matcher.group(1) : linkHeader.trim();
    }

    /**
     * A search with * and ? wildcards as a SQL LIKE pattern; with contains, it matches anywhere.
     */
    public String wildcardToSQLLike(String search, boolean contains) {
        String like = search == null ? "" : search.trim().replace('*', '%').replace('?', '_');
        return contains ? "%" + like + "%" : like;
    }

    /**
     * A search with * and ? wildcards as a regular expression; with contains, it matches anywhere
     * (otherwise only whole texts). Empty for an empty search.
     */
    public String wildcardToRegexp(String search, boolean contains) {
        if (search == null || search.trim().length() == 0) {
            return "";
        }
        StringBuilder regexp = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (char c : search.trim().toCharArray()) {
            if (c == '*' || c == '?') {
                if (literal.length() > 0) {
                    regexp.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regexp.append(c == '*' ? ".*" : ".");
            } else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) {
            regexp.append(Pattern.quote(literal.toString()));
        }
        return contains ? regexp.toString() : "^" + regexp + "$";
    }

    /**
     * "First Middle Last" as "Last, First Middle"; several authors (separated by ',' '&' or ';')
     * each inverted and joined with " & ". A single word stays as it is.
     */
    public static String invertName(String names) {
        if (names == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (String name : names.split("\\s*(,|&|;)\\s*")) {
            String trimmed = name.trim();
            if (trimmed.length() == 0) {
                continue;
            }
            if (result.length() > 0) {
                result.append(" & ");
            }
            int lastSpace = trimmed.lastIndexOf(' ');
            result.append(lastSpace > 0 ? trimmed.substring(lastSpace + 1) + ", " + trimmed.substring(0, lastSpace) : trimmed);
        }
        return result.toString();
    }

    /**
     * The text without its bracketed parts ("Name (Editor)" gives "Name").
     */
    public static String removeBracketedSection(String text) {
        return text == null ? null : BRACKETED.matcher(text).replaceAll("").trim();
    }

    /**
     * A form of Japanese text for comparing: full-width and half-width forms made the same
     * (NFKC), katakana turned into hiragana, white space removed, as asked.
     */
    public static String normalizeJapaneseText(String text, boolean normalizeWidth, boolean katakanaToHiragana, boolean removeWhitespace) {
        if (text == null) {
            return null;
        }
        String result = normalizeWidth ? Normalizer.normalize(text, Normalizer.Form.NFKC) : text;
        if (katakanaToHiragana) {
            StringBuilder builder = new StringBuilder(result.length());
            for (char c : result.toCharArray()) {
                builder.append(c >= '\u30A1' && c <= '\u30F6' ? (char) (c - 0x60) : c);
            }
            result = builder.toString();
        }
        if (removeWhitespace) {
            result = result.replaceAll("\\s+", "");
        }
        return result;
    }
}
