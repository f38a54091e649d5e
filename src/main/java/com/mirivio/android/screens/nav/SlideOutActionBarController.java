/*
 * Sets up the action bar for the slide-out menu. It hides the built-in home icon and title, paints
 * a solid background (black unless another colour id is given), and shows an inflated header whose
 * text view mirrors every title set through setTitle.
 */
package com.mirivio.android.screens.nav;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mirivio.android.tw.R;

public class SlideOutActionBarController extends ActionBarController {

    /**
     * View for the header, displaying the title
     */
    private TextView titleView;

    /**
     * @param activity rakutenKoboActivityContext
     * @param actionBar actionbar
     */
    public SlideOutActionBarController(Activity activity, ActionBar actionBar) {
        // Slide out menu uses a black background by default.
        this(activity, actionBar, R.color.header_bar_black);
    }

    /**
     * @param activity actionbarcontext
     * @param actionBar actionbar
     * @param backgroundColorId colorId
     */
    public SlideOutActionBarController(Activity activity, ActionBar actionBar, int backgroundColorId) {
        super(activity, actionBar);
        Context themedContext = actionBar.getThemedContext();

        // The built-in title and home icon are turned off so that only the custom header view's
        // title appears.
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        // The colour is resolved through the action bar's themed context, so a colour resource
        // that varies by theme resolves against that theme.
        actionBar.setBackgroundDrawable(new ColorDrawable(themedContext.getResources().getColor(backgroundColorId)));
        // Runs after super so that the inherited activity and actionBar fields used by
        // setupCustomView are available.
        setupCustomView();
    }
    
    /* (non-Javadoc)
     * @see com.mirivio.android.screens.nav.ActionBarController#setTitle(java.lang.String)
     */
    @Override
    public void setTitle(String newTitle) {
        super.setTitle(newTitle);
        // titleView stays null until setupCustomView has run, so an earlier call only updates the
        // superclass state.
        if (titleView != null) {
            titleView.setText(newTitle);
        }
    }
    
    private void setupCustomView() {
        LayoutInflater inflater = activity.getLayoutInflater();
        // The view is inflated without a parent. Its layout is set by the ActionBar.LayoutParams
        // on the next line, which pin it to the left.
        View customView = inflater.inflate(R.layout.slideout_header_bar_view, null);
        actionBar.setCustomView(customView, new ActionBar.LayoutParams(Gravity.LEFT));
        titleView = (TextView) customView.findViewById(R.id.header_title);
    }

}
