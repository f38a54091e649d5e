/*
 * Lets the user add or edit the note attached to a text highlight, recolor it, or delete it, then
 * hands the result back to the calling screen. onCreate binds every view and gets the Highlight
 * either directly from a serialized intent extra or by loading it by id in an AsyncResultTask.
 * setupViews runs only once the highlight is known, because each setup step reads it. The request
 * code in the intent decides the mode: in edit mode saving writes to the content provider and
 * fires reading events, and an existing note also gets a delete button. A divider handle, plus a
 * keyboard-detection layout listener, collapses or expands the highlight-text panel.
 */
package com.mirivio.android.reading.epub3.textselection;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.garridex.readerlibrary.util.DateUtil;
import com.mirivio.android.content.Highlight;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.factories.UIFactory;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.readinglife.eventengine.EventEngineHelper;
import com.mirivio.android.screens.SlideOutActivity;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.AutoGroupAdjustTextView;
import com.mirivio.android.ui.AutofitTextView;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.util.EPubUtil;
import com.mirivio.android.util.FontCategory;
import com.mirivio.android.util.FontSpec;
import com.mirivio.android.util.Helper;
import com.mirivio.android.util.ImageHelper;
import com.mirivio.android.views.CollapsibleDividedLayout;

/**
 * Screen state centers on the highlight field: color picks and the save action change that one
 * object in place, and it is returned to the caller in the result intent.
 */
public class AddNoteActivity extends SlideOutActivity {

    protected EditText noteField;
    private CollapsibleDividedLayout bodyContainer;
    protected View noteTextContainer;
    protected View highlightTextContainer;
    protected TextView highlightTextView;
    /**
     * Null until loaded; every setup method and click handler dereferences it, so none may run
     * before it is assigned.
     */
    private Highlight highlight;
    private TextView saveButton;
    private View mainContainer;
    private View colorPopupView;
    private ImageView deleteButton;
    private ImageView dividerHandle;
    private ImageView buttonHighlightYellow;
    private ImageView buttonHighlightCyan;
    private ImageView buttonHighlightGreen;
    private ImageView buttonHighlightMagenta;
    private ImageView currentHighlightColorView;
    /**
     * Last keyboard estimate from the global layout listener, kept so the panel is collapsed or
     * expanded only when the estimate changes rather than on every layout pass.
     */
    private boolean keyboardProbablyShowing;

    /**
     * Read once in onCreate; all color and drawable choices in the setup methods use this value,
     * so a change made while the screen is open is not picked up.
     */
    protected boolean isNightModeOn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isNightModeOn = mSettingsHelper.isNightModeOn();

        // Fast path: the caller passed the whole highlight, so views can be built at once without
        // a lookup.
        highlight = (Highlight)getIntent().getSerializableExtra("HIGHLIGHT_INTENT_PARAM");
        mainContainer = findViewById(R.id.add_note_root_view);
        bodyContainer = (CollapsibleDividedLayout) findViewById(R.id.collapsible_layout);
        noteField = (EditText) findViewById(R.id.add_note_edit_field);
        highlightTextView = (TextView) findViewById(R.id.add_note_highlight_text);
        noteTextContainer = findViewById(R.id.note_text);
        highlightTextContainer = findViewById(R.id.add_note_highlight_text_container);
        dividerHandle = (ImageView) findViewById(R.id.add_note_divider_handle);
        saveButton = (TextView) findViewById(R.id.add_note_save_button);
        colorPopupView = findViewById(R.id.add_note_color_popup);
        buttonHighlightYellow = (ImageView) colorPopupView.findViewById(R.id.text_selection_button_highlight_yellow);
        buttonHighlightCyan = (ImageView) colorPopupView.findViewById(R.id.text_selection_button_highlight_cyan);
        buttonHighlightGreen = (ImageView) colorPopupView.findViewById(R.id.text_selection_button_highlight_green);
        buttonHighlightMagenta = (ImageView) colorPopupView.findViewById(R.id.text_selection_button_highlight_magenta);
        currentHighlightColorView = (ImageView) findViewById(R.id.add_note_current_highlight_color);
        deleteButton = (ImageView)findViewById(R.id.add_note_delete_button);

        if(highlight != null) {
            setupViews();
        }
        else {
            // Fallback: only an id was passed, so the highlight is fetched from the content
            // provider before any view is populated.
            final String highlightId = getIntent().getStringExtra("HIGHLIGHT_ID_INTENT_PARAM");
            if (!TextUtils.isEmpty(highlightId)) {
                // The lookup runs in createResult and the views are built in onPostExecute; a null
                // result closes the screen, since there is nothing to annotate.
                new AsyncResultTask<Highlight>() {
                    @Override
                    protected Highlight createResult() {
                        return SaxLiveContentProvider.getInstance().getHighlight(highlightId);
                    }

                    @Override
                    protected void onPostExecute(Highlight result) {
                        if (result != null) {
                            highlight = result;
                            setupViews();
                        } else {
                            finish();
                        }
                    }
                }.submit();
            } else {
                // Neither a highlight nor a non-empty id was supplied, so the screen closes
                // without setting a result.
                finish();
            }
        }
    }

    /**
     * Called from both branches of onCreate once the highlight is set; every step in it reads the
     * highlight.
     */
    protected void setupViews() {
        // When reopening an existing note for editing, the soft keyboard starts hidden; a new note
        // leaves the default input mode.
        if(isEditing() && highlight.isAnnotation()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        setupHeader();
        setupHighlightText();
        setupEditText();
        setupDivider();
        setupToolbar();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.add_note;
    }

    /**
     * Edit mode means the caller used request code 199; a missing extra yields the default -1, so
     * the screen then runs in add mode.
     */
    protected boolean isEditing() {
        return getIntent().getIntExtra(REQUEST_CODE_INTENT_PARAM, -1) == 199;
    }

    protected void setupHeader() {
        View title = findViewById(R.id.header_title);
        if(highlight.isAnnotation()) {
            AutofitTextView.setText(title, R.string.edit_note_title);
        }
        else {
            AutofitTextView.setText(title, R.string.add_note_title);
        }

        // Save copies the field text into the highlight, marks it as an annotation and returns it
        // with RESULT_OK. In add mode nothing is written here and the caller receives the
        // highlight through the result intent. In edit mode it is also time-stamped and saved
        // directly.
        saveButton.setOnClickListener((v) -> {
            // Captured before setAnnotation(true) overwrites it, because both the save call and
            // the choice of event below need the state from before the save.
            boolean wasNotAnnotation = !highlight.isAnnotation();
            String prevNoteText = highlight.getNoteText();
            highlight.setNoteText(noteField.getText().toString());
            highlight.setAnnotation(true);
            // Only highlights whose content is not sideloaded are flagged as not yet sent;
            // sideloaded ones keep their current flag.
            if (!EPubUtil.getInstance().isEpubSideloaded(highlight.getContentID())) {
                highlight.setSentToServer(false);
            }
            Intent intent = getIntent();
            intent.putExtra("HIGHLIGHT_INTENT_PARAM", highlight);
            setResult(RESULT_OK, intent);
            if (isEditing()) {
                highlight.setLastModified(DateUtil.getStandardDate());
                contentProvider.saveHighlight(highlight, wasNotAnnotation);

                String highlightText = highlight.getHighlightText();
                String newNoteText = highlight.getNoteText();
                String contentId = highlight.getContentID();
                // A highlight that had no note before fires an add-note event; an edited note
                // instead passes the old and new text so the helper can check what changed.
                if (wasNotAnnotation) {
                    EventEngineHelper.INSTANCE.fireAddNoteEvent(highlightText, newNoteText, contentId);
                } else {
                    EventEngineHelper.INSTANCE.fireNoteWithLolWordEventIfAddedLol(highlightText, prevNoteText, newNoteText, contentId);
                }
            }
            finish();
        });
        // Night styling for the save button applies only on devices with a smallest width of 600dp
        // or more; elsewhere the default button look stays.
        if(isNightModeOn && DeviceFactory.INSTANCE.isSmallestWidth600dp(this)) {
            saveButton.setBackgroundResource(R.drawable.blue_button_selector_night);
            saveButton.setTextColor(getResources().getColorStateList(R.color.blue_button_text_color_night));
        }

        // The widths are equalized only when both header buttons are AutoGroupAdjustTextView
        // instances; otherwise each keeps its own width.
        if (saveButton instanceof AutoGroupAdjustTextView && getCancelButton() instanceof AutoGroupAdjustTextView) {
            AutoGroupAdjustTextView save = (AutoGroupAdjustTextView) saveButton;
            AutoGroupAdjustTextView cancel = (AutoGroupAdjustTextView) getCancelButton();
            Helper.setTextViewWidthsEqual(save, cancel);
        }
    }

    private void setupEditText() {
        noteField.setText(highlight.getNoteText());
        noteField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                // Save is enabled only for non-empty text; whitespace counts as content, so a note
                // of spaces can still be saved.
                saveButton.setEnabled(s.length() > 0);
            }
        });
        // Sets the initial state from the prefilled note, because the watcher fires only on later
        // edits.
        saveButton.setEnabled(noteField.getText().length() > 0);

        noteField.requestFocus();

        int backgroundColor = getResources().getColor(isNightModeOn ? android.R.color.black : android.R.color.white);
        noteField.setBackgroundColor(backgroundColor);
        // On tablet layouts the outer container gets its own day color (lightest grey) while the
        // field stays white; on phones both share the field color.
        mainContainer.setBackgroundColor(isTabletLayout() ? getResources().getColor(isNightModeOn ? android.R.color.black : R.color.lightest_grey) : backgroundColor);

        noteField.setTextColor(
                getResources().getColor(isNightModeOn ? R.color.add_note_night_text_color : R.color.add_note_day_text_color));
    }

    private void setupHighlightText() {
        String highlightText = highlight.getHighlightText();
        int backgroundColor = getResources().getColor(UIFactory.getBackgroundColorForHighlightScreen(isNightModeOn));
        highlightTextView.setText(highlightText);
        highlightTextView.setVerticalScrollBarEnabled(true);
        highlightTextView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
        highlightTextView.setBackgroundColor(backgroundColor);
        highlightTextView.setTextColor(getResources().getColor(
                isNightModeOn? R.color.add_note_night_text_color : R.color.add_note_day_text_color));
        highlightTextContainer.setBackgroundColor(backgroundColor);

        // The reader passes its current FontCategory so the quoted text is shown in the same
        // family; custom fonts are loaded from the assets fonts folder by file name, others use
        // the built-in typeface.
        FontCategory fontCategory = (FontCategory) getIntent().getSerializableExtra("FontCategory");
        FontSpec font = mSettingsHelper.getFontFamily(fontCategory).getFontSpec();

        if (font.isCustomFont()) {
            Typeface face = Typeface.createFromAsset(getAssets(), "fonts/" + font.getFileName());
            highlightTextView.setTypeface(face);
        } else {
            highlightTextView.setTypeface(font.getTypeface(), Typeface.NORMAL);
        }
    }

    private void setupDivider() {
        if(isNightModeOn) {
            int dividerNightColor = getResources().getColor(R.color.header_bar_black);
            View leftDivider = findViewById(R.id.left_dividing_line);
            if(leftDivider != null) {
                leftDivider.setBackgroundColor(dividerNightColor);
            }
            findViewById(R.id.dividing_line).setBackgroundColor(dividerNightColor);
        }

        // The drawable level doubles as the panel state (0 collapsed, 1 expanded), so a tap reads
        // it and switches to the other state; the keyboard is hidden first so the expanded text
        // has room.
        dividerHandle.setOnClickListener(v -> {
            UIHelper.INSTANCE.hideKeyboard(v);

            if (dividerHandle.getDrawable().getLevel() == 0) {
                collapseHighlightText(false);
            } else {
                collapseHighlightText(true);
            }
        });

        // A large gap between the root view and the visible frame means the soft keyboard is likely shown.
        mainContainer.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect visibleFrame = new Rect();
            mainContainer.getWindowVisibleDisplayFrame(visibleFrame);
            // Example: a root height of 1920 with a visible frame of 1000 gives a difference of
            // 920, above the 100 threshold, so the keyboard counts as shown and the highlight text
            // collapses.
            int heightDiff = mainContainer.getRootView().getHeight() - (visibleFrame.bottom - visibleFrame.top);
            boolean wasKeyboardProbablyShowing = keyboardProbablyShowing;
            keyboardProbablyShowing = heightDiff > 100;
            // Acting only on a change keeps a manual toggle from the handle from being undone on
            // every layout pass while the keyboard state stays the same.
            if (keyboardProbablyShowing != wasKeyboardProbablyShowing) {
                collapseHighlightText(keyboardProbablyShowing);
            }
        });

        // A new note starts with the highlight text collapsed; edit mode starts with it expanded.
        collapseHighlightText(!isEditing());
    }

    protected void collapseHighlightText(boolean collapse) {
        bodyContainer.setCollapsed(collapse);

        // Keeps the handle's level in step with the layout, because the handle's click listener
        // decides its next action from this level.
        dividerHandle.getDrawable().setLevel(collapse ? 0 : 1);
    }

    private void setupToolbar() {
        // The color popup starts hidden and opens only from the current-color button.
        colorPopupView.setVisibility(View.GONE);
        colorPopupView.setBackgroundResource(isNightModeOn ? R.drawable.popup_background_dark_grey_night : R.drawable.popup_background_dark_grey);
        buttonHighlightYellow.setImageResource(Highlight.HighlightColor.getDrawableForColor(Highlight.HighlightColor.YELLOW, isNightModeOn));
        buttonHighlightCyan.setImageResource(Highlight.HighlightColor.getDrawableForColor(Highlight.HighlightColor.BLUE, isNightModeOn));
        buttonHighlightGreen.setImageResource(Highlight.HighlightColor.getDrawableForColor(Highlight.HighlightColor.GREEN, isNightModeOn));
        buttonHighlightMagenta.setImageResource(Highlight.HighlightColor.getDrawableForColor(Highlight.HighlightColor.PINK, isNightModeOn));
        buttonHighlightYellow.setOnClickListener( (button) -> {
            onHighlightColorSelected(buttonHighlightYellow, Highlight.HighlightColor.YELLOW);
        });
        buttonHighlightCyan.setOnClickListener( (button) -> {
            onHighlightColorSelected(buttonHighlightCyan, Highlight.HighlightColor.BLUE);
        });
        buttonHighlightGreen.setOnClickListener( (button) -> {
            onHighlightColorSelected(buttonHighlightGreen, Highlight.HighlightColor.GREEN);
        });
        buttonHighlightMagenta.setOnClickListener( (button) -> {
            onHighlightColorSelected(buttonHighlightMagenta, Highlight.HighlightColor.PINK);
        });

        // The current-color view's selected state mirrors whether the popup is open, so inverting
        // it toggles the popup.
        currentHighlightColorView.setOnClickListener(v -> {
            showColorPopup(!currentHighlightColorView.isSelected());
        });

        int popupRightMargin;
        // The delete button and its divider appear only for an existing note opened in edit mode,
        // and the popup's right margin is widened to clear that extra button.
        if(isEditing() && highlight.isAnnotation()) {
            Helper.setSubviewVisibility(this, R.id.add_note_delete_button_divider, View.VISIBLE);
            deleteButton.setImageDrawable(ImageHelper.INSTANCE
                    .getVectorSelector(this, R.drawable.delete_button_grey, R.drawable.delete_button_dark_grey));
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(v -> {
                DialogFactory.getDeleteHighlightDialog(this, () -> {
                    // Deletion goes straight to the content provider after the user confirms in
                    // the dialog; the highlight is returned in the original intent without being
                    // re-attached.
                    contentProvider.deleteHighlight(highlight);
                    // RESULT_FIRST_USER tells the caller the highlight was deleted, as opposed to
                    // RESULT_OK for a save.
                    setResult(RESULT_FIRST_USER, getIntent());
                    finish();
                }).show(this);
            });
            popupRightMargin = getResources().getDimensionPixelSize(R.dimen.add_note_color_popup_right_margin_with_delete);
        }
        else {
            Helper.setSubviewVisibility(this, R.id.add_note_delete_button_divider, View.GONE);
            deleteButton.setVisibility(View.GONE);
            popupRightMargin = getResources().getDimensionPixelSize(R.dimen.add_note_color_popup_right_margin);
        }

        // The margin is set on the existing layout params and requestLayout applies it, since
        // changing the params alone does not trigger a new layout.
        ViewGroup.MarginLayoutParams colorPopupParams = (ViewGroup.MarginLayoutParams) colorPopupView.getLayoutParams();
        colorPopupParams.rightMargin = popupRightMargin;
        colorPopupView.requestLayout();

        // Marks the button that matches the highlight's stored color and shows it in the
        // current-color view, without changing the highlight.
        switch (highlight.getHighlightColor()) {

            case YELLOW:
                updateViewsForHighlightColor(buttonHighlightYellow, highlight.getHighlightColor());
                break;
            case BLUE:
                updateViewsForHighlightColor(buttonHighlightCyan, highlight.getHighlightColor());
                break;
            case GREEN:
                updateViewsForHighlightColor(buttonHighlightGreen, highlight.getHighlightColor());
                break;
            case PINK:
                updateViewsForHighlightColor(buttonHighlightMagenta, highlight.getHighlightColor());
                break;
        }
    }

    /**
     * The new color is stored on the highlight at once, but it is persisted only when the user
     * saves, either here in edit mode or by the caller.
     */
    private void onHighlightColorSelected(View view, Highlight.HighlightColor color) {
        highlight.setHighlightColor(color);
        updateViewsForHighlightColor(view, color);
    }

    /**
     * Clears all four buttons before selecting one so only one ever looks selected; a null view
     * just leaves none selected. It always closes the popup afterwards.
     */
    private void updateViewsForHighlightColor(View view, Highlight.HighlightColor color) {
        currentHighlightColorView.setImageResource(Highlight.HighlightColor.getDrawableForColor(color, isNightModeOn));
        buttonHighlightYellow.setSelected(false);
        buttonHighlightCyan.setSelected(false);
        buttonHighlightGreen.setSelected(false);
        buttonHighlightMagenta.setSelected(false);
        if(view != null) {
            view.setSelected(true);
        }

        showColorPopup(false);
    }

    /**
     * Keeps the selected state and the popup's visibility paired; the current-color click listener
     * depends on this pairing.
     */
    private void showColorPopup(boolean show) {
        currentHighlightColorView.setSelected(show);
        colorPopupView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation or other configuration change resets the panel to its mode default, dropping
        // any manual or keyboard-driven state.
        collapseHighlightText(!isEditing());
    }

    @Override
    protected boolean needToCustomTimeoutScreen() {
        // Opts this screen into the parent activity's custom screen-timeout handling.
        return true;
    }

    @Override
    public String getTrackingPageName() {
        // Page name reported to tracking for this screen.
        return "/AddNote";
    }
}
