/*
 * Shows a preference row holding a sign-out button and, when the row view is created, attaches a
 * caller-supplied click listener to that button.
 */
package com.mirivio.android.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.mirivio.android.tw.R;

public class KoboAccountPreference extends Preference {
	private View.OnClickListener signOutListener;
	private View signOutButton;

	public KoboAccountPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.signout_preference);
	}

	@Override
	protected View onCreateView (ViewGroup parent) {
		View result = super.onCreateView(parent);
		signOutButton = result.findViewById(R.id.sign_out_button);

		if (signOutListener != null) {
			signOutButton.setOnClickListener(signOutListener);
		}

		return result;
	}

	/**
	 * The listener is read only in onCreateView, so it must be set before the view is created;
	 * setting it later does not reach an existing button.
	 */
	public void setSignOutListener(View.OnClickListener listener) {
		signOutListener = listener;
	}
}
