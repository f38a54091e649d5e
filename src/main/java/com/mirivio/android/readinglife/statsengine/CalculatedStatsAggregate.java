/*
 * Holds eleven int figures that a Builder fills one setter at a time and build hands out. The
 * aggregate has no setters, so callers read it through getters only.
 */
package com.mirivio.android.readinglife.statsengine;

/**
 * The reading figures shown on the stats page and the library widget, built once by StatsProvider.
 */
public class CalculatedStatsAggregate {
    /**
     * Only these two figures are tied to the current volume.
     */
    private int minutesCurrentVolume;
    private int pagesTurnedCurrentVolume;
    private int numCompletedBooks;
    private int totalMinutesRead;
    private int numPageTurns;
    /**
     * Rates and averages arrive already computed as ints; nothing here derives them from the
     * totals.
     */
    private int pagesPerHour;
    private int pagesPerSession;
    private int minutesPerSession;
    private int hoursPerBook;
    /**
     * Nothing checks that numAwardsCompleted stays at or below numAwardsPossible.
     */
    private int numAwardsCompleted;
    private int numAwardsPossible;

    /**
     * The constructor is private, so the Builder is the only way to get an instance.
     */
    private CalculatedStatsAggregate() {
    }

    public int getMinutesCurrentVolume() {
        return minutesCurrentVolume;
    }

    public int getPagesTurnedCurrentVolume() {
        return pagesTurnedCurrentVolume;
    }

    /**
     * The getter is named getNumBooksCompleted, while the field and builder method are named
     * numCompletedBooks.
     */
    public int getNumBooksCompleted() {
        return numCompletedBooks;
    }

    public int getTotalMinutesRead() {
        return totalMinutesRead;
    }

    public int getNumPageTurns() {
        return numPageTurns;
    }

    public int getPagesPerHour() {
        return pagesPerHour;
    }

    public int getPagesPerSession() {
        return pagesPerSession;
    }

    public int getMinutesPerSession() {
        return minutesPerSession;
    }

    public int getHoursPerBook() {
        return hoursPerBook;
    }

    public int getNumAwardsCompleted() {
        return numAwardsCompleted;
    }

    public int getNumAwardsPossible() {
        return numAwardsPossible;
    }

    /**
     * Each setter writes straight into one shared result and returns the builder for chaining; any
     * figure never set stays 0.
     */
    public static class Builder {
        /**
         * Created along with the builder, so one builder makes one aggregate.
         */
        private final CalculatedStatsAggregate result = new CalculatedStatsAggregate();

        public Builder minutesCurrentVolume(int minutesCurrentVolume) {
            result.minutesCurrentVolume = minutesCurrentVolume;
            return this;
        }

        public Builder pagesTurnedCurrentVolume(int pagesTurnedCurrentVolume) {
            result.pagesTurnedCurrentVolume = pagesTurnedCurrentVolume;
            return this;
        }

        public Builder numCompletedBooks(int numCompletedBooks) {
            result.numCompletedBooks = numCompletedBooks;
            return this;
        }

        public Builder totalMinutesRead(int totalMinutesRead) {
            result.totalMinutesRead = totalMinutesRead;
            return this;
        }

        public Builder numPageTurns(int numPageTurns) {
            result.numPageTurns = numPageTurns;
            return this;
        }

        public Builder pagesPerHour(int pagesPerHour) {
            result.pagesPerHour = pagesPerHour;
            return this;
        }

        public Builder pagesPerSession(int pagesPerSession) {
            result.pagesPerSession = pagesPerSession;
            return this;
        }

        public Builder minutesPerSession(int minutesPerSession) {
            result.minutesPerSession = minutesPerSession;
            return this;
        }

        public Builder hoursPerBook(int hoursPerBook) {
            result.hoursPerBook = hoursPerBook;
            return this;
        }

        public Builder numAwardsCompleted(int numAwardsCompleted) {
            result.numAwardsCompleted = numAwardsCompleted;
            return this;
        }

        /**
         * The order of setter calls does not matter, since each writes its own field.
         */
        public Builder numAwardsPossible(int numAwardsPossible) {
            result.numAwardsPossible = numAwardsPossible;
            return this;
        }

        /**
         * Returns that same instance, not a copy. Setters called on the builder after build change
         * the aggregate already handed out, and a second build returns the same object.
         */
        public CalculatedStatsAggregate build() {
            return result;
        }
    }
}
