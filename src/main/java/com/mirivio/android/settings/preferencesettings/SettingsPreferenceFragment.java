/*
 * Builds the app's settings screen from a preference XML resource, bound to the app's own private
 * shared-preferences file, and then removes or wires up individual entries based on build flags,
 * locale, device abilities and the current user. onCreate always runs the help-section setup
 * first. In normal mode it then configures account, loyalty, subscription, checkbox, library,
 * about and Facebook entries. In help mode it strips every top-level entry except the last two.
 * Each setup method finds a preference by a string-resource key. It then either removes it from
 * its category or attaches click/change listeners that navigate, show dialogs, or write
 * SettingsProvider values. Two fields carry state across callbacks: the save-logs snapshot and the
 * subscription configurator, which onDestroy releases.
 */
package com.mirivio.android.settings.preferencesettings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.text.Spannable;
import android.text.SpannableString;

import com.facebook.Session;
import com.jenzz.materialpreference.CheckBoxPreference;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.debug.DebugPrefs;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.helpers.DemoHelper;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.helpers.WebStoreHelper;
import com.mirivio.android.providers.LiveContentRepository;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.rakuten.RakutenDelegateProvider;
import com.mirivio.android.screens.SlideOutFragmentInterface;
import com.mirivio.android.social.facebook.FacebookHelper;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.util.FileUtil;
import com.mirivio.android.util.Helper;
import com.mirivio.android.util.StringUtil;

public class SettingsPreferenceFragment extends PreferenceFragment implements SlideOutFragmentInterface
{
    /**
     * Created only in normal mode by setupSubscriptionPreference, so it stays null when the screen
     * is opened for help.
     */
    private SubscriptionPreferenceConfigurator mSubscriptionPreferenceConfigurator;
    /**
     * Whether log saving was on when the screen was set up. It is cleared the first time the user
     * turns saving off, so that an encrypted log is produced at most once per screen instance.
     */
    private boolean mWasSaveErrorLogsEnabled;
    /**
     * Set only through createSettingsPreferenceFragment, not through the arguments bundle. It
     * selects the help-only layout and the title.
     */
    private boolean mGoToHelp;

    /**
     * Factory used instead of a constructor argument, because the mode is stored directly in a
     * field.
     */
    static SettingsPreferenceFragment createSettingsPreferenceFragment(boolean goToHelp)
    {
        SettingsPreferenceFragment settingsPreferenceFragment = new SettingsPreferenceFragment();
        settingsPreferenceFragment.mGoToHelp = goToHelp;
        return settingsPreferenceFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The name and mode must be set before addPreferencesFromResource, so the inflated
        // preferences read and persist their values in the application's preference file.
        getPreferenceManager().setSharedPreferencesName(Application.SHARED_PREFERENCES_FILE_NAME);
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
        addPreferencesFromResource(R.xml.settings_prefs_fragment);

        // Runs in both modes, because the help entries it touches survive the help-only pruning.
        setupHelpSection();


        if (!mGoToHelp) {
            setupKoboAccountPreference();
            setupKoboLovePreference();
            setupSubscriptionPreference();
            setupCheckBoxPreferences();
            setupManageDeviceLibrary();
            setupAboutApp();
            setupFacebookSettings();
            if (Application.IS_JAPAN_APP) {
                // The Japan build has no permissions category at all. Quick-buy setup removes its
                // child earlier; this then drops the whole category.
                getPreferenceScreen().removePreference(findPreference(getString(R.string.settings_permissions_category)));
            }
        } else {
            // Always removes index 0, so the list shifts each time. For example, with six
            // top-level entries the index is 4, four removals happen, and only the last two
            // remain. With fewer than three entries the loop does nothing.
            int firstHelpSectionIndex = getPreferenceScreen().getPreferenceCount() - 2;
            for (int i = 0; i < firstHelpSectionIndex; ++i) {
                getPreferenceScreen().removePreference(getPreferenceScreen().getPreference(0));
            }
        }

        if (Application.IS_JAPAN_APP || !DeviceFactory.INSTANCE.isLocaleEnglish()) {
            // Runs after the help setup, so for Japan or non-English locales this discards the
            // whole library help category, including any listener attached in setupOnlineArticles.
            getPreferenceScreen().removePreference(findPreference(getString(R.string.library_help)));

        }
    }

    /**
     * Each helper looks its preference up by key on the whole screen. The customer care and
     * feedback helpers also get the category so they can remove entries from it.
     */
    private void setupHelpSection() {
        PreferenceCategory categoryHelpResources = (PreferenceCategory) findPreference(getString(R.string.general_category_title));
        setupCustomerCare(categoryHelpResources);
        setupAppFeedback(categoryHelpResources);
        setupOnlineArticles();
        setupSaveErrorLogs();
    }

    private void setupSaveErrorLogs()
    {
        // Reads the live logging state rather than a stored preference, so the checkbox default
        // follows what Log is actually doing.
        mWasSaveErrorLogsEnabled = Log.shouldSaveLogs();
        Preference saveLogs = findPreference(getString(R.string.page_settings_application_settings_save_logs));
        saveLogs.setDefaultValue(mWasSaveErrorLogsEnabled);

        if(FileUtil.INSTANCE.isExternalStorageAvailable()) {
            // Returning true lets the checkbox keep the new value. handleSaveLogsOption may still
            // uncheck it later if the confirmation dialog is cancelled.
            saveLogs.setOnPreferenceChangeListener((preference, newValue) -> {
                handleSaveLogsOption((CheckBoxPreference) preference, (Boolean) newValue, getActivity());
                return true;
            });
        } else {
            // Without external storage, the option stays visible but cannot be toggled.
            saveLogs.setEnabled(false);
        }
    }

    private void setupOnlineArticles() {
        Preference newLibraryHelp = findPreference(getString(R.string.online_articles));
        if (Application.IS_JAPAN_APP) {
            // The Japan build removes only the child here. onCreate later removes the whole
            // library help category for Japan as well.
            PreferenceCategory category = (PreferenceCategory) findPreference(getResources().getString(R.string.library_help));
            category.removePreference(newLibraryHelp);
        } else {
            newLibraryHelp.setOnPreferenceClickListener(preference -> {
                // Opens the help URI from resources in whatever app handles ACTION_VIEW for it,
                // usually a browser.
                Intent helpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getActivity().getString(R.string.new_library_help_uri)));
                getActivity().startActivity(helpIntent);
                return true;
            });
        }
    }

    private void setupCustomerCare(PreferenceCategory helpResourcesCategory) {
        Preference libraryHelpPref = findPreference(getString(R.string.help_online));
        // The summary format receives the app name and the customer care resource, which is a
        // phone number in the Fnac build and a URI otherwise.
        libraryHelpPref.setSummary(getString(R.string.help_online_message,
                getString(R.string.app_name),
                getString(R.string.customer_care_help_uri)));

        // The Fnac build turns customer care into a phone call. It is disabled when the device has
        // no telephony, and a separate email entry is kept.
        if (Application.IS_FNAC_APP) {
            libraryHelpPref.setEnabled(DeviceFactory.INSTANCE.isTelephonyEnabled(getActivity()));
            libraryHelpPref.setOnPreferenceClickListener(preference -> {
                // ACTION_DIAL only opens the dialer with the number filled in; the user still has
                // to place the call.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(
                        String.format(
                                "tel:%s",
                                getActivity().getString(R.string.customer_care_help_uri)
                        )
                ));
                getActivity().startActivity(intent);
                return true;
            });

            // The same variable is reused for the Fnac email entry, which opens app feedback
            // addressed to the Fnac feedback address.
            libraryHelpPref = findPreference(getString(R.string.fnac_help_email_title));
            libraryHelpPref.setOnPreferenceClickListener(preference -> {
                NavigationHelper.INSTANCE.launchAppFeedback(getActivity(), getString(R.string.fnac_feedback_email), null);
                Analytics.trackEvent(AnalyticsConstants.AnalyticEvent.SEND_FEEDBACK_HELP);
                return true;
            });
        } else {
            // Non-Fnac builds have no email entry. Customer care instead opens the
            // report-a-problem page, with the culture applied to the URL by WebStoreHelper.
            helpResourcesCategory.removePreference(findPreference(getString(R.string.fnac_help_email_title)));

            libraryHelpPref.setOnPreferenceClickListener(preference -> {
                String helpURL = WebStoreHelper.INSTANCE.setCulture(getActivity().getString(R.string.report_a_problem_help_uri));
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(helpURL));
                getActivity().startActivity(intent);
                return true;
            });
        }
    }

    private void setupAppFeedback(PreferenceCategory helpResourcesCategory) {
        Preference sendFeedbackPref = findPreference(getString(R.string.help_dialog_feedback_title));
        if (Application.IS_EBOOK_ASIA_APP) {
            // The eBook Asia build removes the feedback entry entirely, so no listener is
            // attached.
            helpResourcesCategory.removePreference(sendFeedbackPref);
        } else {
            sendFeedbackPref.setSummary(StringUtil.INSTANCE.getStringWithAppName(R.string.help_dialog_feedback_msg));
            sendFeedbackPref.setOnPreferenceClickListener(preference -> {
                if (Application.IS_BOL_APP) {
                    // The Bol build passes its own feedback address plus the general one as the
                    // second argument. Other builds pass null there.
                    NavigationHelper.INSTANCE.launchAppFeedback(getActivity(), getString(R.string.bol_feedback_email), getString(R.string.feedback_email));
                } else {
                    NavigationHelper.INSTANCE.launchAppFeedback(getActivity(), getString(R.string.feedback_email), null);
                }
                Analytics.trackEvent(AnalyticsConstants.AnalyticEvent.SEND_FEEDBACK_HELP);
                return true;
            });
        }
    }

    private void setupKoboAccountPreference()
    {
        Preference koboAccountPref = findPreference(getResources().getString(R.string.kobo_signout_menu_text));
        // On Kobo devices the entry becomes "switch user" and goes straight to the user wizard.
        // Elsewhere it is a sign-out that first asks for confirmation in a logout dialog.
        if (Application.IS_KOBO_DEVICE) {
            koboAccountPref.setTitle(R.string.switch_user);
        } else {
            koboAccountPref.setTitle(StringUtil.INSTANCE.getStringWithAppName(R.string.kobo_signout_menu_text));
        }
        // Shows the signed-in user's email as the summary. This requires UserProvider to have a
        // user when the screen is created.
        koboAccountPref.setSummary(UserProvider.getInstance().getUser().getEmailAddress());
        // Demo builds show the account but do not allow changing it.
        koboAccountPref.setEnabled(!DemoHelper.isDemoVersion());
        koboAccountPref.setOnPreferenceClickListener(preference -> {
            if (Application.IS_KOBO_DEVICE)
            {
                NavigationHelper.INSTANCE.launchWizardSwitchUser(getActivity());
                finishAndChangeUser(getActivity());
            }
            else
            {
                // finishAndChangeUser runs only if the dialog's confirm callback fires. Dismissing
                // it leaves the settings screen open.
                DialogFactory.getLogoutDialog(getActivity(), () -> {
                    finishAndChangeUser(getActivity());
                }).show(getActivity());
            }
            return true;
        });
    }

    private void setupCheckBoxPreferences(){
        boolean shouldShowQuickbuyEntryPoint;
        CheckBoxPreference enableQuickBuyPreference = (CheckBoxPreference) getPreferenceScreen().findPreference(getResources().getString(R.string.enable_quick_buy_preference_key));
        // Quick buy is shown when the experiment flag is on and the build is neither Bol nor
        // Orbile. The debug force flag overrides all of these conditions.
        if ((SettingsProvider.BooleanPrefs.SETTINGS_IS_QUICK_BUY_EXPERIMENT_ENABLED.get() && !Application.IS_BOL_APP && !Application.IS_ORBILE_APP)
                || DebugPrefs.getInstance().shouldForceQuickBuy())
        {
            shouldShowQuickbuyEntryPoint = true;
        }
        else
        {
            shouldShowQuickbuyEntryPoint = false;
        }
        if (!shouldShowQuickbuyEntryPoint)
        {
            PreferenceCategory category = (PreferenceCategory) findPreference(getResources().getString(R.string.settings_permissions_category));
            // Quick buy lives in the permissions category, so it must be removed from there rather
            // than from the screen.
            category.removePreference(enableQuickBuyPreference);
        }
        CheckBoxPreference enableRecommendationNotificationsPreference = (CheckBoxPreference) getPreferenceScreen().findPreference(getResources().getString(R.string.enable_recommendations_notifications_preference_key));
        // Recommendation notifications are hidden in the Japan build and for child users.
        // Otherwise each change is mirrored into SettingsProvider as well as the preference's own
        // storage.
        if (!Application.IS_JAPAN_APP && !UserProvider.getInstance().isUserChild())
        {
            enableRecommendationNotificationsPreference.setOnPreferenceChangeListener((changedPreference, newValue) -> {
                Boolean prefValue = (Boolean)newValue;
                SettingsProvider.BooleanPrefs.SETTINGS_RECOMMENDATIONS_NOTIFICATIONS.put(prefValue);
                return true;
            });
        }
        else
        {
            PreferenceCategory category = (PreferenceCategory) findPreference(getResources().getString(R.string.settings_notifications_title));
            category.removePreference(enableRecommendationNotificationsPreference);
        }

        CheckBoxPreference enablePushNotificationsPreference = (CheckBoxPreference) getPreferenceScreen().findPreference(getResources().getString(R.string.enable_push_notifications_preference_key));
        // Push notifications exist only in the Japan build. Changes are stored and reported to
        // analytics.
        if (Application.IS_JAPAN_APP)
        {
            enablePushNotificationsPreference.setOnPreferenceChangeListener((changedPreference, newValue) -> {
                Boolean prefValue = (Boolean)newValue;
                SettingsProvider.BooleanPrefs.SETTINGS_ENABLE_PUSH_NOTIFICATIONS.put(prefValue);
                Analytics.trackNotificationsToggle(prefValue);
                return true;
            });
        }
        else
        {
            PreferenceCategory category = (PreferenceCategory) findPreference(getResources().getString(R.string.settings_notifications_title));
            category.removePreference(enablePushNotificationsPreference);
        }

        CheckBoxPreference enableRakutenRewardsPreference = (CheckBoxPreference) getPreferenceScreen().findPreference(getResources().getString(R.string.settings_enable_rakuten_rewards_key));
        if (Application.IS_JAPAN_APP && !UserProvider.getInstance().isUserChild())
        {
            enableRakutenRewardsPreference.setTitle(getString(R.string.setting_enable_reward_sdk));
            enableRakutenRewardsPreference.setOnPreferenceClickListener(pref -> {
                // Branches on the checkbox state as read inside the click listener. Unchecked
                // passes the preference to the reward delegate's warning; checked re-enables
                // rewards and resets the reading timer.
                if (!((CheckBoxPreference)pref).isChecked())
                {
                    RakutenDelegateProvider.getRakutenRewardDelegate().showRakutenRewardOffWarning(getActivity(), (CheckBoxPreference)pref);
                }
                else
                {
                    RakutenDelegateProvider.getRakutenRewardDelegate().enableRewardsAndResetReadingTimer();
                }
                // Returns false, so the click is not reported as handled by this listener.
                return false;
            });
        }
        else
        {
            PreferenceCategory category = (PreferenceCategory) findPreference(getResources().getString(R.string.settings_account_title));
            category.removePreference(enableRakutenRewardsPreference);
        }

        CheckBoxPreference enableRakutenRewardNotificationsPreference = (CheckBoxPreference) getPreferenceScreen().findPreference(getResources().getString(R.string.settings_enable_rakuten_reward_notifications_key));
        // Uses the same Japan and non-child rule as the rewards entry, but only sets a title. The
        // value is saved through the preference's key alone.
        if (Application.IS_JAPAN_APP && !UserProvider.getInstance().isUserChild())
        {
            enableRakutenRewardNotificationsPreference.setTitle(getString(R.string.setting_enable_reward_sdk_notifications));
        }
        else
        {
            PreferenceCategory category = (PreferenceCategory) findPreference(getResources().getString(R.string.settings_notifications_title));
            category.removePreference(enableRakutenRewardNotificationsPreference);
        }
    }

    private void setupKoboLovePreference()
    {
        Preference koboLovePreference = findPreference(getString(R.string.settings_kobo_love_basic_member));
        // Child users and devices that disallow the loyalty feature lose the entry. The early
        // return also skips the profile load below.
        if (UserProvider.getInstance().isUserChild() || !DeviceFactory.INSTANCE.allowKoboLove())
        {
            PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.settings_account_title));
            category.removePreference(koboLovePreference);
            return;
        }
        koboLovePreference.setTitle( getString(UserProvider.getInstance().getLoyaltyType().getStringResource()));

        final String allowTimeString = getString(R.string.settings_kobo_love_please_allow_time_for_update);
        // The summary starts as a loading line plus a second line highlighted in grey.
        // allowTimeString is final so the async callback can reuse it.
        Spannable spannable = new SpannableString(getString(R.string.settings_kobo_love_loading) + "\n" + allowTimeString);
        StringUtil.INSTANCE.highlightText(spannable, new String[] {allowTimeString}, new StringUtil.HighlightTextParams().color(getResources().getColor(R.color.fiftieth_shade_of_grey)));
        koboLovePreference.setSummary(spannable);
        koboLovePreference.setOnPreferenceClickListener(preference -> {
            NavigationHelper.INSTANCE.launchLoveDashboardPage(getActivity());
            Analytics.trackKoboSuperPointsGoToDashboard(AnalyticsConstants.AnalyticPageView.APP_SETTINGS.getUrl(), AnalyticsConstants.Origin.NotApplicable);
            return true;
        });
        // Loads the profile off the main thread, then rebuilds the summary with the balance. For a
        // balance of 120, the first line becomes the points string formatted with 120.
        new StatelessAsyncTask()
        {
            @Override
            protected void doTask()
            {
                UserProvider.getInstance().loadProfileSynchronously(true);
            }

            @Override
            protected void onPostExecute()
            {
                // The task can finish after the fragment is detached. getString and getResources
                // would then fail, so the update is skipped.
                if (isAdded())
                {
                    int currentPoints = UserProvider.getInstance().getLoyaltyCurrentBalance();
                    Spannable spannable = new SpannableString(getString(R.string.settings_kobo_love_points_earned, currentPoints) + "\n" + allowTimeString);
                    StringUtil.INSTANCE.highlightText(spannable, new String[] {allowTimeString}, new StringUtil.HighlightTextParams().color(getResources().getColor(R.color.fiftieth_shade_of_grey)));
                    koboLovePreference.setSummary(spannable);
                }
            }
        }.submit();
    }

    /**
     * Subscription's Preference, set up through a SubscriptionPreferenceConfigurator.
     */
    private void setupSubscriptionPreference() {
        Preference subscriptionsPreference = findPreference(getString(R.string.settings_subscriptions_preference));
        PreferenceCategory preferenceCategory = (PreferenceCategory)findPreference(getString(R.string.settings_account_title));
        // The configurator owns the subscription entry and its category from here on, and must be
        // released in onDestroy.
        mSubscriptionPreferenceConfigurator = new SubscriptionPreferenceConfigurator(subscriptionsPreference, preferenceCategory);
        mSubscriptionPreferenceConfigurator.configure();
    }
    private void setupManageDeviceLibrary() {
        Preference manageDeviceLibraryPreference = getPreferenceScreen().findPreference(getResources().getString(R.string.manage_library));
        manageDeviceLibraryPreference.setOnPreferenceClickListener(preference -> {
            NavigationHelper.INSTANCE.launchStorageManagement(getActivity());
            return true;
        });
    }

    private void setupAboutApp() {
        // Kobo builds other than Zeus drop the about entry. The other builds get an app-named
        // title and a dialog showing UIHelper's about text.
        if (Application.isKoboAndNotZeus()) {
            getPreferenceScreen().removePreference(getPreferenceScreen().findPreference(getResources().getString(R.string.settings_about_key)));
        } else  {
            Preference aboutApp = getPreferenceScreen().findPreference(getResources().getString(R.string.settings_about_kobo_app_key));
            aboutApp.setTitle(StringUtil.INSTANCE.getStringWithAppName(R.string.settings_about_kobo_app));
            aboutApp.setOnPreferenceClickListener(preference -> {
                DialogFactory.getMessageDialog(getActivity(),
                        getActivity().getString(R.string.menu_about),
                        UIHelper.getAboutString(getActivity()))
                        .show(getActivity());
                return true;
            });
        }
    }

    private void setupFacebookSettings() {
        FacebookConnectPreference fbConnectPreference = (FacebookConnectPreference) findPreference(getResources().getString(R.string.connect_to_facebook));
        // The title, summary and logged-in flag are set once from the current Facebook state. The
        // click listener then updates them after a logout or login.
        if (!FacebookHelper.isLoggedIntoFacebook()) {
            fbConnectPreference.setTitle(R.string.connect_to_facebook);
        }
        else{
            fbConnectPreference.setTitle(R.string.fb_signout_menu_text);
            fbConnectPreference.setSummary("");
        }
        fbConnectPreference.setIsLoggedIn(FacebookHelper.isLoggedIntoFacebook());

        fbConnectPreference.setOnPreferenceClickListener(preference -> {
            if (FacebookHelper.isLoggedIntoFacebook()) {
                // user already logged in, log out
                if (Session.getActiveSession() != null) {
                    FacebookHelper.logout(getActivity(), true, true);
                    if(LiveContentRepository.getInstance().isConnected()) {
                        fbConnectPreference.setTitle(R.string.connect_to_facebook);
                        fbConnectPreference.setSummary(R.string.facebook_signin_call_to_action);
                        fbConnectPreference.setIsLoggedIn(false);
                    }
                }
            } else {
                // user not logged in,start login
                FacebookHelper.login(getActivity(), () -> {
                    fbConnectPreference.setTitle(R.string.fb_signout_menu_text);
                    fbConnectPreference.setSummary("");
                    fbConnectPreference.setIsLoggedIn(true);
                }, null);
            }
            return true;
        });
    }

    private void handleSaveLogsOption(CheckBoxPreference saveLogsCheckBox, boolean isSelected, Activity activity) {
        // The first time the user enables log saving, the flag is cleared before the dialog
        // appears, so even a cancel never shows it again. Save turns on logging and the crash
        // handler; cancel unchecks the box.
        if (isSelected && SettingsProvider.BooleanPrefs.SETTINGS_NEEDS_FTE_FOR_SAVE_LOGS_OPTION.get()) {
            SettingsProvider.BooleanPrefs.SETTINGS_NEEDS_FTE_FOR_SAVE_LOGS_OPTION.put(false);
            DialogFactory.getConfirmationDialog(activity.getString(R.string.page_settings_save_logs_title),
                    activity.getString(R.string.page_settings_save_logs_message),
                    activity.getString(R.string.save),
                    () -> {
                        Log.setShouldSaveLogs(true, System.currentTimeMillis(), activity);
                        Log.setUncaughtExceptionHandler(true);
                    },
                    () -> {
                       saveLogsCheckBox.setChecked(false);
                    }).show(activity);
        } else {
            // Later toggles apply directly, with the current time passed to Log along with the
            // on/off value.
            Log.setShouldSaveLogs(isSelected, System.currentTimeMillis(), activity);
            Log.setUncaughtExceptionHandler(isSelected);
            // Turning saving off when it was on at setup creates one encrypted log. Clearing the
            // snapshot prevents a second one if the user toggles on and off again.
            if (!isSelected && mWasSaveErrorLogsEnabled) {
                mWasSaveErrorLogsEnabled = false;
                Helper.createEncryptedLog(activity);
            }
        }
    }

    private void finishAndChangeUser(Activity activity)
    {
        Intent intent = new Intent();
        // Tells the calling activity that the account changed, using result code 1001 and a
        // boolean extra, then closes it.
        intent.putExtra("KoboAccountSettingsChanged", true);
        activity.setResult(1001, intent);
        activity.finish();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Null in help mode, because setupSubscriptionPreference only runs in normal mode.
        if (mSubscriptionPreferenceConfigurator != null) {
            mSubscriptionPreferenceConfigurator.onDestroy();
        }
    }

    @Override
    public String getTitle() {
        // Uses the application context, so the title is available even when the fragment is not
        // attached.
        return Application.getContext().getString(mGoToHelp ? R.string.main_nav_help_feedback_title :R.string.settings);
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public android.support.v4.app.Fragment getSupportFragment() {
        // This fragment is a platform Fragment, so the support-library accessor always returns
        // null.
        return null;
    }
}
