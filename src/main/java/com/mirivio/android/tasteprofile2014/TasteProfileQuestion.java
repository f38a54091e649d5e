package com.mirivio.android.tasteprofile2014;

import com.mirivio.android.Application;
import com.mirivio.android.tw.R;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Contains all questions for Taste Profile, along with their
 * corresponding statements.
 *
 */
public enum TasteProfileQuestion {
    /**
     * name() is the key in valuesMap, getValues and the remaining-questions setting. Renaming a
     * constant changes stored keys. The first argument is the separate analytics id.
     */
    ONE("LastGoodBook",
        R.string.taste_profile_question_1,
        R.string.taste_profile_statement_1),

    TWO("FavouriteAuthorBook",
        R.string.taste_profile_question_2,
        R.string.taste_profile_statement_2),

    THREE("HaventRead",
          R.string.taste_profile_question_3,
          R.string.taste_profile_statement_3),

    FOUR("AllTimeFavourite",
         R.string.taste_profile_question_4,
         R.string.taste_profile_statement_4),

    FIVE("ChangedYourLife",
         R.string.taste_profile_question_5,
         R.string.taste_profile_statement_5),

    SIX("LaughOutLoud",
        R.string.taste_profile_question_6,
        R.string.taste_profile_statement_6),

    SEVEN("MadeYouThink",
          R.string.taste_profile_question_7,
          R.string.taste_profile_statement_7);

    private String trackingQuestionId;
    private int questionId;
    private int statementId;

    private TasteProfileQuestion(String trackingQuestionId, int questionId, int statementId) {
        this.trackingQuestionId = trackingQuestionId;
        this.questionId = questionId;
        this.statementId = statementId;
    }

    public String getTrackingQuestionId() {
        return trackingQuestionId;
    }

    /**
     * The text is resolved through the application context on each call, not cached, so it follows
     * the current resources.
     */
    public String getQuestion() {
        return Application.getContext().getString(questionId);
    }

    public String getStatement() {
        return Application.getContext().getString(statementId);
    }

    /**
     * Builds a new map on every call, in declaration order and keyed by name(), so callers may
     * modify it without affecting each other.
     */
    public static LinkedHashMap<String, TasteProfileQuestion> valuesMap() {
        LinkedHashMap<String, TasteProfileQuestion> values = new LinkedHashMap<String, TasteProfileQuestion>();
        for (TasteProfileQuestion q : values()) {
            values.put(q.name(), q);
        }
        return values;
    }

    /**
     * Returns all questions that are contained in the set. Individual questions
     * in the set are identified by their {@link #name()}, the same keys used by {@link #valuesMap()}
     * above.
     *
     * @param names - the set of identifiers that determines which questions to return. If null
     *              then all questions are returned.
     * @return a map of all questions that are contained in the set, keyed by name.
     */
    public static LinkedHashMap<String, TasteProfileQuestion> getValues(Set<String> names) {
        // Iterating values() rather than the set keeps declaration order and drops names that
        // match no constant. An empty set gives an empty map.
        LinkedHashMap<String, TasteProfileQuestion> values;
        if (names == null) {
            values = valuesMap();
        } else {
            values = new LinkedHashMap<String, TasteProfileQuestion>();
            for (TasteProfileQuestion q : values()) {
                if (names.contains(q.name())) {
                    values.put(q.name(), q);
                }
            }
        }
        return values;
    }

}
