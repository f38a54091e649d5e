/*
 * Resolves the market-specific delegates and screen classes. When Application.IS_JAPAN_APP is true
 * it loads them by reflection from fixed class names. Otherwise it returns Empty* delegates, null
 * classes or a base ActivityDelegate. Most results are cached in static fields on first success. A
 * failed lookup is logged and leaves the field null, so the next call tries again and the caller
 * receives null meanwhile. The bubble-detection, activity and reward delegates are built anew on
 * every call.
 */
package com.mirivio.android.rakuten;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.IKoboActivity;
import com.mirivio.android.ftux.FTEActivity;
import com.mirivio.android.reading.comics.ComicsZoomView;
import com.mirivio.android.screens.ActivityDelegate;
import com.mirivio.android.screens.KoboActivity;
import com.mirivio.android.screens.MainNavFragment;

public class RakutenDelegateProvider {

    private static String LOG_TAG = RakutenDelegateProvider.class.getSimpleName();

    private static IRakutenAuthenticatorDelegate mAuthenticatorDelegate = null;
    private static IRakutenNavigationDelegate mNavigationDelegate = null;
    private static IRakutenSessionDelegate mSessionDelegate = null;
    private static IRakutenMenuDelegate mMenuDelegate = null;
    private static IRakutenMiscDelegate mMiscDelegate = null;
    private static IRakutenRewardDelegate mRewardDelegate = null;
    private static Class<? extends KoboActivity> mInformationActivityClass = null;
    private static Class<? extends MainNavFragment> mStoreFragmentClass = null;
    private static Class<? extends MainNavFragment> mSearchResultsFragmentClass = null;
    private static Class<? extends FTEActivity> mFTEActivityClass = null;

    public static IRakutenAuthenticatorDelegate getAuthenticatorDelegate() {
        // The null check is the cache: once set, the same instance is returned. After a failed
        // load it stays null and the load is retried.
        if (mAuthenticatorDelegate == null) {
            if (Application.IS_JAPAN_APP) {
                try {
                    // Class.newInstance needs a public no-argument constructor. Any failure, such
                    // as a missing class, a failed constructor or a failed cast, falls into the
                    // catch and leaves the field null.
                    final Class<?> clz = Class.forName("jp.co.rakuten.kobo.RakutenAuthenticatorDelegate");
                    mAuthenticatorDelegate = (IRakutenAuthenticatorDelegate)clz.newInstance();
                } catch (final Exception e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                }
            } else {
                mAuthenticatorDelegate = new IRakutenAuthenticatorDelegate.EmptyAuthenticatorDelegate();
            }
        }
        return mAuthenticatorDelegate;
    }

    public static IRakutenNavigationDelegate getNavigationDelegate() {
        if (mNavigationDelegate == null) {
            if (Application.IS_JAPAN_APP) {
                try {
                    final Class<?> clz = Class.forName("jp.co.rakuten.kobo.RakutenNavigationDelegate");
                    mNavigationDelegate = (IRakutenNavigationDelegate)clz.newInstance();
                } catch (final Exception e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                }
            } else {
                mNavigationDelegate = new IRakutenNavigationDelegate.EmptyNavigationDelegate();
            }
        }
        return mNavigationDelegate;
    }

    /**
     * Unlike the delegate getters, the class getters have no empty fallback. They return null
     * outside the Japan app or when loading fails.
     */
    public static Class<? extends MainNavFragment> getRakutenStoreClass() {
        if (mStoreFragmentClass == null) {
            if (Application.IS_JAPAN_APP) {
                try {
                    // The cast to a generic Class type is unchecked. A class that is not a
                    // MainNavFragment would pass here and only fail where it is later used.
                    mStoreFragmentClass = (Class<? extends MainNavFragment>)Class.forName("jp.co.rakuten.kobo.screens.store.RakutenStoreFragment");
                } catch (final Exception e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                }
            }
        }
        return mStoreFragmentClass;
    }

    public static Class<? extends MainNavFragment> getRakutenSearchResults() {
        if (mSearchResultsFragmentClass == null) {
            if (Application.IS_JAPAN_APP) {
                try {
                    mSearchResultsFragmentClass = (Class<? extends MainNavFragment>)Class.forName("jp.co.rakuten.kobo.screens.search.SearchResultFragment");
                } catch (final Exception e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                }
            }
        }
        return mSearchResultsFragmentClass;
    }

    public static Class<? extends KoboActivity> getInformationActivityClass() {
        if (mInformationActivityClass == null) {
            if (Application.IS_JAPAN_APP) {
                try {
                    mInformationActivityClass = (Class<? extends KoboActivity>)Class.forName("jp.co.rakuten.kobo.screens.iteminfo.ItemInfoActivity");
                } catch (final Exception e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                }
            }
        }
        return mInformationActivityClass;
    }

    public static IRakutenMenuDelegate getMenuDelegate() {
        if (mMenuDelegate == null) {
            if (Application.IS_JAPAN_APP) {
                try {
                    final Class<?> clz = Class.forName("jp.co.rakuten.kobo.RakutenMenuDelegate");
                    mMenuDelegate = (IRakutenMenuDelegate)clz.newInstance();
                } catch (final Exception e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                }
            } else {
                mMenuDelegate = new IRakutenMenuDelegate.EmptyMenuDelegate();
            }
        }
        return mMenuDelegate;
    }

    public static IRakutenSessionDelegate getSessionDelegate() {
        if (mSessionDelegate == null) {
            if (Application.IS_JAPAN_APP) {
                try {
                    final Class<?> clz = Class.forName("jp.co.rakuten.kobo.RakutenSessionDelegate");
                    mSessionDelegate = (IRakutenSessionDelegate)clz.newInstance();
                } catch (final Exception e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                }
            } else {
                mSessionDelegate = new IRakutenSessionDelegate.EmptySessionDelegate();
            }
        }
        return mSessionDelegate;
    }

    public static IRakutenMiscDelegate getMiscDelegate() {
        if (mMiscDelegate == null) {
            if (Application.IS_JAPAN_APP) {
                try {
                    final Class<?> clz = Class.forName("jp.co.rakuten.kobo.RakutenMiscDelegate");
                    mMiscDelegate = (IRakutenMiscDelegate)clz.newInstance();
                } catch (final Exception e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                }
            } else {
                mMiscDelegate = new IRakutenMiscDelegate.EmptyMiscDelegate();
            }
        }
        return mMiscDelegate;
    }

    public static Class<? extends FTEActivity> getFTEActivityClass() {
        if (mFTEActivityClass == null) {
            if (Application.IS_JAPAN_APP) {
                try {
                    mFTEActivityClass = (Class<? extends FTEActivity>)Class.forName("jp.co.rakuten.kobo.ftux.RakutenFTEActivity");
                } catch (final Exception e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                }
            }
        }
        return mFTEActivityClass;
    }

    /**
     * Not cached: each call loads the class and builds a new delegate through its ComicsZoomView
     * constructor. It returns null outside the Japan app or on any reflection error.
     */
    public static IRakutenBubbleDetectionDelegate getBubbleDetectionDelegate(final ComicsZoomView zoomView) {
        if (Application.IS_JAPAN_APP) {
            try {
                final Class<?> clz = Class.forName("jp.co.rakuten.kobo.reading.comics.RakutenBubbleDetectionDelegate");
                return (IRakutenBubbleDetectionDelegate)clz.getConstructor(ComicsZoomView.class).newInstance(zoomView);
            } catch (final Exception e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }
        return null;
    }

    /**
     * Not cached. It falls back to a plain ActivityDelegate both outside the Japan app and when
     * the reflective construction fails, so the result is never null.
     */
    public static ActivityDelegate getActivityDelegate(final IKoboActivity koboActivity) {
        if (Application.IS_JAPAN_APP) {
            try {
                final Class<?> clz = Class.forName("jp.co.rakuten.kobo.RakutenActivityDelegate");
                return (ActivityDelegate)clz.getConstructor(IKoboActivity.class).newInstance(koboActivity);
            } catch (final Exception e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }
        return new ActivityDelegate(koboActivity);
    }

    /**
     * Creates a new instance on every call and overwrites mRewardDelegate. If loading fails in the
     * Japan app, the previously stored instance is returned. That is null if no call has succeeded
     * yet.
     */
    public static IRakutenRewardDelegate getRakutenRewardDelegate() {
        if (Application.IS_JAPAN_APP) {
            try {
                final Class<?> clz = Class.forName("jp.co.rakuten.kobo.RakutenRewardDelegate");
                mRewardDelegate = (IRakutenRewardDelegate)clz.newInstance();
            } catch (final Exception e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        } else {
            mRewardDelegate = new IRakutenRewardDelegate.EmptyRakutenRewardDelegate();
        }
        return mRewardDelegate;
    }
}
