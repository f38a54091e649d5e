/*
 * Connects the previous-magazine-issues holder's three view fields to views in a layout source
 * through ButterKnife's Finder, and clears them again. All three lookups are required, so a
 * missing id throws and leaves the fields after it unassigned.
 */
package com.mirivio.android.itemdetails;

import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.mirivio.android.tw.R;

public class ContentTabController$PrevIssuesSectionHolder$$ViewBinder<T extends ContentTabController.PrevIssuesSectionHolder> implements ButterKnife.ViewBinder<T> {
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        // The carousel is cast to ViewGroup; the empty-state and loading-spinner views are stored
        // as plain View.
        View view = (View) finder.findRequiredView(source, R.id.item_details_previous_mag_issues, "field 'mPrevMagIssuesCarousel'");
        target.mPrevMagIssuesCarousel = (ViewGroup) finder.castView(view, R.id.item_details_previous_mag_issues, "field 'mPrevMagIssuesCarousel'");
        view = (View) finder.findRequiredView(source, R.id.item_details_previous_mag_issues_empty_state, "field 'mPrevMagIssuesEmptyState'");
        target.mPrevMagIssuesEmptyState = view;
        view = (View) finder.findRequiredView(source, R.id.item_details_previous_mag_issues_loading_spinner, "field 'mPrevMagIssuesLoadingSpinner'");
        target.mPrevMagIssuesLoadingSpinner = view;
    }

    /**
     * Nulls the same three fields that bind assigns; a field added to bind needs a matching line
     * here.
     */
    public void unbind(T target) {
        target.mPrevMagIssuesCarousel = null;
        target.mPrevMagIssuesEmptyState = null;
        target.mPrevMagIssuesLoadingSpinner = null;
    }
}
