/*
 * Prepares the state most screen tests need, using static methods only. start resets the app,
 * reports a connected Wi-Fi network and free space for the book folder, starts StubServer, and
 * signs a user in with the token it gets back. On request, it also waits for a library sync.
 * settle advances both real time and the main looper, so asynchronous work can finish before a
 * test asserts. Callers stop the server themselves after each test.
 */
package com.mirivio.android.screens;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.mirivio.android.Application;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.User;
import com.mirivio.android.library.sync.LibrarySyncManager;
import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.providers.api.onestore.OneStore;
import com.mirivio.android.providers.api.onestore.responses.SocialAuthResponse;
import com.mirivio.android.providers.api.onestore.sync.components.updates.LibrarySyncStatusChangedEvent;
import com.mirivio.android.util.SessionManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** A fresh app with the stand-in server, a user signed in through it and, on asking, the library synced. */
public final class SignedIn {
    /**
     * The constructor is private because the class is used only through its static methods.
     */
    private SignedIn() {
    }

    public static void start(boolean sync) throws Exception {
        FreshApp.init();
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network lets network-gated code such as sync and downloads run.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Reports free space for EPUBS_DIR, because Robolectric's StatFs reports none unless it is
        // registered.
        ShadowStatFs.registerStats(Application.EPUBS_DIR, 100000, 50000, 50000);
        // The server must be up before the authentication call on the next line, which goes to it.
        StubServer.start(new File("stubs/books"), 8089);
        // The server's answer supplies the user id and key for the User that SessionManager logs
        // in.
        SocialAuthResponse auth = OneStore.getInstance().sendAuthenticationToken("token-screens", "Google", false);
        SessionManager.getInstance().login(new User(auth.getUserId(), auth.getUserKey(), "reader@example.com", false), false,
                AnalyticsConstants.LoginType.Google);
        if (sync) {
            AtomicBoolean done = new AtomicBoolean();
            // Each event from the sync stream is checked, and only a finished
            // LibrarySyncStatusChangedEvent sets the flag.
            LibrarySyncManager.INSTANCE.doLibrarySyncIfPossible(true).subscribe(e -> {
                if (e instanceof LibrarySyncStatusChangedEvent && ((LibrarySyncStatusChangedEvent) e).isFinished()) {
                    done.set(true);
                }
            });
            // Waits up to 100 one-round settles, about 10 s of real time. If the sync never
            // finishes, start returns anyway without failing.
            for (int i = 0; i < 100 && !done.get(); i++) {
                settle(1);
            }
        }
    }

    /**
     * Each round sleeps 100 ms so background threads can progress. It then runs main-looper tasks
     * due within the next 300 ms of simulated time.
     */
    public static void settle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }
}
