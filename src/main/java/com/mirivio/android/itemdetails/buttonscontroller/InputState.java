package com.mirivio.android.itemdetails.buttonscontroller;

/**
 * These are all the different restrictions that we have to build a decision table for.
 */
enum InputState {
    /**
     * Members are combined into EnumSets in ButtonState. Adding a value needs matching rows there.
     */
    IN_LIBRARY,
    IS_OPENABLE,
    IS_PURCHASABLE,
    IS_PREVIEWABLE,
    IS_ANONYMOUS,
    IS_MAGAZINE,
    IS_FREE,
    IS_DOWNLOADING,
    IS_AVAILABLE_WITH_SUBSCRIPTION,
    IS_REMOVED
}
