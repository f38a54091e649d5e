/*
 * Shows a message, with an optional title, inside an AnchoredView whose pointer aims at a view or
 * at a screen point. An AnchoredViewSource supplies that view or point for this dialog's id.
 * onCreate copies the activity's system UI flags and builds the content. onConfigurationChanged
 * asks the source again and rebuilds, or dismisses when only a point is available and it is
 * missing or unchanged. Each build goes through setupDialog, which installs the content from
 * createAnchoredView, the dismiss callback and a full-screen window size. A click outside the
 * anchored content dismisses the dialog, and each dismissal runs the optional dismissAction.
 */
package com.mirivio.android.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.garridex.readerlibrary.view.AnchoredView;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.Helper;

public class AnchoredDialog extends ConfigurationListenerDialog {

    private Activity activity;
    private int id;
    private Runnable dismissAction;

    private String titleString;
    private String messageString;

    /**
     * Screen point used when the source has no anchor view; it starts as {0, 0} and is replaced by
     * the source's point in onCreate and onConfigurationChanged.
     */
    private int[] potentialAnchorPoint;

    protected int pointerSide;
    protected int pointerAlign;

    private AnchoredViewSource anchoredViewSource;

    private int widthID;
    /**
     * Chooses how widthID is read in createAnchoredView: when true as an integer resource taken as
     * pixels, when false as a dimension resource converted to pixels.
     */
    private final boolean isWidthInPixels;

    private final boolean dimBehind;

    public AnchoredDialog(Activity activity, int theme, final Runnable dismissAction, int id,
        int titleResID, int messageResID, int pointerSide, int pointerAlign,
        AnchoredViewSource anchoredViewSource, int widthID, boolean isWidthInPixels) {
        // Resolves the resource IDs to strings, and always dims behind the dialog. A titleResID of
        // 0 gives a null title, which hides the title and its separating line; messageResID must
        // name a real string resource.
        this(activity, theme, dismissAction, id, titleResID != 0 ? activity.getString(titleResID) :
                null, activity.getString(messageResID), pointerSide, pointerAlign,
            anchoredViewSource, widthID, isWidthInPixels, true);
    }

    public AnchoredDialog(Activity activity, int theme, final Runnable dismissAction, int id,
        String titleString, String messageString, int pointerSide, int pointerAlign,
        AnchoredViewSource anchoredViewSource, int widthID, boolean isWidthInPixels,
        boolean dimBehind) {
        super(activity, theme);
        potentialAnchorPoint = new int[2];

        this.activity = activity;
        this.dismissAction = dismissAction;
        this.id = id;
        this.titleString = titleString;
        this.messageString = messageString;
        this.pointerSide = pointerSide;
        this.pointerAlign = pointerAlign;
        this.anchoredViewSource = anchoredViewSource;
        this.widthID = widthID;
        this.isWidthInPixels = isWidthInPixels;
        this.dimBehind = dimBehind;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindowFlags();
        View anchorView = anchoredViewSource.getAnchorView(id);
        if (anchorView == null) {
            // The point is fetched only when the source has no view for this id; with a view it
            // stays {0, 0} and createAnchoredView ignores it.
            potentialAnchorPoint = anchoredViewSource.getAnchorPoint(id);
        }
        setupDialog(anchorView);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        View anchorView = anchoredViewSource.getAnchorView(id);
        if (anchorView == null) {
            // Keeps the old point so it can be compared with the new one; for example, if both are
            // (120, 340) the anchor did not move and the dialog is dismissed rather than redrawn.
            Point previousAnchor = new Point(potentialAnchorPoint[0], potentialAnchorPoint[1]);
            potentialAnchorPoint = anchoredViewSource.getAnchorPoint(id);
            if (potentialAnchorPoint == null || (potentialAnchorPoint[0] == previousAnchor.x &&
                    potentialAnchorPoint[1] == previousAnchor.y)) {
                dismiss();
                return;
            }
        }
        // Rebuilding replaces the content view so the pointer follows the anchor's new position
        // after the configuration change.
        setupDialog(anchorView);
    }

    private void setupWindowFlags() {
        View decor = getWindow().getDecorView();
        View activityDecor = activity.getWindow().getDecorView();
        // Mirrors the fullscreen, layout-fullscreen, layout-stable and low-profile flags from the
        // activity onto the dialog window, so showing the dialog keeps the activity's system bar
        // state. Flags are only added here, never removed.
        int flags = activityDecor.getSystemUiVisibility();
        if ((flags & View.SYSTEM_UI_FLAG_FULLSCREEN) == View.SYSTEM_UI_FLAG_FULLSCREEN) {
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() |
                View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        if ((flags & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) ==
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) {
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        if ((flags & View.SYSTEM_UI_FLAG_LAYOUT_STABLE) == View.SYSTEM_UI_FLAG_LAYOUT_STABLE) {
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        if ((flags & View.SYSTEM_UI_FLAG_LOW_PROFILE) == View.SYSTEM_UI_FLAG_LOW_PROFILE) {
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() |
                View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
        // Clears the dim flag only when dimBehind is false; otherwise the window's dimming is left
        // as the theme set it.
        if (!dimBehind) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    private void setupDialog(View anchorView) {
        View.OnClickListener dismissListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        };

        // Runs again on each configuration change, so the content view and both listeners are
        // replaced rather than stacked.
        setContentView(createAnchoredView(anchorView, potentialAnchorPoint, dismissListener));
        setCancelable(true);
        setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dismissAction != null)
                    dismissAction.run();
            }
        });

        // The window fills the screen so the AnchoredView can place its pointer anywhere and
        // receive touches outside the message, which its outside-click listener turns into a
        // dismissal.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
    }

    protected AnchoredView createAnchoredView(View anchorView, int[] newPoint,
        View.OnClickListener dismissListener) {

        AnchoredView anchoredView;
        if (anchorView != null) {
            anchoredView = new AnchoredView(getContext(), anchorView, pointerSide, pointerAlign);
        } else {
            anchoredView = new AnchoredView(getContext(), newPoint, pointerSide, pointerAlign);
        }

        View messageView = View.inflate(getContext(), R.layout.anchored_dialog_layout, null);
        // A widthID of 0 or a non-positive value wraps the content, and a value at or above the
        // screen width fills it. For example, on a 1080 px wide display a 1200 px resource becomes
        // MATCH_PARENT while 400 px stays 400.
        int maxWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        int width;
        if (widthID == 0) {
            width = 0;
        } else if (isWidthInPixels) {
            width = getContext().getResources().getInteger(widthID);
        } else {
            width = getContext().getResources().getDimensionPixelSize(widthID);
        }

        if (width >= maxWidth) {
            width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (width <= 0) {
            width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        ViewGroup.LayoutParams contentParams =
                new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        messageView.setLayoutParams(contentParams);

        // A null or empty title hides both the title view and the line separating it from the
        // message.
        if (titleString != null && !titleString.isEmpty()) {
            ((TextView) (messageView.findViewById(org.chromium.content.R.id.title)))
                .setText(titleString);
        } else {
            Helper.setSubviewVisibility(messageView, org.chromium.content.R.id.title, View.GONE);
            Helper.setSubviewVisibility(messageView, R.id.separating_line, View.GONE);
        }
        ((TextView) (messageView.findViewById(com.aquafadas.utils.R.id.message))).setText(messageString);

        anchoredView.setOnOutsideClickListener(dismissListener);

        anchoredView.setContent(messageView);
        return anchoredView;
    }

    /**
     * Disable search capability for this dialog.
     */
    @Override
    public boolean onSearchRequested() {
        return false;
    }
}
