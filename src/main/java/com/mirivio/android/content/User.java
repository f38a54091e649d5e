/*
 * Holds a signed-in account's id, key, email and anonymity flag, with an optional profile. At
 * construction the profile is rebuilt from the Facebook image URL and display name that were saved
 * in settings.
 */
package com.mirivio.android.content;

import android.text.TextUtils;

import com.mirivio.android.providers.settings.SettingsProvider;

import java.io.Serializable;

public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    private String userId;
    private String userKey;
    private String emailAddress;
    private boolean isAnonymous = true;
    private UserProfile profile;


    /**
     * initUserProfile runs after userId is assigned, so the rebuilt profile carries this user's
     * id.
     */
    public User(String userId, String userKey, String emailAddress, boolean isAnonymous) {
        this.userId = userId;
        this.userKey = userKey;
        this.emailAddress = emailAddress;
        this.isAnonymous = isAnonymous;
        initUserProfile();
    }


    /**
     * Set our user profile info based on the info that was saved from a previous session.
     */
    private void initUserProfile() {


        String savedImageUrl = SettingsProvider.StringPrefs.SETTINGS_FACEBOOK_IMAGE_URL.get();
        String savedDisplayName = SettingsProvider.StringPrefs.SETTINGS_FACEBOOK_DISPLAY_NAME.get();

        setUserProfile(savedImageUrl, savedDisplayName);
    }

    public String getUserID() {
        return userId;
    }

    public String getUserKey() {
        return userKey;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    /**
     * This checks only that both the id and the key are non-null; empty strings still count as
     * logged in.
     */
    public boolean loggedInSuccessfully() {
        return (userId != null && userKey != null);
    }

    public boolean isAnonymous() {
        return isAnonymous;
    }

    public UserProfile getUserProfile() {
        return profile;
    }

    public void clearUserProfile() {
        profile = null;
    }

    /**
     * If either value is empty or null, the existing profile is kept unchanged, which may still be
     * null.
     */
    public void setUserProfile(String imageUrl, String name) {
        if(!TextUtils.isEmpty(imageUrl) && !TextUtils.isEmpty(name)) {
            profile = new UserProfile(userId, name, imageUrl);
        }
    }
}
