/*
 * A floating toolbar shown over a text selection in the EPUB reader, offering highlight colors, a
 * note, sharing, search or lookup, removal and an optional marker bar. setState binds it to a
 * viewer and that viewer's controller, then takes a fresh action listener from the controller.
 * Button clicks forward to that listener or to the controller. show either fades the popup in
 * place or, in anchor mode, computes a spot beside the selection handle with findPositionForPopup
 * and animates there through FadeAnimationHelper, which keeps the previous offset in lastX and
 * lastY. setState must run before show or any click, because viewer, controller and listener are
 * only assigned there.
 */
package com.mirivio.android.reading.epub3.textselection.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.Highlight;
import com.mirivio.android.dictionary.DictionaryInfo;
import com.mirivio.android.dictionary.DictionaryPopup;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.reading.epub3.EPub3Viewer;
import com.mirivio.android.reading.epub3.Epub3SearchController;
import com.mirivio.android.reading.epub3.textselection.SelectionAnchor;
import com.mirivio.android.reading.epub3.textselection.TextSelectionActionListener;
import com.mirivio.android.reading.epub3.textselection.TextSelectionPopupController;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.AtomicAnimation;
import com.mirivio.android.ui.BaseAnimationListener;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.util.DeviceUtil;
import com.mirivio.android.util.Helper;
import com.mirivio.android.util.StringUtil;

public class TextSelectionPopup extends LinearLayout {
    private static final String LOG_TAG = TextSelectionPopup.class.getSimpleName();

    /**
     * Shared non-null marker passed to the animation helper meaning "visible" when no position is
     * computed; only the fade path receives it, and that path checks it for null only, so its
     * coordinates are never read.
     */
    private static final Point EMPTY_POINT = new Point();

    private ImageView buttonRemove;
    private ImageView buttonAddNote;
    private ImageView buttonShare;
    private ImageView buttonShareToFB;
    private ImageView buttonSearch;
    private ImageView buttonHighlightCyan;
    private ImageView buttonHighlightYellow;
    private ImageView buttonHighlightGreen;
    private ImageView buttonHighlightMagenta;
    private ImageView buttonShowMarkers;

    /**
     * Dividers between buttons; div2 and div3 copy the visibility of the social-share and share
     * buttons so no divider is left beside a hidden button.
     */
    private ImageView div1,div2,div3,div4;

    private ImageView leftDiv;
    private ImageView rightDiv;

    /**
     * The highlight-color button currently shown as selected, or null; the color click handlers
     * compare against it so a second click on the same color is ignored.
     */
    private View currentHighlightButton = null;

    private View backgroundView;
    private View markerBarView;

    private EPub3Viewer viewer;
    private TextSelectionActionListener listener;
    private TextSelectionPopupController controller;
    private boolean allowRemove;

    /**
     * Popup size cached by the first anchor-mode positioning; -1 means not yet measured, and once
     * set it is reused by every later positioning.
     */
    private int exactWidth = -1;
    private int exactHeight = -1;
    /**
     * Read from a resource flag: true lays the buttons out horizontally and moves the popup next
     * to the handle; false lays them out vertically and only fades the popup in place.
     */
    private boolean isAnchorMode;
    private int gapFromHandle;

    /**
     * Offset from the popup's layout position that the previous move animation ended at; 0,0 means
     * no move has happened yet, so the first move starts at its target instead of sliding in from
     * the corner.
     */
    private int lastX = 0;
    private int lastY = 0;
    /**
     * Horizontal margin kept clear on both sides when placing the popup; only set when the context
     * is an EPub3Viewer, otherwise it stays 0.
     */
    private int webViewSidePadding;

    private final FadeAnimationHelper animationHelper = new FadeAnimationHelper();

    /**
     * Animation driver whose state is the target point: null means hidden, non-null means visible
     * at that point.
     */
    private class FadeAnimationHelper extends AtomicAnimation<Point> {

        @Override
        protected void handleAnimationEnd(Point location) {
            // Applies the final visibility once an animation completes, which is what finally
            // makes a hidden popup GONE after its fade-out.
            final boolean visible = location != null;
            TextSelectionPopup.this.setVisibility(visible ? VISIBLE : GONE);
        }

        @Override
        protected Object buildAnimation(final View view, final Point newState, final Runnable endTask) {
            final Object animation;
            // Worked example: with getLeft()=0, getTop()=100 and a target of (50,300), lastX
            // becomes 50 and lastY 200. On the first move both ends are (50,200), so the popup
            // simply fades in there; later moves slide from the old offset. Hiding in anchor mode
            // takes the alpha path below.
            if (isAnchorMode && newState != null) {
                final int previousX = lastX;
                final int previousY = lastY;
                lastX = newState.x - view.getLeft();
                lastY = newState.y - view.getTop();
                if (previousX == 0 && previousY == 0) {
                    animation = UIHelper.INSTANCE.fadeMoveAnimation(view, lastX, lastY, lastX, lastY, true, endTask, 250L);
                } else {
                    animation = UIHelper.INSTANCE.fadeMoveAnimation(view, previousX, previousY, lastX, lastY, true, endTask, 250L);
                }

            } else {
                final boolean visible = newState != null;
                // The view is made visible before a fade-in so the animation is drawn; a fade-out
                // leaves it visible until handleAnimationEnd sets GONE.
                if (visible)
                    TextSelectionPopup.this.setVisibility(VISIBLE);
                // Showing fades alpha from 0 to 1, hiding fades from 1 to 0.
                final float startAlpha = visible ? 0f : 1f;
                final AlphaAnimation alphaAnimation = new AlphaAnimation(startAlpha, 1f - startAlpha);
                alphaAnimation.setDuration(250L);
                // The end task supplied with this build call is run when the fade finishes,
                // handing completion back to the caller.
                alphaAnimation.setAnimationListener(new BaseAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        endTask.run();
                    }
                });
                view.startAnimation(alphaAnimation);
                animation = alphaAnimation;
            }
            return animation;

        }

        @Override
        protected Point copyState(final Point state) {
            // Returns a new Point so the stored state is a separate instance from the caller's,
            // for example from the shared EMPTY_POINT.
            return new Point(state);
        }
    }

    /**
     * Each of the three constructors calls init, which inflates the children and wires their click
     * handlers.
     */
    public TextSelectionPopup(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public TextSelectionPopup(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TextSelectionPopup(final Context context) {
        super(context);
        init(context);
    }

    /**
     * Binds the popup to the viewer and reflects the given highlight, if any.
     */
    public void setState(final EPub3Viewer viewer, final Highlight highlight) {
        this.viewer = viewer;
        this.controller = viewer.getTextSelectionPopupController();
        this.listener = controller.createSelectionActionListener();
        // Clears remove permission, the selected color and the marker bar first, so state from a
        // previous selection never carries over to this one.
        resetState();

        listener.setHighlight(highlight);
        // An existing highlight enables removal and marks its color's button; a color not handled
        // by the switch leaves no button selected.
        if (highlight != null) {
            setAllowRemove(true);
            switch (highlight.getHighlightColor()) {
            case YELLOW:
                selectCurrentHighlightButton(buttonHighlightYellow);
                break;
            case BLUE:
                selectCurrentHighlightButton(buttonHighlightCyan);
                break;
            case GREEN:
                selectCurrentHighlightButton(buttonHighlightGreen);
                break;
            case PINK:
                selectCurrentHighlightButton(buttonHighlightMagenta);
                break;
            default:
                break;
            }
            if (markerBarView != null) {
                markerBarView.setVisibility(VISIBLE);
            }
        }
        // The social-share and share buttons follow the content's permissions, and each divider
        // copies its button's visibility.
        buttonShareToFB.setVisibility(viewer.getContent().isSocialEnabled() ? VISIBLE : GONE);
        div2.setVisibility(buttonShareToFB.getVisibility());

        buttonShare.setVisibility(viewer.getContent().canShareContent() ? VISIBLE : GONE);
        div3.setVisibility(buttonShare.getVisibility());

        // The outer edge dividers show only in landscape orientation.
        final int screenOrientation = DeviceUtil.getScreenOrientation();
        Helper.setViewVisibility(leftDiv, screenOrientation == Configuration.ORIENTATION_LANDSCAPE ? VISIBLE : GONE);
        Helper.setViewVisibility(rightDiv, screenOrientation == Configuration.ORIENTATION_LANDSCAPE ? VISIBLE : GONE);
    }

    /**
     * Also reapplies the day or night appearance, so a reset always reflects the current reading
     * mode.
     */
    private void resetState() {
        setAppearance();
        setAllowRemove(false);
        selectCurrentHighlightButton(null);
        if (markerBarView != null) {
            markerBarView.setVisibility(GONE);
        }

    }


    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Hides the popup on any configuration change. Outside anchor mode the children are
        // inflated again so resources for the new configuration apply; init then calls resetState,
        // so setState must run again to restore the highlight and remove state.
        setVisibility(GONE);
        if (!isAnchorMode) {
            // rebuild the layout for the new configuration
            removeAllViews();
            init(getContext());
            requestLayout();
        }
    }

    /**
     * Reads the mode and handle gap, resets the animation helper, sets the orientation, inflates
     * the layout and wires every button; onConfigurationChanged also calls it after removing all
     * children.
     */
    private void init(final Context context) {
        isAnchorMode = getResources().getBoolean(R.bool.text_selection_popup_anchor_with_content);
        gapFromHandle = getResources().getDimensionPixelSize(R.dimen.text_selector_popup_gap_from_handle);
        if (context instanceof EPub3Viewer) {
            webViewSidePadding = ((EPub3Viewer) context).getWebviewController().getSidePadding();
        }
        animationHelper.reset();
        setOrientation(isAnchorMode ? HORIZONTAL : VERTICAL);

        // Inflating with this view as root attaches the layout's children to the popup and returns
        // the popup, so the lookups below search its children.
        final View root = inflate(context, R.layout.text_selection_popup, this);
        backgroundView = root.findViewById(R.id.text_selection_popup_background);
        buttonRemove = (ImageView) root.findViewById(R.id.text_selection_button_remove);
        buttonAddNote = (ImageView) root.findViewById(R.id.text_selection_button_add_note);
        buttonShare = (ImageView) root.findViewById(R.id.text_selection_button_share);
        buttonShareToFB = (ImageView) root.findViewById(R.id.text_selection_button_share_to_fb);
        buttonSearch = (ImageView) root.findViewById(R.id.text_selection_button_search);
        buttonHighlightYellow = (ImageView) root.findViewById(R.id.text_selection_button_highlight_yellow);
        buttonHighlightCyan = (ImageView) root.findViewById(R.id.text_selection_button_highlight_cyan);
        buttonHighlightGreen = (ImageView) root.findViewById(R.id.text_selection_button_highlight_green);
        buttonHighlightMagenta = (ImageView) root.findViewById(R.id.text_selection_button_highlight_magenta);
        buttonShowMarkers = (ImageView) root.findViewById(R.id.text_selection_button_show_markers);

        div1 = (ImageView) root.findViewById(R.id.text_selection_div_1);
        div2 = (ImageView) root.findViewById(R.id.text_selection_div_2);
        div3 = (ImageView) root.findViewById(R.id.text_selection_div_3);
        div4 = (ImageView) root.findViewById(R.id.text_selection_div_4);

        leftDiv = (ImageView) root.findViewById(R.id.text_selection_left_div);
        rightDiv = (ImageView) root.findViewById(R.id.text_selection_right_div);

        // Removal runs only when allowed; the button is also GONE whenever removal is not allowed.
        buttonRemove.setOnClickListener(button -> {
            if (allowRemove) {
                listener.delete();
            }
        });

        buttonAddNote.setOnClickListener(button -> listener.addNote());

        buttonShare.setOnClickListener(button -> listener.shareText());

        buttonShareToFB.setOnClickListener(button -> listener.shareToFacebook());

        buttonSearch.setOnClickListener(button -> {
            // The selection is trimmed of surrounding whitespace and punctuation, the selection
            // overlays are cleared, and the word is stored as the last selected word. Book search
            // opens when the viewer allows it; otherwise a lookup opens with the English
            // dictionary and no definition, unless the dictionary popup is visible, in which case
            // its current dictionary and definition are passed on.
            String word      = controller.getSelectedText();
            word             = StringUtil.INSTANCE.trimWhiteSpaceAndPunctuation(word);
            controller.removeSelectionOverlays();
            Epub3SearchController.INSTANCE.setLastSelectedWord(word);
            if (viewer.allowsSearch()) {
                NavigationHelper.INSTANCE.launchBookSearchActivity(
                        viewer,
                        Epub3SearchController.INSTANCE.getLastSelectedWord(),
                        viewer.getContent().getId(),
                        viewer.getCurrentChapterEPubItem().getDecodedFullPath());
            } else {
                String definition = null;
                String dictionaryId = DictionaryInfo.ENGLISH.getId();
                DictionaryPopup dictionaryPopup = controller.getDictionaryPopup();
                if (dictionaryPopup != null && dictionaryPopup.getVisibility() == VISIBLE) {
                    definition   = dictionaryPopup.getCurrentDefinition();
                    dictionaryId = dictionaryPopup.getCurrentDictionary();
                }
                NavigationHelper.INSTANCE.launchLookupActivity(
                        viewer,
                        dictionaryId,
                        word,
                        definition,
                        viewer.getContent().getId(),
                        viewer.getCurrentChapterEPubItem().getDecodedFullPath());
            }
        });


        // A click on the already-selected color does nothing; any other color is applied through
        // the listener and the selection mark moves to it.
        buttonHighlightYellow.setOnClickListener(button -> {
            if (button != currentHighlightButton) {
                listener.highlightYellow();
                selectCurrentHighlightButton(button);
            }
        });

        buttonHighlightCyan.setOnClickListener(button -> {
            if (button != currentHighlightButton) {
                listener.highlightBlue();
                selectCurrentHighlightButton(button);
            }
        });


        buttonHighlightGreen.setOnClickListener(button -> {
            if (button != currentHighlightButton) {
                listener.highlightGreen();
                selectCurrentHighlightButton(button);
            }
        });

        buttonHighlightMagenta.setOnClickListener(button -> {
            if (button != currentHighlightButton) {
                listener.highlightPink();
                selectCurrentHighlightButton(button);
            }
        });

        // Only layouts containing the show-markers button use a marker bar: the background view
        // then doubles as that bar. Otherwise markerBarView is never assigned here, which is why
        // other methods check it for null.
        if (buttonShowMarkers != null) {
            markerBarView = backgroundView;
            buttonShowMarkers.setOnClickListener(button -> {
                // Toggle the visibility of the marker toolbar's container
                toggleMarkerVisibility();

                DictionaryPopup dictionaryPopup = controller.getDictionaryPopup();

                // Only when the dictionary popup holds a word, hide it while the marker bar is shown and show it otherwise
                if(dictionaryPopup != null && ! TextUtils.isEmpty(dictionaryPopup.getCurrentWord())) {
                    if (markerBarView.getVisibility() == VISIBLE) {
                        dictionaryPopup.setVisibility(GONE, false);
                    } else {
                        dictionaryPopup.setVisibility(VISIBLE);
                    }

                }
            });


        }

        //catch any click events within popup so that they don't register in activity level
        setClickable(true);
        resetState();
    }

    /**
     * Only GONE switches to VISIBLE; both VISIBLE and INVISIBLE switch to GONE.
     */
    private void toggleMarkerVisibility() {
        int visibility = markerBarView.getVisibility();
        if (visibility == GONE) {
            markerBarView.setVisibility(VISIBLE);
        } else {
            markerBarView.setVisibility(GONE);
        }

    }

    /**
     * Shows the popup near the selection anchor, or hides it if location is null.
     * <p>
     * In anchor mode with a non-null location the popup moves to the computed position;
     * otherwise it fades in or out.
     * @param   location position relative to the parent view. null just hides it.
     */
    public void show(SelectionAnchor location) {
        // Uses viewer, so setState must already have run; the search bar is hidden whether the
        // popup is being shown or hidden.
        viewer.hideSearchBar();

        // EMPTY_POINT signals the animation helper what is the final position
        // if location is null, it just means to hide the popup
        Point finalPosition = location == null ? null : EMPTY_POINT;

        // In anchor mode the target is computed in the parent's coordinates, using the parent's
        // measured size as its bounds.
        if (isAnchorMode && location != null) {
            View parent = (View) getParent();
            finalPosition = findPositionForPopup(location, parent, this);
        }

        // A false result, meaning the animation did not start, is only logged; the request is not
        // retried.
        final boolean animationStarted = animationHelper.animate(this, finalPosition);

        if (!animationStarted) {
            Log.w(LOG_TAG, "animation did not start. probably already going");
        }
    }

    public void onReadingModeChange() {
        setAppearance();
    }

    private void setAppearance() {
        // Background and highlight-color icons always follow night mode. The other icons and the
        // dividers change only in layouts without the show-markers button.
        final boolean nightModeOn = SettingsHelper.getInstance().isNightModeOn();

        backgroundView.setBackgroundResource(nightModeOn ? R.drawable.popup_background_dark_grey_night : R.drawable.popup_background_dark_grey);

        buttonHighlightYellow.setImageResource( Highlight.HighlightColor.getDrawableForColor(Highlight.HighlightColor.YELLOW, nightModeOn));

        buttonHighlightCyan.setImageResource( Highlight.HighlightColor.getDrawableForColor(Highlight.HighlightColor.BLUE, nightModeOn));

        buttonHighlightGreen.setImageResource( Highlight.HighlightColor.getDrawableForColor(Highlight.HighlightColor.GREEN, nightModeOn));

        buttonHighlightMagenta.setImageResource( Highlight.HighlightColor.getDrawableForColor(Highlight.HighlightColor.PINK, nightModeOn));

        if (buttonShowMarkers == null) {
            Helper.setImageResource(buttonAddNote,  nightModeOn ? R.drawable.text_selection_button_add_note_night_selector : R.drawable.text_selection_button_add_note_selector);
            Helper.setImageResource(buttonShare,    nightModeOn ? R.drawable.text_selection_button_share_night_selector : R.drawable.text_selection_button_share_selector);
            Helper.setImageResource(buttonShareToFB,    nightModeOn ? R.drawable.text_selection_button_share_to_fb_night_selector : R.drawable.text_selection_button_share_to_fb_selector);
            Helper.setImageResource(buttonSearch,   nightModeOn ? R.drawable.text_selection_button_search_night_selector : R.drawable.text_selection_button_search_selector);
            Helper.setImageResource(div1,   nightModeOn ? R.drawable.vertical_divider_night : com.garridex.readerlibrary.R.drawable.arl__vertical_divider);
            Helper.setImageResource(div2,   nightModeOn ? R.drawable.vertical_divider_night : com.garridex.readerlibrary.R.drawable.arl__vertical_divider);
            Helper.setImageResource(div3,   nightModeOn ? R.drawable.vertical_divider_night : com.garridex.readerlibrary.R.drawable.arl__vertical_divider);
            Helper.setImageResource(div4,   nightModeOn ? R.drawable.vertical_divider_night : com.garridex.readerlibrary.R.drawable.arl__vertical_divider);

            Helper.setImageResource(leftDiv, nightModeOn ? R.drawable.vertical_divider_night : com.garridex.readerlibrary.R.drawable.arl__vertical_divider);
            Helper.setImageResource(rightDiv,nightModeOn ? R.drawable.vertical_divider_night : com.garridex.readerlibrary.R.drawable.arl__vertical_divider);
        }
    }

    /**
     * Stores the flag and shows or hides the remove button to match it.
     */
    public void setAllowRemove(boolean allowRemove) {
        this.allowRemove = allowRemove;
        updateRemove();
    }

    private void updateRemove() {
        if (buttonRemove != null)
            buttonRemove.setVisibility(allowRemove ? VISIBLE : GONE);
    }

    /**
     * Deselects the previous button before selecting the new one, so at most one color button is
     * selected; null clears the selection.
     */
    private void selectCurrentHighlightButton(View buttonToSelect) {
        if (currentHighlightButton != null)
            currentHighlightButton.setSelected(false);
        currentHighlightButton = buttonToSelect;
        if (currentHighlightButton != null)
            currentHighlightButton.setSelected(true);
    }

    private Point findPositionForPopup(SelectionAnchor location, View parent, View popup) {
        int screenWidth = parent.getMeasuredWidth();
        int windowHeight = parent.getMeasuredHeight();

        // Measured once. A GONE remove button is made INVISIBLE for the measure so it still takes
        // up space, giving the widest popup, and is then set back to GONE. Width is capped at the
        // parent width, and height is unconstrained.
        if (exactHeight < 0 || exactWidth < 0) {
            // measure the popup including the remove button, so make it temporarily take up space
            boolean restoreRemoveVisibility = false;
            if (buttonRemove.getVisibility() == GONE) {
                buttonRemove.setVisibility(INVISIBLE);
                restoreRemoveVisibility = true;
            }
            int widthSpec = MeasureSpec.makeMeasureSpec(screenWidth, MeasureSpec.AT_MOST);
            int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            popup.measure(widthSpec, heightSpec);
            exactWidth = popup.getMeasuredWidth();
            exactHeight = popup.getMeasuredHeight();
            if (restoreRemoveVisibility) {
                buttonRemove.setVisibility(GONE);
            }
        }
        int popupWidth = exactWidth;
        int popupHeight = exactHeight;
        int handleHeight = location.getHeight();
        int handleAndPopupGap = gapFromHandle;

        //calculate x
        int xHandle = location.getX() + location.getWidth() / 2;
        int destX = xHandle - popupWidth / 2;
        destX = Math.max(destX, webViewSidePadding); // leftmost boundary

        int endOverflow = destX + popupWidth - (screenWidth - webViewSidePadding);  // rightmost boundary
        if (endOverflow > 0) {
            destX -= endOverflow;
        }

        //calculate y
        int yHandle = location.getY();
        int yAboveHandle = yHandle - handleAndPopupGap - popupHeight;
        int yBelowHandle = yHandle + handleHeight + handleAndPopupGap;
        int popupY;
        if (location.isPreferredPositionOnTop()) {
            popupY = yAboveHandle < 0 ? yBelowHandle : yAboveHandle;
        } else {
            popupY = yBelowHandle + popupHeight > windowHeight ? yAboveHandle : yBelowHandle;
        }

        // Both coordinates are clamped to 0, so a popup wider than the space between the paddings,
        // or placed above a handle near the top, still starts inside the parent.
        return new Point(Math.max(0, destX), Math.max(0, popupY));
    }

    /**
     * Measured height plus the handle gap, the vertical room the popup needs beside a handle; this
     * reflects the last measure pass.
     */
    public int getHeightAndHandleGap() {
        return getMeasuredHeight() + gapFromHandle;
    }

}
