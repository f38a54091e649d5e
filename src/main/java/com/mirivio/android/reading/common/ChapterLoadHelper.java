/*
 * Loads one chapter's HTML and then injects reader markup. The HTML comes from decrypted bytes
 * when they are available and from the file on disk otherwise, and leading whitespace and byte
 * order marks are stripped. FLEPUB chapters lose certain asset links and get bundled font,
 * media-player and common stylesheets in the head. Other chapters may get an end-of-book button, a
 * two-page page break and a loading spinner in the body, followed by a script, stylesheets and
 * style overrides before the closing head tag. Injection throws without a closing head tag, and
 * handleFileAsStringBuilder turns that failure into a null result.
 */
package com.mirivio.android.reading.common;

import android.text.TextUtils;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.KoboException;
import com.mirivio.android.content.EPubInfo;
import com.mirivio.android.content.EPubItem;
import com.mirivio.android.content.Volume;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.debug.DebugPrefs;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.reading.CSSOverride;
import com.mirivio.android.reading.TOCItemList;
import com.mirivio.android.reading.epub3.Epub3JavaScriptWrapper;
import com.mirivio.android.reading.server.ContentManager;
import com.mirivio.android.util.EPubUtil;
import com.mirivio.android.util.FileUtil;
import com.mirivio.android.util.FontCategory;
import com.mirivio.android.util.LangUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChapterLoadHelper extends BaseLoadHelper {

    /**
     * Inserted right after the opening head tag of FLEPUB chapters. It maps the four weight and
     * style combinations of the family 'serif' to bundled font files and sets that family on the
     * body. The asset URL prefix is read once, when the class loads.
     */
    private static final String CSS_INJECT_HEAD_START =
            "<style id=\"koboandroidstylehacks\" type=\"text/css\">"
                    + "@font-face { "
                    + "font-weight: normal; "
                    + "font-style: normal; "
                    + "font-family: 'serif'; "
                    + "src: url('" + ContentManager.INSTANCE.getAssetURLPrefix() + "fonts/LiberationSerif-Regular.ttf');"
                    + "} "
                    + "@font-face { "
                    + "font-weight: normal; "
                    + "font-style: italic; "
                    + "font-family: 'serif'; "
                    + "src: url('" + ContentManager.INSTANCE.getAssetURLPrefix() + "fonts/LiberationSerif-Italic.ttf');"
                    + "} "
                    + "@font-face { "
                    + "font-weight: bold; "
                    + "font-style: normal; "
                    + "font-family: 'serif'; "
                    + "src: url('" + ContentManager.INSTANCE.getAssetURLPrefix() + "fonts/LiberationSerif-Bold.ttf');"
                    + "} "
                    + "@font-face { "
                    + "font-weight: bold; "
                    + "font-style: italic; "
                    + "font-family: 'serif'; "
                    + "src: url('" + ContentManager.INSTANCE.getAssetURLPrefix() + "fonts/LiberationSerif-BoldItalic.ttf');"
                    + "} "
                    + "body {font-family: 'serif';} "
                    + "</style>";

    /**
     * Hides audio elements and links the media-player stylesheet; inserted just before the closing
     * head tag of FLEPUB chapters.
     */
    private static final String CSS_INJECT_HEAD_END = "<style id=\"koboandroidstylehacks\" type=\"text/css\">audio{visibility:hidden;}</style><link rel=\"stylesheet\" type=\"text/css\" href=\""
            + ContentManager.INSTANCE.getAssetURLPrefix() + "css/flepub/media-player.css\" />";

    private static final String CSS_ASSET_SCRIPT_KOBO;
    private static final String CSS_ASSET_SCRIPT_PUBLISHER;
    private static final String CSS_ASSET_SCRIPT_PUBLISHER_ADD_JP;
    private static final String CSS_ASSET_SCRIPT_HIGHLIGHT_DAY;
    private static final String CSS_ASSET_SCRIPT_HIGHLIGHT_NIGHT;
    private static final String CSS_ASSET_SCRIPT_HIGHLIGHT_DAY_VERTICAL;
    private static final String CSS_ASSET_SCRIPT_HIGHLIGHT_NIGHT_VERTICAL;
    private static final String CSS_ASSET_SCRIPT_COMMON;

    /**
     * Matches a link or script tag, plus an optional closing tag, when its href or src starts with
     * the Android asset URL or contains the marker word between non-letter characters. FLEPUB
     * chapters have every such tag removed before injection.
     */
    private static final Pattern errorLinks;

    static {
        String cssLinkStart = "<link rel=\"stylesheet\" href=\"" + ContentManager.INSTANCE.getAssetURLPrefix();
        String cssLinkEnd = "\" type=\"text/css\" />";
        CSS_ASSET_SCRIPT_KOBO = cssLinkStart + "css/epub/kobo-android.css" + cssLinkEnd;
        CSS_ASSET_SCRIPT_PUBLISHER = cssLinkStart + "css/epub/kobo-essential.css" + cssLinkEnd;
        CSS_ASSET_SCRIPT_PUBLISHER_ADD_JP = cssLinkStart + "css/epub/kobo-essential-add-jp.css" + cssLinkEnd;
        CSS_ASSET_SCRIPT_HIGHLIGHT_DAY = cssLinkStart + "css/epub/kobo-highlight-day.css" + cssLinkEnd;
        CSS_ASSET_SCRIPT_HIGHLIGHT_NIGHT = cssLinkStart + "css/epub/kobo-highlight-night.css" + cssLinkEnd;
        CSS_ASSET_SCRIPT_HIGHLIGHT_DAY_VERTICAL = cssLinkStart + "css/epub/kobo-highlight-day-vertical.css" + cssLinkEnd;
        CSS_ASSET_SCRIPT_HIGHLIGHT_NIGHT_VERTICAL = cssLinkStart + "css/epub/kobo-highlight-night-vertical.css" + cssLinkEnd;
        CSS_ASSET_SCRIPT_COMMON = cssLinkStart + "css/flepub/flepub-min.css" + cssLinkEnd;
        errorLinks = Pattern.compile(
                "<\\s*(link|script)\\s+[^>]*(?:href|src)\\s*=\\s*[\"']\\s*((file:///android_asset/)|([^\"']*[^a-z]kobo[^a-z]))[^\"']+[\"'][^>]*>(?:\\s*</\\s*(?:script|link)\\s*>)?", Pattern.CASE_INSENSITIVE);
    }

    /**
     * Runs full injection with the default writing mode, no paging CSS and single-page layout;
     * read errors give null.
     */
    public StringBuilder readItem(LibraryItem<Volume> libraryItem, EPubItem item) throws IOException {
        StringBuilder chapterHTML = handleFileAsStringBuilder(libraryItem, item, null, false);
        return chapterHTML;

    }

    public StringBuilder handleFileAsStringBuilder(LibraryItem<Volume> libraryItem, EPubItem item, String pagingCSS, boolean isTwoPageView) throws FileNotFoundException {
        return handleFileAsStringBuilder(libraryItem, item, WritingMode.UNDEFINED, true, pagingCSS, isTwoPageView);
    }

    /**
     * @param mode -- optional writing mode to use
     * @param doInjection -- if set to true, proper injection will be done. If false, not content injection will be done
     * @see #handleFileAsStringBuilder(LibraryItem, EPubItem, String, boolean)
     */
    public StringBuilder handleFileAsStringBuilder(LibraryItem<Volume> libraryItem, EPubItem item, WritingMode mode, boolean doInjection, String pagingCSS, boolean isTwoPageView)
            throws FileNotFoundException {
        // Stays null when reading or injection throws the helper's runtime exception, so callers
        // must check for null; the debug save step is skipped in that case.
        StringBuilder chapterHTML = null;
        try {
            chapterHTML = getChapterHTML(item, libraryItem.getId());

            if (Log.shouldSaveLogs()) {
                Log.e("decrypt", chapterHTML.toString());
            }
            if (doInjection) {
                chapterHTML = doInjection(libraryItem, item, chapterHTML, mode, pagingCSS, isTwoPageView);
            }
            if (DebugPrefs.getInstance().shouldSaveChapterHtml()) {
                EPubUtil.getInstance().saveDisplayData(libraryItem.getId(), libraryItem.getContent().getTitle(), item.getFullPath(), chapterHTML);
            }
        } catch (KoboException exception) {
            Log.e(getClass().getName(), "Can not read chapter file!", exception);
            chapterHTML = null;
        }
        return chapterHTML;
    }

    /**
     * Uses the decrypted bytes when getEncryptedResource returns any and reads the file at the
     * decoded path otherwise. Both builders get 2000 characters of spare capacity for later
     * insertions, and read failures become the helper's runtime exception.
     */
    public StringBuilder getChapterHTML(EPubItem item, String volumeId) {
        // check if this content is encrypted
        byte[] data = getEncryptedResource(item, volumeId);

        StringBuilder sb;
        if (data != null) {
            try {
                sb = FileUtil.INSTANCE.readBytesIntoStringBuilder(data, data.length + 2000);
            } catch (IOException e) {
                throw new KoboException("Cannot read chapter data", e);
            }

        } else {
            try {
                File f = new File(item.getDecodedFullPath());
                sb = FileUtil.INSTANCE.readFileIntoStringBuilder(f, (int) f.length() + 2000);
            } catch (IOException e) {
                throw new KoboException("Cannot read unencrypted FLEPub resource from disk", e);
            }
        }

        // strip leading whitespace, control characters and byte order marks
        int len = sb.length();
        for (int i = 0; i < len; i++) {
            char c = sb.charAt(i);
            if (Character.isWhitespace(c) || Character.isISOControl(c) || c == '\uFEFF') {
                continue;
            } else if (i > 0) {
                sb = sb.delete(0, i);
            }
            break;
        }

        return sb;
    }

    /**
     * Returns the same builder or a replacement, so callers must use the return value. Non-FLEPUB
     * chapters get their body insertions first and the head injection last.
     */
    public StringBuilder doInjection(LibraryItem<Volume> libraryItem, EPubItem item, StringBuilder chapterHTML, WritingMode mode, String pagingCSS, boolean isTwoPageView) {
        EPubInfo.Type type = libraryItem.getContent().getEPubInfo().getType();
        if (type == EPubInfo.Type.FLEPUB) {
            // Work around for FLEpub markup issues
            Matcher m = errorLinks.matcher(chapterHTML);
            // The matcher is reset after each deletion because the builder changed. The next
            // search starts at the deletion point, where the following text has shifted, and the
            // loop ends once no match remains.
            for (int p = 0; p < chapterHTML.length() && m.find(p); m.reset(chapterHTML)) {
                p = m.start();
                chapterHTML.delete(m.start(), m.end());
            }

            if (item.isImageChapter()) {
                // image-only chapters get no injection
            } else {
                chapterHTML = injectIntoHeadElementFLEPub(chapterHTML);
            }
        } else {
            TOCItemList chapters = libraryItem.getContent().getEPubInfo().getEPubItems().getChaptersInReadingOrder();
            // Only the last chapter in reading order, compared by identity, can receive the
            // end-of-book button.
            if (item == chapters.getEPubItem(chapters.size() - 1)) {

                // only inject "End of book" button if it's not a preview, not a japanese book, not an anonymous user.
                if (!libraryItem.isPreview() && !LangUtil.isJapanese(libraryItem.getContent().getLanguage())
                        && !UserProvider.getInstance().isAnonymousUser()) {
                    chapterHTML = injectCloseButton(item, chapterHTML);
                }
            }
            // two-page view gets a trailing page break before the closing body tag
            if (isTwoPageView) {
                // The page-break paragraph goes just before the closing body tag and is skipped
                // when that tag is not found.
                int pos = getPositionOfEndBodyTag(chapterHTML);
                if (pos != -1) {
                    chapterHTML.insert(pos, "<p style=\"page-break-before: always !important;\">&#160;</p>");
                }
            }

            injectSpinner(chapterHTML);

            // Throws when no closing head tag exists; handleFileAsStringBuilder turns this into
            // null.
            chapterHTML = injectIntoHeadElementEPub(libraryItem, item, chapterHTML, mode, pagingCSS);
        }
        return chapterHTML;
    }

    /**
     * First removes one earlier injected link, style and script element each from the head. It
     * then inserts, before the closing head tag and in this order: the script tag, the base
     * stylesheets, the DPI meta tag (only for books that are neither Japanese nor image-wrapped),
     * a style block with common and font-family overrides, the highlight sheet and any paging CSS.
     * Example: a Japanese book in VERTICAL_RL mode with night mode on gets the script,
     * CSS_ASSET_SCRIPT_PUBLISHER plus the Japanese add-on, the style block and the night vertical
     * highlight sheet.
     */
    private StringBuilder injectIntoHeadElementEPub(LibraryItem<Volume> libraryItem, EPubItem item, StringBuilder chapterHTML, WritingMode mode, String pagingCSS) {
        chapterHTML = extractKoboElementsFromHead(chapterHTML);
        int posHTMLEnd = getPositionOfEndHeadTag(chapterHTML);
        if (posHTMLEnd >= 0) {
            StringBuilder sbInsertCSSOverrides = new StringBuilder();
            boolean isNightModeOn = SettingsHelper.getInstance().isNightModeOn();
            sbInsertCSSOverrides.append(Epub3JavaScriptWrapper.INSTANCE.getScriptTag()).append("\n");

            boolean isJapanese = LangUtil.isJapanese(libraryItem.getContent().getLanguage());
            if (isJapanese || item.isImageWrappedInXhtmlChapter()) {
                // override style for Japanese ePubs
                sbInsertCSSOverrides.append(CSS_ASSET_SCRIPT_PUBLISHER).append("\n");
                if (isJapanese) {
                    sbInsertCSSOverrides.append(CSS_ASSET_SCRIPT_PUBLISHER_ADD_JP).append("\n");
                }
            } else {
                // The user setting picks between the reader's own stylesheet and the
                // publisher-style one.
                sbInsertCSSOverrides.append(SettingsProvider.BooleanPrefs.SETTINGS_USE_KOBO_STYLE.get() ? CSS_ASSET_SCRIPT_KOBO : CSS_ASSET_SCRIPT_PUBLISHER).append("\n");

                sbInsertCSSOverrides.append(getMetaTagInjectStr()).append("\n");
            }

            FontCategory fontCategory = FontCategory.find(libraryItem.getContent());
            sbInsertCSSOverrides
                    .append("<style id=\"koboandroidstylehacks\" type=\"text/css\">")
                    .append(CSSOverride.getCommonCSSOverride())
                    .append(CSSOverride.getFontFamilyCSSOverride(fontCategory));
            sbInsertCSSOverrides.append("</style>")
                    .append("\n");

            // Only VERTICAL_RL uses the vertical highlight sheets; every other mode, UNDEFINED
            // included, uses the horizontal ones.
            if (mode == WritingMode.VERTICAL_RL) {
                sbInsertCSSOverrides.append(isNightModeOn ? CSS_ASSET_SCRIPT_HIGHLIGHT_NIGHT_VERTICAL : CSS_ASSET_SCRIPT_HIGHLIGHT_DAY_VERTICAL);
            } else {
                sbInsertCSSOverrides.append(isNightModeOn ? CSS_ASSET_SCRIPT_HIGHLIGHT_NIGHT : CSS_ASSET_SCRIPT_HIGHLIGHT_DAY);
            }

            // Null or empty paging CSS adds nothing.
            if (!TextUtils.isEmpty(pagingCSS)) {
                sbInsertCSSOverrides.append("\n");
                sbInsertCSSOverrides.append("<style type=\"text/css\">");
                sbInsertCSSOverrides.append(pagingCSS);
                sbInsertCSSOverrides.append("</style>");
            }

            sbInsertCSSOverrides.append("\n");
            // Inserting before the closing tag places all of this after the chapter's own head
            // content, so these rules win over publisher rules of equal specificity.
            chapterHTML.insert(posHTMLEnd, sbInsertCSSOverrides);
        } else {
            throw new KoboException("Can not locate closing head tag in the chapter's html!");
        }
        return chapterHTML;
    }

    /**
     * Cuts off anything after the AbstractContentViewer.HTML_END match, inserts the end-of-head
     * blocks and then the start-of-head fonts; throws when either head tag is missing.
     */
    private StringBuilder injectIntoHeadElementFLEPub(StringBuilder chapterHTML) {
        Matcher matcher = AbstractContentViewer.HTML_END.matcher(chapterHTML);
        if (matcher.find()) {
            chapterHTML.setLength(matcher.end());
        }

        int posHTMLEnd = getPositionOfEndHeadTag(chapterHTML);
        if (posHTMLEnd >= 0) {

            // Both inserts use the same index, so the second lands ahead of the first:
            // CSS_INJECT_HEAD_END ends up before CSS_ASSET_SCRIPT_COMMON. Both are done before the
            // opening-tag insert, because that insert would shift posHTMLEnd.
            chapterHTML.insert(posHTMLEnd, CSS_ASSET_SCRIPT_COMMON);
            chapterHTML.insert(posHTMLEnd, CSS_INJECT_HEAD_END);

            // The opening tag is searched for only before the closing head tag, so a tag in the
            // body cannot match.
            matcher = AbstractContentViewer.HEAD_OPENING.matcher(chapterHTML.substring(0, posHTMLEnd));
            if (matcher.find()) {
                chapterHTML.insert(matcher.end(), CSS_INJECT_HEAD_START);
            } else {
                throw new KoboException("Can not locate opening head tag in the chapter's html!");
            }
        } else {
            throw new KoboException("Can not locate closing head tag in the chapter's html!");
        }
        return chapterHTML;
    }

    /**
     * Only HTML chapters get the button. A missing closing body tag gives -1, and inserting at -1
     * throws StringIndexOutOfBoundsException, which is logged so the chapter still loads without
     * the button.
     */
    private StringBuilder injectCloseButton(EPubItem item, StringBuilder chapterHTML) {
        if (item.isHtmlChapter()) {
            try {
                int pos = getPositionOfEndBodyTag(chapterHTML);
                chapterHTML.insert(pos, HtmlCloseButton.build());
            } catch (StringIndexOutOfBoundsException e) {
                Log.e(getClass().getName(), "Could not inject close button", e);
            }
        }
        return chapterHTML;
    }

    private static Pattern bodyStartTagPattern = null;

    /**
     * Compiled on first use and reused afterwards.
     */
    private static Pattern getBodyStartTagPattern() {
        if (bodyStartTagPattern == null) {
            // Compile the regexp once
            bodyStartTagPattern = Pattern.compile("<\\s*body[^>]*>", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        }
        return bodyStartTagPattern;
    }

    private void injectSpinner(StringBuilder chapterHTML) {
        final Matcher m = getBodyStartTagPattern().matcher(chapterHTML);
        // Needs an opening body tag with at least one character after it. The spinner element
        // takes the current background color from CSSOverride.
        if (m.find() && m.end() < chapterHTML.length()) {
            final StringBuilder stylesheet = new StringBuilder();
            stylesheet.append("<koboSpinnerBg id=\"")
                    .append("koboLoadingSpinner")
                    .append("\" style=\"background-color: ");
            stylesheet.append(CSSOverride.backgroundColor());
            stylesheet.append("\" border=\"0px\" ></koboSpinnerBg>");

            chapterHTML.insert(m.end(), stylesheet);
        }
    }

    private String getMetaTagInjectStr() {
        return DeviceFactory.INSTANCE.getDeviceDPIMetaTag();
    }

    /**
     * Only the first match of each of the three patterns is removed, and only from the text before
     * the closing head tag. Without a closing head tag the builder is returned unchanged.
     */
    private StringBuilder extractKoboElementsFromHead(StringBuilder chapterHTML) {
        int posHTMLEnd = getPositionOfEndHeadTag(chapterHTML);
        if (posHTMLEnd >= 0) {
            String head = chapterHTML.substring(0, posHTMLEnd);

            Pattern koboAndroid = Pattern.compile("<link.*kobo.*(/>|</link>)", Pattern.CASE_INSENSITIVE);
            head = koboAndroid.matcher(head).replaceFirst("");

            Pattern koboStyle = Pattern.compile("<style.*kobo.*(/>|</style>)", Pattern.CASE_INSENSITIVE);
            head = koboStyle.matcher(head).replaceFirst("");

            Pattern koboScript = Pattern.compile("<script.*kobo.*(/>|</script>)", Pattern.CASE_INSENSITIVE);
            head = koboScript.matcher(head).replaceFirst("");

            chapterHTML.replace(0, posHTMLEnd, head);
        }

        return chapterHTML;
    }

    /**
     * Finds only the all-lowercase or all-uppercase form; a mixed-case "</Body" gives -1.
     */
    private int getPositionOfEndBodyTag(StringBuilder sb) {
        int html = sb.indexOf("</body");
        if (html == -1) {
            html = sb.indexOf("</BODY");
        }

        return html;
    }

    /**
     * Returns the index of "<" in the first closing head tag, with or without a namespace prefix,
     * or -1 if there is none. Inserting at that index places text right before the tag.
     */
    private int getPositionOfEndHeadTag(StringBuilder html) {
        // also matches namespaced head tags, e.g. </clara:head>
        String htmlStr = html.toString();
        Pattern p = Pattern.compile("</(.*:|)head", Pattern.CASE_INSENSITIVE);
        Matcher htmlEndMatcher = p.matcher(htmlStr);

        Integer posHTMLEnd = -1;
        if (htmlEndMatcher.find()) {
            posHTMLEnd = htmlEndMatcher.start();
        }

        return posHTMLEnd;
    }
}
