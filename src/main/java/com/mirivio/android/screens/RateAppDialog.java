/*
 * Shows a dialog asking the user to rate the app and records the user's choice as a rating status
 * kept in an int preference. The two show overloads request ASK_ME_LATER when the stored status is
 * NEVER_SHOWN, before the fragment is displayed. onCreate then resets the launch count since
 * rating and logs a page view. onCreateView reads the status to choose the title and the rate
 * button's text, and wires four buttons. Each button may write a new status, then dismisses the
 * dialog and logs analytics events.
 */
package com.mirivio.android.screens;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.util.StringUtil;

public class RateAppDialog extends DialogFragment {

    /**
     * Each constant carries an explicit stored int rather than relying on its ordinal, and fromInt
     * must mirror those values, for example RATED maps to 3 and 3 maps back to RATED.
     */
    public enum RatingDialogStatus {
        NEVER_SHOWN(0), NEVER_ASK_AGAIN(1), ASK_ME_LATER(2), RATED(3), RATE_AGAIN(4);

        private int state;
        RatingDialogStatus(int state) {
            this.state = state;
        }

        public static RatingDialogStatus fromInt(int state) {
            switch(state) {
                case 0:
                    return NEVER_SHOWN;
                case 1:
                    return NEVER_ASK_AGAIN;
                case 2:
                    return ASK_ME_LATER;
                case 3:
                    return RATED;
                case 4:
                    return RATE_AGAIN;

            }

            // Any int outside 0 to 4 gives null. Callers here compare with ==, so a null status
            // matches no constant: onCreateView falls to the default title, trackDialog logs
            // nothing, and ask-me-later still writes ASK_ME_LATER.
            return null;
        }
        public int toInt() {
            return state;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The normal style leaves the look to the theme alone.
        setStyle(STYLE_NORMAL, R.style.MultiLineLightDialog);

        // Make sure launch count is zero
        SettingsProvider.IntPrefs.SETTINGS_APP_LAUNCH_COUNT_SINCE_RATING.put(0);

        // NEVER_SHOWN and ASK_ME_LATER both log the first-time page view, so it does not matter
        // whether show() has already moved the status on.
        trackDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.rate_app_dialog_title);

        View root = inflater.inflate(R.layout.rate_app_layout, container, false);

        final TextView rateNowButton = (TextView) root.findViewById(R.id.rate_now);
        // The status is read once here, and the click lambdas below capture this snapshot, so a
        // preference change made while the dialog is open does not alter what they do.
        final RatingDialogStatus status = RatingDialogStatus.fromInt(SettingsProvider.IntPrefs.SETTINGS_RATING_STATUS.get());

        // Only show Rate again string in the re-rate state
        if (status == RatingDialogStatus.RATE_AGAIN) {
            getDialog().setTitle(R.string.rate_app_again_dialog_title);
            rateNowButton.setText(R.string.rate_app_again);
        } else {
            getDialog().setTitle(StringUtil.INSTANCE.getStringWithAppName(R.string.rate_app_dialog_title));
        }

        rateNowButton.setOnClickListener(view -> {
            // The status is set before the market intent is started and the dialog dismissed. Two
            // events are logged: the rating action, then the dialog event.
            SettingsHelper.getInstance().setRatingDialogStatus(RatingDialogStatus.RATED);
            getActivity().startActivity(UIHelper.INSTANCE.getMarketDetailIntent());
            RateAppDialog.this.dismiss();

            Analytics.trackEvent(AnalyticsConstants.AnalyticEvent.APP_RATING_ACTION_RATE);

            Analytics.trackEvent(AnalyticsConstants.AnalyticEvent.RATE_APP_DIALOG);
        });

        final TextView giveFeedbackButton = (TextView) root.findViewById(R.id.give_feedback);
        giveFeedbackButton.setOnClickListener(view -> {
            // Choosing feedback records the same RATED status as rating does.
            SettingsHelper.getInstance().setRatingDialogStatus(RatingDialogStatus.RATED);
            NavigationHelper.INSTANCE.launchAppFeedback(getActivity(), getResources().getString(R.string.feedback_email), null);
            RateAppDialog.this.dismiss();

            Analytics.trackEvent(AnalyticsConstants.AnalyticEvent.APP_RATING_ACTION_FEEDBACK);

            Analytics.trackEvent(AnalyticsConstants.AnalyticEvent.SEND_FEEDBACK_DIALOG);
        });

        final TextView neverAskAgainButton = (TextView) root.findViewById(R.id.never_ask_again);
        neverAskAgainButton.setOnClickListener(view -> {
            // Only this button leads to NEVER_ASK_AGAIN.
            SettingsHelper.getInstance().setRatingDialogStatus(RatingDialogStatus.NEVER_ASK_AGAIN);
            RateAppDialog.this.dismiss();

            Analytics.trackEvent(AnalyticsConstants.AnalyticEvent.APP_RATING_ACTION_NEVER);
        });

        final TextView askMeLaterButton = (TextView) root.findViewById(R.id.ask_me_later);
        askMeLaterButton.setOnClickListener(view -> {
            // only change the status if not in re-rate state. the launch counter was reset in onCreate however.
            if (status != RatingDialogStatus.RATE_AGAIN) {
                SettingsHelper.getInstance().setRatingDialogStatus(RatingDialogStatus.ASK_ME_LATER);
            }
            RateAppDialog.this.dismiss();

            Analytics.trackEvent(AnalyticsConstants.AnalyticEvent.APP_RATING_ACTION_REMIND);
        });

        return root;
    }


    private void trackDialog() {

        final RatingDialogStatus status = RatingDialogStatus.fromInt(SettingsProvider.IntPrefs.SETTINGS_RATING_STATUS.get());

        if (status == RatingDialogStatus.NEVER_SHOWN || status == RatingDialogStatus.ASK_ME_LATER) {
            Analytics.trackPageView(AnalyticsConstants.AnalyticPageView.APP_RATING_FIRST_TIME);
        } else if (status == RatingDialogStatus.RATE_AGAIN) {
            Analytics.trackPageView(AnalyticsConstants.AnalyticPageView.APP_RATING_FIRST_RERATE);
        }

    }

    /**
     * This overload and the FragmentManager one apply the same NEVER_SHOWN to ASK_ME_LATER step
     * before delegating. The status therefore leaves NEVER_SHOWN as soon as the dialog is shown,
     * even if the user closes it without pressing a button.
     */
    @Override
    public int show(FragmentTransaction transaction, String tag) {

        RatingDialogStatus status = RatingDialogStatus.fromInt(SettingsProvider.IntPrefs.SETTINGS_RATING_STATUS.get());
        if (status == RatingDialogStatus.NEVER_SHOWN) {
            SettingsHelper.getInstance().setRatingDialogStatus(RatingDialogStatus.ASK_ME_LATER);
        }
        // Returns whatever super.show returns for the given transaction.
        return super.show(transaction, tag);
    }

    @Override
    public void show(FragmentManager manager, String tag) {

        RatingDialogStatus status = RatingDialogStatus.fromInt(SettingsProvider.IntPrefs.SETTINGS_RATING_STATUS.get());
        if (status == RatingDialogStatus.NEVER_SHOWN) {
            SettingsHelper.getInstance().setRatingDialogStatus(RatingDialogStatus.ASK_ME_LATER);
        }
        super.show(manager, tag);
    }

}
