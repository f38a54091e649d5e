/*
 * Keeps the signed-in user's identity and profile in one shared instance, stored both in memory
 * and in the app's private SharedPreferences. getUser reads the identity from Cache, falling back
 * to preferences. setUser saves a new identity, resets every profile field, bumps
 * profileGeneration and asks for a profile reload. loadProfile uses nextUpdateDate to decide
 * whether a fetch is due, then fetches from OneStore on a background task. Before each write, the
 * fetch compares the generation it started with against the current one, so a result fetched for
 * an earlier user is dropped. When the fetch finishes it broadcasts LOADED_USER_PROFILE.
 */
package com.mirivio.android.providers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Pair;

import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.content.LoyaltyType;
import com.mirivio.android.content.User;
import com.mirivio.android.debug.DebugPrefs;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.helpers.DemoHelper;
import com.mirivio.android.providers.api.onestore.OneStore;
import com.mirivio.android.providers.api.onestore.responses.Profile;
import com.mirivio.android.providers.api.onestore.responses.loyalty.LoyaltyBenefitsItem;
import com.mirivio.android.providers.api.onestore.responses.loyalty.LoyaltyBenefitsResponse;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.taplytics.TaplyticsHelper;
import com.mirivio.android.usertesting.abtesting.TasteProfileABTests;

public class UserProvider {
    /**
     * Created lazily by getInstance; the constructor fills the profile fields from preferences.
     */
    private static UserProvider instance = null;

    /**
     * The profile fields are volatile so the lock-free getters see the latest write from setUser,
     * loadProfileFromCache or the network load on any thread.
     */
    private volatile String userAffiliate;
    private volatile String userGeo;
    private volatile String partnerId;
    private volatile boolean isChildUser = false;
    /**
     * -1 means no profile has been loaded; otherwise the epoch millisecond after which the profile
     * is stale.
     */
    private volatile long nextUpdateDate = -1;
    private volatile LoyaltyType loyaltyType = LoyaltyType.NONE;
    private volatile String loyaltyTagString;
    private volatile int loyaltyCurrentBalance = 0;
    private volatile String koboLoveVIPProductId;

    /**
     * Persisted under IS_LIBRARY_MIGRATED_KEY and reset and reloaded together with the other
     * profile fields.
     */
    private volatile boolean isLibraryMigrated;

    // Incremented whenever the user changes; guarded by this.
    private int profileGeneration = 0;

    /**
     * Evaluated when the class is initialised, so Application.getContext() must already return a
     * context by then.
     */
    public static final String LOADED_USER_PROFILE = Application.getContext().getPackageName() + ".LOADED_USER_PROFILE";

    /**
     * Get the only instance of the UserProvider
     */
    public static synchronized UserProvider getInstance()
    {
        // The method is synchronized, so concurrent first calls cannot create two instances.
        if (instance == null)
        {
            instance = new UserProvider();
        }
        return instance;
    }

    private UserProvider()
    {
        // Restores the last persisted profile so the getters return values before any network load
        // completes.
        loadProfileFromCache();
    }

    public User getUser()
    {
        User user;
        // Demo builds always return the fixed demo user and never touch Cache or preferences.
        if (DemoHelper.isDemoVersion()) {
            user = Application.DEMO_USER;
        } else {
            // A cached user is used only if it logged in successfully; otherwise the identity is
            // rebuilt from preferences.
            if( Cache.getUser() != null && Cache.getUser().loggedInSuccessfully() ) {
                user = Cache.getUser();
            } else {
                // The user object is not in the cache, so look it up in preferences.

                SharedPreferences prefs = Application.getContext().getSharedPreferences(Application.SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

                // Missing keys give empty strings, and IsAnonymous defaults to true.
                String userID       = prefs.getString("UserID", "");
                String userKey      = prefs.getString("UserKey", "");
                String emailAddress = prefs.getString("EmailAddress", "");
                boolean isAnonymous = prefs.getBoolean("IsAnonymous", true);

                user = new User(userID, userKey, emailAddress, isAnonymous);

                // Only a valid user is cached; otherwise null is returned, so callers must handle
                // a null user.
                if( user.loggedInSuccessfully() ) {
                    // Save the user object to the cache.
                    Cache.setUser(user);
                } else {
                    Log.e("UserProvider", "User is undefined!");
                    user = null;
                }
            }
        }
        return user;
    }

    public boolean isAnonymousUser()
    {
        User user = getUser();
        // A null user counts as anonymous, as does one that is anonymous and logged in
        // successfully; a named user that logged in successfully gives false.
        return user == null || (user.isAnonymous() && user.loggedInSuccessfully());
    }

    public void logout()
    {
        // The empty user goes through setUser like any other, which resets the profile; the
        // network load then skips it because it is anonymous.
        setUser(new User("","","",true)); // A logged out user is equivalent to an anonymous user.
    }

    /**
     *
     * Save the user object to the cache and to preferences
     */
    public synchronized void setUser(User user)
    {
        //  Save the user object to preferences
        SharedPreferences prefs = Application.getContext().getSharedPreferences(Application.SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Writes the identity keys that getUser reads back when Cache has no valid user.
        editor.putString("UserID", user.getUserID())
                .putString("UserKey", user.getUserKey())
                .putString("EmailAddress", user.getEmailAddress())
                .putBoolean("IsAnonymous", user.isAnonymous());

        // For an anonymous user, also save their info as the fallback user
        if (user.isAnonymous() && user.getUserID() != null && user.getUserKey() != null) {
            // Anonymous users are also copied to the Fallback keys, but only when their ID and key
            // are non-null.
            editor.putString("FallbackUserID", user.getUserID())
                    .putString("FallbackUserKey", user.getUserKey())
                    .putString("FallbackEmail", user.getEmailAddress())
                    .putString("EmailAddress", user.getEmailAddress())
                    .putBoolean("FallbackIsAnonymous", user.isAnonymous());
        }

        /* invalidate the profile so that it is loaded again for the new user */
        profileGeneration++;
        // profileGeneration was just incremented, so any fetch already running sees a different
        // generation and discards its result. The fields return to their declared defaults so
        // nothing from the previous user shows.
        isChildUser = false;
        nextUpdateDate = -1;
        userAffiliate = null;
        userGeo = null;
        partnerId = null;
        loyaltyType = LoyaltyType.NONE;
        loyaltyCurrentBalance = 0;
        loyaltyTagString = null;
        koboLoveVIPProductId = null;
        isLibraryMigrated = false;

        // The same defaults go to preferences, so loadProfileFromCache after a restart restores
        // this reset state.
        editor.putBoolean("CHILD_USER_KEY", isChildUser);
        editor.putLong("UPDATE_DATE_KEY", nextUpdateDate);
        editor.putString("USER_AFFILIATE_KEY", userAffiliate);
        editor.putString("USER_GEO_KEY", userGeo);
        editor.putString("USER_PARTNER_KEY", partnerId);
        editor.putInt("LOYALTY_TYPE_KEY", loyaltyType.getTag());
        editor.putInt("LOYALTY_CURRENT_BALANCE_KEY", loyaltyCurrentBalance);
        editor.putString("LOYALTY_TAG_STRING_KEY", loyaltyTagString);
        editor.putString("KOBO_LOVE_VIP_PRODUCT_ID", koboLoveVIPProductId);
        editor.putBoolean("IS_LIBRARY_MIGRATED_KEY", isLibraryMigrated);

        // save off in cache
        Cache.setUser(user);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        // Because nextUpdateDate is now -1, the loadProfile(false) call that follows sees a stale
        // profile and fetches if connected.
        editor.apply();

        // load the user's profile from the backend.
        loadProfile(false);
    }

    /**
     * The identity keys are removed (a null value in putString removes the key), so getUser falls
     * back to its defaults. IsAnonymous and the profile fields are left as they are.
     */
    public void invalidateUser() {
        // clear the cached user
        Cache.setUser(null);

        //  Clear preferences
        SharedPreferences prefs = Application.getContext().getSharedPreferences(Application.SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("UserID", null)
                .putString("UserKey", null)
                .putString("EmailAddress", null)
                .putString("FallbackUserID", null)
                .putString("FallbackUserKey", null)
                .putString("FallbackEmail", null);
        editor.apply();
    }

    /**
     * Both values are null when getUser returns null.
     */
    public Pair<String, String> getUserIdKeyPair() {
        String userID = null;
        String userKey = null;
        User user = getUser();
        if (user != null) {
            userID = user.getUserID();
            userKey = user.getUserKey();
        }
        return new Pair<>(userID, userKey);
    }

    public String getUserIdIfAvailable() {
        String userID = null;
        User user = getUser();
        if (user != null) {
            userID = user.getUserID();
        }
        return userID;
    }

    public boolean isUserChild()
    {
        // The debug preference forces child mode; the context check comes first so DebugPrefs is
        // not reached without a context.
        if(Application.getContext() != null && DebugPrefs.getInstance().isChildUser()) {
            return true;
        }
        return isChildUser;
    }

    public String getUserAffiliate()
    {
        return userAffiliate;
    }

    public String getUserGeo()
    {
        return userGeo;
    }

    public boolean isGeoFrance()
    {
        // Calling the method on the literal makes a null userGeo return false.
        return "FR".equalsIgnoreCase(userGeo);
    }

    public String getUserPartnerId() { return partnerId; }

    public int getLoyaltyCurrentBalance() {
        return loyaltyCurrentBalance;
    }

    public LoyaltyType getLoyaltyType() {
        return loyaltyType;
    }

    public boolean isKoboLoveVIP() {
        // True only for KOBO_LOVE_VIP itself, not for any other loyalty type.
        return getLoyaltyType() == LoyaltyType.KOBO_LOVE_VIP;
    }

    public String getLoyaltyTagString() {
        return loyaltyTagString;
    }

    public String getKoboLoveVIPProductId()
    {
        return koboLoveVIPProductId;
    }

    /**
     * Without a context nothing is read, and the fields keep their declared initial values.
     */
    private void loadProfileFromCache() {
        if (Application.getContext() != null) {
            SharedPreferences prefs = Application.getContext().getSharedPreferences(Application.SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
            isChildUser = prefs.getBoolean("CHILD_USER_KEY", false);
            nextUpdateDate = prefs.getLong("UPDATE_DATE_KEY", -1);
            userAffiliate = prefs.getString("USER_AFFILIATE_KEY", null);
            userGeo = prefs.getString("USER_GEO_KEY", null);
            partnerId = prefs.getString("USER_PARTNER_KEY", null);
            // The stored int tag is mapped back to a LoyaltyType; if no tag is stored, NONE's tag
            // is used.
            loyaltyType = LoyaltyType.getLoyaltyType(prefs.getInt("LOYALTY_TYPE_KEY", LoyaltyType.NONE.getTag()));
            loyaltyCurrentBalance = prefs.getInt("LOYALTY_CURRENT_BALANCE_KEY", 0);
            loyaltyTagString = prefs.getString("LOYALTY_TAG_STRING_KEY", null);
            koboLoveVIPProductId = prefs.getString("KOBO_LOVE_VIP_PRODUCT_ID", null);
            isLibraryMigrated = prefs.getBoolean("IS_LIBRARY_MIGRATED_KEY", false);
        }
    }

    /**
     * Returns true only when a network fetch should run. A loaded, current profile without
     * forceUpdate is just reloaded from preferences. A stale one, or any forced one, is fetched
     * only if connected. A never-loaded profile (-1) is always stale, so it is fetched when
     * connected.
     */
    private boolean loadProfileHelper(boolean forceUpdate) {

        boolean updateProfile = false;
        
        if(hasLoadedProfile() && isProfileCurrent() && !forceUpdate) {
            loadProfileFromCache();
        }  else if(!isProfileCurrent() || forceUpdate) {
            if(LiveContentRepository.getInstance().isConnected()) {
                updateProfile = true;
            }
        }
        return updateProfile;
    }

    public void loadProfile(final boolean forceUpdate) {

        if (loadProfileHelper(forceUpdate)) {
            // The fetch runs off the calling thread; callers learn the result through the
            // LOADED_USER_PROFILE broadcast.
            new StatelessAsyncTask() {
                @Override
                protected void doTask() {
                    loadUserProfileFromNetwork();
                }
            }.submit();
        }
        
    }

    public void loadProfileSynchronously(boolean forceUpdate) {
        // Same decision as loadProfile, but the fetch runs on the calling thread and blocks it
        // until it finishes.
        if (loadProfileHelper(forceUpdate)) {
            loadUserProfileFromNetwork();
        }
    }
    
    private void loadUserProfileFromNetwork() {
        int generation;
        // Snapshot taken before the fetch so a setUser call during it can be detected afterwards.
        synchronized (this) {
            generation = profileGeneration;
        }
        User user = getUser();
        // Anonymous or missing users get no fetch, and nextUpdateDate is left unchanged.
        if(user != null && !user.isAnonymous()) {
            try {
                Profile profile = OneStore.getInstance().getUserProfile();

                // A null profile leaves memory and preferences unchanged and sends no broadcast.
                if(profile == null) {
                    Log.e("UserProvider", "Exception while getting user profile, profile is null");
                    return;
                }

                SharedPreferences prefs = Application.getContext().getSharedPreferences(Application.SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();

                LoyaltyType previousLoyaltyType;
                synchronized (this) {
                    // setUser ran during the fetch, so this profile belongs to an earlier user and
                    // is dropped.
                    if (generation != profileGeneration) {
                        return;
                    }
                    previousLoyaltyType = loyaltyType;
                    isChildUser = profile.isUserChild();
                    userAffiliate = profile.getAffiliate();
                    userGeo = profile.getGeo();
                    partnerId = profile.getPartnerId();
                    // Example: an interval of 3600000 keeps the profile current, and so skips
                    // fetches, for one hour after this load.
                    nextUpdateDate = System.currentTimeMillis() + DebugPrefs.getInstance().getUserProfileSyncInterval();
                    loyaltyCurrentBalance = profile.getLoyaltyCurrentBalance();
                    loyaltyTagString = profile.getLoyaltyTagString();
                    loyaltyType = profile.getLoyaltyType();
                    isLibraryMigrated = profile.isLibraryMigrated();
                }

                // These edits are only staged; they are applied after the final generation check
                // below.
                edit.putBoolean("CHILD_USER_KEY", isChildUser);
                edit.putLong("UPDATE_DATE_KEY", nextUpdateDate);
                edit.putString("USER_AFFILIATE_KEY", userAffiliate);
                edit.putString("USER_GEO_KEY", userGeo);
                edit.putString("USER_PARTNER_KEY", partnerId);
                edit.putInt("LOYALTY_TYPE_KEY", loyaltyType.getTag());
                edit.putInt("LOYALTY_CURRENT_BALANCE_KEY", loyaltyCurrentBalance);
                edit.putString("LOYALTY_TAG_STRING_KEY", loyaltyTagString);
                edit.putBoolean("IS_LIBRARY_MIGRATED_KEY", isLibraryMigrated);

                //If user not belongs to VIP loyalty type, then check for the VIP benefits
                if (DeviceFactory.INSTANCE.allowKoboLove() && loyaltyType.getTag() < LoyaltyType.KOBO_LOVE_VIP.getTag()) {
                    try {
                        LoyaltyBenefitsResponse LoyaltyBenefitsResponse = OneStore.getInstance().getLoyaltyBenefitsResponse();
                        if(LoyaltyBenefitsResponse != null) {
                            // Reads the basic benefits item; its upgrade level decides whether a
                            // VIP product ID is kept.
                            LoyaltyBenefitsItem loyaltyBenefitsItem = LoyaltyBenefitsResponse.getLoyaltyBenefits().getKoboLoveBasicBenefitsItem();

                            synchronized (this) {
                                if (generation != profileGeneration) {
                                    return;
                                }
                                // The VIP product ID is set only when the basic item's upgrade
                                // level equals the VIP tag string; otherwise it is cleared.
                                if (LoyaltyType.KOBO_LOVE_VIP.getTagString().equals(loyaltyBenefitsItem.getUpgradeLevel())) {
                                    LoyaltyBenefitsItem loyaltyVIPBenefitsItem = LoyaltyBenefitsResponse.getLoyaltyBenefits().getKoboLoveVIPBenefitsItem();
                                    koboLoveVIPProductId = loyaltyVIPBenefitsItem.getLoveProduct().getId();
                                }  else {
                                    koboLoveVIPProductId = null;
                                }
                            }

                            edit.putString("KOBO_LOVE_VIP_PRODUCT_ID", koboLoveVIPProductId);
                        }

                    } catch (Exception e) {
                        // If the benefits call fails, koboLoveVIPProductId keeps its earlier value
                        // and is not written, but the rest of the profile is still applied.
                        Log.e("UserProvider", "Exception in fetching the user loyalty benefits", e);
                    }
                }

                synchronized (this) {
                    // Checking again under the lock before apply keeps this fetch from overwriting
                    // preferences that a concurrent setUser has just reset.
                    if (generation != profileGeneration) {
                        return;
                    }
                    edit.apply();
                }

                // Runs only after the profile has been applied for the current generation.
                TaplyticsHelper.registerForExperiments();

                Intent broadcastIntent = new Intent(LOADED_USER_PROFILE);
                // The extra is true when this load changed the loyalty type from its value before
                // the fetch.
                broadcastIntent.putExtra("LOYALTY_TYPE_CHANGED_INTENT_PARAM", previousLoyaltyType != loyaltyType);
                Application.getContext().sendBroadcast(broadcastIntent);
            } catch (Exception e) {
                // Any failure in the fetch is logged here, and the staged edits are never applied.
                Log.e("UserProvider", "Exception in onestore api initialization", e);
            }
            
        }
    }
    
    private boolean isProfileCurrent() 
    {
        // A value of -1 is always before the current time, so a profile that was never loaded
        // counts as stale.
        return nextUpdateDate >= System.currentTimeMillis();
    }
    
    public boolean hasLoadedProfile() 
    {
        return nextUpdateDate != -1;
    }

    /**
     * Persists the given date; a future value makes loadProfile skip fetches until then unless
     * forced.
     */
    public void setNextUpdateDate(long updateDate) {
        nextUpdateDate = updateDate;
        SharedPreferences prefs = Application.getContext().getSharedPreferences(Application.SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        prefs.edit().putLong("UPDATE_DATE_KEY", nextUpdateDate).apply();
    }

    //clears the update date
    public void resetNextUpdateDate() {
        // Makes the next loadProfile treat the profile as never loaded and fetch it when
        // connected.
        nextUpdateDate = -1;
        SharedPreferences prefs = Application.getContext().getSharedPreferences(Application.SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        prefs.edit().putLong("UPDATE_DATE_KEY", nextUpdateDate).apply();
    }

    /**
     * Should the taste profile be shown as a blocking screen.
     * Only for users that are not classified as children, have not completed a taste profile
     * and have the blocking taste profile setting enabled.
     */
    public boolean shouldSeeBlockingTasteProfile() {
        // All five conditions must hold; isUserChild includes the debug override.
        return !isUserChild() && !Application.IS_KOBO_DEVICE && !SettingsProvider.BooleanPrefs.SETTINGS_HAS_COMPLETED_TASTE_PROFILE.get() && SettingsProvider.BooleanPrefs.SETTING_BLOCK_TASTE_PROFILE.get() && TasteProfileABTests.isIncluded();
    }

    public boolean shouldSeeTasteProfile() {
        // Adds two more conditions to the blocking case minus the block setting: the library has
        // at most one paid item, and at least one library sync has happened (nonzero sync time).
        return TasteProfileABTests.isIncluded() && !isUserChild() && !Application.IS_KOBO_DEVICE && ! SettingsProvider.BooleanPrefs.SETTINGS_HAS_COMPLETED_TASTE_PROFILE.get()
                &&  SaxLiveContentProvider.getInstance().getNumPaidContentInLibrary() <= 1 && SettingsProvider.LongPrefs.SETTINGS_LAST_LIBRARY_SYNC_TIME.get() != 0;
    }
}
