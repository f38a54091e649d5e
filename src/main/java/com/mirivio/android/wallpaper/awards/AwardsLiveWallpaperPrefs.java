/*
 * Holds the awards live wallpaper settings from the AWARDS_LW_PREFS file and keeps cached copies
 * current by listening for changes. The constructor resolves each key from string resources,
 * registers itself, then reads the starting values. Each later change refreshes only the matching
 * cached field and is then passed to an optional outside listener. The setEngine methods push
 * collision, touch behaviour and a speed range into a PhysicsEngine.
 * unregisterOnSharedPreferenceChangeListener stops all of this when the owner is finished.
 */
package com.mirivio.android.wallpaper.awards;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.readinglife.awardsengine.AwardType;
import com.mirivio.android.tw.R;
import com.mirivio.android.wallpaper.physics.PhysicsEngine;

public class AwardsLiveWallpaperPrefs implements OnSharedPreferenceChangeListener {
    private static final String TAG = "AwardsLiveWallpaperPrefs";

    public static final AwardAction DEFAULT_TOUCH_ACTION = AwardAction.FOLLOW;

    private Context mContext;
    private SharedPreferences mPrefs;
    private OnSharedPreferenceChangeListener mListener;

    private int mMaxAwardsToShow;
    private AwardAction mTouchAction;
    private boolean mUseUserAwards = false;
    private boolean mUseAllScreens = false;
    
    /**
     * The keys are resolved from string resources per instance, which is why they are instance
     * fields and not static constants.
     */
    public final String USER_AWARDS_KEY;
    public final String COLLIDE_AWARDS_KEY;
    public final String TOUCH_ACTION_KEY;
    public final String ALL_SCREENS_KEY;
    public final String NUM_AWARDS_KEY;
    public final String AWARD_SPEED_MEAN_KEY;

    public AwardsLiveWallpaperPrefs(Context context, OnSharedPreferenceChangeListener listener) {
        USER_AWARDS_KEY = context.getString(R.string.awards_lw_pref_key_user_awards);
        COLLIDE_AWARDS_KEY = context.getString(R.string.awards_lw_pref_key_collide_awards);
        TOUCH_ACTION_KEY = context.getString(R.string.awards_lw_pref_key_touch_action);
        ALL_SCREENS_KEY = context.getString(R.string.awards_lw_pref_key_all_screens);
        NUM_AWARDS_KEY = context.getString(R.string.awards_lw_pref_key_num_awards);
        AWARD_SPEED_MEAN_KEY = context.getString(R.string.awards_lw_pref_key_award_speed_mean);

        mContext = context;
        mPrefs = context.getSharedPreferences("AWARDS_LW_PREFS", Context.MODE_PRIVATE);
        mPrefs.registerOnSharedPreferenceChangeListener(this);
        mListener = listener;

        // get stored preferences
        mUseUserAwards = mPrefs.getBoolean(USER_AWARDS_KEY, mUseUserAwards);
        mUseAllScreens = mPrefs.getBoolean(ALL_SCREENS_KEY, mUseAllScreens);
        mMaxAwardsToShow = getNumAwardsFromPrefs();
        mTouchAction = getActionPref(context, TOUCH_ACTION_KEY);
    }

    public int getMaxAwardsToShow() {
        return mMaxAwardsToShow;
    }

    public AwardAction getTouchAction() {
        return mTouchAction;
    }

    public boolean isUseUserAwards() {
        return mUseUserAwards;
    }

    public boolean isUseAllScreens() { return mUseAllScreens; }

    public void setEngineCollide(PhysicsEngine physicsEngine) {
        // Collision is read from the prefs on every call instead of being cached, and defaults to
        // off.
        physicsEngine.setCollide(mPrefs.getBoolean(COLLIDE_AWARDS_KEY, false));
    }

    public void setEngineFleeFollow(PhysicsEngine physicsEngine) {
        // With NONE, both flee and follow are off.
        physicsEngine.setFlee(mTouchAction == AwardAction.FLEE);
        physicsEngine.setFollow(mTouchAction == AwardAction.FOLLOW);
    }

    public void setEngineVelRange(PhysicsEngine physicsEngine) {
        String defaultRangeStr = mContext.getResources().getString(R.string.awards_lw_settings_award_speed_range);
        float defaultRange = 0;
        try {
            defaultRange = Float.parseFloat(defaultRangeStr);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Can't parse speed range from resources", e);
        }
        String defaultMeanStr = mContext.getResources().getString(R.string.awards_lw_settings_award_speed_default);
        String meanStr = mPrefs.getString(AWARD_SPEED_MEAN_KEY, defaultMeanStr);
        // If the stored mean cannot be parsed, the range value is used as the mean.
        float mean = defaultRange;
        try {
            mean = Float.parseFloat(meanStr);
        } catch (NumberFormatException e) {
            Log.w(TAG, "Can't get mean speed from prefs", e);
        }
        // The band is centred on the mean: a mean of 10 with range 4 gives 8 to 12. A failed range
        // parse leaves the range at 0, so min and max both equal the mean.
        float minVel = mean - defaultRange/2f;
        float maxVel = minVel + defaultRange;
        physicsEngine.setMinVelMag(minVel);
        physicsEngine.setMaxVelMag(maxVel);
    }

    // listener

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the cached keys are reloaded here. Collide and speed changes are just forwarded,
        // since those values are read from the prefs when the engine setters run.
        if (key.equals(USER_AWARDS_KEY)) {
            mUseUserAwards = sharedPreferences.getBoolean(USER_AWARDS_KEY, mUseUserAwards);
        } else if (key.equals(NUM_AWARDS_KEY)) {
            mMaxAwardsToShow = getNumAwardsFromPrefs();
        } else if (key.equals(TOUCH_ACTION_KEY)) {
            mTouchAction = getActionPref(mContext, TOUCH_ACTION_KEY);
        } else if (key.equals(ALL_SCREENS_KEY)) {
            mUseAllScreens = sharedPreferences.getBoolean(ALL_SCREENS_KEY, mUseAllScreens);
        }

        if (mListener != null) {
            mListener.onSharedPreferenceChanged(sharedPreferences, key);
        }
    }

    /**
     * This also drops the outside listener, so no more changes are forwarded.
     */
    public void unregisterOnSharedPreferenceChangeListener() {
        mPrefs.unregisterOnSharedPreferenceChangeListener(this);
        mListener = null;
    }

    // private methods

    private int getNumAwardsFromPrefs() {
        // The stored string is either the all-awards marker, meaning one per AwardType, or a
        // count. An unparsable count also falls back to the AwardType count.
        final String numAwardsAll = mContext.getString(R.string.num_awards_all);
        final String defaultNumAwardsStr = mContext.getString(R.string.awards_lw_settings_num_awards_default);
        final String numberStr = mPrefs.getString(NUM_AWARDS_KEY, defaultNumAwardsStr);

        int result = AwardType.values().length;
        if (!numberStr.equals(numAwardsAll)) {
            try {
                result = Integer.parseInt(numberStr);
            } catch (NumberFormatException e) {
                Log.w(TAG, "Can't get num awards from prefs", e);
            }
        }
        return result;
    }
    
    private AwardAction getActionPref(Context context, String key) {
        // A missing value reads as FOLLOW's name, and fromPrefValue turns an unknown value into
        // NONE.
        return AwardAction.fromPrefValue(context, mPrefs.getString(key, DEFAULT_TOUCH_ACTION.getPrefValue()));
    }
}
