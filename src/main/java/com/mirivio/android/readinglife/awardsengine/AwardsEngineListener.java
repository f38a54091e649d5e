package com.mirivio.android.readinglife.awardsengine;

import com.mirivio.android.readinglife.awardsengine.awards.Award;

import java.util.Set;

/**
 * Told of the awards whose progress changed, and how many of them were just earned.
 */
public interface AwardsEngineListener {
    void onAwardsUpdated(Set<Award> awards, int newlyCompleted);
}
