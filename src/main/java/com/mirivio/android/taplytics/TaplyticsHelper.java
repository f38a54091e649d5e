/*
 * Exposes static hooks for Taplytics experiments and user attributes, but here the init, attribute
 * and register calls do nothing, flag queries return false and the credit amount is empty.
 * getTaplyticsExperiments answers its listener at once with an empty string. The code that does
 * act strips two Taplytics notification extras from an Intent and holds a fixed set of purchase
 * and free-books analytics events.
 */
package com.mirivio.android.taplytics;

import android.content.Context;
import android.content.Intent;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.analytics.AnalyticBigData;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.util.FeedbackHelper;

import java.util.EnumSet;

public final class TaplyticsHelper {
    private static final String TAG = TaplyticsHelper.class.getSimpleName();

    private static boolean HAS_INIT = false;
    private static final Experiments experiments = new Experiments();

    public static synchronized void init() {
        // Taplytics is not enabled for this build variant, so there is nothing to initialise.
        if (!HAS_INIT) {
        }
    }

    public static synchronized void sendUserAttributes(boolean resetUser) {
    }

    public static void registerForQuickBuyExperiment() {
    }

    public static void registerForExperiments() {
    }

    /**
     * Constant false, so callers see the free-books experiment as switched off.
     */
    public static boolean shouldShowFreeBooks() {
        return false;
    }

    public static boolean shouldShowCreditOffer() {
        return false;
    }

    public static String getCreditOfferAmount() {
        return "";
    }

    /**
     * Removes both extras by key. Intent.removeExtra does nothing for a key that is absent, so any
     * intent can be passed.
     */
    public static void removeTaplyticsIntentExtras(Intent intent) {
        intent.removeExtra("tl_notif");
        intent.removeExtra("tl_id");
    }

    /**
     * Fixed set of four store and free-books events. The wildcard type works because AnalyticEvent
     * is an enum that implements AnalyticBigData.
     */
    public static final EnumSet<? extends AnalyticBigData> ANALYTICS_TO_SEND_TO_TAPLYTICS =
        EnumSet.of(AnalyticsConstants.AnalyticEvent.STORE_PURCHASE_UNKNOWN,
                   AnalyticsConstants.AnalyticEvent.STORE_PURCHASE_BOOK,
                   AnalyticsConstants.AnalyticEvent.STORE_PURCHASE_MAGAZINE,
                   AnalyticsConstants.AnalyticEvent.GO_TO_FREE_BOOKS);

    /**
     * Calls back synchronously on the caller's thread with an empty string. A null listener is
     * allowed and is simply skipped.
     */
    public static void getTaplyticsExperiments(Context context, StringReadyListener onExperimentsReady) {
        Log.d(FeedbackHelper.class.getSimpleName(), "Taplytics is not enabled for this build variant");
        if (null != onExperimentsReady) {
            onExperimentsReady.onStringReady("");
        }
    }

    private static class Experiments {
    }

    /**
     * Has a single method, so it can be given as a lambda.
     */
    public interface StringReadyListener {
        public void onStringReady(String arg);
    }

    private TaplyticsHelper() {
    }
}
