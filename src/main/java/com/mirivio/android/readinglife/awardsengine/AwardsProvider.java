/*
 * A single process-wide instance that wraps AwardsDbProvider and, after each write of earned
 * awards, broadcasts a content-changed notification carrying their achievement IDs.
 */
package com.mirivio.android.readinglife.awardsengine;

import com.garridex.readerlibrary.external.BookDataContentChangedNotifier;
import com.mirivio.android.Application;
import com.mirivio.android.content.User;
import com.mirivio.android.readinglife.awardsengine.awards.Award;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AwardsProvider
{
    private static AwardsProvider instance;

    private final AwardsDbProvider database;
    
    public synchronized static AwardsProvider instance()
    {
        if (instance == null) {
            instance = new AwardsProvider();
        }
        return instance;
    }

    private AwardsProvider()
    {
        database = new AwardsDbProvider(Application.getContext());
    }

    Map<String, Award> getCompleteAwards(User user) {
        return database.getCompleteAwards(user);
    }

    void saveAward(Award award, User user) {
        database.saveAward(award, user);
        // The notification is sent only after the database write returns.
        BookDataContentChangedNotifier.notifyAwardEarned(Application.getContext(), award.getAchievementId());
    }
    
    public void saveAwards(User user, Iterable<Award> awards)
    {
        database.saveAwards(user, awards);
        ArrayList<String> awardIDs = new ArrayList<String>();
        // awards is iterated a second time here, so it must be an Iterable that can be traversed
        // more than once; one notification covers the whole batch.
        for (Award award : awards) {
            awardIDs.add(award.getAchievementId());
        }
        BookDataContentChangedNotifier.notifyAwardsEarned(Application.getContext(), awardIDs);
    }
    
    public void clearAwards()
    {
        // This literal must match the table name constant in AwardsDbProvider, which is private
        // there.
        database.clearTable("Awards");
    }

    public Award getAward(AwardType awardType) {
        return database.getAward(awardType);
    }

    public List<Award> getUnsyncedCompleteAwards(User user) {
        return database.getUnsyncedCompleteAwards(user);
    }

    public void markAwardsAsSynced(User user, Iterable<Award> awards) {
        // Only the achievement IDs are passed down; the database layer limits the update to the
        // given user.
        List<String> achievementIDs = new ArrayList<String>();
        for (Award award : awards) {
            achievementIDs.add(award.getAchievementId());
        }
        database.markAwardsAsSynced(user, achievementIDs);
    }
}
