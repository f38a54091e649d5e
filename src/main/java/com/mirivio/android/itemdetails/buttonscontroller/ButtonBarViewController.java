/*
 * Applies a ButtonState to the two bound buttons. Each side's ButtonStyle sets enabled state,
 * visibility, text, the VIP icon and the click listener. The container is narrowed to
 * single-button width when either side is disabled. The button fields are filled by the
 * ButterKnife binder, so updateLayout must only run after ButtonBarController has bound the
 * layout.
 */
package com.mirivio.android.itemdetails.buttonscontroller;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Button;

import butterknife.Bind;

import com.mirivio.android.content.Content;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.MaxSizeLinearLayout;
import com.mirivio.android.util.Helper;

import rx.functions.Func1;

class ButtonBarViewController {

    @Bind(R.id.left_button) Button mLeftButton;
    @Bind(R.id.right_button) Button mRightButton;
    @Bind(R.id.item_details_button_container) MaxSizeLinearLayout mButtonContainer;

    private final ButtonClickListenerFactory mButtonClickListenerFactory;
    private final Activity mActivity;

    ButtonBarViewController(ButtonClickListenerFactory buttonClickListenerFactory,Activity activity) {
        mButtonClickListenerFactory = buttonClickListenerFactory;
        mActivity = activity;
    }

    void updateLayout(Content content, ButtonBarContext context, ButtonState state) {
        applyState(content, context, mLeftButton, state.mLeftStyle);
        applyState(content, context, mRightButton, state.mRightStyle);
        // A disabled style on either side is treated as a one-button layout, so the container gets
        // the single-button max width.
        if (state.mRightStyle == ButtonStyle.DISABLED_STYLE || state.mLeftStyle == ButtonStyle.DISABLED_STYLE) {
            mButtonContainer.setMaxWidthID(R.dimen.buttonbar_single_button_width);
        } else {
            mButtonContainer.setMaxWidthID(R.dimen.buttonbar_width);
        }
    }

    private void applyState(Content content, ButtonBarContext context, Button button, final ButtonStyle buttonStyle) {
        button.setEnabled(buttonStyle.mEnabled);
        button.setVisibility(buttonStyle.mVisibility);
        // Text and icons change only for styles with a string resource; a style with mText of 0
        // keeps whatever text the button last showed. The drawable is cleared first so a VIP icon
        // from an earlier BUY state does not linger.
        if (buttonStyle.mText > 0) {
            button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            // Show the VIP icon next to a love price on the buy button
            if (!TextUtils.isEmpty(context.getPrice()) && buttonStyle == ButtonStyle.BUY_STYLE && context.allowKoboLovePrice() && !context.isChildUser()) {
                button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.vip_icon_medium, 0, 0, 0);
            }

            // Buy and subscribe buttons show the styled price label from ButtonBarContext instead
            // of the style's fixed string.
            if (Helper.equalsAny(buttonStyle, ButtonStyle.BUY_STYLE, ButtonStyle.SUBSCRIBE_STYLE)) {
                button.setText(context.getPrice());
            } else {
               button.setText(buttonStyle.mText);
            }
        }

        // The listener is replaced on every update, and a style without a creator clears it, so a
        // tap never runs the previous state's action. The lambda captures the content passed to
        // this update.
        final Func1<ButtonClickListenerFactory, ItemDetailsButtonClickListener> clickListenerCreator = buttonStyle.mClickListenerCreator;
        if(clickListenerCreator != null) {
            final ItemDetailsButtonClickListener itemDetailsButtonClickListener = clickListenerCreator.call(mButtonClickListenerFactory);
            button.setOnClickListener((v) -> itemDetailsButtonClickListener.call(button, content, mActivity));
        } else {
            button.setOnClickListener(null);
        }
    }
}
