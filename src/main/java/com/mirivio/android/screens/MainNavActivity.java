/*
 * Hosts the app's main screen: a toolbar, a side navigation drawer, and one content fragment at a
 * time chosen by MainNavType. A drawer selection builds a MainNavItem and records analytics.
 * Unless the item handles the click itself, the chosen type waits until the drawer settles idle,
 * and then loadFragment swaps the fragment in. Fragments are cached per type and detached rather
 * than destroyed, and the current type is saved to and restored from instance state under one key.
 * A broadcast receiver reacts to profile, login, logout and data-clear events, and the lifecycle
 * callbacks add the time spent here to a stored preference.
 */
package com.mirivio.android.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirivio.android.Application;
import com.mirivio.android.ContextMenuDelegate;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.debug.screens.DebugOptionsPage;
import com.mirivio.android.dictionary.util.DictionaryHelper;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.factories.UIFactory;
import com.mirivio.android.helpers.LocalDataHelper;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.helpers.WebStoreHelper;
import com.mirivio.android.library.sync.LibrarySyncManager;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.providers.subscriptions.SubscriptionProvider;
import com.mirivio.android.providers.subscriptions.SubscriptionUtils;
import com.mirivio.android.providers.subscriptions.dialogs.SubscriptionDialogsCoordinator;
import com.mirivio.android.rakuten.RakutenDelegateProvider;
import com.mirivio.android.rssfeeds.ui.RSSFeedsActivity;
import com.mirivio.android.screens.nav.MainNavItem;
import com.mirivio.android.screens.nav.MainNavType;
import com.mirivio.android.screens.nav.PlusOneMainNavItem;
import com.mirivio.android.search.SearchOptionsMenuDelegate;
import com.mirivio.android.taplytics.TaplyticsHelper;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.util.Helper;
import com.mirivio.android.util.RxHelper;
import com.mirivio.android.util.SessionManager;
import com.mirivio.android.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import rx.Single;
import rx.Subscription;

/**
 * Serves as the search delegate's controller, so whether search starts expanded is answered by the
 * current fragment.
 */
public class MainNavActivity extends AppCompatKoboActivity implements SearchOptionsMenuDelegate.SearchOptionsMenuController {
    /**
     * Main Nav extras
     */
    private static final String NAV_ITEM_EXTRA = "NAV_ITEM_EXTRA";

    protected Toolbar toolbar;
    protected ViewGroup drawerContainer;
    protected NavigationView navigationView;
    /**
     * Type chosen in the drawer but not yet shown; the selection listener sets it, and it is
     * consumed and cleared to null once the drawer reaches the idle state, so the fragment swap
     * never runs mid-animation.
     */
    private MainNavType pendingMainNavTypeToLoadFromDrawer;

    /**
     * Fragment now shown; null until the first load or attach, and reset to null after local data
     * is cleared so that the next onResume loads HOME.
     */
    protected MainNavFragment currentFragment;
    /**
     * One fragment per type, filled lazily by getFragment and by onAttachFragment; reusing entries
     * lets loadFragment compare by identity with currentFragment.
     */
    private final Map<MainNavType, MainNavFragment> fragments = new HashMap<>();
    /**
     * Maps each type to its drawer menu id and is only built outside the Japan app. ALL and
     * COLLECTIONS share one id, so both highlight the same row.
     */
    private HashMap<MainNavType, Integer> menuIdToMainNavItem;

    private ActionBarDrawerToggle drawerToggle;

    private PlusOneMainNavItem plusOneMainNavItem;

    protected MainNavBroadcastReceiver mainNavReceiver;

    private SearchOptionsMenuDelegate searchDelegate;

    private MainNavPermissionsDelegate mPermissionsDelegate;

    /**
     * Whether the free books row is currently shown; recomputed by setFreeBooksItemVisibility.
     */
    private boolean freeBooksItemIsAdded;
    /**
     * These two items are set by setupNavList, and each visibility setter returns early while its
     * item is still null.
     */
    private MainNavItem freeBooksItem;
    private MainNavItem mSubscriptionBooksItem;

    /**
     * Wall-clock start of the current timing interval; set in onResume and restarted after every
     * accumulation.
     */
    private long timeAtStartOfMainNav;
    /**
     * Set by setupDrawer only when the filter first-time flag was still false; released in
     * onDestroy.
     */
    private Subscription mFiltersFteSubscription;

    /**
     * Checked drawer row; starts as Home in onCreate and is swapped by updateSelectedMenuItem.
     */
    private MenuItem currentlySelectedItem;
    protected DrawerLayout drawerLayout;
    protected LinearLayout drawer;

    /**
     * Its dialog triggers start in onResume, unless Application's launcher check is true, and stop
     * in onStop.
     */
    private final SubscriptionDialogsCoordinator mSubsDialogsHandler = new SubscriptionDialogsCoordinator(this);

    /**
     * Factory hook so a subclass can supply a receiver that overrides the protected handlers;
     * onCreate calls it only while mainNavReceiver is still null.
     */
    protected MainNavBroadcastReceiver createBroadcastReceiver() {
        return new MainNavBroadcastReceiver();
    }

    /**
     * Hides the Recommendations row for child accounts; rerun at setup, on profile load and on a
     * logout that leaves a non-anonymous user.
     */
    private void updateChildSpecificNavItems() {
        navigationView.getMenu().findItem(R.id.recommendations)
                .setVisible(!UserProvider.getInstance().isUserChild());
    }


    /**
     * Order matters here: the id map must exist before updateDrawer(MainNavType), the toolbar must
     * be the support action bar before setupActionBar builds the toggle, and the toggle must exist
     * before handleIntent or loadFragment call updateDrawer(boolean).
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_nav);

        // In the Japan app the map, navigation view and drawer fields are left null.
        if (!Application.IS_JAPAN_APP) {
            buildMainNavTypeItem();
        }

        toolbar = findViewById(R.id.main_nav_toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);

        if (!Application.IS_JAPAN_APP) {
            drawerContainer = findViewById(R.id.left_drawer_container);
            navigationView = drawerContainer.findViewById(R.id.navigation_view);
            drawer = findViewById(R.id.left_drawer);

            // Inflated with the container for layout params but not attached, since addHeaderView
            // attaches it.
            View headerView = getLayoutInflater().inflate(R.layout.navigation_view_header, drawerContainer, false);
            TextView textView = (TextView) headerView.findViewById(R.id.user_email);
            textView.setText(UserProvider.getInstance().getUser().getEmailAddress());
            navigationView.addHeaderView(headerView);

            MenuItem homeItem = navigationView.getMenu().findItem(R.id.home);
            //To make sure that the icons in the drawer don't get tinted
            navigationView.setItemIconTintList(null);
            homeItem.setChecked(true);
            currentlySelectedItem = homeItem;
            // Returning true lets the view mark the item selected; unknown ids return false and
            // leave the selection as it was.
            navigationView.setNavigationItemSelectedListener(item -> {
                MainNavItem listItem;
                switch (item.getItemId()) {
                    default:
                        // If we return false here the item is not selected.
                        return false;
                    case R.id.home:
                        listItem = MainNavItem.createHomeItem(MainNavActivity.this);
                        break;
                    case R.id.all_items:
                        listItem = MainNavItem.createAllItem(MainNavActivity.this);
                        break;
                    case R.id.subscription_books:
                        listItem = MainNavItem.createSubscriptionBooksItem();
                        break;
                    case R.id.store:
                        listItem = MainNavItem.createStoreItem(MainNavActivity.this);
                        break;
                    case R.id.free_books:
                        listItem = MainNavItem.createFreeBooksItem(MainNavActivity.this);
                        break;
                    case R.id.recommendations:
                        listItem = MainNavItem.createRecommendationsItem(MainNavActivity.this);
                        break;
                    case R.id.reading_activity:
                        listItem = MainNavItem.createReadingActivityItem(MainNavActivity.this);
                        break;
                    case R.id.settings:
                        listItem = MainNavItem.createSettingsItem(MainNavActivity.this);

                        break;
                    case R.id.help:
                        listItem = MainNavItem.createHelpAndFeedbackItem(MainNavActivity.this);
                        break;
                }

                // Example: tapping Store yields WEBSTORE; getFragment returns the cached or a new
                // store fragment, and the store event is tracked with the URL of the page being
                // left, because currentFragment has not changed yet.
                MainNavType mainNavType = listItem.getNavType();
                MainNavFragment fragment = getFragment(mainNavType);
                handleAnalytics(mainNavType);
                // True from handleItemClick means the item acted on its own, so nothing is queued;
                // otherwise the elapsed time is banked and the type waits for the idle drawer
                // state.
                if (!listItem.handleItemClick(MainNavActivity.this, fragment)) {
                    //We're going to a new MainNavItem, so save total time in Main Nav
                    updateTimeSpentInMainNav();
                    // The fragment is loaded once the drawer has finished closing
                    pendingMainNavTypeToLoadFromDrawer = mainNavType;
                }

                // Only selectable items move the check mark; other items act without changing the
                // highlighted row.
                if (listItem.isSelectable()) {
                    updateSelectedMenuItem(item);
                }
                //Close drawer on selection
                drawerLayout.closeDrawers();
                return true;
            });
        }

        // The activity is both the host context and the controller the delegate queries.
        searchDelegate = new SearchOptionsMenuDelegate(MainNavActivity.this, MainNavActivity.this);

        setupActionBar();
        setupNavList(savedInstanceState);
        setupDrawer();

        // A fresh start reads the target type from the launching intent, a recreated activity from
        // saved state; both fall back to HOME when the key is absent.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        } else {
            loadFragment(savedInstanceState);
        }

        // An existing receiver is kept rather than replaced.
        if (mainNavReceiver == null) {
            mainNavReceiver = createBroadcastReceiver();
        }

        // Paired with the unregister call in onDestroy.
        Helper.registerBroadcastReciever(this, mainNavReceiver,
                new IntentFilter(UserProvider.LOADED_USER_PROFILE),
                SessionManager.LOGIN_ACTION_FILTER,
                SessionManager.LOGOUT_ACTION_FILTER,
                LocalDataHelper.CLEAR_LOCAL_DATA_ACTION_FILTER);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stops the triggers started in onResume, so dialogs are not raised while the screen is
        // not visible.
        mSubsDialogsHandler.stopDialogTriggers();
    }

    /**
     * Compares by id, so choosing the already checked row does nothing; needs
     * currentlySelectedItem non-null, which onCreate ensures outside the Japan app.
     */
    private void updateSelectedMenuItem(MenuItem newlySelectedMenuItem) {
        if (newlySelectedMenuItem.getItemId() != currentlySelectedItem.getItemId()) {
            newlySelectedMenuItem.setChecked(true);
            //un check the last selected item
            currentlySelectedItem.setChecked(false);
            currentlySelectedItem = newlySelectedMenuItem;
        }
    }

    /**
     * Any type passed to loadFragment must be a key here, because updateDrawer(MainNavType)
     * unboxes the looked-up id into an int.
     */
    private void buildMainNavTypeItem() {
        menuIdToMainNavItem = new HashMap<>();
        menuIdToMainNavItem.put(MainNavType.HOME, R.id.home);
        menuIdToMainNavItem.put(MainNavType.ALL, R.id.all_items);
        menuIdToMainNavItem.put(MainNavType.COLLECTIONS, R.id.all_items);
        menuIdToMainNavItem.put(MainNavType.WEBSTORE, R.id.store);
        menuIdToMainNavItem.put(MainNavType.FREE_BOOKS, R.id.free_books);
        menuIdToMainNavItem.put(MainNavType.SUBSCRIPTION_BOOKS, R.id.subscription_books);
        menuIdToMainNavItem.put(MainNavType.RECOMMENDATIONS, R.id.recommendations);
        menuIdToMainNavItem.put(MainNavType.READING_ACTIVITY, R.id.reading_activity);
        menuIdToMainNavItem.put(MainNavType.SETTINGS, R.id.settings);
        menuIdToMainNavItem.put(MainNavType.HELP_FEEDBACK, R.id.help);
    }

    /**
     * From Lollipop the action bar's elevation casts the shadow, so zeroing it removes it; older
     * versions hide a separate shadow view. loadFragment restores the shadow on every fragment
     * change, so a flat toolbar must be requested after the switch.
     */
    public void disableToolbarShadow() {
        if (DeviceFactory.INSTANCE.isLollipopOrLater()) {
            //noinspection ConstantConditions
            getSupportActionBar().setElevation(0);
        } else {
            findViewById(R.id.toolbar_shadow).setVisibility(View.GONE);
        }
    }

    /**
     * Mirror of disableToolbarShadow: restores the toolbar_elevation dimension or shows the shadow
     * view again.
     */
    private void enableToolbarShadow() {
        if (DeviceFactory.INSTANCE.isLollipopOrLater()) {
            //noinspection ConstantConditions
            getSupportActionBar().setElevation(getResources().getDimensionPixelSize(R.dimen.toolbar_elevation));
        } else {
            findViewById(R.id.toolbar_shadow).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads HOME when no fragment is set, for instance after local data was cleared.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (!Application.isKoboAndNotZeusLauncher()) {
            mSubsDialogsHandler.startDialogTriggers();
        }

        if (currentFragment == null) {
            loadFragment(MainNavType.HOME);
        }
        // Starts a new timing interval, closed by onPause or by a drawer navigation.
        timeAtStartOfMainNav = System.currentTimeMillis();

        // At most one of these prompts appears: the rate-app dialog only when the dictionary
        // dialog was not shown and no reward notification is showing.
        boolean wasDictionaryDownloadShown = DictionaryHelper.INSTANCE.showDictionaryDownloadDialog(this);
        if (!wasDictionaryDownloadShown && !RakutenDelegateProvider.getRakutenRewardDelegate().rewardNotificationIsShown()) {
            UIHelper.INSTANCE.showRateMyAppDialog(this, false);
        }

        if (plusOneMainNavItem != null) {
            plusOneMainNavItem.initialize();
        }

        // Recomputed on each resume so the rows follow the current experiment, store URL and
        // subscription state.
        setFreeBooksItemVisibility();
        setSubscriptionBooksVisibility();
    }

    @Override
    protected void onPause() {
        super.onPause();
        //Get the stored previous time, and record how much more time has elapsed
        updateTimeSpentInMainNav();
    }

    /**
     * Example: a stored 60000 ms with the interval begun 15000 ms ago stores 75000 ms and restarts
     * the interval, so an immediate second call adds only the gap between the calls.
     */
    private void updateTimeSpentInMainNav() {
        long totalTimeSpentInMainNav = SettingsProvider.LongPrefs.SETTINGS_TIME_SPENT_IN_MAIN_NAV.get();
        totalTimeSpentInMainNav += (System.currentTimeMillis() - timeAtStartOfMainNav);
        SettingsProvider.LongPrefs.SETTINGS_TIME_SPENT_IN_MAIN_NAV.put(totalTimeSpentInMainNav);

        //Overwrite stored value with the current time, so that when onResume
        //is called again(if the subsidiary screen is killed by Android and recreated)
        //the previous time stored will be accurate.
        timeAtStartOfMainNav = System.currentTimeMillis();
    }

    /**
     * Covers fragments the framework restores before loadFragment runs: the first attached one
     * becomes current and is cached under the type derived from its class, so getFragment reuses
     * it instead of creating a second one. Each attach rebuilds the options menu and the context
     * menu delegate.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (currentFragment == null) {
            // The first fragment to be attached is saved.  If this is the fragment selected
            // by the extras, the fragment being added here is that fragment, so it is used.
            // In the case that the fragment being added is a fragment other than the one
            // selected by the extras, if any, this fragment is not used.
            currentFragment = (MainNavFragment) fragment;
            MainNavType navType = MainNavType.fromMainNavClass(currentFragment.getClass());
            fragments.put(navType, currentFragment);
        }

        invalidateOptionsMenu();
        invalidateContextMenuDelegate();
    }

    /**
     * Stores the current type's constant name for loadFragment(Bundle) to read back; with no
     * fragment nothing is written and the restore falls back to HOME.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null && currentFragment != null) {
            outState.putString(NAV_ITEM_EXTRA, MainNavType.fromMainNavClass(currentFragment.getClass()).name());
        }
    }

    /**
     * Releases the receiver and the filter subscription set up in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Helper.unregisterBroadcastReceivers(this, mainNavReceiver);

        RxHelper.unsubscribe(mFiltersFteSubscription);
    }

    /**
     * Lets the drawer toggle refresh its indicator after a configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * While the filter first-time flag is false, waits for its first change to true and then
     * closes the drawer on the UI thread; first() ends the stream after that one value, and errors
     * are passed to the logging action.
     */
    private void setupDrawer() {
        if (!SettingsProvider.BooleanPrefs.SETTINGS_HAS_SHOWN_FILTER_FTE.get()) {
            mFiltersFteSubscription = SettingsProvider.BooleanPrefs.SETTINGS_HAS_SHOWN_FILTER_FTE.changes(false)
                    .filter(newValue -> newValue)
                    .first()
                    .compose(RxHelper.getAsyncToUiTransformer())
                    .subscribe(o -> {
                        drawerLayout.closeDrawers();
                    }, RxHelper.errorAction(MainNavActivity.class.getSimpleName(), "Error doing library sync"));
        }
    }

    /**
     * This screen opts in to that dialog unconditionally.
     */
    @Override
    public boolean shouldShowRakutenAppDialog() {
        return true;
    }

    /**
     * Uses the current fragment's page view URL; null when there is no fragment or it has no
     * tracking event.
     */
    @Override
    public String getTrackingPageName() {
        if (currentFragment != null) {
            AnalyticsConstants.AnalyticPageView view =  currentFragment.getTrackingEvent();
            if (view != null) {
                return view.getUrl();
            }
        }

        return null;
    }

    /**
     * A relaunch into the running activity goes through the same intent handling as a fresh start.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Needs the drawer toggle to exist, since updateDrawer uses it, and relies on loadFragment
     * leaving currentFragment non-null before setNewIntent.
     */
    private void handleIntent(Intent intent) {
        //lock down the drawer here if the user is anonymous
        updateDrawer(UserProvider.getInstance().isAnonymousUser());

        loadFragment(intent.getExtras());
        currentFragment.setNewIntent(intent);

        // -1 stands for no request code extra.
        int requestCode = intent.getIntExtra(REQUEST_CODE_INTENT_PARAM, -1);
        // The delegate is built only to test the code; when it claims it, the extra is removed and
        // the result is replayed as RESULT_OK with this intent.
        SignInPurchaseDelegate delegate = new SignInPurchaseDelegate(this, null, new SignInPurchaseDelegate.SignInPurchaseDelegateAdapter(this), false);
        if (delegate.handlesRequestCode(requestCode)) {
            intent.removeExtra(REQUEST_CODE_INTENT_PARAM);
            delegate.onActivityResult(requestCode, RESULT_OK, intent);
        }

        // Two fixed codes send a user who must see the blocking taste profile there; another fixed
        // code opens the store slide-out with the remaining extras, after its code extra is
        // removed.
        if (UserProvider.getInstance().shouldSeeBlockingTasteProfile() &&
                (requestCode == 219 || requestCode == 224)) {
            NavigationHelper.INSTANCE.goToTasteProfile(this, false);
        } else if (requestCode == 6058) {
            intent.removeExtra(REQUEST_CODE_INTENT_PARAM);
            NavigationHelper.INSTANCE.launchWebStoreSlideOut(this, intent.getExtras());
        }
    }


    /**
     * Navigation is enabled only for a signed-in user while Application's launcher check is false.
     * Example: anonymous true gives false, so the up and home buttons are off, the drawer is
     * LOCK_MODE_LOCKED_CLOSED and the indicator is hidden; when enabled, any open drawer is
     * closed.
     */
    protected void updateDrawer(boolean anonymous) {
        //lock down the drawer if the user is anonymous
        boolean homeNavigationEnabled = !anonymous && !Application.isKoboAndNotZeusLauncher();
        getSupportActionBar().setDisplayHomeAsUpEnabled(homeNavigationEnabled);
        getSupportActionBar().setHomeButtonEnabled(homeNavigationEnabled); // disable the hamburger button if anonymous
        drawerLayout.setDrawerLockMode(homeNavigationEnabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerToggle.setDrawerIndicatorEnabled(homeNavigationEnabled);

        if (homeNavigationEnabled) {
            drawerLayout.closeDrawers();
        }
    }

    /**
     * Moves the drawer check mark to the row mapped to the given type.
     */
    protected void updateDrawer(MainNavType mainNavType) {
        int menuIdToCheck = menuIdToMainNavItem.get(mainNavType);
        updateSelectedMenuItem(navigationView.getMenu().findItem(menuIdToCheck));

    }

    /**
     * The current fragment supplies its own delegate when it has one, else the base activity's
     * default is used; requires currentFragment to be set.
     */
    @Override
    protected ContextMenuDelegate initContextMenuDelegate() {
        ContextMenuDelegate delegate = currentFragment.initContextMenuDelegate();
        if (delegate == null) {
            delegate = super.initContextMenuDelegate();
        }
        return delegate;
    }

    /**
     * Syncs the indicator with the drawer's restored open or closed state.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    /**
     * Clearing first avoids duplicate items each time the menu is rebuilt; the search delegate
     * then adds its own items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Always start off with the same set of menu items.
        menu.clear();

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_nav_options_menu, menu);
        searchDelegate.onCreateOptionsMenu(menu, inflater);
        return true;
    }

    /**
     * Handlers are tried in order: drawer toggle, search delegate, then the local switch; the
     * first to accept ends handling with true, and unknown ids return false so others may handle
     * them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle.onOptionsItemSelected(item)) {
            // nothing
        } else if (searchDelegate.onOptionsItemSelected(item)) {
            // nothing
        } else {
            switch (item.getItemId()) {
                case R.id.debug_options:
                    Intent intent = new Intent(this, DebugOptionsPage.class);
                    startActivity(intent);
                    break;
                case R.id.side_loading_menu_item:
                    // Created lazily and kept, so its permission and activity results can be
                    // routed back to it later.
                    if(mPermissionsDelegate == null){
                        mPermissionsDelegate = new MainNavPermissionsDelegate(MainNavActivity.this);
                    }
                    mPermissionsDelegate.checkStoragePermissionAndGoToSideloading(MainNavActivity.this);
                    break;
                case R.id.rate_kobo_menu_item:
                    startActivity(UIHelper.INSTANCE.getMarketDetailIntent());
                    Analytics.trackEvent(AnalyticsConstants.AnalyticEvent.RATE_APP_OVERFLOW);
                    break;
                case R.id.news_feed_menu_item:
                    Intent rssIntent = new Intent(this, RSSFeedsActivity.class);
                    startActivity(rssIntent);
                    break;
                default:
                    return false;
            }
        }
        return true;
    }

    /**
     * Forwarded only once the delegate exists, that is after sideloading was chosen at least once.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (mPermissionsDelegate != null) {
            mPermissionsDelegate.onRequestPermissionsResult(permissions, grantResults);
        }
    }


    /**
     * Runs after each invalidateOptionsMenu, such as a drawer open or close or a fragment change,
     * so visibility and title follow the current user and fragment.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean isAnon = UserProvider.getInstance().isAnonymousUser();

        MenuItem item = menu.findItem(R.id.rate_kobo_menu_item);
        if (item != null) {
            item.setVisible(!isAnon && UIFactory.shouldShowRateAppButton())
                    .setTitle(StringUtil.INSTANCE.getStringWithAppName(R.string.imreading_options_rate_kobo));
        }
        // Not null-checked, so the inflated menu must define debug_options.
        menu.findItem(R.id.debug_options).setVisible(false);

        final MenuItem koboNewsItem = menu.findItem(R.id.news_feed_menu_item);
        if (koboNewsItem != null) {
            koboNewsItem.setVisible(false);
        }

        // Set the title of the actionbar, under the drawer.
        if (currentFragment != null && currentFragment.isAdded() && !TextUtils.isEmpty(currentFragment.getTitle())) {
            // Set only when the fragment is attached and has a non-empty title; otherwise the
            // previous title stays, shown in bold.
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setLogo(R.drawable.arl__transparent_pixel);

            String fragmentTitle = currentFragment.getTitle();
            getSupportActionBar().setTitle(StringUtil.INSTANCE.highlightWholeString(fragmentTitle, new StringUtil.HighlightTextParams(Typeface.BOLD)));
        }

        searchDelegate.onPrepareOptionsMenu(menu);
        return true;
    }

    /**
     * False while no fragment is set.
     */
    @Override
    public boolean shouldExpandSearch() {
        return currentFragment != null && currentFragment.shouldExpandSearchItem();
    }

    /**
     * The permissions delegate and then the search delegate get first claim; only if neither
     * handles the code does the activity process it and call super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((mPermissionsDelegate == null || !mPermissionsDelegate.onActivityResult(requestCode))
                && !searchDelegate.onActivityResult(requestCode, resultCode, data)) {
            if (requestCode == 1992 && resultCode == RESULT_OK) {
                // flip inverts the stored flag, so each OK result for this code toggles it.
                SettingsProvider.BooleanPrefs.SETTINGS_HAS_PLUS_ONED.flip();
                if (plusOneMainNavItem != null) {
                    plusOneMainNavItem.updatePlusOneButton();
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Creates the toggle tying the toolbar's hamburger to the drawer, with one string for both
     * accessibility descriptions; the overrides rebuild the menu and hide the keyboard on open and
     * close.
     */
    protected void setupActionBar() {
        drawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                drawerLayout,         /* DrawerLayout object */
                toolbar,  /* toolbar for the drawer icon */
                R.string.homepage_dropdown_library,  /* "open drawer" description for accessibility */
                R.string.homepage_dropdown_library  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                invalidateOptionsMenu();
                UIHelper.INSTANCE.hideKeyboard(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                invalidateOptionsMenu();
                UIHelper.INSTANCE.hideKeyboard(drawerView);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);

                // Loading on STATE_IDLE means the fragment transaction runs only after the drawer
                // animation has ended.
                if (newState == DrawerLayout.STATE_IDLE) {
                    if (pendingMainNavTypeToLoadFromDrawer != null) {
                        loadFragment(pendingMainNavTypeToLoadFromDrawer);
                        pendingMainNavTypeToLoadFromDrawer = null;
                    }
                }
            }
        };
        // Registering the toggle as the listener is what delivers the callbacks above.
        drawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * Only six types produce an event; the rest return without tracking. Nothing is sent while no
     * fragment is set, and the origin is the URL of the fragment shown before the switch, or empty
     * when it has no page view.
     */
    private void handleAnalytics(MainNavType mainNavType) {
        AnalyticsConstants.AnalyticEvent event;
        switch (mainNavType) {
            case HOME:
                event = AnalyticsConstants.AnalyticEvent.GO_TO_HOME;
                break;
            case FREE_BOOKS:
                event = AnalyticsConstants.AnalyticEvent.GO_TO_FREE_BOOKS;
                break;
            case ALL:
                event = AnalyticsConstants.AnalyticEvent.GO_TO_ALL_ITEMS;
                break;
            case WEBSTORE:
                event = AnalyticsConstants.AnalyticEvent.GO_TO_STORE;
                break;
            case RECOMMENDATIONS:
                event = AnalyticsConstants.AnalyticEvent.GO_TO_RECOMMENDATIONS;
                break;
            case SUBSCRIPTION_BOOKS:
                event = AnalyticsConstants.AnalyticEvent.GO_TO_SUBSCRIPTIONS_LANDING_PAGE;
                break;
            default:
                return;
        }

        if (currentFragment != null) {
            AnalyticsConstants.AnalyticPageView screen = currentFragment.getTrackingEvent();
            Analytics.trackEventWithSessionAndOrigin(event, AnalyticsConstants.Origin.MainNav, screen != null ? screen.getUrl() : "");
        }
    }

    /**
     * Creates the items that enable the two visibility setters, then applies their initial
     * visibility and the child-account rule.
     */
    protected void setupNavList(Bundle savedInstanceState) {
        freeBooksItem = MainNavItem.createFreeBooksItem(this);
        setFreeBooksItemVisibility();

        mSubscriptionBooksItem = MainNavItem.createSubscriptionBooksItem();
        setSubscriptionBooksVisibility();

        updateChildSpecificNavItems();

    }

    /**
     * The row shows only while the experiment allows free books and a free books page URL exists;
     * the flag follows that test and is then applied to the row.
     */
    private void setFreeBooksItemVisibility() {
        if (freeBooksItem != null) {
            if (TaplyticsHelper.shouldShowFreeBooks() && WebStoreHelper.INSTANCE.getFreeBooksPageUrl() != null) {
                if (!freeBooksItemIsAdded) {
                    freeBooksItemIsAdded = true;
                }
            } else {
                freeBooksItemIsAdded = false;
            }
            navigationView.getMenu().findItem(R.id.free_books).setVisible(freeBooksItemIsAdded);
        }
    }

    /**
     * Checks subscription availability and a non-empty page URL off the UI thread, then on the UI
     * thread renames the row with the subscription name and shows or hides it.
     */
    private void setSubscriptionBooksVisibility() {
        if (mSubscriptionBooksItem != null) {
            Single.fromCallable(() -> {
                SubscriptionProvider provider = SubscriptionProvider.getInstance();
                return provider.areSubsAvailable() && !TextUtils.isEmpty(WebStoreHelper.INSTANCE.getSubscriptionBooksPageUrl());
            }).compose(RxHelper.getAsyncToUiSingleTransformer())
                    .subscribe(shouldShowItem -> {
                        MenuItem item = navigationView.getMenu().findItem(R.id.subscription_books);
                        item.setTitle(SubscriptionUtils.getStringWithSubName(R.string.x_ebooks));
                        item.setVisible(shouldShowItem);
                    });
        }
    }


    /**
     * A null bundle or a missing or empty key means HOME; for example a value of "WEBSTORE" loads
     * the store fragment, while a name that matches no constant makes valueOf throw.
     */
    protected void loadFragment(Bundle bundle) {
        //lock down the drawer if the user is just anonymous
        updateDrawer(UserProvider.getInstance().isAnonymousUser());

        MainNavType mainNavType = MainNavType.HOME;
        if (bundle != null) {
            String fragmentName = bundle.getString(NAV_ITEM_EXTRA);
            if (!TextUtils.isEmpty(fragmentName)) {
                mainNavType = MainNavType.valueOf(fragmentName);
            }
        }

        loadFragment(mainNavType);
    }

    /**
     * Does nothing when the type's fragment is already current. Otherwise it detaches the old
     * fragment, replaces the container's content with the new one, restores the toolbar shadow,
     * and refreshes menus and the drawer check mark; commitAllowingStateLoss lets this run after
     * state was saved, at the risk of the change not being kept.
     */
    protected void loadFragment(MainNavType mainNavType) {
        MainNavFragment fragment = getFragment(mainNavType);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        if (fragment != currentFragment) {
            if (currentFragment != null) {
                ft.detach(currentFragment);
            }

            enableToolbarShadow();

            // Set before commit, so onAttachFragment sees it non-null and leaves it in place.
            currentFragment = fragment;
            ft.replace(R.id.fragment_container, fragment).attach(fragment).commitAllowingStateLoss();

            invalidateOptionsMenu();
            invalidateContextMenuDelegate();
            updateDrawer(mainNavType);
        }
    }

    /**
     * Returns the cached fragment or creates one through the type's class's no-argument
     * constructor and caches it; a type without a class yields null, and reflection failures are
     * rethrown unchecked.
     */
    @SuppressWarnings("unchecked")
    protected MainNavFragment getFragment(MainNavType type) {
        MainNavFragment fragment = fragments.get(type);

        if (fragment == null && type != null) {
            if (type.getMainNavClass() == null) {
                return null;
            }

            try {
                fragment = (MainNavFragment) type.getMainNavClass().newInstance();
            } catch (InstantiationException|IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            fragments.put(type, fragment);
        }

        return fragment;
    }

    /**
     * Back closes an open drawer first, then lets the fragment consume it; if not consumed, a
     * non-home fragment returns to HOME while the launcher check is false, else the activity
     * finishes.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawers();
        } else {
            if (!currentFragment.onBackPressed()) {
                if (currentFragment != getFragment(MainNavType.HOME) && (!Application.isKoboAndNotZeusLauncher())) {
                    loadFragment(MainNavType.HOME);
                    invalidateOptionsMenu();
                } else {
                    finish();
                }
            }
        }
    }

    @Override
    public boolean shouldShowUrgentNews() {
        return true;
    }

    /**
     * Dispatches by action string to protected handlers that a subclass returned by
     * createBroadcastReceiver can override.
     */
    protected class MainNavBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (UserProvider.LOADED_USER_PROFILE.equals(action)) {
                onUserProfileLoaded(intent);
            } else if (SessionManager.LOGIN_ACTION.equals(action)) {
                onLogIn(intent);
            } else if (SessionManager.LOGOUT_ACTION.equals(action)) {
                onLogOut(intent);
            } else if (LocalDataHelper.CLEAR_LOCAL_DATA_ACTION.equals(action)) {
                onClearLocalData(intent);
            } else if ("EXPERIMENT_UPDATED".equals(action) || "ACTION_INITIALIZATION_FETCHED".equals(action)) {
                setFreeBooksItemVisibility();
            } else if ("KOBO_SUBSCRIPTION_STATUS_CHANGED".equals(action)) {
                setSubscriptionBooksVisibility();
            }
        }

        protected void onUserProfileLoaded(Intent intent) {
            updateChildSpecificNavItems();
        }

        /**
         * Unlocks the drawer for the signed-in user, then may show the app dialog.
         */
        protected void onLogIn(Intent intent) {
            updateDrawer(false);
            UIHelper.INSTANCE.checkAndShowRakutenAppDialog(MainNavActivity.this);
        }

        /**
         * When the user is now anonymous, the login flow replaces this screen and it finishes;
         * otherwise the child rule is reapplied, the drawer is locked as for anonymous use and the
         * menu is rebuilt.
         */
        protected void onLogOut(Intent intent) {
            final UserProvider userProvider = UserProvider.getInstance();
            if (userProvider.isAnonymousUser()) {
                NavigationHelper.INSTANCE.goToFTUXLogin(MainNavActivity.this);
                finish();
            } else {
                updateChildSpecificNavItems();
                updateDrawer(true);
                invalidateOptionsMenu();
            }
        }

        protected void onClearLocalData(Intent intent) {
            //Local data was cleared, so sync the library again
            LibrarySyncManager.INSTANCE.doLibrarySyncIfPossible();
            // A null current fragment makes the next onResume load HOME; the cached fragments
            // stay, so getFragment may return the same HOME instance.
            currentFragment = null;
        }
    }
}
