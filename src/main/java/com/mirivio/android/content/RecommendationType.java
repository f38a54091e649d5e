package com.mirivio.android.content;

/**
 * Each constant carries a fixed numeric id, and getStringId gives that id as decimal text. For
 * example, SUBSCRIPTION gives 4 and "4".
 */
public enum RecommendationType {
    CONTENT(0),
    USER(1),
    FTE(2),
    TASTE_PROFILE(3),
    SUBSCRIPTION(4);

    private int id;

    RecommendationType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getStringId() {
        return Integer.toString(id);
    }

    /**
     * @param id a number
     * @return the corresponding RecommendationType enum object with the given ID. If no enum has that ID, null is returned.
     */
    public static RecommendationType fromId(int id) {
        for (RecommendationType type : RecommendationType.values()) {
            if (type.getId() == id) {
                return type;
            }
        }
        return null;
    }
}
