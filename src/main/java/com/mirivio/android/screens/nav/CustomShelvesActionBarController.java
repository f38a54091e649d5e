/*
 * Replaces the action bar's contents for the shelf-customizing screen with an inflated header on a
 * black background, holding a title and a confirm button. The home icon and the default title are
 * hidden. The screen supplies the confirm click handler and updates the title with the book count.
 * The three lifecycle hooks do nothing.
 */
package com.mirivio.android.screens.nav;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;

import com.mirivio.android.tw.R;
import com.mirivio.android.ui.TextViewWithMaxWidth;

public class CustomShelvesActionBarController extends AbstractActionBarController {
    private Activity activity;
    private TextViewWithMaxWidth titleView;
    private View confirmButton;

    public CustomShelvesActionBarController(Activity activity, ActionBar actionBar) {
        super(actionBar);
        this.activity = activity;

        Context themedContext = actionBar.getThemedContext();

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setBackgroundDrawable(new ColorDrawable(themedContext.getResources().getColor(R.color.header_bar_black)));

        this.actionBar.setDisplayShowCustomEnabled(true);
        View topBarContent = activity.getLayoutInflater().inflate(R.layout.custom_shelves_header_bar_view, null);
        // The header fills the full width and height of the bar and is anchored on the left.
        this.actionBar.setCustomView(topBarContent, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.LEFT));
        titleView = (TextViewWithMaxWidth) topBarContent.findViewById(R.id.header_title);
        confirmButton = topBarContent.findViewById(R.id.confirm);
    }

    public void setConfirmButtonOnClickListener(View.OnClickListener onClickListener) {
        // The click handler is simply skipped if the inflated header has no confirm view.
        if (confirmButton != null) {
            confirmButton.setOnClickListener(onClickListener);
        }
    }

    public void setNumberOfBooksValue(int nbItems) {
        // The count goes into the localized title template; for example, 3 fills the template's
        // placeholder with 3.
        titleView.setText(activity.getString(R.string.customize_shelf_title, nbItems));
    }

    @Override
    public void onDestroy() {
        // Do nothing.
    }

    @Override
    public void onResume() {
        // Do nothing.
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Do nothing.
    }
}
