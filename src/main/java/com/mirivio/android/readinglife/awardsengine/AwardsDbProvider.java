/*
 * Reads and writes each user's earned awards in the Awards table of the app's SQLite database.
 * Reads go through Querier.tryQuery with an anonymous DbQuery. Its run method stores the cursor in
 * the CursorContainer it receives and turns each row into an Award. Writes build one ContentValues
 * per award with createAwardContentValues, so the columns written match the ones read back. Every
 * row is scoped by user ID, and the synced flag separates awards already reported from those still
 * pending.
 */
package com.mirivio.android.readinglife.awardsengine;

import android.content.ContentValues;
import android.content.Context;

import com.mirivio.android.content.User;
import com.mirivio.android.providers.DbProviderImpl;
import com.mirivio.android.providers.SqlBuilder;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.readinglife.awardsengine.awards.Award;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AwardsDbProvider extends DbProviderImpl
{
    private static final String TABLE_NAME = "Awards";

    private static final String COLUMN_USER_ID = "UserID";
    private static final String COLUMN_ACHIEVEMENT_ID = "AchievementID";
    private static final String COLUMN_COMPLETION_MESSAGE = "CompleteDescription";
    private static final String COLUMN_FACEBOOK_SHARE_MESSAGE = "FacebookShareMessage";
    private static final String COLUMN_FACEBOOK_SHARE_TITLE = "FacebookShareTitle";
    private static final String COLUMN_DATE_EARNED = "DateEarned";
    private static final String COLUMN_SYNCED = "Synched";
    
    public AwardsDbProvider(Context ctx)
    {
        super(ctx);
    }

    public List<? extends Map<String, String>> getAwardsTableData(final Collection<String> columns)
    {
        return debugGetTableData(TABLE_NAME, columns, COLUMN_DATE_EARNED);
    }

    Map<String, Award> getCompleteAwards(User user)
    {
        Map<String, Award> completeAwards;
        if (user != null) {
            final String userId = user.getUserID();
            // SqlBuilder is given false here and true in getUnsyncedCompleteAwards; either query
            // binds exactly one argument, the user ID.
            final String completedAwardsQuery = SqlBuilder.INSTANCE.getCompleteAwards(false);
            completeAwards = new Querier<Map<String, Award>>().tryQuery(new DbQuery<Map<String, Award>>(){
                @Override
                public Map<String, Award> run(CursorContainer outCursor) {
                    outCursor.cursor = getDb().rawQuery(completedAwardsQuery, new String[]{userId});
                    Map<String, Award> completeAwards = new HashMap<>();
                    while (outCursor.cursor.moveToNext()) {
                        Award award = getAwardFromCursor(outCursor);
                        // Results are keyed by achievement ID, so if two rows share an ID the
                        // later row overwrites the earlier one.
                        completeAwards.put(award.getAchievementId(), award);
                    }
                    return completeAwards;
                }
            });
            if (completeAwards == null) {
                // Error encountered; return empty collection.
                completeAwards = Collections.emptyMap();
            }
        } else {
            // A null user gets the same immutable empty map as a failed query, so callers must not
            // add to the result.
            completeAwards = Collections.emptyMap();
        }
        return completeAwards;
    }
    
    List<Award> getUnsyncedCompleteAwards(User user)
    {
        // This is the same query family as getCompleteAwards but with the flag set, and rows are
        // kept as a list in cursor order rather than keyed by ID.
        final String unsyncedAwardsQuery = SqlBuilder.INSTANCE.getCompleteAwards(true);
        List<Award> completeAwards;
        if (user != null) {
            final String userId = user.getUserID();
            completeAwards = new Querier<List<Award>>().tryQuery(new DbQuery<List<Award>>() {
                
                @Override
                public List<Award> run(CursorContainer outCursor) {
                    outCursor.cursor = getDb().rawQuery(unsyncedAwardsQuery, new String[]{userId});
                    List<Award> completeAwards = new ArrayList<>();
                    while (outCursor.cursor.moveToNext()) {
                        Award award = getAwardFromCursor(outCursor);
                        completeAwards.add(award);
                    }
                    return completeAwards;
                }
            });
            if (completeAwards == null) {
                // Error encountered; return empty collection.
                completeAwards = new ArrayList<>();
            }
        } else {
            // no user, so there can't be any unsynced awards either
            completeAwards = new ArrayList<>();
        }

        // Every path here returns a mutable ArrayList, unlike getCompleteAwards, whose fallback is
        // immutable.
        return completeAwards;
    }

    /**
     * user must be non-null because its ID is read directly; SqlBuilder builds the SQL from the ID
     * list, and it runs with the user ID as the argument.
     */
    void markAwardsAsSynced(User user, List<String> achievementIDs)
    {
        String sql = SqlBuilder.INSTANCE.markAwardsAsSynced(achievementIDs);
        executeSQL(sql, user.getUserID());
    }

    void saveAward(Award award, User user)
    {
        final ContentValues values = createAwardContentValues(user, award);
        new Querier<Void>().tryQuery(new DbQuery<Void>() {
            @Override
            public Void run(CursorContainer outCursor) {
                // replaceOrThrow inserts the row, or replaces an existing row that conflicts with
                // it on a unique constraint, so saving the same award again leaves one row instead
                // of failing.
                getDb().replaceOrThrow(TABLE_NAME, null, values);
                return null;
            }
        });
    }

    void saveAwards(User user, Iterable<Award> awards)
    {
        Collection<ContentValues> values = new ArrayList<>();
        for (Award award : awards) {
            values.add(createAwardContentValues(user, award));
        }
        // All rows go to the inherited updateRecords in one call, instead of one replace per award
        // as in saveAward.
        updateRecords(TABLE_NAME, values);
    }

    /**
     * Both user and award must be non-null; the earned date and synced flag are copied straight
     * from the award, so whatever state the engine set is what gets stored.
     */
    private ContentValues createAwardContentValues(User user, Award award) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_USER_ID, user.getUserID());
        values.put(COLUMN_ACHIEVEMENT_ID, award.getAchievementId());
        values.put(COLUMN_COMPLETION_MESSAGE, award.getCompleteDescription());
        values.put(COLUMN_FACEBOOK_SHARE_MESSAGE, award.getFacebookShareMessage());
        values.put(COLUMN_FACEBOOK_SHARE_TITLE, award.getFacebookShareTitle());
        values.put(COLUMN_DATE_EARNED, award.getDateEarned());
        values.put(COLUMN_SYNCED, award.isSynced());
        return values;
    }

    public Award getAward(AwardType awardType)
    {
        // Only the constant table and column names are formatted into the SQL; both values are
        // bound as ? arguments.
        String query = String.format(Locale.US, "SELECT * FROM %s WHERE %s = ? AND %s = ?", TABLE_NAME, COLUMN_USER_ID, COLUMN_ACHIEVEMENT_ID);
        // The user comes from UserProvider rather than a parameter, so the lookup is always for
        // the current user.
        String userID = UserProvider.getInstance().getUser().getUserID();
        final String achievementId = awardType.getAchievementId();
        return new Querier<Award>().tryQuery(new DbQuery<Award>() {
            @Override
            public Award run(CursorContainer outCursor) {
                outCursor.cursor = getDb().rawQuery(query, new String[] { userID, achievementId });
                Award a = null;
                if (outCursor.cursor.moveToFirst()) {
                    // The achievement ID is taken from awardType, not read back from the row; when
                    // no row matches, the method returns null.
                    a = new Award(achievementId, 
                                  getString(outCursor.cursor, COLUMN_COMPLETION_MESSAGE),
                                  getString(outCursor.cursor, COLUMN_FACEBOOK_SHARE_MESSAGE),
                                  getString(outCursor.cursor, COLUMN_FACEBOOK_SHARE_TITLE),
                                  getLong(outCursor.cursor, COLUMN_DATE_EARNED),
                                  getBoolean(outCursor.cursor, COLUMN_SYNCED));
                }
                return a;
            }
        });
    }

    /**
     * This reads the cursor's current row, so the caller must already have moved the cursor onto a
     * valid row.
     */
    private Award getAwardFromCursor(CursorContainer outCursor) {
        return new Award(getString(outCursor.cursor, COLUMN_ACHIEVEMENT_ID),
                         getString(outCursor.cursor, COLUMN_COMPLETION_MESSAGE),
                         getString(outCursor.cursor, COLUMN_FACEBOOK_SHARE_MESSAGE),
                         getString(outCursor.cursor, COLUMN_FACEBOOK_SHARE_TITLE),
                         getLong(outCursor.cursor, COLUMN_DATE_EARNED),
                         getBoolean(outCursor.cursor, COLUMN_SYNCED));
    }
}
