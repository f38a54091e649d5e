/*
 * Configures Google and Facebook login buttons on a screen or in a dialog through small builders.
 * The caller gets a configurator from configureActivityButtons or configureDialogButtons, sets
 * buttons and click listeners on it, then calls apply. Whether each sign-in is offered on the
 * device is read from DeviceFactory once, when the class initializes. The activity variant hides
 * unavailable buttons and picks their size and layout; the dialog variant only locates buttons
 * inside a view and attaches listeners.
 */
package com.mirivio.android.social.buttons;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.DeviceUtil;

public final class SocialLoginButtonsHelper {
    /**
     * Evaluated once at class initialization and stored in final fields, so a later change in the
     * factory's answer is not seen.
     */
    private static final boolean HAS_GOOGLE_SIGN_IN = DeviceFactory.INSTANCE.hasGoogleSignIn();
    private static final boolean HAS_FACEBOOK_SIGN_IN = DeviceFactory.INSTANCE.hasFacebookSignIn();

    /**
     * The fields are package-private and shared by both configurators. Each builder setter fills
     * one of them and returns the builder for chaining.
     */
    public static abstract class SocialButtonsConfigurator {
        SocialLoginButton mGoogleButton;
        View.OnClickListener mGoogleListener;
        SocialLoginButton mFacebookButton;
        View.OnClickListener mFacebookListener;
    }

    public static class ActivityButtonsConfigurator extends SocialButtonsConfigurator {
        private ActivityButtonsConfigurator() {}

        /**
         * Order matters: configureButton first sets each available button to wide size, then
         * configureBothButtons may switch both to size 1. Swapping the calls would leave phones
         * with wide labels.
         */
        public void apply() {
            configureButton(mGoogleButton, HAS_GOOGLE_SIGN_IN, mGoogleListener);
            configureButton(mFacebookButton, HAS_FACEBOOK_SIGN_IN, mFacebookListener);
            configureBothButtons();
        }

        public ActivityButtonsConfigurator googleButton(SocialLoginButton button) {
            mGoogleButton = button;
            return this;
        }

        public ActivityButtonsConfigurator facebookButton(SocialLoginButton button) {
            mFacebookButton = button;
            return this;
        }

        public ActivityButtonsConfigurator googleClickListener(View.OnClickListener listener) {
            mGoogleListener = listener;
            return this;
        }

        public ActivityButtonsConfigurator facebookClickListener(View.OnClickListener listener) {
            mFacebookListener = listener;
            return this;
        }

        private void configureBothButtons() {
            // When both sign-ins are available and both buttons are set, phones switch both
            // buttons to size 1, which shows signin_menu_text, and other devices keep the wide
            // labels. Otherwise each non-null button gets WRAP_CONTENT width and height, even one
            // already hidden with GONE.
            if (bothButtonsEnabled()) {
                if (DeviceUtil.isPhoneDevice()) {
                    mGoogleButton.setSize(1);
                    mFacebookButton.setSize(1);
                }
            } else {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                if (mGoogleButton != null) {
                    mGoogleButton.setLayoutParams(layoutParams);
                }
                if (mFacebookButton != null) {
                    mFacebookButton.setLayoutParams(layoutParams);
                }
            }
        }

        private boolean bothButtonsEnabled() {
            return HAS_FACEBOOK_SIGN_IN && HAS_GOOGLE_SIGN_IN
                    && mGoogleButton != null
                    && mFacebookButton != null;
        }

        /**
         * A null button is skipped. An available sign-in gets the listener and the wide label; an
         * unavailable one is set to GONE, so it takes no space in the layout.
         */
        private void configureButton(SocialLoginButton button, boolean shouldEnable, View.OnClickListener listener) {
            if (button != null) {
                if (shouldEnable) {
                    button.setOnClickListener(listener);
                    button.setSize(0);
                } else {
                    button.setVisibility(View.GONE);
                }
            }
        }

    }

    public static class DialogButtonsConfigurator extends SocialButtonsConfigurator {
        /**
         * Root of the dialog content; its type decides which buttons apply can find.
         */
        private View mDialogView;

        private DialogButtonsConfigurator() {}

        public DialogButtonsConfigurator dialogView(View dialogView) {
            mDialogView = dialogView;
            return this;
        }

        public DialogButtonsConfigurator googleClickListener(View.OnClickListener listener) {
            mGoogleListener = listener;
            return this;
        }

        public DialogButtonsConfigurator facebookClickListener(View.OnClickListener listener) {
            mFacebookListener = listener;
            return this;
        }

        /**
         * A LinearLayout root is searched for both button ids, and either lookup may yield null. A
         * root that is itself a Google or Facebook button supplies only that button, and a null
         * root or any other view supplies none. Unlike the activity variant, this leaves
         * visibility and size untouched.
         */
        public void apply() {
            if (mDialogView instanceof LinearLayout) {
                mGoogleButton = ButterKnife.findById(mDialogView, R.id.google_plus_sign_in);
                mFacebookButton = ButterKnife.findById(mDialogView, R.id.facebook_sign_in);
            } else if (mDialogView instanceof GoogleLoginButton) {
                mGoogleButton = (GoogleLoginButton) mDialogView;
            } else if (mDialogView instanceof FacebookLoginButton) {
                mFacebookButton = (FacebookLoginButton) mDialogView;
            }

            if (mGoogleButton != null) {
                mGoogleButton.setOnClickListener(mGoogleListener);
            }

            if (mFacebookButton != null) {
                mFacebookButton.setOnClickListener(mFacebookListener);
            }
        }
    }

    /**
     * Each call returns a fresh builder, so buttons and listeners never carry over from an earlier
     * configuration.
     */
    public static DialogButtonsConfigurator configureDialogButtons() {
        return new DialogButtonsConfigurator();
    }

    public static ActivityButtonsConfigurator configureActivityButtons() {
        return new ActivityButtonsConfigurator();
    }
}
