/*
 * Declares the session hooks that a Japan-build delegate supplies, and gives a default for the
 * other builds. In the default, onStartupSuccess, onLogin, onLogout and clearLocalData do nothing.
 * The methods initAccounts, getUserOnStartup and logout throw UnsupportedOperationException, so
 * only the Japan build may call those three.
 */
package com.mirivio.android.rakuten;

import com.mirivio.android.content.User;

/**
 * The Japan build's part in sign-in, sign-out and start-up.
 */
public interface IRakutenSessionDelegate {

    void initAccounts();

    User getUserOnStartup();

    void onStartupSuccess();

    void onLogin();

    void onLogout();

    void logout();

    void clearLocalData();

    /**
     * Does nothing where every build calls it; the Japan-only calls throw.
     */
    class EmptySessionDelegate implements IRakutenSessionDelegate {

        @Override
        public void initAccounts() {
            // The exception is unchecked, so callers need no catch and a wrong call shows up only
            // at run time.
            throw new UnsupportedOperationException("this should only be called within Japan app.");
        }

        @Override
        public User getUserOnStartup() {
            throw new UnsupportedOperationException("this should only be called within Japan app.");
        }

        @Override
        public void onStartupSuccess() {
        }

        @Override
        public void onLogin() {
        }

        @Override
        public void onLogout() {
        }

        @Override
        public void logout() {
            throw new UnsupportedOperationException("this should only be called within Japan app.");
        }

        @Override
        public void clearLocalData() {
        }
    }
}
