/*
 * Base for social login buttons: a FrameLayout that inflates a layout chosen by the subclass into
 * itself, binds the inner TextView, then sets its label from the slb_buttonSize attribute.
 * Subclasses only supply the layout and the wide-size string. Size 0 uses that string and any
 * other size uses the shared signin_menu_text string. setSize can be called again later to switch
 * labels.
 */
package com.mirivio.android.social.buttons;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.mirivio.android.tw.R;

public abstract class SocialLoginButton extends FrameLayout {
    @Bind(R.id.social_button)
    TextView mButton;

    protected SocialLoginButton(Context context) {
        this(context, null);
    }

    /**
     * Inflating and binding must come before setupButtonSize, because setSize writes into mButton,
     * which stays null until ButterKnife binds it.
     */
    protected SocialLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadLayout();
        setupButtonSize(attrs);
    }

    private void loadLayout() {
        LayoutInflater.from(getContext()).inflate(getLayoutId(), this, true);
        ButterKnife.bind(this);
    }

    private static final int WideButtonType = 0;

    /**
     * When the attribute is absent, including the null attrs from the one-argument constructor,
     * getInt falls back to WideButtonType, so the button starts wide.
     */
    private void setupButtonSize(AttributeSet attrs) {
        TypedArray values = getContext().getTheme().
                obtainStyledAttributes(attrs, com.mirivio.android.R.styleable.SocialLoginButton, 0, 0);
        int button_size = WideButtonType;
        try {
            button_size = values.getInt(com.mirivio.android.R.styleable.SocialLoginButton_slb_buttonSize, WideButtonType);
        } finally {
            values.recycle();
        }

        setSize(button_size);
    }

    public void setSize(int button_size) {
        String buttonText;
        // Example: setSize(0) shows the text of getWideStringId(), while setSize(1) or any other
        // value shows signin_menu_text.
        switch (button_size) {
            case WideButtonType:
                buttonText = getContext().getResources().getString(getWideStringId());
                break;
            default:
                buttonText = getContext().getResources().getString(R.string.signin_menu_text);
        }
        mButton.setText(buttonText);
    }

    protected abstract int getLayoutId();

    protected abstract int getWideStringId();
}
