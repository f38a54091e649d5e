/*
 * Runs the app's startup screen: it shows a splash, runs user and configuration setup plus
 * versioned upgrade work in AppUserAndConfigSetupAsyncTask, then routes to the next screen. Two
 * signals must both arrive before startup completes: the splash timer calls checkFinish with null,
 * and the setup task calls it with its result. finishStartingMainApp then shows an error or
 * message dialog or calls launchNextActivity. launchNextActivity runs LongMigration first when
 * needed, then tries handleSpecialLaunch, which maps the incoming intent action to a target
 * screen, and otherwise opens the main launch intent. Static flags keep startup work from
 * repeating across instances in one process.
 */
package com.mirivio.android.screens;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.appanalyzerseed.ReferrerSender;
import com.facebook.AppEventsLogger;
import com.google.firebase.crash.FirebaseCrash;
import com.garridex.readerlibrary.external.IntentContract;
import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.DateUtil;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.ActivitiesManager;
import com.mirivio.android.Application;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants.AnalyticPageView;
import com.mirivio.android.analytics.AnalyticsConstants.Origin;
import com.mirivio.android.analytics.AnalyticsConstants.SignOutOrigin;
import com.mirivio.android.authenticator.AuthenticatorActivity;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.User;
import com.mirivio.android.content.VersionNumber;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.download.DownloadClickHandlerHelper;
import com.mirivio.android.download.DownloadManager;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.factories.UIFactory;
import com.mirivio.android.fontdownload.FontDownloadInfo;
import com.mirivio.android.helpers.BookHelper;
import com.mirivio.android.helpers.CurrentReadHelper;
import com.mirivio.android.helpers.DemoHelper;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.itemdetails.ItemDetailsBookActivity;
import com.mirivio.android.koboflow.TileUpdater;
import com.mirivio.android.nativestore.NativeStoreTabActivity;
import com.mirivio.android.providers.LiveContentRepository;
import com.mirivio.android.providers.PriceProvider;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.api.onestore.InitializationManager;
import com.mirivio.android.providers.api.onestore.OneStore;
import com.mirivio.android.providers.api.onestore.enums.ProductType;
import com.mirivio.android.providers.content.FileMigrationResult;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.external.LibraryContentProvider;
import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.providers.settings.SettingsProvider.BooleanPrefs;
import com.mirivio.android.providers.settings.SettingsProvider.IntPrefs;
import com.mirivio.android.providers.settings.SettingsProvider.LongPrefs;
import com.mirivio.android.providers.settings.SettingsProvider.StringPrefs;
import com.mirivio.android.providers.subscriptions.SubscriptionProvider;
import com.mirivio.android.purchase.PurchaseHelper;
import com.mirivio.android.rakuten.RakutenDelegateProvider;
import com.mirivio.android.readinglife.StatsActivity;
import com.mirivio.android.readinglife.synching.SocialRequestHelper;
import com.mirivio.android.reviews.ReviewHelper;
import com.mirivio.android.rssfeeds.ui.RSSFeedsActivity;
import com.mirivio.android.screens.RateAppDialog.RatingDialogStatus;
import com.mirivio.android.screens.nav.MainNavType;
import com.mirivio.android.settings.preferencesettings.SettingsPrefsActivity;
import com.mirivio.android.social.CommentsActivity;
import com.mirivio.android.social.facebook.FacebookHelper;
import com.mirivio.android.storage.StorageHelper;
import com.mirivio.android.storage.StoragePrefs;
import com.mirivio.android.sync.SyncService;
import com.mirivio.android.taplytics.TaplyticsHelper;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.util.AppLoadingResult;
import com.mirivio.android.util.EPubUtil;
import com.mirivio.android.util.FileUtil;
import com.mirivio.android.util.Helper;
import com.mirivio.android.util.ImageHelper;
import com.mirivio.android.util.KoboCookieFixer;
import com.mirivio.android.util.PermissionsHelper;
import com.mirivio.android.util.RxHelper;
import com.mirivio.android.util.SessionManager;
import com.mirivio.android.util.StringUtil;
import com.mirivio.android.util.UserTracking;
import com.mirivio.android.web.WebStoreSlideOut;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Completable;
import rx.Subscription;
import rx.schedulers.Schedulers;

import static com.mirivio.android.util.AppLoadingResult.AppLoadingResultEnum.GeneralError;
import static com.mirivio.android.util.AppLoadingResult.AppLoadingResultEnum.InternalMemoryLow;
import static com.mirivio.android.util.AppLoadingResult.AppLoadingResultEnum.InvalidRootDir;
import static com.mirivio.android.util.AppLoadingResult.AppLoadingResultEnum.NoConnection;
import static com.mirivio.android.util.AppLoadingResult.AppLoadingResultEnum.StoragePermissionRequired;
import static com.mirivio.android.util.AppLoadingResult.AppLoadingResultEnum.Success;

/**
 * Entry activity for launches. Once the next activity has been started, it finishes itself, either
 * when the user returns to it (onResume) or when it is recreated from saved state (onCreate).
 */
public class AppLoading extends KoboActivity {

	private static final String LOG_TAG = AppLoading.class.getSimpleName();

	/**
	 * Static, so it outlives this activity instance. A later fresh onCreate in the same process
	 * then skips the splash and setup and goes straight to launchNextActivity.
	 */
	private static boolean hasDoneStartupWork; // Set once the startup work has completed.
	/**
	 * Reset in onPreExecute and set only for a non-severe result, so checkFinish cannot complete
	 * startup while the task is still running.
	 */
	private static boolean hasUserAndConfigSetupFinished; // Whether the user/config setup task has finished.
	/**
	 * Static. Set after the next screen has been started, which makes onResume and a
	 * state-restoring onCreate finish this activity instead of showing it again.
	 */
	private static boolean launchedNextActivity;
	/**
	 * Each action string is the package name plus a suffix; for example, a package "a.b" gives
	 * "a.b.LaunchAuthentication". handleSpecialLaunch compares the incoming intent action against
	 * these.
	 */
	public static final String LAUNCH_AUTHENTICATION_ACTION = Application.getContext().getPackageName() + ".LaunchAuthentication";
	private static final String LAUNCH_CURRENT_READ_ACTION = Application.getContext().getPackageName() + ".LaunchCurrentRead";
	public static final String LAUNCH_LIBRARY_ACTION = Application.getContext().getPackageName() + ".LaunchLibrary";
	public static final String LAUNCH_WEBSTORE_ACTION = Application.getContext().getPackageName() + ".LaunchWebStore";
	private static final String LAUNCH_STATS_PAGE_ACTION = Application.getContext().getPackageName() + ".LaunchStatsPage";
	public static final String LAUNCH_RECOMMENDATIONS_ACTION = Application.getContext().getPackageName() + ".LaunchRecommendationsView";
	private static final String LAUNCH_RECOMMENDATIONS_ACTION_NOTIFICATION_INDIVIDUAL = Application.getContext().getPackageName() + ".LaunchRecommendationsViewFromIndividualNotification";
	public static final String LAUNCH_MERCH_LIST_ACTION = Application.getContext().getPackageName() + ".LaunchMerchList";
	public static final String LAUNCH_READ = Application.getContext().getPackageName() + ".LaunchRead";
	public static final String LAUNCH_READ_FROM_WIDGET = Application.getContext().getPackageName() + ".LaunchReadFromWidget";
	public static final String LAUNCH_PURCHASE_PAGE = Application.getContext().getPackageName() + ".LaunchPurchasePage";
	public static final String LAUNCH_POST_SETUP_ACTION = Application.getContext().getPackageName() + ".PostSetupAction";
	public static final String LAUNCH_POST_SETUP_EXTRA = Application.getContext().getPackageName() + ".PostSetupActionExtra";
	public static final String LAUNCH_KOBO_NEWS_ACTION = Application.getContext().getPackageName() + ".LaunchKoboNewsAction";
	public static final String LAUNCH_KOBO_NEWS_ITEM_ACTION = Application.getContext().getPackageName() + ".LaunchKoboNewsItemAction";
	public static final String LAUNCH_RATE_REVIEW = Application.getContext().getPackageName() + ".LaunchRateReview";
	public static final String LAUNCH_LIBRARY_INFORMATION_PAGE_ACTION = Application.getContext().getPackageName() + ".LaunchLibraryInformationPage";
	public static final String LAUNCH_STATS_ACTION = Application.getContext().getPackageName() + ".LaunchStats";
	public static final String LAUNCH_AWARD_POPUP_ACTION = Application.getContext().getPackageName() + ".LaunchAwardPopup";
	private static final String LAUNCH_REVIEWS_LIST_ACTION = Application.getContext().getPackageName() + ".LaunchReviewsList";
	public static final String LAUNCH_FACEBOOK_LOGIN_ACTION = Application.getContext().getPackageName() + ".LaunchFacebookLogin";
	private static final String LAUNCH_IMPORT_CONTENT = Application.getContext().getPackageName() + ".LaunchImportContent";
	public static final String LAUNCH_COMMENTS_ACTION = Application.getContext().getPackageName() + ".LaunchCommentsAction";
	public static final String LAUNCH_SHOW_DIALOG = Application.getContext().getPackageName() + ".LaunchShowDialog";
	public static final String LAUNCH_WEB_INFO_PAGE_ACTION = Application.getContext().getPackageName() + ".LaunchWebInfoPageAction";
	public static final String LAUNCH_TASTE_PROFILE_QUESTIONS = Application.getContext().getPackageName() + ".LaunchTasteProfileQuestions";

	/**
	 * Set by onStartupSuccess from LongMigration.needsMigration. When true, launchNextActivity
	 * starts LongMigration first, and onActivityResult clears the flag and launches again.
	 */
	private boolean doLongMigration;
	/**
	 * True from onCreate until the first onResume, so that first resume does not finish the
	 * activity.
	 */
	private boolean isCreating;
	/**
	 * True for the duration of onStartupSuccess; onBackPressed ignores Back while it is set.
	 */
	private boolean isBackButtonBlocked;
	/**
	 * Setup result held by checkFinish until the splash timer also fires.
	 */
	private AppLoadingResult storedResult;
	/**
	 * Set when the splash timer calls checkFinish with null.
	 */
	private boolean hasSplashFinished;
	/**
	 * Background subscription started in onStartupSuccess. It is unsubscribed before being
	 * replaced and again in onDestroy.
	 */
	private Subscription hasOffersRxSub;

	// These timers are not 100% accurate because a user can background the app while loading and return to
	// it at any time, but should be accurate enough for most valid test cases.
	private final AppStartTimer mStartTimer = new AppStartTimer();

	/**
	 * Chooses one of three entry paths. A fresh start (no saved state) launches directly if
	 * startup work already ran in this process, and otherwise starts the splash and setup. A
	 * recreated instance that had already launched its next screen just finishes. A recreated
	 * instance that had not launched does nothing further here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		printAffiliate();
		isCreating = true;

		User user = UserProvider.getInstance().getUser();

		// Authenticate the user for social requests as early as we can.
		if (savedInstanceState == null) {
			// Sent only on a fresh start, not on recreation, with the user read just above.
			SocialRequestHelper.getInstance().performAuthenticateUserRequest(user, true);
			if (hasDoneStartupWork) {
				launchNextActivity();
			} else {
				startMainApp();
			}
		} else if (launchedNextActivity) {
			finish();
		}
		// Preload the stlport library on BlackBerry devices
		if (Application.IS_BLACKBERRY) {
			// Catching Throwable rather than Exception is needed because a failed native library
			// load raises an Error such as UnsatisfiedLinkError; startup continues either way when
			// IS_BLACKBERRY is set.
			try {
				System.loadLibrary("stlport");
			} catch (Throwable t) {
				// Ignore failures
			}
		}

	}

	private void printAffiliate() {
		Log.d("Affiliate: ", Application.AFFILIATE);
	}

	/**
	 * When the user returns here after the next screen was launched (isCreating already false),
	 * the activity finishes without a transition animation; for example, Back from the launched
	 * screen lands here and closes at once. The first resume after onCreate is exempt because
	 * isCreating is still true then.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (!isCreating && launchedNextActivity) {
			finish();
			overridePendingTransition(0, 0);
		}
		// Cleared after the check so that only the resume following onCreate is exempt.
		isCreating = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the background tracker subscription so it does not outlive the activity.
		RxHelper.unsubscribe(hasOffersRxSub);
	}

	@Override
	public boolean shouldTrackActivityPauseResume() {
		// Returns false so the base activity does not track this screen's pause and resume.
		return false;
	}

	/**
	 * Starts the startup timer. If startup work is still running after 2.5 seconds, it reveals the
	 * splash spinner and starts its animated drawable, so fast startups never show the spinner.
	 */
	private void startSplashLoadingAnimation() {
		mStartTimer.startTimer();
		final ImageView loadAnim = (ImageView) findViewById(R.id.splash_wait_anim);
		// The check runs when the posted runnable fires, so it reads hasDoneStartupWork at that
		// moment, not at scheduling time.
		loadAnim.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!hasDoneStartupWork) {
					loadAnim.setVisibility(View.VISIBLE);
					((Animatable) loadAnim.getDrawable()).start();
				}
			}
		}, 2500);
	}


	/**
	 * Sets the given layout and logo, then after two seconds reports the splash as finished to
	 * checkFinish. This sets the minimum time the splash stays up before the setup result is acted
	 * on.
	 */
	private void setupStaticSplash(int splashLayout, int splashLogoViewId, int splashImage) {
		setContentView(splashLayout);

		ImageView splashLogo = (ImageView) findViewById(splashLogoViewId);
		splashLogo.setImageResource(splashImage);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Skipped once the next screen has been launched, so a late timer does not run
				// finishStartingMainApp again.
				if (!launchedNextActivity) {
					checkFinish(null);
				}
			}
		}, 2000);
	}

	/**
	 * Logs the version, decides whether a storage prompt is needed, and builds the splash on the
	 * UI thread. Without a prompt, setup starts right away. With a prompt, setup starts only from
	 * the prompt's continue action, so AppUserAndConfigSetupAsyncTask is not submitted twice.
	 */
	private void startMainApp() {

		Log.d(LOG_TAG, Helper.getAppVersionString(true));

		// Read once here and used both inside the UI runnable and after it.
		final boolean showStoragePrompt = StoragePrefs.getInstance().needsMigration();

		// Set up the splash screen on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// IS_BOL_APP uses the plain splash layout and a one-second splash timer instead of
				// setupStaticSplash's two seconds.
				if (Application.IS_BOL_APP) {
					setContentView(R.layout.splash_layout);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							checkFinish(null);
						}
					}, 1000);
				} else {
					// A null affiliate becomes an empty string before the splash config lookup.
					String affiliate = UserProvider.getInstance().getUserAffiliate();
					if (affiliate == null)
						affiliate = "";

					SplashScreenConfig splashConfig = SplashScreenConfig.getAffiliateSplashScreenDetail(affiliate);
					int layoutId = R.layout.splash_layout;
					int drawableId = splashConfig.getLogoDrawableId();
					// Layout choice: the spinner layout when isKoboAndNotZeusLauncher is true, a
					// layout looked up by name for IS_ORBILE_APP, and the default splash layout
					// otherwise. The logo drawable always comes from the affiliate's
					// SplashScreenConfig.
					if (Application.isKoboAndNotZeusLauncher()) {
						layoutId = R.layout.splash_spinner_layout;
					} else if (Application.IS_ORBILE_APP) {
						layoutId = getResources().getIdentifier("orbile_splash_layout", "layout", getPackageName());
					}
					setupStaticSplash(layoutId, R.id.splash_logo, drawableId);
				}

				startSplashLoadingAnimation();

				// Three prompts. Internal storage with an anonymous user gets a message dialog.
				// Internal storage with a signed-in user can close the app or continue. External
				// storage gets a message dialog. Each continue path calls initStartMainApp.
				if (showStoragePrompt) {
					if (StoragePrefs.getInstance().useInternalStorage()) {
						if (UserProvider.getInstance().isAnonymousUser()) {
							showStartupDialog(StringUtil.INSTANCE.getStringWithAppName(R.string.no_external_storage_message));
						} else {
							// Close finishes the activity without running setup; Continue runs
							// setup.
							DialogFactory.getTwoButtonDialog(null,
									StringUtil.INSTANCE.getStringWithAppName(R.string.external_to_internal_storage_message),
									getString(R.string.close_app),
									getString(R.string.continue_text_upper),
									AppLoading.this::finish,
									AppLoading.this::initStartMainApp,
									false
							).show(AppLoading.this);
						}
					} else {
						showStartupDialog(StringUtil.INSTANCE.getStringWithAppName(R.string.internal_to_external_storage_message));
					}
				}
			}
		});

		if (!showStoragePrompt) {
			initStartMainApp();
		}
	}

	/**
	 * Submits a new setup task on each call. Callers are the no-prompt path in startMainApp and
	 * the continue actions of the storage prompts.
	 */
	final void initStartMainApp() {
		// Start AppUserAndConfigSetupAsyncTask
		new AppUserAndConfigSetupAsyncTask().submit();
	}

	/**
	 * Message dialog whose confirm action starts the setup task.
	 */
	private void showStartupDialog(String message) {
		DialogFactory.getMessageDialog(this,
				null,
				message,
				this::initStartMainApp,
				false
		).show(this);
	}

	/**
	 * Shows the result's own title and message. On confirm it re-enters finishStartingMainApp with
	 * a new AppLoadingResult built from the result enum alone, so the dialog info set on this
	 * result is not passed along and the next pass moves on to logout or launch.
	 */
	private void showMessageDialog(final AppLoadingResult result) {
		DialogFactory.getMessageDialog(this,
				result.getDialogTitle(),
				result.getDialogMessage(),
				() -> finishStartingMainApp(new AppLoadingResult(result.getResultEnum())),
				false
		).show(this);
	}

	/**
	 * Joins the two startup signals: a null argument means the splash timer fired, and a non-null
	 * one is the setup result. Startup completes on whichever call arrives second. For example,
	 * setup returns Success at 0.8 s and is stored; the 2 s splash timer then sets
	 * hasSplashFinished and calls finishStartingMainApp with the stored result. If the splash
	 * fires first, storedResult stays null until the task reports.
	 */
	private void checkFinish(AppLoadingResult result) {
		if (result != null) {
			storedResult = result;
		} else {
			hasSplashFinished = true;
		}
		if (hasUserAndConfigSetupFinished && hasSplashFinished) {
			finishStartingMainApp(storedResult);
		}
	}

	/**
	 * Final routing of a setup result, with null treated as GeneralError. When the enum reports
	 * isAppLoaded, the result leads, in order of precedence, to a permission dialog, a pending
	 * message dialog, a forced-logout dialog or launchNextActivity. Otherwise the enum's error
	 * title and message are shown. The startup timer is stopped and reported on every path.
	 */
	private void finishStartingMainApp(AppLoadingResult result) {
		if (result == null) {
			Log.e(LOG_TAG, "AppLoadingResult is NULL!");
			result = new AppLoadingResult(GeneralError);
		}

		if (result.getResultEnum().isAppLoaded()) {
			switch (result.getResultEnum()) {
				// Hands the missing storage permission to AppLoadingPermissionsDelegate instead of
				// launching the next screen.
				case StoragePermissionRequired:
					AppLoadingPermissionsDelegate permissionsDelegate = new AppLoadingPermissionsDelegate(this);
					permissionsDelegate.showEnableManuallyDialogAndFinish();
					break;
				default:
					// A non-empty dialog message, such as the missing sideloaded items notice from
					// onStartupSuccess, is shown first; confirming it calls back into this method.
					if (!TextUtils.isEmpty(result.getDialogMessage())) {
						showMessageDialog(result);
					} else if (SessionManager.getInstance().needsToLogoutAtStartup()) {
						// The startup logout flag is cleared before logging out, so the logout
						// happens once. No next screen is launched from this branch; only the
						// sign-in message is shown.
						SessionManager.getInstance().setNeedsLogoutAtStartup(false);
						SessionManager.getInstance().logout(SignOutOrigin.Settings);
						DialogFactory.getMessageDialog(this,
								getString(R.string.app_loading_sign_in_to_update),
								getString(R.string.forced_logout_after_upgrade)
						).show(this);

					} else {
						dismiss();
					}
					break;
			}
		} else { // couldn't start the app, show the error dialog.
			// Error path: nothing is launched, and only the enum's error text is shown.
			DialogFactory.getMessageDialog(
					this,
					getString(result.getResultEnum().getErrorTitleId()),
					result.getResultEnum().getErrorMessage(),
					null,
					true
			).show(this);

		}
		mStartTimer.stopTimerAndSendEvent();
	}

	/**
	 * Launches the next activity once loading is done.
	 */
	public void dismiss() {
		launchNextActivity();
	}

	/**
	 * When a long migration is pending, starts LongMigration for a result with request code 0, and
	 * onActivityResult resumes here afterwards. Otherwise a special intent action is handled
	 * first; if none matched, the main launch intent is started with CLEAR_TOP and all of this
	 * activity's incoming extras. launchedNextActivity is set only on the non-migration path, so
	 * the activity is not finished while LongMigration runs.
	 */
	private void launchNextActivity() {
		if (doLongMigration) {
			Intent intent = new Intent(this, LongMigration.class);
			startActivityForResult(intent, 0);
		} else {
			boolean launched = handleSpecialLaunch();
			if (!launched) {
				Intent intent = NavigationHelper.INSTANCE.createMainLaunchIntent(this);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Bundle extras = getIntent().getExtras();
				if (extras != null) {
					intent.putExtras(extras);
				}
				startActivity(intent);
			} else {
				// A special launch can leave this activity visible, for example behind a dialog,
				// so the splash background is hidden.
				View background = findViewById(R.id.splash_screen);
				if (background != null) {
					background.setVisibility(View.GONE);
				}
			}
			launchedNextActivity = true;
		}
	}

	/**
	 * Dispatches on the incoming intent action. Returns true when it started another screen,
	 * showed a dialog or otherwise replaced the default main screen; false makes
	 * launchNextActivity open the main screen. The read-from-widget, purchase and read actions
	 * only match when ContentID is non-empty, so an empty id falls through to the later checks and
	 * usually to false.
	 */
	private boolean handleSpecialLaunch() {
		Intent appLoadingIntent = getIntent();
		String contentID = appLoadingIntent.getStringExtra("ContentID");
		final boolean fromFlow = appLoadingIntent.getBooleanExtra("IS_FROM_FLOW", false);
		String action = appLoadingIntent.getAction();

		// Widget launches are tracked whatever action follows.
		if (appLoadingIntent.getBooleanExtra("FROM_WIDGET", false)) {
			Analytics.trackWidgetAction(appLoadingIntent.getStringExtra("WIDGET_TYPE"));
		}

		// The target intent arrives as a URI string extra. It is parsed, its selector and every
		// URI grant flag are removed, and it is started only if it resolves to an exported
		// activity. A parse error or a failed resolution falls through to the final false and the
		// main screen.
		if ((LAUNCH_POST_SETUP_ACTION.equals(action))) {
			String intentUri = appLoadingIntent.getStringExtra(LAUNCH_POST_SETUP_EXTRA);
			try {
				Intent intent = Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME);
				intent.setSelector(null);
				intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
						| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
						| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
						| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
				if (resolvesToExportedActivity(intent)) {
					startActivity(intent);
					return true;
				}
				Log.e(LOG_TAG, "Intent payload does not resolve to an exported activity");
			} catch (Exception e) {
				Log.e(LOG_TAG, "Invalid intent payload", e);
			}
		} else if (LAUNCH_READ_FROM_WIDGET.equals(action) && !TextUtils.isEmpty(contentID)) {
			// Local holder class, because the lambda can only assign to a field of an effectively
			// final object. If runIfStorageAvailable returns false, the method still returns true
			// so the main screen is not opened; otherwise the result of loadContentFromAppLoading
			// decides.
			class Result {
				Content volume;
			}
			final Result result = new Result();
			return UIHelper.INSTANCE.runIfStorageAvailable(() -> {
						result.volume = contentProvider.getLocalContent(contentID);
					},
					this,
					getString(R.string.usb_storage_message_for_opening_book),
					true) ? NavigationHelper.INSTANCE.loadContentFromAppLoading(this, result.volume, fromFlow) : true;
		} else if (LAUNCH_PURCHASE_PAGE.equals(action) && !TextUtils.isEmpty(contentID)) {
			PurchaseHelper.INSTANCE.launchPurchasePage(this, contentID);
			return true;
		} else if (LAUNCH_CURRENT_READ_ACTION.equals(action)) {
			// Without storage, a warning dialog is shown and true keeps the main screen from
			// opening.
			if (FileUtil.INSTANCE.isStorageAvailable()) {
				Content volume = CurrentReadHelper.getInstance().getCurrentRead().getContent();
				return NavigationHelper.INSTANCE.loadContentFromAppLoading(this, volume, fromFlow);
			} else {
				DialogFactory.getSDCardWarningDialog(this, getString(R.string.usb_storage_message_for_opening_book)).show(this);
				return true;
			}
		} else if (LAUNCH_AUTHENTICATION_ACTION.equals(action)) {
			final Intent intent;
			// The login screen depends on IS_JAPAN_APP. The caller's account authenticator
			// response is forwarded to it so that the AccountManager request can be answered from
			// the login screen.
			if (Application.IS_JAPAN_APP) {
				intent = RakutenDelegateProvider.getNavigationDelegate().getLoginIntent(this);
			} else {
				intent = new Intent(this, AuthenticatorActivity.class);
			}

			AccountAuthenticatorResponse response = appLoadingIntent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
			intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
			startActivity(intent);
			return true;
		} else if (LAUNCH_LIBRARY_ACTION.equals(action)) {
			Intent libraryIntent;
			// Anonymous users get the first-time-experience intent instead of the library. The
			// incoming extras are copied over, except those that removeTaplyticsIntentExtras
			// strips.
			if (UserProvider.getInstance().isAnonymousUser()) {
				libraryIntent = NavigationHelper.INSTANCE.createFTEIntent(this);
			} else {
				libraryIntent = NavigationHelper.INSTANCE.createMainNavIntent(this, MainNavType.getLibraryType());
			}
			libraryIntent.putExtras(appLoadingIntent);
			TaplyticsHelper.removeTaplyticsIntentExtras(libraryIntent);
			startActivity(libraryIntent);
			return true;
		} else if (LAUNCH_WEBSTORE_ACTION.equals(action)) {
			if (UserProvider.getInstance().isAnonymousUser()) {
				NavigationHelper.INSTANCE.goToFTUXLogin(this);
			} else {
				// Mapping: "BOOKS" selects books, any other non-null value selects issues, and a
				// missing extra passes null.
				String productTypeExtra = appLoadingIntent.getStringExtra("LAUNCH_WEBSTORE_CONTENT_EXTRA");
				ProductType storeProductType = null;
				if (productTypeExtra != null) {
					if (productTypeExtra.equals("BOOKS")) {
						storeProductType = ProductType.books;
					} else {
						storeProductType = ProductType.issues;
					}
				}
				NavigationHelper.INSTANCE.goToWebStoreCategory(this, storeProductType);
			}
			return true;
		} else if (Intent.ACTION_SEARCH.equals(action)) {
			// The search intent is redirected to SearchController with its action and extras
			// unchanged.
			appLoadingIntent.setClass(AppLoading.this, SearchController.class);
			startActivity(appLoadingIntent);
			return true;
		} else if ("com.mirivio.android.tw.LaunchSearchResults".equals(action)) {
			String query = appLoadingIntent.getStringExtra(SearchManager.QUERY);
			NavigationHelper.INSTANCE.goToSearchResults(this, query, false);
			return true;
		} else if (LAUNCH_STATS_PAGE_ACTION.equals(action) || LAUNCH_STATS_ACTION.equals(action)) {
			Intent intent = new Intent(this, StatsActivity.class);
			intent.putExtras(appLoadingIntent.getExtras());
			startActivity(intent);
			return true;
		} else if (Intent.ACTION_VIEW.equals(action)) { // handling search suggest deep link and web links deep link
			// Handles two deep-link forms. A search suggestion resolves to a volume id and opens
			// that book when external storage is available. Any other URI with a host and a path
			// opens a web store page. A missing local volume, or a URI without host or path, falls
			// through to false.
			Uri data = getIntent().getData();
			if (data != null) {
				String volumeID = LibraryContentProvider.extractSearchSuggestItem(data);
				if (!TextUtils.isEmpty(volumeID)) {
					if (!FileUtil.INSTANCE.isExternalStorageAvailable()) {
						DialogFactory.getSDCardWarningDialog(
								this,
								getString(R.string.usb_storage_message_for_opening_book)
						).show(this);
						return true;
					} else {
						Content volume = contentProvider.getLocalContent(volumeID);
						if (volume != null) {
							return NavigationHelper.INSTANCE.loadContentFromAppLoading(this, volume, fromFlow);
						}
					}
				} else if (data.getHost() != null && data.getPath() != null) {
					if (data.getScheme() != null && "kobo".equals(data.getScheme())) {
						// turn kobo:// links into http links
						data = Uri.parse(data.toString().replaceFirst("kobo", "http"));
					}
					if (UserProvider.getInstance().isAnonymousUser()) {
						NavigationHelper.INSTANCE.goToFTUXLogin(this);
						return true;
					} else {
						NavigationHelper.INSTANCE.goToWebStorePage(this, data);
						return true;
					}
				}
			}
		} else if (LAUNCH_RECOMMENDATIONS_ACTION.equals(action) ||
				LAUNCH_RECOMMENDATIONS_ACTION_NOTIFICATION_INDIVIDUAL.equals(action)) {
			if (UserProvider.getInstance().isAnonymousUser()) {
				NavigationHelper.INSTANCE.goToFTUXLogin(this);
				return true;
			}

			// An individual recommendation id takes precedence, with ContentID as the fallback.
			String volumeID = appLoadingIntent.getStringExtra("INDIVIDUAL_RECOMMENDATION_BOOK");
			if (TextUtils.isEmpty(volumeID)) {
				volumeID = contentID;
			}
			return DownloadClickHandlerHelper.launchRecommendations(volumeID, this);
		} else if (LAUNCH_LIBRARY_INFORMATION_PAGE_ACTION.equals(action)) {
			// SAVED_TAB_INDEX defaults to 0 when the extra is missing.
			Intent intent = NavigationHelper.INSTANCE.createInformationPageIntent(this, ItemDetailsBookActivity.class, contentID, AnalyticPageView.HOME.getUrl(),
					Origin.HomeFlow);
			intent.putExtra("SAVED_TAB_INDEX", appLoadingIntent.getIntExtra("SAVED_TAB_INDEX", 0));
			startActivity(intent);
			return true;
		} else if (LAUNCH_MERCH_LIST_ACTION.equals(action)) {
			Intent intent = new Intent(this, NativeStoreTabActivity.class);
			intent.putExtras(appLoadingIntent.getExtras());
			startActivity(intent);
			return true;
		} else if (LAUNCH_READ.equals(action) && !TextUtils.isEmpty(contentID)) {
			String annotationKey = appLoadingIntent.getStringExtra("EXTRA_ANNOTATION_ID");
			// The chapter defaults to -1 when EXTRA_CHAPTER_NUM is absent. The helper's return
			// value decides whether the main screen still opens.
			int chapterNum = appLoadingIntent.getIntExtra("EXTRA_CHAPTER_NUM", -1);
			boolean openItemDetailsIfFails = appLoadingIntent.getBooleanExtra("ShouldOpenItemDetailsIfFails", false);
			return DownloadClickHandlerHelper.launchRead(contentID, this, annotationKey, chapterNum, fromFlow, openItemDetailsIfFails);
		} else if (LAUNCH_KOBO_NEWS_ACTION.equals(action)) {
			Intent resultIntent = new Intent(this, RSSFeedsActivity.class);
			// Built with a main navigation screen underneath, so Back from the news list leads
			// there.
			startActivityAfterHome(resultIntent);
			return true;
		} else if (LAUNCH_KOBO_NEWS_ITEM_ACTION.equals(action)) {
			String title = appLoadingIntent.getStringExtra("RSS_FEED_TITLE_KEY");
			String content = appLoadingIntent.getStringExtra("RSS_FEED_CONTENT_KEY");
			String id = appLoadingIntent.getStringExtra("RSS_FEED_ID_KEY");
			// -1 is passed when no publish time is given.
			long published = appLoadingIntent.getLongExtra("RSS_FEED_PUBLISHED_KEY", -1);
			NavigationHelper.INSTANCE.goToNewsItem(this, title, content, id, published);
			return true;
		} else if (LAUNCH_RATE_REVIEW.equals(action)) {
			ReviewHelper.INSTANCE.startWriteReview(this, contentID, false);
			return true;
		} else if (LAUNCH_AWARD_POPUP_ACTION.equals(action)) {
			Intent intent = new Intent(this, ShowDialogActivity.class);
			intent.putExtra("DIALOG_ID_INTENT_PARAM", R.id.award_detail_carousel_dialog);
			intent.putExtras(appLoadingIntent.getExtras());
			startActivity(intent);
			return true;
		} else if (LAUNCH_REVIEWS_LIST_ACTION.equals(action)) {
			// Both counts default to 0 when absent and are passed along with the fixed values
			// null, 100 and true.
			int totalReviews = appLoadingIntent.getIntExtra("EXTRA_TOTAL_REVIEWS", 0);
			int averageReview = appLoadingIntent.getIntExtra("EXTRA_AVERAGE_REVIEW", 0);
			NavigationHelper.INSTANCE.launchReviewListActivity(this, contentID, null, totalReviews, averageReview, 100, true);
			return true;
		} else if (LAUNCH_FACEBOOK_LOGIN_ACTION.equals(action)) {
			// Finish this activity whether the login succeeds or fails
			Runnable finishRunnable = AppLoading.this::finish;
			FacebookHelper.login(AppLoading.this, finishRunnable, finishRunnable);
			return true;
		} else if (LAUNCH_IMPORT_CONTENT.equals(action)) {
			Intent intent = NavigationHelper.INSTANCE.getSideLoadingPageIntent(this);
			intent.putExtras(appLoadingIntent);
			startActivity(intent);
			return true;
		} else if (LAUNCH_COMMENTS_ACTION.equals(action)) {
			Intent intent = new Intent(this, CommentsActivity.class);
			intent.putExtras(appLoadingIntent.getExtras());
			startActivity(intent);
			return true;
		} else if (LAUNCH_SHOW_DIALOG.equals(action)) {
			Intent intent = new Intent(this, ShowDialogActivity.class);
			intent.putExtras(appLoadingIntent.getExtras());
			startActivity(intent);
			return true;
		} else if ("com.mirivio.android.tw.LaunchMarkAsClosed".equals(action)) {
			// Mark the book as finished
			BookHelper.markAsFinished(contentProvider, contentID, true);
			// Fetched after markAsFinished. The open readers and information pages for this id are
			// then closed before the review decision.
			Content content = contentProvider.getContent(contentID);

			ActivitiesManager.INSTANCE.finishEpubViewers(contentID);
			ActivitiesManager.INSTANCE.finishInformationPages(contentID);

			// Show the review dialog, if necessary.
			if (content.canBeRated() && !Application.IS_JAPAN_APP) {
				// IS_JAPAN_APP builds and content that cannot be rated finish immediately;
				// otherwise the write-review screen opens.
				ReviewHelper.INSTANCE.startWriteReview(this, content.getId(), true);
			} else {
				finish();
			}
			return true;
		} else if ("com.mirivio.android.tw.LaunchRemoveBook".equals(action)) {
			// The remove actions start for a result, and onActivityResult passes the result code
			// back to this activity's caller and finishes. The download-all and pause-all actions
			// are started without waiting for a result.
			Intent intent = new Intent(this, ExternalActionActivity.class);
			intent.putExtras(appLoadingIntent);
			intent.putExtra("task_name", "com.mirivio.android.tw.LaunchRemoveBook");
			startActivityForResult(intent, IntentContract.REQUEST_REMOVE_BOOK);
			return true;
		} else if ("com.mirivio.android.tw.LaunchDownloadAll".equals(action)) {
			Intent intent = new Intent(this, ExternalActionActivity.class);
			intent.putExtras(appLoadingIntent);
			intent.putExtra("task_name", "com.mirivio.android.tw.LaunchDownloadAll");
			startActivity(intent);
			return true;
		} else if ("com.mirivio.android.tw.LaunchPauseAll".equals(action)) {
			Intent intent = new Intent(this, ExternalActionActivity.class);
			intent.putExtras(appLoadingIntent);
			intent.putExtra("task_name", "com.mirivio.android.tw.LaunchPauseAll");
			startActivity(intent);
			return true;
		} else if ("com.mirivio.android.tw.LaunchKoboSettings".equals(action)) {
			Intent intent = new Intent(this, SettingsPrefsActivity.class);
			intent.putExtras(appLoadingIntent);
			startActivity(intent);
			return true;
		} else if (LAUNCH_WEB_INFO_PAGE_ACTION.equals(action)) {
			Intent intent = new Intent(this, WebStoreSlideOut.class);
			intent.putExtras(appLoadingIntent);
			TaplyticsHelper.removeTaplyticsIntentExtras(intent);
			startActivity(intent);
			return true;
		} else if ("com.mirivio.android.tw.LaunchRemoveMultipleBooks".equals(action)) {
			Intent intent = new Intent(this, ExternalActionActivity.class);
			intent.putExtras(appLoadingIntent);
			intent.putExtra("task_name", "com.mirivio.android.tw.LaunchRemoveMultipleBooks");
			startActivityForResult(intent, IntentContract.REQUEST_REMOVE_MULTIPLE_BOOKS);
			return true;
		} else if (LAUNCH_TASTE_PROFILE_QUESTIONS.equals(action)) {
			NavigationHelper.INSTANCE.goToTasteProfileQuestionActivity(this);
			return true;
		}
		return false;
	}

	/**
	 * Resolves with no flags and requires both a match and an exported activityInfo; a null
	 * resolution gives false.
	 */
	private boolean resolvesToExportedActivity(Intent intent) {
		ResolveInfo info = getPackageManager().resolveActivity(intent, 0);
		return info != null && info.activityInfo != null && info.activityInfo.exported;
	}

	/**
	 * Builds a two-entry back stack: library navigation on IS_KOBO_DEVICE and home navigation
	 * elsewhere, with the requested screen on top.
	 */
	private void startActivityAfterHome(Intent resultIntent) {
		// TaskStackBuilder handles the starting of the intent
		Intent homeIntent;
		if (Application.IS_KOBO_DEVICE) {
			homeIntent = NavigationHelper.INSTANCE.createMainNavIntent(this, MainNavType.getLibraryType());
		} else {
			homeIntent = NavigationHelper.INSTANCE.createMainNavIntent(this, MainNavType.HOME);
		}
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addNextIntent(homeIntent);
		stackBuilder.addNextIntent(resultIntent);
		stackBuilder.startActivities();
	}

	/**
	 * Post-setup work, called from createResult after the user has been loaded. Order matters:
	 * doUpgradeTasks and the first-startup check read SETTINGS_LAST_VERSION before it is
	 * overwritten with the current version near the end, and hasDoneStartupWork is set last. The
	 * passed result may gain dialog info about missing sideloaded books, which
	 * finishStartingMainApp later shows.
	 */
	private void onStartupSuccess(AppLoadingResult result) {

		isBackButtonBlocked = true; // Don't allow back button during startup work

		// Initialize the settings helper by writing current values to the shared pref file.
		SettingsHelper.getInstance().writeCurrentValuesToSharedPrefFile();
		// Cleared after the first successful startup, so the setup task's first-time connectivity
		// check applies only until then.
		BooleanPrefs.SETTINGS_FIRST_TIME_USE.put(false);

		// Check demo version and copy the zip file for the Demo book.
		DemoHelper.performDemoZipCheckAndCopy();

		// Migrate storage in the background.
		StorageHelper.INSTANCE.doStorageMigrationAsync(this);

		// Initialize all the prices info
		PriceProvider.getInstance().initAllPrices();

		// Run the upgrade tasks for the previously installed version.
		doUpgradeTasks();

		// Check whether the long migration needs to run.
		doLongMigration = LongMigration.needsMigration();

		// If it's been a week, clear out the non-library entries.
		long date = System.currentTimeMillis();
		// Purges at most once a week. For example, a stored purge time of 0 gives a difference far
		// above a week, so the purge runs now and the current time is stored.
		if (date - LongPrefs.SETTINGS_NON_LIBRARY_ITEMS_LAST_PURGED.get() >= DateUtil.MILLISECONDS_IN_WEEK) {
			contentProvider.deleteNonLibraryContentsAndFiles();
			LongPrefs.SETTINGS_NON_LIBRARY_ITEMS_LAST_PURGED.put(date);
		}

		// When log saving is off, any leftover log folder and encrypted log file are deleted.
		if (!Log.shouldSaveLogs()) {
			File logFileFolder = Log.getLogFileFolder(Application.getContext());
			if (logFileFolder.exists()) {
				FileUtil.INSTANCE.deleteDir(logFileFolder);
			}
			File encryptedLogFile = Log.getEncryptedLogFile(Application.getContext());
			if (encryptedLogFile.exists()) {
				FileUtil.INSTANCE.deleteFile(encryptedLogFile);
			}
		}

		// Check if images have expired.
		ImageHelper.INSTANCE.checkImageExpiration();
		
		// Logs 'install' and 'app activate' App Events.
		AppEventsLogger.activateApp(this, getResources().getString(R.string.fb_app_id));
		DownloadManager.getInstance().initAllDownloads();

		// Check for missing sideloaded e-pubs.
		if (EPubUtil.getInstance().checkForMissingSideloadedEPubs()) {
			// Show a message about the missing items
			result.setDialogInfo(getResources().getString(R.string.app_loading_missing_sideloaded_items_title),
					getResources().getString(R.string.app_loading_missing_sideloaded_items_msg));
		}

		// Store current user ID if there was no previous user ID
		String previousUserId = StringPrefs.SETTINGS_PREVIOUS_USER_ID.get();
		// Recorded only once, for a signed-in user, and never overwritten here.
		if (TextUtils.isEmpty(previousUserId) && !UserProvider.getInstance().isAnonymousUser()) {
			User user = UserProvider.getInstance().getUser();
			StringPrefs.SETTINGS_PREVIOUS_USER_ID.put(user.getUserID());
		}

		// Start the sync service
		SyncService.launchService(this);

		KoboCookieFixer cookieFixer = KoboCookieFixer.INSTANCE;

		// Fix the stored cookie if needed.
		if (cookieFixer.needsToFixCookie()) {
			cookieFixer.fixCookie();
		}

		// An empty last version marks the first ever start; this check must run before
		// SETTINGS_LAST_VERSION is written below.
		if (TextUtils.isEmpty(StringPrefs.SETTINGS_LAST_VERSION.get())) {
			UserTracking.INSTANCE.trackFirstTimeAppStartup();
		}

		UserProvider.getInstance().loadProfileSynchronously(false);

		SubscriptionProvider.getInstance().updateAvailableSubscriptionsIfNeeded();

		TaplyticsHelper.sendUserAttributes(false);
		// The quick-buy experiment is registered only for signed-in users, the general experiments
		// for everyone.
		if (!UserProvider.getInstance().isAnonymousUser()) {
			TaplyticsHelper.registerForQuickBuyExperiment();
		}
		TaplyticsHelper.registerForExperiments();

		// Any earlier subscription is cancelled before a new one is stored, so at most one is
		// active. Errors are logged and reported to FirebaseCrash; success does nothing.
		RxHelper.unsubscribe(hasOffersRxSub);
		UserTracking tracking = UserTracking.INSTANCE;
		hasOffersRxSub = Completable.fromAction(tracking::getHasOffersTracker)
										.subscribeOn(Schedulers.io())
										.subscribe(
												() -> {
												},
												throwable -> {
													Log.e(getLocalClassName(), "Exception Loading Has Offers", throwable);
													FirebaseCrash.report(throwable);
												}
										);


		// Written after the upgrade and first-start checks; writing it earlier would make them see
		// the current version.
		StringPrefs.SETTINGS_LAST_VERSION.put(Application.APPLICATION_VERSION);

		RakutenDelegateProvider.getSessionDelegate().onStartupSuccess();

		isBackButtonBlocked = false;
		// Reached only if every step above returned without throwing. An exception leaves
		// hasDoneStartupWork false, and the setup task reports GeneralError.
		hasDoneStartupWork = true;
	}

	/**
	 * True only for an upgrade (non-empty last version) from below 6.5 without storage permission.
	 * For example, a last version of 6.4 with no permission gives true, while a fresh install or
	 * 6.5 gives false.
	 */
	private boolean isPermissionRequestRequiredDuringUpgrade() {
		String lastVersionString = StringPrefs.SETTINGS_LAST_VERSION.get();
		return !TextUtils.isEmpty(lastVersionString)
				&& new VersionNumber(lastVersionString).compareTo("6.5") < 0
				&& !PermissionsHelper.INSTANCE.hasStoragePermission(this);
	}

	/**
	 * The directory is renamed and deleted asynchronously, only if it exists.
	 */
	private void removeOdmFiles() {
		File odmDir = new File(Application.getPackagesDir() + "resources/odm/");
		if (odmDir.exists()) {
			FileUtil.INSTANCE.renameAndDeleteAsync(odmDir);
		}
	}

	/**
	 * Compares the previously stored version against fixed thresholds and runs every matching
	 * step, so an upgrade across several releases runs all of them. For example, from 6.2 it
	 * resets the new-home flag, removes the odm files, migrates the old folder and queues the
	 * rating reset task. A stored version not above "0" takes the new-install branch. The legacy
	 * folder check and resetSettingsOnUpgradeIfNeeded run in both cases.
	 */
	private void doUpgradeTasks() {
		String lastVersionString = StringPrefs.SETTINGS_LAST_VERSION.get();

		// Normalize the BOL affiliate name
		if (Application.getAffiliate().equals("bol")) {
			// The affiliate "bol" is rewritten to "BOL" before the upgrade steps run.
			Application.setAffiliate("BOL");
		}

		VersionNumber version = new VersionNumber(lastVersionString);
		if (version.compareTo("0") > 0) {
			// Rename the old image type suffixes to the current ones.
			if (UIFactory.shouldRenameTabAndCoverImageTypesPriorTo4_0(version)) {
				Map<String, String> imageTypesSuffixMap = new HashMap<String, String>();
				imageTypesSuffixMap.put(".AndroidTabHigh", "." + getString(R.string.db_migrate_r104_to_r105_tab_image_type));
				imageTypesSuffixMap.put(".AndroidCoverHigh", "." + getString(R.string.db_migrate_r104_to_r105_cover_image_type));
				ImageHelper.INSTANCE.renameImageTypeSuffixes(imageTypesSuffixMap);
			}
			if (UIFactory.shouldRefreshImagesForAspectChange(version)) {
				ImageHelper.INSTANCE.forceUpdateImages();
			}
			// Rename sideloaded cover images for the aspect change
			if (UIFactory.shouldMigrateImportedCoversForAspectChange(version)) {
				ImageHelper.INSTANCE.renameSideLoadedImagesForAspect();
			}
			if (DeviceFactory.INSTANCE.shouldHandleFailedDownloadsDueToICS(version)) {
				DownloadManager.getInstance().resetFailedDownloads();
			}
			if (DeviceFactory.INSTANCE.shouldPopulateTilesOnUpgrade(version)) {
				// Clears the built flag and sets the last library sync time to 0 before building
				// the tiles table again.
				BooleanPrefs.SETTINGS_HAS_BUILT_INITIAL_TILE_TABLE.put(false);
				LongPrefs.SETTINGS_LAST_LIBRARY_SYNC_TIME.put(0L);
				initializeTilesTableIfNeeded();
			}
			if (UIFactory.shouldRenameTabAndCoverImageTypesPriorTo5_2(version)) {
				String tabImageTypeSuffixFor5_2 = "." + getString(R.string.db_migrate_r121_to_r122_tab_image_type);
				String coverImageTypeSuffixFor5_2 = "." + getString(R.string.db_migrate_r121_to_r122_cover_image_type);
				Map<String, String> imageTypesSuffixMap = new HashMap<String, String>();
				imageTypesSuffixMap.put(".AndroidTabMedium_Aspect", tabImageTypeSuffixFor5_2);
				imageTypesSuffixMap.put(".AndroidTabHigh_Aspect", tabImageTypeSuffixFor5_2);
				imageTypesSuffixMap.put(".AndroidLibShelfListTOCTablet_Aspect", tabImageTypeSuffixFor5_2);
				imageTypesSuffixMap.put(".AndroidBookLoadTablet_Aspect", coverImageTypeSuffixFor5_2);
				imageTypesSuffixMap.put(".AndroidCoverHigh_Aspect", coverImageTypeSuffixFor5_2);
				ImageHelper.INSTANCE.renameImageTypeSuffixes(imageTypesSuffixMap);
			}

			if (UIFactory.shouldRenameTabImageTypesPriorTo6_1(version)) {
				String tabImageTypeSuffixFor6_1 = "." + getString(R.string.db_migrate_r126_to_r127_tab_image_type);
				Map<String, String> imageTypesSuffixMap = new HashMap<String, String>();
				imageTypesSuffixMap.put(".AndroidLibShelfListTOCTablet_Aspect", tabImageTypeSuffixFor6_1);
				ImageHelper.INSTANCE.renameImageTypeSuffixes(imageTypesSuffixMap);
			}

			// Sent in a background task, and only when a Facebook user id is already stored.
			if (version.compareTo("5.3") < 0 && !TextUtils.isEmpty(StringPrefs.SETTINGS_FACEBOOK_USER_ID.get())) {
				StatelessAsyncTask task = new StatelessAsyncTask() {
					@Override
					protected void doTask() {
						UserTracking.INSTANCE.getHasOffersTracker().setFacebookUserId(StringPrefs.SETTINGS_FACEBOOK_USER_ID.get());
					}
				};
				task.submit();
			}
			
			if (version.compareTo("5.5.12331") < 0) {
				UserProvider.getInstance().resetNextUpdateDate();
			}
			
			if (version.compareTo("6.3") < 0) {
				BooleanPrefs.SETTINGS_HAS_SHOWN_NEW_HOME_FTE.put(false);
				removeOdmFiles();
			}

			if (version.compareTo("6.5") < 0) {
				doKoboFolderMigration();
			}

			VersionNumber currentVersion = new VersionNumber(Application.APPLICATION_VERSION);
			// Runs for any stored version older than the current one. The task resets the launch
			// count since rating to 0, changes a RATED status to RATE_AGAIN, and calls
			// setNeedsToRefreshAuth(true).
			if (version.compareTo(currentVersion) < 0) {

				StatelessAsyncTask task = new StatelessAsyncTask() {
					@Override
					protected void doTask() {
						//gives user another chance to rate if they have rated previous version
						IntPrefs.SETTINGS_APP_LAUNCH_COUNT_SINCE_RATING.put(0);
						if (RatingDialogStatus.fromInt(IntPrefs.SETTINGS_RATING_STATUS.get()) == RatingDialogStatus.RATED) {
							mSettingsHelper.setRatingDialogStatus(RatingDialogStatus.RATE_AGAIN);
						}
						
						OneStore.getInstance().setNeedsToRefreshAuth(true);
					}
				};
				task.submit();
				
			}
		} else {
			// New-install branch: tiles and the next update date are initialized only when no
			// previous root folder with files exists.
			if (!doesOldKoboFolderExist()) {
				initializeTilesTableIfNeeded();
				UserProvider.getInstance().resetNextUpdateDate();
			}
		}

		// If we still have legacy files on the root, migrate
		if (doesOldKoboFolderExist()) {
			doKoboFolderMigration();
		}

		resetSettingsOnUpgradeIfNeeded(version);
	}

	/**
	 * The thresholds are cumulative. For example, a last version of 6.5 on an IS_JAPAN_APP build
	 * runs all four blocks, while 6.9 runs only the 7.0 sync-time reset.
	 */
	private void resetSettingsOnUpgradeIfNeeded(VersionNumber lastVersion) {
		if (lastVersion.compareTo("6.6") < 0 && Application.IS_JAPAN_APP) {
			// Reset these settings to their defaults
			BooleanPrefs.SETTINGS_HAS_SHOWN_NEW_HOME_FTE.reset();
			BooleanPrefs.SETTINGS_ENABLE_PUSH_NOTIFICATIONS.reset();
			IntPrefs.SETTINGS_LIBRARY_SORT_TYPE.reset();
			IntPrefs.SETTINGS_LIBRARY_MAGAZINE_SORT_TYPE.reset();
			IntPrefs.SETTINGS_LIBRARY_BOOKS_TAB_SORT_TYPE.reset();
			IntPrefs.SETTINGS_LIBRARY_AUTHORS_TAB_SORT_TYPE.reset();
			IntPrefs.SETTINGS_LIBRARY_SERIES_TAB_SORT_TYPE.reset();
			IntPrefs.SETTINGS_LIBRARY_MAGAZINES_TAB_SORT_TYPE.reset();
			IntPrefs.SETTINGS_LIBRARY_CUSTOM_SHELVES_SORT_TYPE.reset();
		}

		if (lastVersion.compareTo("6.7") < 0) {
			removeMorisawaJapaneseFontFiles();
			SettingsHelper.getInstance().resetAllRakutenRewardsPreferences();
		}
		if (lastVersion.compareTo("6.8") < 0 && Application.IS_JAPAN_APP) {
			removeFontworksJapaneseFontFiles();
			FontDownloadInfo.JAPANESE.markAsDownloaded();
		}
		if (lastVersion.compareTo("7.0") < 0) {
			LongPrefs.SETTINGS_LAST_SUCCESSFUL_SYNC_TIME.reset();
		}
	}

	/**
	 * Deletes the old Morisawa Japanese font files.
	 */
	private void removeMorisawaJapaneseFontFiles() {
		// Both files are deleted by name from the Japanese font unzip directory.
		String font_directory = FontDownloadInfo.JAPANESE.getUnzipDirectory();
		FileUtil.INSTANCE.deleteFile(font_directory + "libOTFGothicMB101.otf.so");
		FileUtil.INSTANCE.deleteFile(font_directory + "libOTFRyumin.otf.so");
		FontDownloadInfo fontDownloadInfo = FontDownloadInfo.getById("japanese");
		if (fontDownloadInfo == null) {
			Log.e(LOG_TAG, "No Japanese font download info available.");
		}
	}

	/**
	 * Deletes two font files from the same directory. It is called only for IS_JAPAN_APP upgrades
	 * from below 6.8, after which the Japanese font is marked as downloaded.
	 */
	private void removeFontworksJapaneseFontFiles() {
		String fontDirectory = FontDownloadInfo.JAPANESE.getUnzipDirectory();

		// Delete the old font files.
		FileUtil.INSTANCE.deleteFile(fontDirectory + "libKBJTsukuMinPr6NRB.ttf.so");
		FileUtil.INSTANCE.deleteFile(fontDirectory + "libKBJUDKakugoPr6NM.ttf.so");
	}

	/**
	 * Moves the contents of the previous root path with fixed flag arguments. The result is logged
	 * on failure and always sent to analytics.
	 */
	private void doKoboFolderMigration() {
		String previousRootPath = FileUtil.INSTANCE.getPreviousRootPath(this);
		FileMigrationResult fmr = SaxLiveContentProvider.getInstance().migrateKoboFolderContents(previousRootPath, false, true, false);

		// Log if the migration failed
		if (!fmr.isSuccessful()) {
			Log.e(LOG_TAG, "Kobo folder migration did not complete successfully. " + fmr);
		}

		Analytics.trackFolderMigration(fmr.isSuccessful(), fmr);
	}

	/**
	 * True only when the previous root is a directory with at least one entry; listFiles returning
	 * null counts as empty.
	 */
	private boolean doesOldKoboFolderExist() {
		File root = new File(FileUtil.INSTANCE.getPreviousRootPath(this));
		if (root.exists() && root.isDirectory()) {
			File[] files = root.listFiles();
			if (files != null && files.length > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Acts only when isKoboAndNotZeusLauncher is true. It stores today's standard date as the tile
	 * cutoff, adds the initial tiles synchronously with that date, then refreshes merch list tiles
	 * in a background task that uses its own TileUpdater.
	 */
	private void initializeTilesTableIfNeeded() {
		if (Application.isKoboAndNotZeusLauncher()) {
			long date = DateUtil.getStandardDate();
			LongPrefs.SETTINGS_TILE_CUTOFF.put(date);
			TileUpdater updater = new TileUpdater(this);
			updater.addInitialTiles(AppLoading.this, date);
			updater.notifyChanges(AppLoading.this);

			new StatelessAsyncTask() {

				@Override
				protected void doTask() {
					TileUpdater updater = new TileUpdater(AppLoading.this);
					updater.updateMerchListTiles(DateUtil.getStandardDate(), true);
					updater.notifyChanges(AppLoading.this);
				}
			}.submit();
		}
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) {
			doLongMigration = false;
			launchNextActivity();
		} else if (requestCode == IntentContract.REQUEST_REMOVE_BOOK ||
				requestCode == IntentContract.REQUEST_REMOVE_MULTIPLE_BOOKS) {
			setResult(resultCode);
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public String getTrackingPageName() {
		// Together with the false below, keeps this screen out of page-view tracking.
		return null;
	}

	@Override
	protected boolean trackPageViewOnCreate() {
		return false;
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while onStartupSuccess is running.
		if (!isBackButtonBlocked) {
			super.onBackPressed();
		}
	}


	/**
	 * Background setup task whose result goes to onPostExecute. createResult checks preconditions
	 * in order and stops at the first failure: an empty ROOT_DIR, then low internal memory, then
	 * first-time use while offline. Only after those does it prepare files, load the user and run
	 * onStartupSuccess. Any Exception becomes GeneralError.
	 */
	class AppUserAndConfigSetupAsyncTask extends AsyncResultTask<AppLoadingResult> {

		private AppUserAndConfigSetupAsyncTask() {
		}

		@Override
		protected void onPreExecute() {
			// Marks setup as running, so a splash timer firing meanwhile only records that the
			// splash finished.
			hasUserAndConfigSetupFinished = false;
		}

		@Override
		protected AppLoadingResult createResult() {
			AppLoadingResult result;
			try {
				if (Application.IS_JAPAN_APP) {
					// Started only on IS_JAPAN_APP builds, before the checks.
					ReferrerSender sender = new ReferrerSender(AppLoading.this);
					sender.start();
				}

				if (TextUtils.isEmpty(Application.ROOT_DIR)) {
					// Invalid root dir means some serious error, we cannot continue.
					Log.e(LOG_TAG, "Invalid root dir - can't continue");
					result = new AppLoadingResult(InvalidRootDir);
				} else if (FileUtil.INSTANCE.isAvailableInternalMemoryBytesTooLow()) {
					// Too little internal memory, we cannot continue.
					Log.e(LOG_TAG, "Internal memory is too low - can't continue");
					result = new AppLoadingResult(InternalMemoryLow);
				} else if (!LiveContentRepository.getInstance().isConnected() &&
						BooleanPrefs.SETTINGS_FIRST_TIME_USE.get() &&
						!DemoHelper.isDemoVersion() &&
						!Application.IS_KOBO_DEVICE) {
					// If it's the first time use and we are not connected - we cannot continue.
					Log.e(LOG_TAG, "First time startup - not connected - can't continue");
					// For example, a first use while offline, not a demo version and not
					// IS_KOBO_DEVICE gives NoConnection, while a demo or device build proceeds
					// offline.
					result = new AppLoadingResult(NoConnection);
				} else {

					// Create files and folders if not existing.
					Helper.createPaths();
					// Pending deletion of expired subscription books: each file is marked, temp
					// items in the epubs directory are deleted, and the flag is cleared so this
					// runs once.
					if (BooleanPrefs.SETTINGS_HAS_PENDING_DELETION_OF_EXPIRED_SUBSCRIPTION_EPUBS.get()) {
						List<File> files = EPubUtil.getInstance().getEpubFilePathsOfExpiredSubscriptionBooks();
						for (File file : files) {
							FileUtil.INSTANCE.markForDeletion(file);
						}
						FileUtil.INSTANCE.deleteTempItems(new File(Application.EPUBS_DIR));
						BooleanPrefs.SETTINGS_HAS_PENDING_DELETION_OF_EXPIRED_SUBSCRIPTION_EPUBS.put(false);
					}

					// Temp items under the parent of ROOT_DIR are deleted on the io scheduler,
					// without waiting for the result or handling errors.
					Completable.fromAction(() -> FileUtil.INSTANCE.deleteTempItems(new File(Application.ROOT_DIR).getParentFile()))
							   .subscribeOn(Schedulers.io()).subscribe();

					User user = null;
					// Loading the user and fetching initialization resources share one catch, and
					// any Throwable returns GeneralError at once, skipping onStartupSuccess. The
					// logged user is null unless the failure came from the resource fetch.
					try {
						if (Application.IS_JAPAN_APP) {
							user = RakutenDelegateProvider.getSessionDelegate().getUserOnStartup();
						} else {
							user = contentProvider.getUserOnStartup();
						}
						InitializationManager.getInstance().fetchInitializationResources(true);
					} catch (Throwable t) {
						Log.e(LOG_TAG, String.format("Can't get the user %1s", user), t);
						result = new AppLoadingResult(GeneralError);
						return result;
					}

					// This check runs before onStartupSuccess overwrites SETTINGS_LAST_VERSION, so
					// it still sees the previous version.
					if (isPermissionRequestRequiredDuringUpgrade()) {
						result = new AppLoadingResult(StoragePermissionRequired);
					} else {
						result = new AppLoadingResult(Success);
						onStartupSuccess(result);
					}
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "AppUserAndConfigSetupAsyncTask failed", e);
				result = new AppLoadingResult(GeneralError);
			}
			return result;
		}

		/**
		 * A null result, GeneralError, NoConnection, InternalMemoryLow and
		 * StoragePermissionRequired finish immediately without waiting for the splash.
		 * hasUserAndConfigSetupFinished stays false on that path, so a later splash timer only
		 * sets hasSplashFinished and cannot call finishStartingMainApp again. Success and
		 * InvalidRootDir go through checkFinish and wait for the splash.
		 */
		@Override
		protected void onPostExecute(AppLoadingResult result) {
			// If any severe result occurred we need to finish startup right there, else wait for splash to show
			// at least a bit.
			if (result == null ||
					result.getResultEnum() == GeneralError ||
					result.getResultEnum() == NoConnection ||
					result.getResultEnum() == InternalMemoryLow ||
					result.getResultEnum() == StoragePermissionRequired) {
				finishStartingMainApp(result);
			} else {
				hasUserAndConfigSetupFinished = true;
				checkFinish(result);
			}
		}
	}
}
