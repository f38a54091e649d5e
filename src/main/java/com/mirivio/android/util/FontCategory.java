package com.mirivio.android.util;

import com.mirivio.android.content.Content;

/**
 * Which set of reading settings (font, size) applies to a book: Japanese books keep their own.
 */
public enum FontCategory {
    DEFAULT,
    JAPANESE;

    public static <T extends Content> FontCategory find(T content) {
        return content != null && LangUtil.isJapanese(content.getLanguage()) ? JAPANESE : DEFAULT;
    }
}
