/*
 * Runs the app's one-time static setup when the process starts and exposes the results as public
 * static fields and helpers that other code reads. It does this through getContext() and fields
 * such as ROOT_DIR, PLATFORM_ID, AFFILIATE and DATABASE_NAME. init reads the package version, then
 * the manifest meta-data, then derives partner names, the platform ID and the storage directories.
 * After that it starts singletons, registers receivers and sets up accounts and the stats engines.
 * Order matters: setupApplicationMetaData sets SHARED_PREFERENCES_FILE_NAME, which getAffiliate
 * reads. Every static helper needs applicationContext to have been set first.
 */
package com.mirivio.android;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.CookieSyncManager;

import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.DownloadListenerManager;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.authenticator.AccountHelper;
import com.mirivio.android.content.User;
import com.mirivio.android.debug.DebugPrefs;
import com.mirivio.android.download.DownloadNotificationManager;
import com.mirivio.android.helpers.CurrentReadHelper;
import com.mirivio.android.helpers.DemoHelper;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.receivers.ConnectivityReceiver;
import com.mirivio.android.providers.receivers.LocaleChangedReceiver;
import com.mirivio.android.rakuten.RakutenDelegateProvider;
import com.mirivio.android.readinglife.awardsengine.AwardsEngine;
import com.mirivio.android.readinglife.eventengine.EventEngine;
import com.mirivio.android.readinglife.statsengine.DefaultEventHandlerFactory;
import com.mirivio.android.readinglife.statsengine.StatsEngine;
import com.mirivio.android.storage.StoragePrefs;
import com.mirivio.android.taplytics.TaplyticsHelper;
import com.mirivio.android.util.FileUtil;
import com.mirivio.android.util.XmlHelper;
import com.mirivio.android.widget.WidgetHelper;
import com.squareup.leakcanary.LeakCanary;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

@SuppressWarnings("nls")
public class Application extends android.app.Application {

    private static final String TAG = Application.class.getSimpleName();

    // Maps Kobo device names (Build.DEVICE) to their platform IDs
    public static final HashMap<String, String> KOBO_DEVICE_NAMES = new HashMap<String, String>();
    static {
        KOBO_DEVICE_NAMES.put("zeus",       "00000000-0000-0000-0000-000000004200");
        KOBO_DEVICE_NAMES.put("macallan",   "00000000-0000-0000-0000-000000004310");
        KOBO_DEVICE_NAMES.put("cardhu",     "00000000-0000-0000-0000-000000004210");
        KOBO_DEVICE_NAMES.put("lbp8",       "00000000-0000-0000-0000-000000004220");
        KOBO_DEVICE_NAMES.put("lbp5",       "00000000-0000-0000-0000-000000004230");
    }

    /**
     * Set in attachBaseContext and again in init. Every static helper below dereferences it, so
     * calling them before either has run throws a NullPointerException.
     */
    private static Context applicationContext = null;
    /**
     * Filled by setStorageDirs. It stays null until then, and stays null in the IS_JAPAN_APP
     * branch when no external files directory exists.
     */
    public static String ROOT_DIR = null;
    public static String IMAGES_DIR = null;
    public static String BUILT_BY = null;
    public static String BUILD_TIME = null;
    public static String BUILD_NAME = null;

    // Various directory-ish String that are used for file locations and the like.  These Strings should never be surrounded by File.separator.
    public static final String IMAGES = "images" + File.separator;
    /**
     * Both end with a separator and are appended directly to ROOT_DIR to form EPUBS_DIR and
     * IMAGES_DIR.
     */
    public static final String EPUBS = "epubs" + File.separator;

    public static String EPUBS_DIR = null;
    public static User DEMO_USER = null;
    public static String DEMO_DEVICE_ID = null;

    /**
     * The starting value is replaced in setupApplicationMetaData by isDebugMode, which reads the
     * debuggable flag.
     */
    public static boolean IS_DEBUG = true;
    public static boolean HAS_DICTIONARY = false;
    public static boolean HAS_CUSTOM_FONTS = false;

    public static String DEFAULT_AFFILIATE = "Kobo";

    /**
     * Used as is only when no affiliate is stored in preferences. overrideApplicationMetaData may
     * replace it from preferences, and later from a config file.
     */
    public static String AFFILIATE = "ebookAsia";

    public static String CARRIER = null;

    private static String DEFAULT_PARTNER = "Kobo";
    public static String PARTNER = "ebookAsia";

    private static String DEFAULT_PARTNER_DIR_DB_NAME = "Kobo";
    /**
     * Overwritten from the "partnerDirAndDBName" meta-data and then possibly again by
     * determinePlatformId. The final value also names the preferences file, the database and
     * KOBO_DIR.
     */
    public static String PARTNER_DIR_DB_NAME = DEFAULT_PARTNER;
    public static String SHARED_PREFERENCES_FILE_NAME = DEFAULT_PARTNER_DIR_DB_NAME;
    public static String DATABASE_NAME = DEFAULT_PARTNER_DIR_DB_NAME;

    private static String DEFAULT_PLATFORM_ID = "00000000-0000-0000-0000-000000004000";

    public static String PLATFORM_ID = DEFAULT_PLATFORM_ID;

    public static String APPLICATION_VERSION = "6.5";
    public static int APPLICATION_VERSION_CODE = 1;
    public static long APPLICATION_UPDATE_TIME = 0;

    public static boolean HAS_ALL_LANGUAGES = true;

    /**
     * Each flag compares the literal "ebookasia" with a fixed name, so as initialised only
     * IS_EBOOK_ASIA_APP is true. IS_JAPAN_APP is final; the others are mutable statics.
     */
    public static final boolean IS_JAPAN_APP = "ebookasia"
            .equals("japan");
    public static boolean IS_FNAC_APP = "ebookasia"
            .equals("fnac");
    public static boolean IS_GLOBAL_APP = "ebookasia"
            .equals("global");
    public static boolean IS_BOL_APP = "ebookasia"
            .equals("bol");
    public static boolean IS_ORBILE_APP = "ebookasia"
            .equals("orbile");
    public static boolean IS_EBOOK_ASIA_APP = "ebookasia"
            .equals("ebookasia");

    /**
     * Set to true only in the fallback branch of determinePlatformId, when Build.DEVICE is a key
     * of KOBO_DEVICE_NAMES.
     */
    public static boolean IS_KOBO_DEVICE = false;
    /**
     * Becomes true only as the last step of init. If any step throws, the next init call runs the
     * whole sequence again.
     */
    private static boolean HAS_DONE_INIT = false;
    public static boolean IS_BLACKBERRY = false;
    public static String KOBO_DIR = DEFAULT_PARTNER_DIR_DB_NAME;

    @Override
    public void onCreate() {
        super.onCreate();

        // Uses the application context rather than this. Because of the static guard, later init
        // calls from other entry points do nothing.
        init(getApplicationContext());

        setupMemoryLeaksDetection();
        Analytics.startTracking();
    }

    private void setupMemoryLeaksDetection() {
        // LeakCanary is installed only when the debug preference asks for it. It runs after init,
        // so the preferences are readable.
        if (DebugPrefs.getInstance().shouldDetectMemoryLeaks())
        {
            LeakCanary.install(this);
        }
    }

	@Override protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Must run before any class in a secondary dex file is loaded, which is why it sits in
		// attachBaseContext ahead of onCreate.
		MultiDex.install(this);
		// Receivers from the manifest may be made before onCreate; their constants read the context.
		applicationContext = this;
	}

    public static void init(Context context) {
        if (!HAS_DONE_INIT) {
            applicationContext = context;

            Log.init(applicationContext, false);

            // If the package lookup fails, getPackageInfo throws and init stops before
            // HAS_DONE_INIT is set.
            PackageInfo packageInfo = getPackageInfo();
            // An empty versionName keeps the default "6.5", and a versionCode of zero or below
            // keeps the default 1.
            if ( ! TextUtils.isEmpty(packageInfo.versionName) ){
                APPLICATION_VERSION = packageInfo.versionName;
            }

            if ( packageInfo.versionCode > 0) {
                APPLICATION_VERSION_CODE = packageInfo.versionCode;
            }

            APPLICATION_UPDATE_TIME = packageInfo.lastUpdateTime;
            // A lastUpdateTime of zero or less falls back to firstInstallTime.
            if (APPLICATION_UPDATE_TIME <= 0){
                APPLICATION_UPDATE_TIME = packageInfo.firstInstallTime;
            }

            // Ensure that AppInfo is loaded
            ApplicationInfo applicationInfo = getPackageApplicationInfo();
            Bundle bundle = applicationInfo.metaData;

            // Setup must come first. The override step reads and writes the affiliate in the
            // preferences file named by SHARED_PREFERENCES_FILE_NAME, which setup assigns.
            setupApplicationMetaData(bundle);
            overrideApplicationMetaData(bundle);

            // Under a debug preference, a temporary database file is copied into the internal
            // database before the demo database check runs.
            if (DebugPrefs.getInstance().shouldCopyTempDb()) {
                SaxLiveContentProvider.getInstance().copyTemporaryDatabaseFileToInternalDb();
            }

            // Computed once here; later SIM changes are not reflected until the process restarts.
            CARRIER = getCarrierName(applicationContext);

            DemoHelper.performDemoDatabaseCheckAndCopy();

            DownloadNotificationManager.getInstance().setAppContext(applicationContext);
            // Accessors instantiated
            SaxLiveContentProvider.getInstance();

            WidgetHelper.INSTANCE.init();

            DownloadListenerManager.getInstance().init(applicationContext);

            CookieSyncManager.createInstance(applicationContext);

            // Both receivers are registered on the application context. The init guard keeps them
            // from being registered twice in one process.
            ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
            IntentFilter connectivityFilter = new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
            applicationContext.registerReceiver(connectivityReceiver, connectivityFilter);

            LocaleChangedReceiver localeChangedReceiver = new LocaleChangedReceiver();
            IntentFilter localeChangedFilter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
            applicationContext.registerReceiver(localeChangedReceiver, localeChangedFilter);

            // IS_JAPAN_APP is a final false constant, so as written AccountHelper.initAccounts is
            // the path taken.
            if (IS_JAPAN_APP) {
                RakutenDelegateProvider.getSessionDelegate().initAccounts();
            } else {
                AccountHelper.initAccounts();
            }

            initStatsEngine();
            CurrentReadHelper.getInstance().initialize();

            TaplyticsHelper.init();

            // Set only after every step above has succeeded, so a failed init can be retried.
            HAS_DONE_INIT = true;
        } // if (!HAS_DONE_INIT)
    } // init(Context)

    /**
     * Returns whether FLAG_DEBUGGABLE is set on the installed package. It falls back to false when
     * the package cannot be found.
     */
    private static boolean isDebugMode() {
        PackageInfo packageInfo = null;
        try {
            packageInfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), PackageManager.GET_CONFIGURATIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo != null)
        {
            return (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
        return false;
    }

    /**
     * The order inside this method is needed. PARTNER_DIR_DB_NAME is read from meta-data first,
     * and determinePlatformId may then overwrite it. For example, the IS_EBOOK_ASIA_APP branch
     * sets it to "ebookasia". Only after that are the preferences name, DATABASE_NAME and KOBO_DIR
     * derived. With that branch and no "partnerDBName" key, DATABASE_NAME becomes "ebookasia" and
     * KOBO_DIR becomes "ebookasia/".
     */
    private static void setupApplicationMetaData(Bundle bundle)
    {
        IS_BLACKBERRY = bundle.getBoolean("isBlackberry", false);
        IS_DEBUG = isDebugMode();
        PARTNER_DIR_DB_NAME = getMetadataStringByKeyWithDefault(bundle, "partnerDirAndDBName", DEFAULT_PARTNER_DIR_DB_NAME);
        // -- This must be done after the IS_*_APP definitions //
        PLATFORM_ID = determinePlatformId();

        // Missing keys give false.
        HAS_DICTIONARY = bundle.getBoolean("hasDictionary");
        HAS_CUSTOM_FONTS = bundle.getBoolean("hasCustomFonts");

        BUILD_TIME = bundle.getString("buildTime");
        // BUILD_TIME must be assigned before this call, because handleBuildParams branches on
        // whether it is empty.
        handleBuildParams(bundle);

        SHARED_PREFERENCES_FILE_NAME = PARTNER_DIR_DB_NAME;
        DATABASE_NAME = getMetadataStringByKeyWithDefault(bundle, "partnerDBName", PARTNER_DIR_DB_NAME);
        KOBO_DIR = PARTNER_DIR_DB_NAME + File.separator;
        setStorageDirs();
    }

    /**
     * Internal storage is used when a debug preference forces it or external storage is missing.
     * The choice is stored before ROOT_DIR is computed. The migration flag is sticky: once true it
     * stays true. Example: the previous choice was internal, external storage is now present and
     * nothing forces internal, so useInternalStorage is false, the two choices differ, and
     * needsMigration is saved as true.
     */
    public static void setStorageDirs() {
        boolean previouslyUsingInternalStorage = StoragePrefs.getInstance().useInternalStorage();
        boolean needsMigration = StoragePrefs.getInstance().needsMigration();
        boolean debugPrefForceUseInternalStorage = DebugPrefs.getInstance().shouldForceUseInternalStorage();
        boolean useInternalStorage = debugPrefForceUseInternalStorage || FileUtil.INSTANCE.isExternalStorageMissing();
        StoragePrefs.getInstance().setUseInternalStorage(useInternalStorage);

        // Cleared first so that an IS_JAPAN_APP run with no external directory leaves ROOT_DIR
        // null. EPUBS_DIR and IMAGES_DIR then keep their previous values.
        ROOT_DIR = null;
        if (useInternalStorage)
        {
            ROOT_DIR = applicationContext.getFilesDir() + File.separator;
        }
        else if (IS_JAPAN_APP)
        {
            // only use external storage if it is available
            File dir = applicationContext.getExternalFilesDir(null);
            if (dir != null)
            {
                ROOT_DIR = dir.getAbsolutePath();
            }
        }
        else
        {
            ROOT_DIR = applicationContext.getExternalFilesDir(null) + File.separator;
        }

        // The migration flag is saved only when a root directory was resolved.
        if(ROOT_DIR != null)
        {
            EPUBS_DIR = ROOT_DIR + EPUBS;
            IMAGES_DIR = ROOT_DIR + IMAGES;
            StoragePrefs.getInstance().setNeedsMigration(needsMigration || (previouslyUsingInternalStorage != useInternalStorage));
        }
    }

    /**
     * Takes the choice from the stored StoragePrefs flag rather than from ROOT_DIR, so it follows
     * the last setStorageDirs call. The result always ends with a separator.
     */
    public static String getPackagesDir()
    {
        String packagesDir;
        if (StoragePrefs.getInstance().useInternalStorage()){
            packagesDir = (applicationContext.getFilesDir() + File.separator) + "packages" + File.separator;
        } else {
            File dir = new File(applicationContext.getExternalFilesDir(null), "packages");
            packagesDir = dir.getAbsolutePath() + File.separator;
        }
        return packagesDir;
    }

    
    /**
     * The first true IS_*_APP flag decides the platform ID, and all but the IS_JAPAN_APP branch
     * also rename PARTNER_DIR_DB_NAME. Without any flag, a Build.DEVICE listed in
     * KOBO_DEVICE_NAMES wins, then IS_BLACKBERRY, then the default. Example: in the fallback
     * branch, Build.DEVICE "cardhu" returns that map entry and sets IS_KOBO_DEVICE.
     */
    private static String determinePlatformId() {
        String platformId;
        if (IS_JAPAN_APP) {
            platformId = "00000000-0000-0000-0000-000000004001";
        } else if (IS_FNAC_APP) {
            PARTNER_DIR_DB_NAME = "fnac";
            platformId = "00000000-0000-0000-0000-000000004002";
        } else if (IS_BOL_APP) {
            PARTNER_DIR_DB_NAME = "bol";
            platformId = "00000000-0000-0000-0000-000000004006";
        } else if (IS_ORBILE_APP) {
            PARTNER_DIR_DB_NAME = "orbile";
            platformId = "00000000-0000-0000-0000-000000004007";
        } else if (IS_EBOOK_ASIA_APP) {
        	PARTNER_DIR_DB_NAME = "ebookasia";
        	platformId = "00000000-0000-0000-0000-000000004008";
        } else {
            // before defaulting to regular Android platform ID, we need to know
            // what kind of device we're using
            String determinedKoboPlatformId = KOBO_DEVICE_NAMES.get(Build.DEVICE);

            if (determinedKoboPlatformId != null) {
                IS_KOBO_DEVICE = true;
                platformId = determinedKoboPlatformId;
            } else if(IS_BLACKBERRY) {
                platformId = "00000000-0000-0000-0000-000000004015";
            } else {
               platformId = DEFAULT_PLATFORM_ID;
            }
        }
        return platformId;
    }

    /**
     * Returns null when no affiliate has been stored in the partner-named preferences file.
     */
    public static String getAffiliate() {
        SharedPreferences preferences = applicationContext.getSharedPreferences(SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        return preferences.getString("AFFILIATE_PREFERENCES_KEY", null);
    }

    /**
     * apply() writes to disk asynchronously, but AFFILIATE itself changes at once.
     */
    public static void setAffiliate(String affiliate) {
        SharedPreferences preferences = applicationContext.getSharedPreferences(SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("AFFILIATE_PREFERENCES_KEY", affiliate);
        editor.apply();
        AFFILIATE = affiliate;
    }

    /**
     * A stored affiliate beats the default and is written back. A task then reads the config file
     * and may replace it, so AFFILIATE can change after init returns. A demo user is created only
     * when both the id and the key are non-empty. The demo device ID has its spaces removed and
     * becomes "" when absent.
     */
    private static void overrideApplicationMetaData(Bundle bundle)
    {
        String affiliateOverride = getAffiliate();
        if (!TextUtils.isEmpty(affiliateOverride))
        {
            AFFILIATE = affiliateOverride;
        }

        // Writing back makes the preference hold the value in effect even on first launch, when
        // nothing was stored yet.
        setAffiliate(AFFILIATE);

        // Submitted as a task instead of being called inline. A non-empty file value overrides
        // both the default and the stored affiliate.
        StatelessAsyncTask affiliateFileTask = new StatelessAsyncTask() {
            @Override
            protected void doTask() {
                String affiliate = getAffiliateFromFile();
                if(!TextUtils.isEmpty(affiliate)) {
                    AFFILIATE = affiliate;
                    Application.setAffiliate(affiliate);
                }
            }
        };

        affiliateFileTask.submit();

        attemptImpersonation();

        String demoUserID = getMetadataStringByKeyWithDefault(bundle, "demoUserID", "");
        String demoUserKey = getMetadataStringByKeyWithDefault(bundle, "demoUserKey", "");
        if (!TextUtils.isEmpty(demoUserID) && !TextUtils.isEmpty(demoUserKey))
        {
            setDemoUser(new User(demoUserID, demoUserKey, "", false));
        }

        String devID = getMetadataStringByKeyWithDefault(bundle, "demoDeviceID", "").replace(" ", ""); //$NON-NLS-1$ //$NON-NLS-2$
        setDemoDeviceID(devID);
    }

    /**
     * Checks /oem/kobo.conf first and then /etc/kobo.conf, and reads only the first line. It
     * returns null when neither file exists or reading fails; errors are logged, not thrown.
     */
    private static String getAffiliateFromFile() {
        String koboPreferences = null;
        File file = new File("/oem/kobo.conf");
        if(!file.exists()) {
            file = new File("/etc/kobo.conf");
        }
        if(file.exists()) {
            BufferedReader bufferedReader = null;
            try {
                bufferedReader = new BufferedReader(new FileReader(file));
                koboPreferences = bufferedReader.readLine();
            } catch (FileNotFoundException e) {
                Log.e(TAG, e.getMessage(),e);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(),e);
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException ex) {
                        Log.e(TAG, ex.getMessage(),ex);
                    }
                }
            }
        }
        return koboPreferences;
    }

    /**
     * KoboException is thrown without a throws clause, so it is unchecked and propagates out of
     * init.
     */
    private static PackageInfo getPackageInfo() {
        try {
            return applicationContext
                    .getPackageManager()
                    .getPackageInfo(applicationContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Can't load package info", e);
            throw new KoboException("Can't load package info", e);
        }
    }

    private static ApplicationInfo getPackageApplicationInfo() {
        try {
            // GET_META_DATA is needed; without it metaData is not filled and
            // setupApplicationMetaData has no bundle to read.
            return applicationContext
                    .getPackageManager()
                    .getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Can't load application info", e);
            throw new KoboException("Can't load application info", e);
        }
    }
    
    private static void handleBuildParams(Bundle bundle) {
        // A non-empty build time means the other build meta-data are read as they are, and they
        // may be null. Otherwise all three get the fixed placeholders below.
        if (!TextUtils.isEmpty(BUILD_TIME)) {            
                            
            BUILT_BY = bundle.getString("builtBy");
            BUILD_NAME = bundle.getString("buildName");
            
        } else {
            //This is the case when we run from eclipse.
            BUILD_TIME = "N/A";
            BUILT_BY = "Eclipse";
            BUILD_NAME = "Eclipse";
        }
    }

    /**
     * Wires a listener chain from EventEngine to StatsEngine to AwardsEngine. The factory is set
     * before StatsEngine starts receiving events. The awards reload is submitted as a task rather
     * than run inline.
     */
    private static void initStatsEngine() {
        StatsEngine.instance().setFactory(DefaultEventHandlerFactory.INSTANCE);
        EventEngine.instance().addListener(StatsEngine.instance());
        StatsEngine.instance().addListener(AwardsEngine.instance());

        StatelessAsyncTask awardsEngineLoaded = new StatelessAsyncTask() {
            @Override
            protected void doTask() {
                AwardsEngine.instance().reinitialize(false);
            }
        };
        awardsEngineLoaded.submit();

    }

    public static void attemptImpersonation() {
    }

    // Gives the String for the specified key in the given Bundle, or
    // returns the default if the requested key has no String value.
    private static String getMetadataStringByKeyWithDefault(Bundle intentBundle, String affiliateMetadataKey,
            String defaultAffiliate) {
        // getString gives null both for a missing key and for a value that is not a String. An
        // empty string is kept, not replaced. Example: key "demoUserID" absent gives the default
        // "".
        String result = intentBundle.getString(affiliateMetadataKey);
        if (result == null) {
            result = defaultAffiliate;
        }
        return result;
    }

    @Override
    public void onTerminate() {
        // On devices Android does not call onTerminate, so this notice cannot be relied on to run.
        DownloadNotificationManager.getInstance().appIsTerminating();
    }
    @Override
    public void onLowMemory() {
    }
    public static Context getContext() {
        return applicationContext;
    }
    public static boolean UIThreadStillActive()
    {
        // True only after a context has been set and it still returns an application context.
        return ((applicationContext != null) && (applicationContext.getApplicationContext() != null));
    }

    public static void setDemoUser(User demoUser) {
        Application.DEMO_USER = demoUser;
    }

    public static void setDemoDeviceID(String demoDeviceID) {
        Application.DEMO_DEVICE_ID = demoDeviceID;
    }

    /**
     * Any Throwable from the telephony lookup is logged and ignored. A null or empty operator code
     * becomes "None", and the result is passed through XmlHelper.removeNonAlphanumeric before
     * being returned.
     */
    private static String getCarrierName(Context context)
    {
        String carrierName = null;
        try {
            TelephonyManager tm;
            tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            carrierName = tm.getSimOperator();
        }
        catch(Throwable t){
            Log.e(TAG, "context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName() failed", t);
        }
        if(TextUtils.isEmpty(carrierName)){
            carrierName = "None";
        }

        return XmlHelper.removeNonAlphanumeric(carrierName);
    }

    public static boolean isFnac() {
        // Exact, case-sensitive match, whereas isFnacSamsung ignores case and can also be forced
        // by a debug preference.
        return "fnac".equals(AFFILIATE);
    }
    
    public static boolean isFnacSamsung() {
        return "FnacSamsung".equalsIgnoreCase(AFFILIATE) || DebugPrefs.getInstance().isFnacSamsung();
    }
	
	/**
	 * True only when isKoboAndNotZeus holds and the default HOME activity resolves to the package
	 * com.garridex.launcher.
	 */
	public static boolean isKoboAndNotZeusLauncher() {
		boolean isKoboAndNotZeusLauncher = false;
		if (isKoboAndNotZeus())
		{
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			// The app counts as running under the Kobo launcher only when the default home
			// activity belongs to com.garridex.launcher.
			ResolveInfo launcherInfo = getContext().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
			String packagename = launcherInfo.activityInfo.packageName;
			//com.garridex.launcher is TNC device launcher
			if ("com.garridex.launcher".equals(packagename))
			{
				isKoboAndNotZeusLauncher = true;
			}
		}
		return isKoboAndNotZeusLauncher;
	}
	
	public static boolean isKoboAndNotZeus() {
		// All three must hold: the debug override is off, Build.DEVICE is not "zeus", and
		// isKoboDevice is true.
		return (!DebugPrefs.getInstance().stopBeingKoboDeviceAndNotZeus())
				&& !Build.DEVICE.equals("zeus") && isKoboDevice();
	}

    public static boolean isKoboDevice() {
        // Unlike determinePlatformId, this also requires IS_GLOBAL_APP, so a matching Build.DEVICE
        // alone is not enough.
        return IS_GLOBAL_APP && KOBO_DEVICE_NAMES.containsKey(Build.DEVICE);
    }
}
