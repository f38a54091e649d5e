/*
 * Records and reads reading statistics and reading-day entries for the signed-in user, backed by
 * one StatsDbProvider held by a lazily created singleton. The public increment overloads and
 * incrementElapsedTimeForStat all funnel into one private read-modify-write method. That method
 * loads the stored stat for a stat type, content type and content id, starts from it or from a
 * fresh stat, adds a count and elapsed time, and writes it back. Sync methods flatten server stats
 * and reading days into ContentValues rows and write them in batches. Derived figures such as
 * pages per hour and remaining reading time come from page-turn and session stats, plus award
 * completion from AwardsEngine.
 */
package com.mirivio.android.readinglife.statsengine;

import android.content.ContentValues;
import android.content.Intent;

import com.garridex.readerlibrary.util.DateUtil;
import com.mirivio.android.Application;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.User;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.readinglife.awardsengine.AwardsEngine;
import com.mirivio.android.readinglife.awardsengine.awards.Award;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedSet;

public class StatsProvider {
	/**
	 * Built in the constructor from the application context; every read and write below goes
	 * through it.
	 */
	private StatsDbProvider database;

	private static StatsProvider instance;
	
	/**
	 * Synchronized so that concurrent first calls still create a single instance; later calls
	 * return the cached one.
	 */
	public static synchronized StatsProvider instance() {
		if (instance == null) {
			instance = new StatsProvider();
		}
		
		return instance;
	}
	
	private StatsProvider() {
		database = new StatsDbProvider(Application.getContext());
	}

	/**
	 * The overloads fill in defaults before reaching the private method: a count of 1,
	 * Stat.DEFAULT_TIME_ELAPSED for time, and an empty string as the content id when none is
	 * given.
	 */
	public void incrementStat(StatType stat, ContentType contentType) {
		incrementStat(stat, contentType, Stat.DEFAULT_TIME_ELAPSED);
	}
	
	public void incrementStat(StatType stat, ContentType contentType, long timeElapsed) {
		incrementStat(stat, contentType, "", timeElapsed);
	}
	
	public void incrementStat(StatType stat, ContentType contentType, String contentId ) {
		incrementStat(stat, contentType, contentId, Stat.DEFAULT_TIME_ELAPSED);
	}
	
	public void incrementStat(StatType stat, ContentType contentType, String contentId, long timeElapsed ) {
		incrementStat( stat, contentType, contentId, 1, timeElapsed);
	}
	
	/**
	 * Passes a count of zero, so only the time total grows: an existing count 5 and time 120 with
	 * timeElapsed 30 becomes count 5 and time 150.
	 */
	public void incrementElapsedTimeForStat( StatType stat, ContentType contentType, String contentId, long timeElapsed ) {
		incrementStat(stat, contentType, contentId, 0, timeElapsed);
	}
	
	/**
	 * Does nothing when no user is signed in. Otherwise it adds to the stored totals and stamps
	 * the last occurrence as now. For example, a stored count 3 and time 600, incremented with
	 * count 1 and time 40, is written as count 4 and time 640.
	 */
	private void incrementStat(StatType stat, ContentType contentType, String contentId, int count, long timeElapsed) {
		User user = UserProvider.getInstance().getUser();
		if (user != null) {
			Stat existingStat = database.getMaxStat(stat, contentType, contentId, user.getUserID());
			long currentTime = DateUtil.getStandardDate();
			MutableStat newStat = initializeStatFromExisting(stat, contentType, contentId, existingStat);
			newStat.setTotalCount(newStat.getTotalCount() + count);
			newStat.setTimeElapsed(newStat.getTimeElapsed() + timeElapsed);
			newStat.setLastOccurrence(currentTime);
			database.putStat(newStat, user.getUserID());
		}
	}

	
	/**
	 * Writes only when no stat exists yet, seeding it with count 1 and a last occurrence equal to
	 * its first occurrence. An existing stat is left untouched, so repeated calls never raise the
	 * count.
	 */
	public void ensureStatLogged(StatType stat, ContentType contentType, String contentId, long timeElapsed) {
		User user = UserProvider.getInstance().getUser();
		if (user != null) {
			Stat existingStat = database.getMaxStat(stat, contentType, contentId, user.getUserID());
			MutableStat newStat = initializeStatFromExisting(stat, contentType, contentId, existingStat);
			if (existingStat == null) {
				newStat.setLastOccurrence(newStat.getFirstOccurrence());
				newStat.setTotalCount(1);
				database.putStat(newStat, user.getUserID());
			}
		}
	}

	/**
	 * With an existing stat it keeps that stat's type, ids and first occurrence. Otherwise it keys
	 * a new stat by the arguments and sets its first occurrence to now.
	 */
	private MutableStat initializeStatFromExisting(StatType type, ContentType contentType, String contentId, IStat existingStat) {
		long currentTime = DateUtil.getStandardDate();
		MutableStat newStat;
		if (existingStat != null) {
			newStat = new MutableStat(existingStat);
		} else {
			newStat = new MutableStat();
			newStat.setStatType(type);
			newStat.setContentType(contentType);
			newStat.setContentID(contentId);
			newStat.setFirstOccurrence(currentTime);
		}
		return newStat;
	}

	/**
	 * Unlike the getters that look up the current user, the sync-related methods take the user as
	 * an argument and dereference it, so it must not be null.
	 */
	public void markStatsAsSynched(User user, List<Stat> stats) {
		database.markStatsAsSynched(stats, user.getUserID());
	}

	/**
	 * Returns null when no user is signed in, so callers must handle a missing stat.
	 */
	public Stat getStat(StatType statType, ContentType contentType, String contentId) {
		User user = UserProvider.getInstance().getUser();
		return (user != null) ? database.getMaxStat(statType, contentType, contentId, user.getUserID()) : null;
	}

	public Stat getAggregateStat(StatType type, ContentType contentType) {
		User user = UserProvider.getInstance().getUser();
		return (user != null) ? database.getAggregateStat(type, contentType, user.getUserID()) : null;
	}

	/**
	 * Yields 0 rather than null when no user is signed in.
	 */
	public int getNumStats(StatType type, ContentType contentType) {
		User user = UserProvider.getInstance().getUser();
		return (user != null) ? database.getNumStats(type, contentType, user.getUserID()) : 0;
	}

	public List<Stat> getStatsForSynching(User user) {
		return database.getStats(null, null, null, true, user.getUserID());
	}

	/**
	 * Passes only the table name, with no user id.
	 */
	public void clearStats() {
		database.clearTable("Countable_Metric");
	}

	public int getTotalCountForStat(StatType statType, ContentType contentType) {
		Stat stat = getAggregateStat(statType, contentType);
		return getCountFromStat(stat);
	}

	/**
	 * Queries with a null content id through getStat, unlike getTotalCountForStat, which reads the
	 * aggregate over all content.
	 */
	public int getMaxCountForAllContent(StatType statType, ContentType contentType) {
		Stat stat = getStat(statType, contentType, null);

		return getCountFromStat(stat);
	}

	/**
	 * Maps a missing stat to a count of 0, so callers never see null.
	 */
	private int getCountFromStat(Stat stat) {
		int totalCount = 0;
		if (stat != null) {
			totalCount = stat.getTotalCount();
		}
		return totalCount;
	}

	/**
	 * A no-op without a user. The row is flagged Synched false to mark it as a local change, and
	 * the content type is stored by enum name.
	 */
	public void addReadingDayEntry(String contentId, ContentType contentType, long dateRead) {
		User user = UserProvider.getInstance().getUser();

		if (user != null) {
			ContentValues values = new ContentValues();
			values.put("UserID", user.getUserID());
			values.put("ContentID", contentId);
			values.put("ContentType", contentType.name());
			values.put("DateRead", dateRead);
			values.put("Synched", false);
			ArrayList<ContentValues> list = new ArrayList<>();
			list.add(values);
			database.updateReadingDays(list);
		}
	}

	public Collection<ReadingDays> getReadingDayDatesByContentId(User user, boolean needsSync, boolean includeSideloaded) {
		return database.getReadingDayDatesByContentId(needsSync, includeSideloaded, user.getUserID());
	}

	public List<Long> getAllReadingDayDates(int numDaysAgo, ContentType contentType) {
		User user = UserProvider.getInstance().getUser();
		return (user != null) ? database.getAllReadingDayDates(numDaysAgo, user.getUserID(), contentType) : new ArrayList<Long>();
	}

	/**
	 * Flattens the server data into one row per date, all flagged Synched true. For example, two
	 * ReadingDays holding 3 and 2 dates produce 5 rows, written in a single updateReadingDays
	 * call.
	 */
	public void syncReadingDaysFromServer(User user, Collection<ReadingDays> readingDaysCollection) {
		ArrayList<ContentValues> values = new ArrayList<>();
		
		for (ReadingDays readingDays : readingDaysCollection) {
			List<Long> dates = readingDays.getDates();
			for (int i = 0; i < dates.size();i++) {
				ContentValues currentValue = new ContentValues();
				currentValue.put("UserID", user.getUserID());
				currentValue.put("ContentID", readingDays.getContentId());
				currentValue.put("ContentType", readingDays.getContentType().name());
				currentValue.put("DateRead", dates.get(i));
				currentValue.put("Synched", true);
				values.add(currentValue);
			}
		}
		database.updateReadingDays(values);
	}
	
	/**
	 * Builds the same row shape as the server sync, so writing the entries again with Synched true
	 * marks the local dates as synched.
	 */
	public void markDatesAsSynched(User user, Collection<ReadingDays> dates) {
		ArrayList<ContentValues> values = new ArrayList<>();
		for (ReadingDays readingDays : dates) {
			List<Long> dateList = readingDays.getDates();
			for (long date : dateList) {
				ContentValues currentValue = new ContentValues();
				currentValue.put("UserID", user.getUserID());
				currentValue.put("ContentID", readingDays.getContentId());
				currentValue.put("ContentType", readingDays.getContentType().name());
				currentValue.put("DateRead", date);
				currentValue.put("Synched", true);
				values.add(currentValue);
			}
		}
		database.updateReadingDays(values);
	}

	
	/**
	 * Merges each server stat with any stored one: the earliest first occurrence, the latest last
	 * occurrence, and the server totals plus the local unsynched amounts. For example, a server
	 * count of 10 and 2 unsynched local counts give 12.
	 */
	public void syncStatsFromServer(User user, List<? extends IStat> stats) {
		ArrayList<ContentValues> values = new ArrayList<>();
		ArrayList<String> finishedContentIds = new ArrayList<>();
		
		for (IStat stat : stats) {
			ContentValues currentValue = database.createContentValues(user.getUserID(), stat);
			Stat existingStat = database.getMaxStat(stat.getStatType(), stat.getContentType(), stat.getContentID(), user.getUserID());
			if (existingStat != null) {
				currentValue.put("FirstOccurrence", Math.min(stat.getFirstOccurrence(), existingStat.getFirstOccurrence()));
				currentValue.put("LastOccurrence", Math.max(stat.getLastOccurrence(), existingStat.getLastOccurrence()));
				currentValue.put("TimeLapsed", stat.getTimeElapsed() + existingStat.getUnsynchedTimeElapsed());
				currentValue.put("TotalCount", stat.getTotalCount() + existingStat.getUnsynchedCount());
			}
			// Collects volumes whose completed-book count from the server is above zero, to report
			// in the broadcast.
			if (stat.getStatType() == StatType.STAT_TYPE_BOOK_COMPLETED &&
				stat.getContentType() == ContentType.Volume &&
				stat.getTotalCount() > 0) {
				finishedContentIds.add(stat.getContentID());
			}
			values.add(currentValue);
		}

		// The broadcast is sent before updateCountableMetric runs, and it is sent even when no
		// volume was finished.
		Intent intent = new Intent("com.mirivio.android.tw.BooksClosed");
		intent.putStringArrayListExtra("ContentID", finishedContentIds);
		Application.getContext().sendBroadcast(intent);
		
		database.updateCountableMetric(values);
	}

	/**
	 * Builds and returns a {@link CalculatedStatsAggregate} for the provided {@code Content} by collating {@link Stat}s. 
	 * @param recentBook {@code Content} for which the {@link CalculatedStatsAggregate} is to be calculated
	 * @return {@code CalculatedStatsAggregate} of stats for the book.
	 */
	public CalculatedStatsAggregate getCalculatedStatsAggregate(Content recentBook) {
		CalculatedStatsAggregate.Builder builder = new CalculatedStatsAggregate.Builder();

		if (recentBook != null) {
			// Per-book figures are filled only when a book is given; otherwise the builder keeps
			// its own defaults for them.
			Stat currentVolumePageTurns = getStat(StatType.STAT_TYPE_PAGE_TURNED, ContentType.Volume, recentBook.getId());
			if (currentVolumePageTurns != null) {
				// Elapsed time is divided by 60 to give minutes and then rounded, so 1530 becomes
				// 25.5 and then 26.
				builder.minutesCurrentVolume((int)Math.round(currentVolumePageTurns.getTimeElapsed() / 60.0));
				builder.pagesTurnedCurrentVolume(currentVolumePageTurns.getTotalCount());
			}
		}

		// Uses getNumStats, the number of stats, rather than a summed total count.
		builder.numCompletedBooks(getNumStats(StatType.STAT_TYPE_BOOK_COMPLETED, ContentType.Volume));

		Stat totalPageTurns = getAggregateStat(StatType.STAT_TYPE_PAGE_TURNED, ContentType.Volume);
		double totalMinutes = 0;
		double totalHours = 0;
		int numPageTurns = 0;
		if (totalPageTurns != null) {
			totalMinutes = totalPageTurns.getTimeElapsed() / 60.0;
			totalHours = totalPageTurns.getTimeElapsed() / 3600.0;
			numPageTurns = totalPageTurns.getTotalCount();
		}

		builder.totalMinutesRead((int)Math.round(totalMinutes));
		builder.numPageTurns(numPageTurns);
		
		// The zero check avoids a division by zero. For example, 300 page turns over 7200 elapsed
		// units give 2 hours and therefore 150 pages per hour.
		int pagesPerHour = totalHours == 0 ? 0 : (int)Math.round(numPageTurns / totalHours);
		builder.pagesPerHour(pagesPerHour);

		Stat totalReadingSessions = getAggregateStat(StatType.STAT_TYPE_READING_SESSION_STARTED, ContentType.Volume);
		int numReadingSessions = 0;
		if (totalReadingSessions != null) {
			numReadingSessions = totalReadingSessions.getTotalCount();
		}
		// With no sessions recorded, both per-session averages are set to 0 instead of dividing.
		if (numReadingSessions == 0) {
			builder.pagesPerSession(0);
			builder.minutesPerSession(0);
		}
		else {
			builder.pagesPerSession((int)Math.round((double)numPageTurns / (double)numReadingSessions));
			builder.minutesPerSession((int)Math.round(totalMinutes / (double)numReadingSessions));
		}

		// Averages the total hours over the number of session-started stats. For example, 10 hours
		// across 4 such stats is 2.5, which rounds to 3.
		int numBooksOpened = getNumStats(StatType.STAT_TYPE_READING_SESSION_STARTED, ContentType.Volume);
		builder.hoursPerBook(numBooksOpened == 0 ? 0 : (int)Math.round(totalHours / (double)numBooksOpened));
		calculateAwardStats(builder);
		
		return builder.build();
	}
	
	/**
	 * A completed award counts toward both totals. An incomplete award counts as possible only
	 * when its type is visible while incomplete.
	 */
	private void calculateAwardStats(CalculatedStatsAggregate.Builder builder) {
		SortedSet<Award> allAwards = AwardsEngine.instance().getAllAwards();
		int numAwardCompleted = 0;
		int numAwardPossible = 0;
		for(Award award : allAwards) {
			if(award.isComplete()) {
				numAwardCompleted++;
				numAwardPossible++;
			}
			else if(award.getType().isVisibleWhenIncomplete()) {
				numAwardPossible++;
			}
		}
		builder.numAwardsCompleted(numAwardCompleted);
		builder.numAwardsPossible(numAwardPossible);
	}
	
	/**
	 * Builds the whole aggregate, including the award scan, and returns its rounded per-volume
	 * minutes as a double. Null content gives 0.
	 */
	public double getTimeReadInMinutes(Content content) {
		double minutes = 0;
		if (content != null) {
			CalculatedStatsAggregate aggregate = getCalculatedStatsAggregate(content);

			if (aggregate != null) {
				minutes = aggregate.getMinutesCurrentVolume();
			}
		}
		return minutes;
	}

	/**
	 * Extrapolates linearly from progress. For example, 30 minutes read at progress 0.25 projects
	 * 120 minutes in total, leaving 90. A progress of zero or below gives 0, and with no page-turn
	 * stat the result is also 0.
	 */
	public double getReadingTimeRemaining(String contentId, ContentType contentType, double bookProgress) {
		double estimatedTimeRemaining = 0.0;
		Stat currentVolumePageTurns = getStat(StatType.STAT_TYPE_PAGE_TURNED, contentType, contentId);
		if (currentVolumePageTurns != null) {
			double readTime = currentVolumePageTurns.getTimeElapsed() / 60.0;
			double estimatedReadingTime = bookProgress > 0.0 ? readTime * (1/bookProgress) : readTime;
			estimatedTimeRemaining = estimatedReadingTime - readTime;
		}
		return estimatedTimeRemaining;
	}

	public int getReadingTimeRemainingInHours(String contentId, ContentType contentType, double bookProgress) {
		// Converts the remaining minutes to hours with DateUtil's constant and rounds to the
		// nearest whole number.
		return (int)Math.round(getReadingTimeRemaining(contentId, contentType, bookProgress) / DateUtil.MINUTES_IN_HOUR);
	}

	public int getReadingTimeRemainingInDays(String contentId, ContentType contentType, double bookProgress) {
		// Divides by the minutes in a day, built from DateUtil's hour and minute constants, and
		// then rounds.
		return (int)Math.round(getReadingTimeRemaining(contentId, contentType, bookProgress) / (DateUtil.HOURS_IN_DAY * DateUtil.MINUTES_IN_HOUR));
	}
}
