/*
 * Classifies language tags. normalizeLang maps Traditional Chinese variants ("zh-tw", "zh-Hant"
 * and their listed case forms) to "zh-TW". A tag matches a target when its primary subtag equals
 * the target ignoring case, or when its normalized form does. Empty or null tags never match.
 */
package com.mirivio.android.util;

import android.text.TextUtils;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.Volume;

public final class LangUtil {

    public static String normalizeLang(String lang) {
        // Only these four case forms are recognized. "zh-Hant-HK" becomes "zh-TW", while "zh-CN"
        // is returned unchanged. A null tag throws.
        if (lang.startsWith("zh-tw") || lang.startsWith("zh-TW") || lang.startsWith("zh-Hant") || lang.startsWith("zh-hant")) {
            lang = "zh-TW";
        }
        return lang;
    }

    public static boolean isJapanese(String lang) {
        return isLanguageMatched(lang, "ja");

    }

    public static boolean isChinese(String lang) {
        return isLanguageMatched(lang, "zh");
    }

    public static boolean isTraditionalChinese(String lang) {
        return isLanguageMatched(lang, "zh-TW");
    }

    private static boolean isLanguageMatched(String lang, String language) {
        boolean result = false;
        if (!TextUtils.isEmpty(lang)) {
            try {
                String[] splitted = lang.split("-");
                if (splitted.length >= 1) {
                    // Example: isTraditionalChinese("zh-hant") gives a primary subtag "zh", which
                    // does not equal "zh-TW", but the normalized form "zh-TW" does, so it is true.
                    // isChinese("zh-TW") is true through the primary subtag "zh".
                    if (language.equalsIgnoreCase(splitted[0]) || language.equalsIgnoreCase(normalizeLang(lang))) {
                        result = true;
                    }
                }
            } catch (Throwable t) {
                Log.e(Volume.class.getSimpleName(), "Failed to parse language");
            }
        }
        return result;
    }

}
