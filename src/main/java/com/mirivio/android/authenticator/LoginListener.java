package com.mirivio.android.authenticator;

import com.mirivio.android.content.User;

/**
 * A screen told when the user it showed the sign-in pages to has signed in.
 */
public interface LoginListener {
    void onFinishLogin(User user);
}
