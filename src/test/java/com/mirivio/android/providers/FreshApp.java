package com.mirivio.android.providers;

import android.os.Looper;

import com.mirivio.android.Application;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.User;
import com.mirivio.android.library.sync.LibrarySyncManager;
import com.mirivio.android.providers.api.onestore.OneStore;
import com.mirivio.android.providers.api.onestore.responses.SocialAuthResponse;
import com.mirivio.android.providers.api.onestore.sync.LibrarySyncStatus;
import com.mirivio.android.providers.api.onestore.sync.components.updates.LibrarySyncEvent;
import com.mirivio.android.providers.api.onestore.sync.components.updates.LibrarySyncStatusChangedEvent;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.readinglife.synching.SocialRequestHelper;
import com.mirivio.android.usertesting.AnalyticsEventFactory;
import com.mirivio.android.util.SessionManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscription;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric makes a new Application for each test in one JVM, where Application.init runs once: run it again
 * for this test's Application, as a new process would, and open this test's database. Also the sign-in and the
 * waits the data tests share.
 */
public final class FreshApp {
    private FreshApp() {
    }

    public static void init() throws Exception {
        Field done = Application.class.getDeclaredField("HAS_DONE_INIT");
        done.setAccessible(true);
        done.setBoolean(null, false);
        // The settings are kept in a static of the first test's Application: start this test's from nothing, as its database.
        SettingsProvider.PREFERENCES.edit().clear().commit();
        Application.init(RuntimeEnvironment.getApplication());
        DbAdapter.resetInstance();
        DbAdapter.getInstance(RuntimeEnvironment.getApplication());
        Cache.setUser(null);
        // A new process has new HTTP clients, no social token of an earlier test's user and its own analytics store.
        reset(LiveContentRepository.class, "instance");
        reset(SocialRequestHelper.class, "instance");
        reset(AnalyticsEventFactory.class, "INSTANCE");
    }

    private static void reset(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Signs in as the sign-in screen does: the store's token exchange, then the session's login. */
    public static void signIn(String token) {
        SocialAuthResponse auth = OneStore.getInstance().sendAuthenticationToken(token, "Google", false);
        SessionManager.getInstance().login(new User(auth.getUserId(), auth.getUserKey(), token + "@example.com", false), false,
                AnalyticsConstants.LoginType.Google);
    }

    /** Waits for the sync that the queue reports on and gives its final status. */
    public static LibrarySyncStatus sync(Observable<LibrarySyncEvent<?>> queue) throws Exception {
        return sync(queue, () -> { });
    }

    /** A signed-in user's forced sync, as the sync service starts it. */
    public static LibrarySyncStatus forcedSync() throws Exception {
        return sync(LibrarySyncManager.INSTANCE.subscribeToEvents(), () -> LibrarySyncManager.INSTANCE.doLibrarySyncIfPossible(true));
    }

    /** Listens on the queue, then runs what starts the sync, and waits for its final status. */
    public static LibrarySyncStatus sync(Observable<LibrarySyncEvent<?>> queue, Runnable start) throws Exception {
        final LibrarySyncStatus[] status = new LibrarySyncStatus[1];
        Subscription subscription = queue.subscribe(event -> {
            if (event instanceof LibrarySyncStatusChangedEvent && ((LibrarySyncStatusChangedEvent) event).isFinished()) {
                status[0] = ((LibrarySyncStatusChangedEvent) event).get();
            }
        });
        start.run();
        waitFor(() -> status[0] != null);
        subscription.unsubscribe();
        return status[0];
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}
