/*
 * Declares the reward actions (finish-book and daily-reading rewards, session stop, logout, the
 * turn-off warning and timer reset) that the reading and settings code can trigger.
 * EmptyRakutenRewardDelegate implements every method as a no-op.
 * RakutenDelegateProvider.getRakutenRewardDelegate returns that no-op version when
 * Application.IS_JAPAN_APP is false.
 */
package com.mirivio.android.rakuten;

import android.app.Activity;
import android.content.Context;

import com.jenzz.materialpreference.CheckBoxPreference;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;

/**
 * Rakuten Rewards method.
 */
public interface IRakutenRewardDelegate {
    void enableFinishBookReward(final String contentId);

    void enableDailyReadingReward();

    void stopRewardSession();

    /**
     * The callback task is handed to the implementation. The empty version ignores it, so it is
     * never run there.
     */
    void doRewardLogout(final Context context, final StatelessAsyncTask callbackAsyncTask);

    void showRakutenRewardOffWarning(final Activity activity, final CheckBoxPreference checkbox);

    void enableRewardsAndResetReadingTimer();

    boolean rewardNotificationIsShown();

    /**
     * No-op fallback: each void method returns immediately, so callers need no flag checks outside
     * the Japan app.
     */
    public static class EmptyRakutenRewardDelegate implements IRakutenRewardDelegate {

        @Override
        public void enableFinishBookReward(final String contentId) {
        }

        @Override
        public void enableDailyReadingReward() {
        }

        @Override
        public void stopRewardSession() {
        }

        @Override
        public void doRewardLogout(final Context context, final StatelessAsyncTask callbackAsyncTask) {
        }

        @Override
        public void showRakutenRewardOffWarning(final Activity activity, final CheckBoxPreference checkbox) {
        }

        @Override
        public void enableRewardsAndResetReadingTimer() {
        }

        @Override
        public boolean rewardNotificationIsShown() {
            // Always false, so callers treat the reward notification as never shown.
            return false;
        }
    }
}
