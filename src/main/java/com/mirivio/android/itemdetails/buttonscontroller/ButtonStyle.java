/*
 * Style constants are static, but their click listeners depend on per-screen controllers, so each
 * style stores a function that is applied to a ButtonClickListenerFactory to build its listener.
 * Only DISABLED_STYLE and DOWNLOADING_STYLE carry no creator, and neither is enabled.
 */
package com.mirivio.android.itemdetails.buttonscontroller;

import android.view.View;

import com.mirivio.android.tw.R;
import com.mirivio.android.util.DeviceUtil;

import rx.functions.Func1;

/**
 * Appearance of a single button: enabled state, visibility, text and the creator of its click listener.
 */
enum ButtonStyle {
    /**
     * Text 0 and a null creator; View.GONE removes the button from the layout.
     */
    DISABLED_STYLE(false, View.GONE, 0, null),
    READ_STYLE(true, View.VISIBLE, R.string.information_page_read_now_button_text, ButtonClickListenerFactory::createReadClickListener),
    BUY_STYLE(true, View.VISIBLE, R.string.buy_now_x, ButtonClickListenerFactory::createBuyClickListener),
    /**
     * The add styles take their text ids from DeviceUtil once, when the enum is first initialised.
     */
    ADD_PREVIEW_STYLE(true, View.VISIBLE, DeviceUtil.getAddPreviewStringId(), ButtonClickListenerFactory::createAddToLibraryClickListener),
    ADD_FULL_STYLE(true, View.VISIBLE, DeviceUtil.getAddFullBookStringId(), ButtonClickListenerFactory::createAddToLibraryClickListener),
    DOWNLOAD_FULL_STYLE(true, View.VISIBLE, R.string.information_page_read_now_button_text, ButtonClickListenerFactory::createDownloadClickListener),
    DOWNLOAD_PREVIEW_STYLE(true, View.VISIBLE, R.string.read_preview, ButtonClickListenerFactory::createDownloadClickListener),
    DOWNLOAD_MAGAZINE_STYLE(true, View.VISIBLE, R.string.information_page_read_now_button_text, ButtonClickListenerFactory::createDownloadClickListener),
    READ_ANONYMOUS_STYLE(true, View.VISIBLE, R.string.information_page_read_now_button_text, ButtonClickListenerFactory::createAnonReadClickListener),
    SUBSCRIBE_STYLE(true, View.VISIBLE, R.string.subscribe_price, ButtonClickListenerFactory::createMagazineSubscribeClickListener),
    DOWNLOADING_STYLE(false, View.VISIBLE, R.string.notification_downloading, null);

    boolean mEnabled;
    int mVisibility;
    int mText;
    /**
     * Holds unbound method references such as ButtonClickListenerFactory::createReadClickListener,
     * so the factory passed to call becomes the receiver.
     */
    Func1<ButtonClickListenerFactory, ItemDetailsButtonClickListener> mClickListenerCreator;

    ButtonStyle(
        final boolean enabled,
        final int visibility,
        final int text,
        final Func1<ButtonClickListenerFactory, ItemDetailsButtonClickListener> clickListenerCreator
    ) {
        mEnabled = enabled;
        mVisibility = visibility;
        mText = text;
        mClickListenerCreator = clickListenerCreator;
    }
}
