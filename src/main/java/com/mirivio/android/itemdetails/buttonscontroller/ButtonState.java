/*
 * Decision table for the item details button bar. Each constant pairs one combination of
 * InputState flags with a style for the left button and a style for the right button, and
 * DISABLED_STYLE on either side hides that button. For example, READ_BUY covers an openable item
 * that is in the library and can still be bought: Read appears on the left and Buy on the right.
 */
package com.mirivio.android.itemdetails.buttonscontroller;

import java.util.EnumSet;

import static com.mirivio.android.itemdetails.buttonscontroller.ButtonStyle.*;
import static com.mirivio.android.itemdetails.buttonscontroller.InputState.*;
import static java.util.EnumSet.of;

enum ButtonState {
    READ(of(IS_OPENABLE, IN_LIBRARY), READ_STYLE, DISABLED_STYLE),
    READ_BUY(of(IS_OPENABLE, IN_LIBRARY, IS_PURCHASABLE), READ_STYLE, BUY_STYLE),
    READ_SUBSCRIPTION(of(IS_OPENABLE, IN_LIBRARY, IS_AVAILABLE_WITH_SUBSCRIPTION), READ_STYLE, DISABLED_STYLE),
    BUY(of(IS_PURCHASABLE), DISABLED_STYLE, BUY_STYLE),
    ADD_BUY(of(IS_PREVIEWABLE, IS_PURCHASABLE), ADD_PREVIEW_STYLE, BUY_STYLE),
    SUBSCRIPTION_ADD(of(IS_AVAILABLE_WITH_SUBSCRIPTION), ADD_FULL_STYLE, DISABLED_STYLE),
    DOWNLOAD(of(IN_LIBRARY), DOWNLOAD_FULL_STYLE, DISABLED_STYLE),
    DOWNLOAD_PREVIEW(of(IN_LIBRARY, IS_PURCHASABLE), DOWNLOAD_PREVIEW_STYLE, BUY_STYLE),
    SUBSCRIPTION_DOWNLOAD(of(IN_LIBRARY, IS_AVAILABLE_WITH_SUBSCRIPTION), DOWNLOAD_FULL_STYLE, DISABLED_STYLE),
    /**
     * While a download runs, the left button shows the downloading text but stays disabled, since
     * DOWNLOADING_STYLE is visible and has no listener.
     */
    DOWNLOADING(of(IN_LIBRARY, IS_DOWNLOADING), DOWNLOADING_STYLE, DISABLED_STYLE),
    DOWNLOADING_BUY(of(IN_LIBRARY, IS_DOWNLOADING, IS_PURCHASABLE), DOWNLOADING_STYLE, BUY_STYLE),
    SUBSCRIPTION_DOWNLOADING(of(IN_LIBRARY, IS_DOWNLOADING, IS_AVAILABLE_WITH_SUBSCRIPTION), DOWNLOADING_STYLE, DISABLED_STYLE),
    FREE(of(IS_FREE), ADD_FULL_STYLE, DISABLED_STYLE),
    REMOVED(of(IS_REMOVED), ADD_FULL_STYLE, DISABLED_STYLE),
    ANONYMOUS_READ_BUY(of(IS_ANONYMOUS, IS_PREVIEWABLE, IS_PURCHASABLE), READ_ANONYMOUS_STYLE, BUY_STYLE),
    ANONYMOUS_BUY(of(IS_ANONYMOUS, IS_PURCHASABLE), DISABLED_STYLE, BUY_STYLE),
    ANONYMOUS_READ(of(IS_ANONYMOUS, IS_PREVIEWABLE), READ_ANONYMOUS_STYLE, DISABLED_STYLE),
    /**
     * This is the only anonymous row with no other flag, and it still gives a read button in the
     * anonymous read style.
     */
    ANONYMOUS_FREE_READ(of(IS_ANONYMOUS), READ_ANONYMOUS_STYLE, DISABLED_STYLE),
    /**
     * All four magazine rows put SUBSCRIBE_STYLE on the right, where book rows use BUY_STYLE or
     * hide the button.
     */
    MAGAZINE_DOWNLOAD(of(IN_LIBRARY, IS_MAGAZINE), DOWNLOAD_MAGAZINE_STYLE, SUBSCRIBE_STYLE),
    MAGAZINE_DOWNLOADING(of(IN_LIBRARY, IS_MAGAZINE, IS_DOWNLOADING), DOWNLOADING_STYLE, SUBSCRIBE_STYLE),
    MAGAZINE_READ(of(IN_LIBRARY, IS_OPENABLE, IS_MAGAZINE), READ_STYLE, SUBSCRIBE_STYLE),
    /**
     * Openable and downloading together: reading is offered on the left while the download is
     * still running.
     */
    MAGAZINE_PROGRESSIVE_READ(of(IN_LIBRARY, IS_OPENABLE, IS_MAGAZINE, IS_DOWNLOADING), READ_STYLE, SUBSCRIBE_STYLE);

    final EnumSet<InputState> mStates;
    final ButtonStyle mLeftStyle;
    final ButtonStyle mRightStyle;

    ButtonState(final EnumSet<InputState> states, final ButtonStyle leftButtonStyle, final ButtonStyle rightButtonStyle) {
        mStates = states;
        mLeftStyle = leftButtonStyle;
        mRightStyle = rightButtonStyle;
    }
}
