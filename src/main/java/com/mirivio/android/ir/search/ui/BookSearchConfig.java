package com.mirivio.android.ir.search.ui;

/**
 * Settings of one book search: whether stem matches count as hits (fuzzyMode), whether words are
 * also compared by sound (phonetics) and whether such matches count as hits (mergePhonetics)
 * rather than suggestions; which chapters are searched; the color of a hit in its context.
 */
public class BookSearchConfig {
    public enum ChapterRange {
        ALL,
        CURRENT
    }

    public final boolean fuzzyMode;
    public final boolean phonetics;
    public final boolean mergePhonetics;
    public final ChapterRange range;
    public final int chapter;
    public final int color;

    public BookSearchConfig(boolean fuzzyMode, boolean phonetics, boolean mergePhonetics, ChapterRange range,
            int chapter, int color) {
        this.fuzzyMode = fuzzyMode;
        this.phonetics = phonetics;
        this.mergePhonetics = mergePhonetics;
        this.range = range;
        this.chapter = chapter;
        this.color = color;
    }

    public boolean ignoreChapter(int chapterNum) {
        return range == ChapterRange.CURRENT && chapterNum != chapter;
    }
}
