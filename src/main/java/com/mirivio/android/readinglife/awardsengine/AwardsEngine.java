/*
 * Keeps an in-memory record of every award type's progress for the current user and grants awards
 * as stats change. reinitialize clears the record and rebuilds it: it loads already-earned awards
 * from AwardsProvider, creates each missing award with its starting progress, and grants any award
 * that is already full. onEventProcessed is the stats-engine callback. It recomputes progress only
 * for incomplete awards whose trigger stat was affected, grants those reaching 1.0, and notifies
 * listeners. Every grant goes through earnAward, which saves the award, increments completedCount
 * and fires an award-earned event.
 */
package com.mirivio.android.readinglife.awardsengine;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.User;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.readinglife.awardsengine.awards.Award;
import com.mirivio.android.readinglife.awardsengine.progresscalculators.ProgressCalculator;
import com.mirivio.android.readinglife.eventengine.EventEngineHelper;
import com.mirivio.android.readinglife.eventengine.EventParameterKey;
import com.mirivio.android.readinglife.statsengine.StatType;
import com.mirivio.android.readinglife.statsengine.StatsEngineListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArraySet;

public class AwardsEngine implements StatsEngineListener
{
    private static AwardsEngine instance;

    /**
     * Keyed by achievement ID. Completed awards loaded from storage are inserted first, then the
     * rest in AwardType declaration order, with the Scout Leader award last.
     */
    private Map<String, Award> awards = new LinkedHashMap<String, Award>();
    
    private AwardsProvider awardsProvider;
    private ProgressCalcFactory progressCalcFactory;
    private EventEngineHelper eventEngineHelper;
    private DataInjectorFactory injectorFactory;
    private Set<AwardsEngineListener> listeners;
    /**
     * Set from the stored count during initialization, then incremented once per earnAward call.
     */
    private int completedCount;
    
    AwardsEngine(AwardsProvider provider, ProgressCalcFactory calcFactory, EventEngineHelper helper, DataInjectorFactory injectorFactory)
    {
        awardsProvider = provider;
        progressCalcFactory = calcFactory;
        eventEngineHelper = helper;
        this.injectorFactory = injectorFactory;
        // A copy-on-write set lets the notify loop iterate a snapshot, so listeners added or
        // removed during a callback do not disturb it.
        listeners = new CopyOnWriteArraySet<AwardsEngineListener>();
    }

    public synchronized static AwardsEngine instance()
    {
        if (instance == null) {
            instance = new AwardsEngine(AwardsProvider.instance(), ProgressCalcFactory.INSTANCE, EventEngineHelper.INSTANCE, DataInjectorFactoryImpl.INSTANCE);
        }
        return instance;
    }
    
    private synchronized void initialize(boolean readingLifeClearedInDatabase) {
        if (!awards.isEmpty()) {
            // already initialized
            return;
        }
        
        User user = UserProvider.getInstance().getUser();
        // An absent or anonymous user, or a cleared database, means nothing is loaded and every
        // award starts at zero progress.
        boolean missingData = ((user == null) || user.isAnonymous()) || readingLifeClearedInDatabase;
        if (!missingData) {
            awards.putAll(awardsProvider.getCompleteAwards(user));
            // Example: if storage returns 4 earned awards, completedCount starts at 4 and only the
            // remaining types are created below.
            completedCount = awards.size();
        } else {
            completedCount = 0;
        }

        List<AwardType> awardTypes = getAwardTypes();
        for (AwardType awardType : awardTypes) {
            if (awardType != AwardType.SCOUT_LEADER) {
                // The Scout Leader award is initialized last, after all the others.
                initAward(awardType, missingData, user);
            }
        }
        // By this point every other award type has an entry in the map, and any award granted
        // during initialization has already been saved.
        initAward(AwardType.SCOUT_LEADER, missingData, user);
    }

    public synchronized void reinitialize(boolean readingLifeClearedInDatabase)
    {
        awards.clear();
        initialize(readingLifeClearedInDatabase);
    }
    
    private void initAward(AwardType awardType, boolean progressIsZero, User user)
    {
        Set<String> completedAwardIDs = awards.keySet();
        // Awards loaded as complete are skipped, so their stored state is never replaced by a
        // fresh progress calculation.
        if (!completedAwardIDs.contains(awardType.getAchievementId())) {
            double progress;
            if (progressIsZero) {
                progress = 0.0;
            } else {
                ProgressCalculator progressCalculator = progressCalcFactory.getProgressCalc(awardType);
                progress = progressCalculator.initProgress(awardType);
            }
            Award award = createAward(awardType, progress);
            awards.put(awardType.getAchievementId(), award);
            
            // Progress is already full: grant the award now if its completion data is available
            if (progress >= 1.0f)
            {
                Map<EventParameterKey, Object> data = new HashMap<EventParameterKey, Object>();
                injectData(award.getType(), data);
                // A full award is granted only if the injected data satisfies canBeCompleted;
                // otherwise it stays full but incomplete until its trigger stat next fires in
                // onEventProcessed.
                boolean complete = award.canBeCompleted(data);
                if (complete) {
                    earnAward(award, data, user);
                } else {
                    Log.d(getClass().getName(), "Cannot grant the " + award.getName() + " award on initialization, because of missing data fields. Must wait until stat " + award.getType().getTriggerStat().name() + " is fired.");
                }
            }
        }
    }
    
    public synchronized SortedSet<Award> getAllAwards()
    {
        // Returns a new TreeSet in Award's natural ordering, which callers can iterate without
        // holding the engine lock; awards that compare as equal collapse into one.
        return new TreeSet<Award>(awards.values());
    }
    
    @Override
    public synchronized void onEventProcessed(Set<StatType> affectedStats, Map<EventParameterKey, Object> data) {
        HashSet<Award> updatedAwards = new HashSet<Award>();
        int newlyCompleted = 0;
        User user = UserProvider.getInstance().getUser();
        for (Award award : awards.values()) {
            boolean triggerStatAffected = affectedStats.contains(award.getType().getTriggerStat());
            if (!award.isComplete() && triggerStatAffected) {
                ProgressCalculator progressCalculator = progressCalcFactory.getProgressCalc(award.getType());
                double updatedProgress = progressCalculator.updateProgress(award.getType());
                award.updateProgress(updatedProgress);
                updatedAwards.add(award);
                
                boolean complete = award.getProgress() >= 1.0f;
                if (complete) {
                    // Completion data is injected into the same event data map for every award
                    // completed in this pass, so keys added for one award stay visible to the
                    // later ones.
                    injectData(award.getType(), data);
                    earnAward(award, data, user);
                    newlyCompleted++;
                }
            }
        }
        // Listeners hear nothing when no award changed; newlyCompleted counts only the awards
        // granted in this call.
        if (!updatedAwards.isEmpty()) {
            for (AwardsEngineListener l : listeners) {
                l.onAwardsUpdated(updatedAwards, newlyCompleted);
            }
        }
    }

    /**
     * setupCompleteAward runs before the save, so whatever it sets on the award is what gets
     * stored; the count and the award-earned event follow.
     */
    private void earnAward(Award award, Map<EventParameterKey, Object> data, User user) {
        award.setupCompleteAward(data);
        awardsProvider.saveAward(award, user);
        completedCount++;
        eventEngineHelper.fireAwardEarnedEvent(award.getType());
    }

    /**
     * Returns a new mutable list of every AwardType in declaration order, so callers can change it
     * without affecting the enum.
     */
    List<AwardType> getAwardTypes() {
        LinkedList<AwardType> list = new LinkedList<AwardType>();
        list.addAll(Arrays.asList(AwardType.values()));
        return list;
    }
    
    public void addListener(AwardsEngineListener listener)
    {
        listeners.add(listener);
    }
    
    public void removeListener(AwardsEngineListener listener)
    {
        listeners.remove(listener);
    }

    void injectData(AwardType type, Map<EventParameterKey, Object> data)
    {
        DynamicDataInjector dataInjector = injectorFactory.getDataInjector(type);
        dataInjector.injectCompletionData(type, data);
    }

    public int getCompletedAwardCount() {
        return completedCount;
    }

    Award createAward(AwardType type, double progress) {
        return new Award(type, progress);
    }

    /**
     * Forces every award in the map, including ones already complete, to full progress and synced,
     * then grants it; completedCount rises by one per award either way.
     */
    public void debugEarnAllAwards() {
        for (Award award : awards.values()) {
            Map<EventParameterKey, Object> data = new HashMap<EventParameterKey, Object>();
            injectData(award.getType(), data);
            award.updateProgress(1.0f);
            award.setSynced(true);
            earnAward(award, data, UserProvider.getInstance().getUser());
        }
    }

}
