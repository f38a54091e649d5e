/*
 * Turns a ButtonBarContext into a ButtonState in two steps. First it collects InputState flags
 * into an EnumSet. Then it picks the first ButtonState, in declaration order, whose mStates equals
 * that set exactly, and returns FREE when no set matches.
 */
package com.mirivio.android.itemdetails.buttonscontroller;

import java.util.Collection;
import java.util.EnumSet;

class ButtonBarStateCalculator {

    static ButtonState getButtonState(ButtonBarContext buttonBarContext) {
        EnumSet<InputState> contentState = calculateState(buttonBarContext);
        return getButtonStateFromContentState(contentState);
    }

    /**
     * Anonymous users get IS_ANONYMOUS plus at most one of IS_PREVIEWABLE or IS_PURCHASABLE, and
     * library state is ignored. A signed-in user's removed item returns {IS_REMOVED} alone,
     * skipping every later check.
     */
    private static EnumSet<InputState> calculateState(ButtonBarContext context) {
        EnumSet<InputState> inputState = EnumSet.noneOf(InputState.class);
        if (context.isAnonymous()) {
            inputState.add(InputState.IS_ANONYMOUS);
            if (context.isInstantPreviewSupported()) {
                inputState.add(InputState.IS_PREVIEWABLE);
            } else if (!context.isFree()) {
                inputState.add(InputState.IS_PURCHASABLE);
            }
        } else {
            if (context.isRemoved()) {
                inputState.add(InputState.IS_REMOVED);
                return inputState;
            }
            if (context.isInLibrary()) {
                inputState.add(InputState.IN_LIBRARY);
            }

            if (context.isCanBeObtainedViaSubscription()) {
                inputState.add(InputState.IS_AVAILABLE_WITH_SUBSCRIPTION);
            }
            if (context.isPurchasable()) {
                inputState.add(InputState.IS_PURCHASABLE);
            }
            if (context.canPreview()) {
                inputState.add(InputState.IS_PREVIEWABLE);
            }
            if (context.isOpenable()) {
                inputState.add(InputState.IS_OPENABLE);
            }
            // IS_FREE is added only when no earlier flag was set. A free book in the library gets
            // IN_LIBRARY rather than IS_FREE, while a free magazine with nothing else set ends up
            // as {IS_FREE, IS_MAGAZINE}.
            if (inputState.isEmpty() && context.isFree()) {
                inputState.add(InputState.IS_FREE);
            }
            if (context.isMagazine()) {
                inputState.add(InputState.IS_MAGAZINE);
            }
            if (context.isDownloading()) {
                inputState.add(InputState.IS_DOWNLOADING);
            }
        }

        return inputState;
    }

    /**
     * The match uses set equality, not containment: {IN_LIBRARY, IS_DOWNLOADING} matches only a
     * ButtonState listing exactly those two, and one extra flag such as IS_MAGAZINE falls through
     * to FREE.
     */
    private static ButtonState getButtonStateFromContentState(Collection<InputState> contentStates) {
        ButtonState result = ButtonState.FREE;
        for (ButtonState buttonState : ButtonState.values()) {
            if (contentStates.equals(buttonState.mStates)) {
                result = buttonState;
                break;
            }
        }
        return result;
    }
}
