/*
 * Holds a reader's id, display name and avatar address, set either all at once by the
 * three-argument constructor or one by one through setters; the id alone drives the derived image
 * id and the validity check.
 */
package com.mirivio.android.content;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * A reader as other readers see them: id, display name and avatar picture.
 */
public class UserProfile implements Serializable {

    private String userId;
    private String displayName;
    private String avatarURI;

    /**
     * Leaves every field null, so getImageId returns null and isValid returns false until
     * setUserId gives a non-empty id.
     */
    public UserProfile() {
    }

    public UserProfile(String userId, String displayName, String avatarURI) {
        this.userId = userId;
        this.displayName = displayName;
        this.avatarURI = avatarURI;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAvatarURI() {
        return avatarURI;
    }

    public void setAvatarURI(String avatarURI) {
        this.avatarURI = avatarURI;
    }

    /**
     * The id the avatar picture is cached under.
     */
    public String getImageId() {
        // For example, userId "123" gives "123-avatar", while null or "" gives null rather than
        // "null-avatar" or "-avatar".
        return TextUtils.isEmpty(userId) ? null : userId + "-avatar";
    }

    /**
     * Only the id is checked; a profile with no display name or avatar still counts as valid.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(userId);
    }
}
