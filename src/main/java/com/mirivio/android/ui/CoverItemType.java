/*
 * Lists the contexts in which a cover item is shown, each with a fixed set of display flags. Each
 * constant gets its own Builder, whose chained private calls can only switch flags on, and the
 * getters read those flags. Content rating and price are also hidden whenever
 * Application.IS_JAPAN_APP is set, whatever the builder says. DEFAULT shows none of the items.
 */
package com.mirivio.android.ui;

import com.mirivio.android.Application;

public enum CoverItemType {
    /**
     * The only type that shows the remove-recommendation action.
     */
    REC(new Builder().showContentRating().showNumRatings().showPrice().showDefaultCoverText().showRemoveRecommendation()),
    STORE(new Builder().showContentRating().showPrice().showDefaultCoverText()),
    LIBRARY(new Builder().showCoverBadges().showDownloadStatus().showProgressBar().showDefaultCoverText()),
    SHELF_EDITOR(new Builder().showProgressBar().showCustomAction().showDefaultCoverText()),
    MAGAZINE(new Builder().showCoverBadges().showDownloadStatus().showIssueDate().showDefaultCoverText()),
    MAGAZINE_PILE(new Builder().showDownloadStatus().showDefaultCoverText()),
    VOLUME_PILE(new Builder().showDownloadStatus().showDefaultCoverText()),
    SUGGESTED_READS(new Builder().showContentRating().showNumRatings().showPrice().showDefaultCoverText()),
    /**
     * Every flag stays false, so every getter returns false.
     */
    DEFAULT(new Builder());

    private Builder mBuilder;

    private CoverItemType(final Builder builder) {
        this.mBuilder = builder;
    }

    /**
     * True only when the app is not the Japan app and the type enables it; shouldShowPrice follows
     * the same rule.
     */
    public boolean shouldShowContentRating() {
        return !Application.IS_JAPAN_APP && mBuilder.showContentRating;
    }

    /**
     * This and the other getters below, apart from shouldShowPrice, return the builder flag with
     * no app check.
     */
    public boolean shouldShowNumRatings() {
        return mBuilder.showNumRatings;
    }

    public boolean shouldShowCoverBadges() {
        return mBuilder.showCoverBadges;
    }

    public boolean shouldShowDownloadStatus() {
        return mBuilder.showDownloadStatus;
    }

    public boolean shouldShowProgressBar() {
        return mBuilder.showProgressBar;
    }

    public boolean shouldShowPrice() {
        return !Application.IS_JAPAN_APP && mBuilder.showPrice;
    }

    public boolean shouldShowIssueDate() {
        return mBuilder.showIssueDate;
    }

    public boolean shouldShowCustomAction() {
        return mBuilder.showCustomAction;
    }

    public boolean shouldShowDefaultCoverText() {
        return mBuilder.showDefaultCoverText;
    }

    public boolean shouldShowRemoveRecommendation() {
        return mBuilder.showRemoveRecommendation;
    }

    /**
     * Flags start false and have no way back to false once set; each constant holds its own
     * instance.
     */
    private static class Builder {
        private boolean showContentRating = false;
        private boolean showNumRatings = false;

        private boolean showCoverBadges = false;
        private boolean showDownloadStatus = false;
        private boolean showProgressBar = false;
        private boolean showPrice = false;
        private boolean showCustomAction = false;

        private boolean showIssueDate = false;
        private boolean showDefaultCoverText = false;
        private boolean showRemoveRecommendation = false;

        private Builder showContentRating() {
            this.showContentRating = true;
            return this;
        }

        private Builder showNumRatings() {
            this.showNumRatings = true;
            return this;
        }

        private Builder showCoverBadges() {
            this.showCoverBadges = true;
            return this;
        }

        private Builder showDownloadStatus() {
            this.showDownloadStatus = true;
            return this;
        }

        private Builder showProgressBar() {
            this.showProgressBar = true;
            return this;
        }

        private Builder showPrice() {
            this.showPrice = true;
            return this;
        }

        private Builder showCustomAction() {
            this.showCustomAction = true;
            return this;
        }

        private Builder showIssueDate() {
            this.showIssueDate = true;
            return this;
        }

        private Builder showDefaultCoverText() {
            this.showDefaultCoverText = true;
            return this;
        }

        private Builder showRemoveRecommendation() {
            this.showRemoveRecommendation = true;
            return this;
        }
    }
}
