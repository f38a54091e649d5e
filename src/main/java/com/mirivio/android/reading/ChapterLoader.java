/*
 * Loads one chapter of a volume's ePub as markup and prepares its head for the reader.
 * getChapterContent reads the chapter bytes, decrypting them when the volume holds a key for that
 * path, and decodes them into a StringBuilder sized by estimateChapterTextSize. It then passes the
 * text to injectJSAndCSS. That method strips existing link and style elements matching its
 * patterns, then inserts script tags, a stylesheet pair, a device meta tag and a font-category CSS
 * override just before the closing head tag. insertExtraJS adds further script references at that
 * same anchor.
 */
package com.mirivio.android.reading;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.Volume;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.reading.common.AbstractContentViewer;
import com.mirivio.android.reading.server.ContentManager;
import com.mirivio.android.util.EPubUtil;
import com.mirivio.android.util.FileUtil;
import com.mirivio.android.util.FontCategory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChapterLoader {
    
    /**
     * Built once at class load, so ContentManager.INSTANCE must already return the asset prefix
     * when this class is initialized; every script tag starts with it.
     */
    private static final String JS_SCRIPT_START = "<script language=\"javascript\" src=\"" + ContentManager.INSTANCE.getAssetURLPrefix();
    /**
     * Six script references concatenated in load order; each piece closes its own src attribute
     * and tag, so the order here is the order the page runs them.
     */
    private static final String JS_ASSET_SCRIPT = JS_SCRIPT_START + "lib/json2.js\"></script>" +
            JS_SCRIPT_START + "lib/jquery-2.1.0.min.js\"></script>" +
            JS_SCRIPT_START + "js/kobo_libs.js\"></script>" +
            JS_SCRIPT_START + "js/util.js\"></script>" +
            JS_SCRIPT_START + "js/epub/kobo.js\"></script>" +
            JS_SCRIPT_START + "js/epub/selection.js\"></script>";
    
    /**
     * The two stylesheet pairs share the same second sheet and differ only in the first;
     * injectJSAndCSS picks one per chapter from a setting.
     */
    private static final String CSS_ASSET_SCRIPT_KOBO;
    private static final String CSS_ASSET_SCRIPT_PUBLISHER;
    static {
        final String cssLinkStart = "<link rel=\"stylesheet\" href=\"" + ContentManager.INSTANCE.getAssetURLPrefix();
        final String cssLinkEnd = "\" type=\"text/css\" />";
        CSS_ASSET_SCRIPT_KOBO = cssLinkStart + "css/epub/kobo-android.css"
                + cssLinkEnd + cssLinkStart + "css/epub/kobo-highlight-day.css"
                + cssLinkEnd;
        CSS_ASSET_SCRIPT_PUBLISHER = cssLinkStart + "css/epub/kobo-essential.css"
                + cssLinkEnd + cssLinkStart + "css/epub/kobo-highlight-day.css"
                + cssLinkEnd;
    }

    /**
     * Supplies the per-chapter decrypt key and the font category used for the CSS override.
     */
    private Volume volume;
    
    public ChapterLoader(Volume volume) {
        this.volume = volume;
    }
    
    /**
     * Gets the chapter content and injects necessary Javascript and CSS.
     * 
     * @param chapterPath The specific path of the chapter to load.
     * @return {@link StringBuilder} containing the text of the chapter in question.
     */
    public StringBuilder getChapterContent(String chapterPath) {
        StringBuilder contents = new StringBuilder();
        // A locked chapter is never read, so contents stays empty and injectJSAndCSS returns it
        // untouched, since it only acts on non-empty text.
        if (!EPubUtil.getInstance().isChapterLocked(chapterPath)) {
            byte[] data = null;
            String decryptKey = volume.getDecryptKey(chapterPath);
            // A null key means the chapter is stored unencrypted and is read directly.
            if (decryptKey == null) {
                data = EPubUtil.getInstance().getFileBytes(chapterPath);
            } else {
                data = EPubUtil.getInstance().getDecryptedFileBytes(chapterPath, decryptKey);
            }

            // The buffer capacity covers the raw bytes plus the markup added later, so the head
            // insertion can fit without the builder growing.
            int approximateChapterTextSize = estimateChapterTextSize(data);
            // On a read failure the error is only logged and contents keeps the empty builder made
            // above, so callers get an empty chapter rather than an exception.
            try {
                contents = FileUtil.INSTANCE.readBytesIntoStringBuilder(data, approximateChapterTextSize);
            } catch (FileNotFoundException e) {
                Log.e(getClass().toString(), "", e);
            } catch (IOException e) {
                Log.e(getClass().toString(), "", e);
            }
        }
        return injectJSAndCSS(contents);
    }
    
    /**
     * Injects Javascript and CSS in the current content.
     */
    public StringBuilder injectJSAndCSS(StringBuilder contents) {
        if (contents != null && contents.length() > 0) {
            String chapterText = contents.toString();
            // Without DOTALL, '.' stops at line breaks, so a match stays on one line. Being
            // greedy, it removes from the first "<link" to the last "/>" on that line when the
            // pattern's word appears between them.
            Pattern p = Pattern.compile("<link.*kobo.*/>", Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(chapterText);
            String replace = "";
            chapterText = m.replaceAll(replace);
            // Removes a style element only when its opening and closing tags sit on the same line,
            // for the same reason as the link pattern.
            p = Pattern.compile("<style.*kobo.*</style>", Pattern.CASE_INSENSITIVE);
            m = p.matcher(chapterText);
            chapterText = m.replaceAll(replace);
            // The cleaned text is written back into the caller's builder, so the returned object
            // is the same instance that was passed in.
            contents.setLength(0);
            contents.append(chapterText);
            
            // With no closing head tag, nothing is injected, but the stripped text is still
            // returned.
            m = AbstractContentViewer.HEAD_CLOSING.matcher(contents);
            if (m.find()) {
                String javascriptInjectString = JS_ASSET_SCRIPT;
                String cssInjectString = SettingsProvider.BooleanPrefs.SETTINGS_USE_KOBO_STYLE.get().booleanValue()
                        ? CSS_ASSET_SCRIPT_KOBO : CSS_ASSET_SCRIPT_PUBLISHER;
                String metaTagInjectString = getMetaTagInjectStr();
                String cssOverride = CSSOverride.getCSSOverride(FontCategory.find(volume));
                
                StringBuilder inject = new StringBuilder();
                inject.append(javascriptInjectString).append(cssInjectString).append("\n")
                        .append(metaTagInjectString).append("\n");
                // The override CSS gets its own style element, placed after the linked sheets. In
                // CSS cascade order its rules then win over theirs at equal specificity.
                inject.append("\n")
                    .append("<style id=\"koboandroidstylehacks\" type=\"text/css\">")
                    .append(cssOverride).append("</style>");
                // Inserting at m.start() puts the whole block immediately before the closing head
                // tag.
                contents.insert(m.start(), inject.toString());
            }
        }
        return contents;
    }
    
    /**
     * Injects additional Javascript script references in the current content.
     */
    public void insertExtraJS(StringBuilder contents, String scriptName) {
        // Each insertion lands before the closing tag. A script added here after injectJSAndCSS
        // therefore follows the injected block.
        Matcher m = AbstractContentViewer.HEAD_CLOSING.matcher(contents);
        if (m.find()) {
            // scriptName is a path under the asset prefix; "js/extra.js" yields src set to the
            // prefix followed by "js/extra.js".
            String injectString = JS_SCRIPT_START + scriptName + "\"></script>";
            contents.insert(m.start(), injectString);
        }
    }
    
    /**
     * Approximates the size of the chapter text with the data passed in.
     * 
     * @param data The chapter data we're trying to build a buffer for.
     * @return The number of characters to use to create our buffer.
     */
    private int estimateChapterTextSize(byte[] data) {
        // Counts the first stylesheet pair whatever the setting says. The 1024 slack covers the
        // newlines and closing style tag not counted here. A 50,000-byte chapter with 900
        // characters of injected strings gives 51,924.
        String javascriptInjectString = JS_ASSET_SCRIPT;
        String cssInjectString = CSS_ASSET_SCRIPT_KOBO;
        String metaTagInjectString = getMetaTagInjectStr();
        String cssOverride = CSSOverride.getCSSOverride(FontCategory.find(volume));
        // data.length counts bytes, not decoded characters, so this is only an approximation of
        // the final text length.
        return data.length
                + javascriptInjectString.length()
                + cssInjectString.length()
                + "<style id=\"koboandroidstylehacks\" type=\"text/css\">".length()
                + metaTagInjectString.length() + cssOverride.length()
                + 1024;
    }
    
    /**
     * Called both when estimating and when injecting, so the meta tag is fetched twice per loaded
     * chapter.
     */
    private String getMetaTagInjectStr () {
        return DeviceFactory.INSTANCE.getDeviceDPIMetaTag();
    }
}
