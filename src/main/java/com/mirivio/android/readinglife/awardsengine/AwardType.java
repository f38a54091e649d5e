/*
 * Each constant ties an award to its string id, the stat whose events move it, the count that
 * earns it, whether it shows before it is earned, and the string and drawable resource ids for its
 * name, images, descriptions, log line and Facebook share. All constants are built by the one
 * constructor and never change. fromAchievementId maps a stored id back to its constant, and
 * getStringContext gives the context for turning the ids into text.
 */
package com.mirivio.android.readinglife.awardsengine;

import android.content.Context;

import com.mirivio.android.Application;
import com.mirivio.android.readinglife.statsengine.StatType;
import com.mirivio.android.tw.R;

/**
 * The awards a reader can earn, in the order they are shown. Each is earned when its progress
 * reaches 1: its trigger stat counted up to the count to achieve (the progress calculator of
 * ProgressCalcFactory says how). Award texts may name event data as |-EVENT_PARAMETER_...-|.
 */
public enum AwardType {
    /**
     * Arguments run in this order: id, trigger stat, count to achieve, visible flag, name, large
     * image, small image, Facebook image URL, complete text, incomplete text, log message,
     * Facebook message and Facebook title. A swap of two int ids still compiles, so keep this
     * order.
     */
    FIRST_BOOK("first_book", StatType.STAT_TYPE_BOOK_COMPLETED, 1, true,
            R.string.award_first_book_name, R.drawable.award_first_book_large, R.drawable.award_first_book_small, R.string.award_first_book_fb_image_url,
            R.string.award_first_book_complete, R.string.award_first_book_incomplete, R.string.award_first_book_log,
            R.string.award_first_book_fb_message, R.string.award_first_book_fb_title),
    /**
     * This uses the same trigger stat and the same calculator as FIRST_BOOK, so one book
     * completion moves both awards; only the target differs (1 against 5).
     */
    BOOK_LOVER("book_lover", StatType.STAT_TYPE_BOOK_COMPLETED, 5, true,
            R.string.award_book_lover_name, R.drawable.award_book_lover_large, R.drawable.award_book_lover_small, R.string.award_book_lover_fb_image_url,
            R.string.award_book_lover_complete, R.string.award_book_lover_incomplete, R.string.award_book_lover_log,
            R.string.award_book_lover_fb_message, R.string.award_book_lover_fb_title),
    /**
     * The count is taken across all page-turn occurrences, not per book, with 1000 as the target.
     */
    PAGE_TURNER("page_turner", StatType.STAT_TYPE_PAGE_TURNED, 1000, true,
            R.string.award_page_turner_name, R.drawable.award_page_turner_large, R.drawable.award_page_turner_small, R.string.award_page_turner_fb_image_url,
            R.string.award_page_turner_complete, R.string.award_page_turner_incomplete, R.string.award_page_turner_log,
            R.string.award_page_turner_fb_message, R.string.award_page_turner_fb_title),
    /**
     * Handled by the default single-action calculator of ProgressCalcFactory, like LOL and
     * SOCIALITE.
     */
    MARATHON("marathon", StatType.STAT_TYPE_READ_FOR_TWO_HOURS, 1, true,
            R.string.award_marathon_name, R.drawable.award_marathon_large, R.drawable.award_marathon_small, R.string.award_marathon_fb_image_url,
            R.string.award_marathon_complete, R.string.award_marathon_incomplete, R.string.award_marathon_log,
            R.string.award_marathon_fb_message, R.string.award_marathon_fb_title),
    NOTE_TAKER("note_taker", StatType.STAT_TYPE_NOTE_ADDED, 10, true,
            R.string.award_note_taker_name, R.drawable.award_note_taker_large, R.drawable.award_note_taker_small, R.string.award_note_taker_fb_image_url,
            R.string.award_note_taker_complete, R.string.award_note_taker_incomplete, R.string.award_note_taker_log,
            R.string.award_note_taker_fb_message, R.string.award_note_taker_fb_title),
    HIGHLIGHTER("highlighter", StatType.STAT_TYPE_HIGHLIGHT_ADDED, 10, true,
            R.string.award_highlighter_name, R.drawable.award_highlighter_large, R.drawable.award_highlighter_small, R.string.award_highlighter_fb_image_url,
            R.string.award_highlighter_complete, R.string.award_highlighter_incomplete, R.string.award_highlighter_log,
            R.string.award_highlighter_fb_message, R.string.award_highlighter_fb_title),
    /**
     * One of two constants that pass false for visibleWhenIncomplete; the other is SCOUT_LEADER.
     */
    LOL("lol", StatType.STAT_TYPE_NOTE_WITH_LOL, 1, false,
            R.string.award_lol_name, R.drawable.award_lol_large, R.drawable.award_lol_small, R.string.award_lol_fb_image_url,
            R.string.award_lol_complete, R.string.award_lol_incomplete, R.string.award_lol_log,
            R.string.award_lol_fb_message, R.string.award_lol_fb_title),
    SOCIALITE("socialite", StatType.STAT_TYPE_SIGNED_INTO_FACEBOOK, 1, true,
            R.string.award_socialite_name, R.drawable.award_socialite_large, R.drawable.award_socialite_small, R.string.award_socialite_fb_image_url,
            R.string.award_socialite_complete, R.string.award_socialite_incomplete, R.string.award_socialite_log,
            R.string.award_socialite_fb_message, R.string.award_socialite_fb_title),
    /**
     * Shares STAT_TYPE_BOOK_ADDED with SUPERFAN, but uses the library size calculator with a
     * target of 50.
     */
    LIBRARY_BUILDER("library_builder", StatType.STAT_TYPE_BOOK_ADDED, 50, true,
            R.string.award_library_builder_name, R.drawable.award_library_builder_large, R.drawable.award_library_builder_small, R.string.award_library_builder_fb_image_url,
            R.string.award_library_builder_complete, R.string.award_library_builder_incomplete, R.string.award_library_builder_log,
            R.string.award_library_builder_fb_message, R.string.award_library_builder_fb_title),
    /**
     * The only award given the same-author calculator and the same-author data injector, which
     * adds the author and title fields its texts can name.
     */
    SUPERFAN("superfan", StatType.STAT_TYPE_BOOK_ADDED, 3, true,
            R.string.award_superfan_name, R.drawable.award_superfan_large, R.drawable.award_superfan_small, R.string.award_superfan_fb_image_url,
            R.string.award_superfan_complete, R.string.award_superfan_incomplete, R.string.award_superfan_log,
            R.string.award_superfan_fb_message, R.string.award_superfan_fb_title),
    /**
     * The target of 7 is read through the consecutive-reading-days calculator; its READ_HOUR
     * events also add a reading day entry in the stats engine.
     */
    DEDICATED_READER("dedicated_reader", StatType.STAT_TYPE_READ_HOUR, 7, true,
            R.string.award_dedicated_reader_name, R.drawable.award_dedicated_reader_large, R.drawable.award_dedicated_reader_small, R.string.award_dedicated_reader_fb_image_url,
            R.string.award_dedicated_reader_complete, R.string.award_dedicated_reader_incomplete, R.string.award_dedicated_reader_log,
            R.string.award_dedicated_reader_fb_message, R.string.award_dedicated_reader_fb_title),
    /**
     * Its calculator reads the award engine's completed award count rather than this trigger stat;
     * the award stays hidden until earned, with a target of 10.
     */
    SCOUT_LEADER("scout_leader", StatType.STAT_TYPE_AWARD_EARNED, 10, false,
            R.string.award_scout_leader_name, R.drawable.award_scout_leader_large, R.drawable.award_scout_leader_small, R.string.award_scout_leader_fb_image_url,
            R.string.award_scout_leader_complete, R.string.award_scout_leader_incomplete, R.string.award_scout_leader_log,
            R.string.award_scout_leader_fb_message, R.string.award_scout_leader_fb_title);

    /**
     * The key that fromAchievementId matches, ignoring case.
     */
    private final String achievementId;
    /**
     * Several constants share a trigger stat: BOOK_COMPLETED twice and BOOK_ADDED twice.
     */
    private final StatType triggerStat;
    /**
     * Target count; it is 1 for awards earned by a single occurrence.
     */
    private final int totalCountToAchieve;
    private final boolean visibleWhenIncomplete;
    /**
     * The resource ids from here on are plain ints; all are R.string ids except the two image ids,
     * which are R.drawable.
     */
    private final int nameId;
    private final int largeImageId;
    private final int smallImageId;
    /**
     * A string resource that holds the URL, not a drawable.
     */
    private final int facebookImageUrlId;
    private final int completeDescriptionId;
    private final int incompleteDescriptionId;
    private final int eventLogMessageId;
    private final int facebookShareMessageId;
    private final int facebookShareTitleId;

    AwardType(String achievementId, StatType triggerStat, int totalCountToAchieve, boolean visibleWhenIncomplete,
              int nameId, int largeImageId, int smallImageId, int facebookImageUrlId, int completeDescriptionId,
              int incompleteDescriptionId, int eventLogMessageId, int facebookShareMessageId, int facebookShareTitleId) {
        this.achievementId = achievementId;
        this.triggerStat = triggerStat;
        // Values are stored as given; nothing checks that the ids exist or that the count is
        // positive.
        this.totalCountToAchieve = totalCountToAchieve;
        this.visibleWhenIncomplete = visibleWhenIncomplete;
        this.nameId = nameId;
        this.largeImageId = largeImageId;
        this.smallImageId = smallImageId;
        this.facebookImageUrlId = facebookImageUrlId;
        this.completeDescriptionId = completeDescriptionId;
        this.incompleteDescriptionId = incompleteDescriptionId;
        this.eventLogMessageId = eventLogMessageId;
        this.facebookShareMessageId = facebookShareMessageId;
        this.facebookShareTitleId = facebookShareTitleId;
    }

    /**
     * Throws IllegalArgumentException for an id of no award.
     */
    public static AwardType fromAchievementId(String achievementId) {
        // Scans values() in declaration order and returns the first case-insensitive match, so
        // "FIRST_BOOK" and "first_book" both give FIRST_BOOK; values() builds a new array on each
        // call.
        for (AwardType type : values()) {
            // equalsIgnoreCase returns false for a null argument, so a null id reaches the throw
            // rather than failing here.
            if (type.achievementId.equalsIgnoreCase(achievementId)) {
                return type;
            }
        }
        // The message includes the unmatched id, or "null" when the id was null.
        throw new IllegalArgumentException("No award with achievement id " + achievementId);
    }

    /**
     * The context the award texts are read from.
     */
    public static Context getStringContext() {
        // Returns the app-wide context from Application rather than any caller's context.
        return Application.getContext();
    }

    public String getAchievementId() {
        return achievementId;
    }

    public StatType getTriggerStat() {
        return triggerStat;
    }

    public int getTotalCountToAchieve() {
        return totalCountToAchieve;
    }

    /**
     * Hidden awards show only once earned.
     */
    public boolean isVisibleWhenIncomplete() {
        return visibleWhenIncomplete;
    }

    public int getNameId() {
        return nameId;
    }

    public int getLargeImageId() {
        return largeImageId;
    }

    public int getSmallImageId() {
        return smallImageId;
    }

    public int getFacebookImageUrlId() {
        return facebookImageUrlId;
    }

    public int getCompleteDescriptionId() {
        return completeDescriptionId;
    }

    public int getIncompleteDescriptionId() {
        return incompleteDescriptionId;
    }

    public int getEventLogMessageId() {
        return eventLogMessageId;
    }

    public int getFacebookShareMessageId() {
        return facebookShareMessageId;
    }

    public int getFacebookShareTitleId() {
        return facebookShareTitleId;
    }
}
