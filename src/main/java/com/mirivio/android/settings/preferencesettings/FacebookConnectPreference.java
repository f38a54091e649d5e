/*
 * A settings row that puts a Facebook profile picture in front of the standard preference layout
 * and shows it only while the logged-in flag is set. The picture view is created once in
 * onCreateView and kept in a field. On every bind it is then shown or hidden. setIsLoggedIn stores
 * the flag and asks for a rebind so the change reaches the screen.
 */
package com.mirivio.android.settings.preferencesettings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.widget.ProfilePictureView;
import com.jenzz.materialpreference.Preference;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.tw.R;

public class FacebookConnectPreference extends Preference {
    private ProfilePictureView mProfileView;
    private Context mContext;
    private boolean mIsLoggedIn;

    public FacebookConnectPreference(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public FacebookConnectPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FacebookConnectPreference(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        mIsLoggedIn = false;
    }

    public void setIsLoggedIn(boolean isLoggedIn) {
        mIsLoggedIn = isLoggedIn;
        // notifyChanged makes the preference rebind, so onBindView reads mIsLoggedIn again and
        // shows or hides the picture.
        notifyChanged();
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        ViewGroup viewGroup = (ViewGroup) super.onCreateView(parent);
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated with attachToRoot false and then added at index 0, so the picture
        // sits before the row's other children.
        mProfileView = (ProfilePictureView) inflater.inflate(R.layout.facebook_connect_preference, viewGroup, false);
        viewGroup.addView(mProfileView, 0);
        return viewGroup;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        if (mIsLoggedIn) {
            // The profile id comes from the stored Facebook user id setting and is read again on
            // every bind, so later changes to that setting are picked up.
            mProfileView.setProfileId(SettingsProvider.StringPrefs.SETTINGS_FACEBOOK_USER_ID.get());
            mProfileView.setVisibility(View.VISIBLE);
        } else {
            mProfileView.setVisibility(View.GONE);
        }
    }
}
